/*
 * Shows the fixed list of nine student apartment buildings, or skips the list and sends a student
 * straight to CheckDormitoryActivity4. onCreate first works out whether the screen was opened from
 * settings. It then reads the logged-in user, stored as JSON in SPUtils under "login_user_json",
 * and branches on the user's role and stored dormitory state. When the list is shown, tapping a
 * building opens CheckDormitoryActivity2 with the building label and its 1-based number, which the
 * later screens carry forward.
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

import com.google.gson.Gson;
import com.renvotor.domain.User;
import com.renvotor.utils.SPUtils;
import com.renvotor.utils.ZhgmUtils;
import com.renvotor.zhgm.R;

/**
 * 一级学生公寓楼信息列表界面
 */

public class CheckDormitoryActivity1 extends BaseActivity {

    /**
     * Building labels in display order. An entry's index plus one becomes the building number that
     * CheckDormitoryActivity3 later posts as dorm_num, so reordering or inserting entries changes
     * which building is requested.
     */
    private String[] data = {"一栋学生公寓", "二栋学生公寓", "三栋学生公寓", "四栋学生公寓", "五栋学生公寓", "六栋学生公寓", "七栋学生公寓", "八栋学生公寓", "九栋学生公寓"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_dormitory1);

        initImmersion();

        //取值失败（没有附加数据）时视为非设置入口
        boolean settingOpen = true;
        // settingOpen stays true whenever the intent carries any extras at all, because Bundle.get
        // returns null for a missing key instead of throwing and the value is never read. Only a
        // missing extras bundle throws the NullPointerException that sets it to false.
        try {
            getIntent().getExtras().get("settingOpen");
        } catch (Exception e) {
            settingOpen = false;
            e.printStackTrace();
        }

        try {
            // If no user is stored, the string is null and Gson returns null for it, so the role
            // check below throws. The catch at the end then leaves the layout on screen with no
            // list attached.
            String userJson = SPUtils.getString(getApplicationContext(), "login_user_json", null);
            Gson gson = new Gson();
            User user = gson.fromJson(userJson, User.class);

            //展示完成情况
            if (user.getRole() == 1) {
                // Role 1 always sees the building list, whatever the entry point or dormitory.
                initViews();
            } else {
                //学生角色
                if (!settingOpen && user.getDormitory() != null) {//有宿舍且非设置入口进入
                    //直接跳转到宿舍详情
                    Intent intent = new Intent(getApplicationContext(), CheckDormitoryActivity4.class);
                    // Only this path passes dorm_name to CheckDormitoryActivity4; the
                    // is_select_dorm path below starts it with no extras.
                    intent.putExtra("dorm_name", user.getDormitory().getDorm_name());
                    startActivity(intent);
                    // finish removes this screen, so pressing back on the detail screen skips the
                    // building list.
                    finish();
                } else {//其他情况
                    if (settingOpen) {//展示宿舍列表
                        initViews();
                    } else {//根据是否选择过宿舍决定跳转或展示宿舍列表
                        // CheckDormitoryActivity3 sets is_select_dorm to true when a student picks
                        // a room. A student whose stored user has no dormitory but who has chosen
                        // before is therefore still forwarded.
                        boolean isSelectDorm = SPUtils.getBoolean(getApplicationContext(), "is_select_dorm", false);
                        if (isSelectDorm) {//选择过宿舍
                            Intent intent = new Intent(getApplicationContext(), CheckDormitoryActivity4.class);
                            startActivity(intent);
                            finish();
                        } else {
                            initViews();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void back(View view) {
        super.onBackPressed();
    }

    private void initViews() {
        final ListView listView = findViewById(R.id.lv_building);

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

                Intent intent = new Intent(getApplicationContext(), CheckDormitoryActivity2.class);
                intent.putExtra("dorm_num_name", data[position]);
                // id equals position because MyAdapter.getItemId returns the position, so the
                // first row sends "1" and the ninth sends "9", both as String extras.
                intent.putExtra("dorm_num", (id + 1) + "");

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
            // Each call inflates a fresh row and ignores convertView; the list never grows past
            // its nine fixed entries.
            View layout = View.inflate(getApplicationContext(), R.layout.dorm_info_item, null);
            //取得控件
            TextView tv_drom_item_info = layout.findViewById(R.id.tv_drom_item_info);

            View iv = layout.findViewById(R.id.iv_wancheng);
            // The completion icon is always hidden at building level; only CheckDormitoryActivity3
            // can show it.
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
