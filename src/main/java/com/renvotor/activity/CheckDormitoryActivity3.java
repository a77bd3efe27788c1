/*
 * Third step: fetches and lists the rooms on one floor of one building, then acts on a tapped room
 * according to the logged-in user's role. onCreate loads the user, reads building and floor from
 * the intent and starts a background POST. The response reaches handler on the main thread, which
 * parses it into data and only then creates the adapter and click listener. Role 1 opens
 * DormScoreActivity to score the room and marks the row done when it reports back. Other users are
 * bound to the room locally and on the server, DormScoreService is started again, and
 * CheckDormitoryActivity4 opens.
 */
package com.renvotor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.renvotor.domain.Dormitory;
import com.renvotor.domain.User;
import com.renvotor.service.DormScoreService;
import com.renvotor.utils.SPUtils;
import com.renvotor.utils.ZhgmUtils;
import com.renvotor.global.ConstantValues;
import com.renvotor.zhgm.R;

import java.io.IOException;
import java.util.List;

/**
 * 三级学生公寓楼信息列表界面
 */

public class CheckDormitoryActivity3 extends BaseActivity {
    /**
     * Rooms for this floor, null until the first response is parsed. MyAdapter and the click
     * listener both read it, and neither exists before that point.
     */
    private List<Dormitory> data;
    private MyAdapter myAdapter;
    private ProgressDialog progressDialog;
    private String dorm_num;
    private String dorm_floor_num;
    /**
     * Set by initData before initViews starts the request, so it is already filled when handler
     * and the adapter read it.
     */
    private User loginUser;
    private ListView listView;
    private String name;

