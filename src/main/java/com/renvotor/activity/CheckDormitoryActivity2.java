/*
 * Second step of the dormitory browser, showing the six floors of the building chosen in
 * CheckDormitoryActivity1. initViews reads that building's label and number from the launching
 * intent, puts the label in the title and binds a fixed floor list. Tapping a floor opens
 * CheckDormitoryActivity3 with the floor label and 1-based floor number, plus the building extras
 * passed on unchanged, because that screen needs both to request its room list.
 */
package com.renvotor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvotor.utils.ZhgmUtils;
import com.renvotor.zhgm.R;

/**
 * 二级学生公寓楼信息列表界面
 */

public class CheckDormitoryActivity2 extends BaseActivity {

    /**
     * Floor labels in display order. An entry's index plus one becomes the dorm_floor number that
     * CheckDormitoryActivity3 posts, so the third entry, at index 2, sends "3".
     */
    private String[] data = {"第一层", "第二层", "第三层", "第四层", "第五层", "第六层"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_dormitory2);

        initImmersion();

        //初始化控件
        initViews();
    }

    public void back(View view) {
        super.onBackPressed();
    }

    private void initViews() {
        //从上一个Activity当中传递过来的 Intent 对象
        Intent intent = getIntent();
        //取得Bundle对象
        Bundle bundle = intent.getExtras();
        //从bundle 中获取数据
        final String dorm_num_name = bundle.getString("dorm_num_name");
        // Both extras are required. If the screen is started without extras, getExtras returns
        // null and these reads throw before the list is built.
        final String dorm_num = bundle.getString("dorm_num");

        TextView tv_dormInfo = findViewById(R.id.tv_dormInfo);
        tv_dormInfo.setText(dorm_num_name);
        final ListView listView = findViewById(R.id.lv_building2);
        //设置适配器
        listView.setAdapter(new MyAdapter());

        //注册监听事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //屏蔽快速双击
                if (ZhgmUtils.isFastDoubleClick()) {
                    return;
                }

                //打开下一个activity
                Intent intent = new Intent(getApplicationContext(), CheckDormitoryActivity3.class);

                intent.putExtra("dorm_floor_name", data[position]);
                // Uses position rather than id; they are the same value because getItemId returns
                // the position.
                intent.putExtra("dorm_floor_num", (position + 1) + "");

                // The building extras are sent again so that CheckDormitoryActivity3 receives
                // building and floor together; it has no other source for them.
                intent.putExtra("dorm_num_name", dorm_num_name);
                intent.putExtra("dorm_num", dorm_num);

                startActivity(intent);
            }
        });
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public String getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View layout = View.inflate(getApplicationContext(), R.layout.dorm_info_item, null);
            //取得控件
            TextView tv_drom_item_info = layout.findViewById(R.id.tv_drom_item_info);

            View iv = layout.findViewById(R.id.iv_wancheng);
            // Floor rows never show the completion icon.
            iv.setVisibility(View.GONE);

            //通过设置的position来取得相应的对象
            String name = data[position];
            //为控件进行赋值
            tv_drom_item_info.setText(name);

            //返回view对象
            return layout;
        }
    }
}