    /**
     * Created during construction on the main thread, so its messages are handled there. A null
     * msg.obj is ignored and leaves the list without an adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                Gson gson = new Gson();

                String json = (String) msg.obj;
                // Each response replaces data and builds a new adapter and listener instead of
                // updating the existing ones.
                data = gson.fromJson(json, new TypeToken<List<Dormitory>>() {
                }.getType());

                listView = findViewById(R.id.lv_building3);
                myAdapter = new MyAdapter();
                listView.setAdapter(myAdapter);

                //注册监听事件
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        //屏蔽快速双击
                        if (ZhgmUtils.isFastDoubleClick()) {
                            return;
                        }

                        Dormitory dormitory = data.get(position);

                        if (loginUser.getRole() == 1) {//教师宿管角色
                            Intent intent = new Intent(getApplicationContext(), DormScoreActivity.class);
                            intent.putExtra("dorm_name", dormitory.getDorm_name());
                            intent.putExtra("dorm_id", String.valueOf(dormitory.getId()));
                            // The row index goes out as a String and comes back through
                            // onActivityResult, which uses it to mark this row finished without
                            // fetching the list again.
                            intent.putExtra("item_index", String.valueOf(position));

                            startActivityForResult(intent, 111);
                        } else {//学生角色
                            Intent intent = new Intent(getApplicationContext(), CheckDormitoryActivity4.class);
                            intent.putExtra("dorm_name", dormitory.getDorm_name());

                            // The local updates below do not wait for this request. If it fails,
                            // they still take effect and only a toast reports the failure.
                            sendRequestUpdateUserDorm(dormitory.getId());
                            //记录已选择宿舍
                            SPUtils.putBoolean(getApplicationContext(), "is_select_dorm", true);

                            loginUser.setDormitory(dormitory);
                            // The stored user JSON now carries the room. CheckDormitoryActivity1
                            // checks this to forward students straight to the detail screen next
                            // time.
                            SPUtils.putString(getApplicationContext(), "login_user_json", new Gson().toJson(loginUser));
                            boolean isServiceRunning = ZhgmUtils.isServiceRunning(getApplicationContext(), DormScoreService.class.getName());
                            // A running DormScoreService is stopped and started again after the
                            // stored dormitory changes; otherwise it is simply started.
                            if (!isServiceRunning) {
                                Intent serviceIntent = new Intent(getApplicationContext(), DormScoreService.class);
                                startService(serviceIntent);
                            } else {
                                Intent serviceIntent = new Intent(getApplicationContext(), DormScoreService.class);
                                stopService(serviceIntent);
                                startService(serviceIntent);
                            }
                            // This screen is not finished, so pressing back on the detail screen
                            // returns to the room list.
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_dormitory3);

        initImmersion();
        //初始化数据
        initData();
        //初始化控件
        initViews();
    }

    public void showProgressDialog(String message) {
        // Each call creates a new dialog and keeps only the latest one, so closeProgressDialog
        // dismisses only that one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch checks the result code 111, not the request code. DormScoreActivity must set
        // result 111 and return item_index for the row to be marked.
        if (resultCode == 111) {
            Bundle bundle = data.getExtras();
            String item_index_str = (String) bundle.get("item_index");

            int item_index = Integer.parseInt(item_index_str);
            // Setting the flag to "1" makes MyAdapter show the completion icon for that row once
            // notifyDataSetChanged redraws the list.
            this.data.get(item_index).setFlag("1");
            myAdapter.notifyDataSetChanged();
        }
    }

    public void back(View view) {
        super.onBackPressed();
    }


    public void sendRequestUpdateUserDorm(final int dorm_id) {
        // Every path through the worker thread below ends by closing this dialog on the UI thread.
        showProgressDialog("关联中");
        new Thread() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("dormitory.id", String.valueOf(dorm_id))
                        .add("account", String.valueOf(loginUser.getAccount()))
                        .build();
                Request request = new Request.Builder()
                        .url(ConstantValues.update_user_dorm)
                        .post(requestBody)
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String data = response.body().string();
                        // Only a body of exactly "success" counts as success. Any other body, an
                        // HTTP error or an IOException falls through to the failure block after
                        // the try.
                        if ("success".equals(data)) {
                            runOnUiThread(new Thread() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                }
                            });
                            // The return skips the failure block below, which otherwise runs on
                            // every non-success path.
                            return;
                        }
                    } else {
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //关联失败：关闭对话框并提示
                runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        Toast.makeText(getApplicationContext(), "关联宿舍失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    private void initData() {

        // Must run before initViews, which starts the request whose handler and adapter read
        // loginUser.
        loginUser = ZhgmUtils.getLoginUser(getApplicationContext());
    }

    private void initViews() {
        //从上一个Activity当中传递过来的 Intent 对象
        Intent intent = getIntent();
        //取得Bundle对象
        Bundle bundle = intent.getExtras();
        //从bundle 中获取数据
        String dorm_floor_name = bundle.getString("dorm_floor_name");
        dorm_floor_num = bundle.getString("dorm_floor_num");
        String dorm_num_name = bundle.getString("dorm_num_name");
        dorm_num = bundle.getString("dorm_num");

        TextView tv_dormInfo = findViewById(R.id.tv_dormInfo);

        // The title joins the building and floor labels with "-", building first.
        name = dorm_num_name + "-" + dorm_floor_name;
        tv_dormInfo.setText(name);

        //从服务器请求该楼层的宿舍列表json
        sendRequestGetDormJson();
    }

    private void sendRequestGetDormJson() {

        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // dorm_num and dorm_floor are the 1-based numbers built from list positions in the
                // two earlier screens.
                RequestBody body = new FormEncodingBuilder()
                        .add("dorm_num", dorm_num)
                        .add("dorm_floor", dorm_floor_num)
                        .build();
                Request request = new Request.Builder()
                        .url(ConstantValues.get_dorm)
                        .post(body)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        final String data = response.body().string();
                        // The Thread object serves only as a Runnable here: it runs on the main
                        // thread and is never started.
                        runOnUiThread(new Thread() {
                            @Override
                            public void run() {
                                Message msg = Message.obtain();
                                msg.obj = data;
                                handler.sendMessage(msg);
                            }
                        });
                    } else {
                        // On an HTTP error or an IOException no message is sent, so the list stays
                        // empty with no feedback.
                        response.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // data is always set by this point, because handler creates the adapter only after
            // parsing the response.
            return data.size();
        }

        @Override
        public Dormitory getItem(int position) {
            return data.get(position);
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

            // Students never see the completion icon. For role 1 it stays visible only when the
            // room's flag is "1", whether that flag came from the server data or was set by
            // onActivityResult.
            if (loginUser.getRole() != 1) {
                View iv = layout.findViewById(R.id.iv_wancheng);
                iv.setVisibility(View.GONE);

            } else {
                if (!data.get(position).getFlag().equals("1")) {
                    View iv = layout.findViewById(R.id.iv_wancheng);
                    iv.setVisibility(View.GONE);
                }
            }


            //为控件进行赋值
            tv_drom_item_info.setText(getItem(position).getDorm_name());

            //返回view对象
            return layout;
        }
    }

}
