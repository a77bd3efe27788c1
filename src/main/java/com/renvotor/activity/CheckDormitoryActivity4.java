/*
 * Shows the logged-in student's dormitory score records and, at most once per calendar day, a
 * server notice dialog. onCreate must load the login user before building views, because initViews
 * reads its dormitory and starts the score request. The score request runs on a worker thread and
 * passes the raw JSON to the main-thread handler, which parses it into data, attaches MyAdapter
 * and caches the JSON. The notice request uses its own worker thread and goes back to the UI
 * thread through runOnUiThread to show the dialog.
 */
package com.renvotor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.renvotor.domain.DormScore;
import com.renvotor.domain.User;
import com.renvotor.utils.SPUtils;
import com.renvotor.utils.ZhgmUtils;
import com.renvotor.global.ConstantValues;
import com.renvotor.zhgm.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("ViewHolder")
public class CheckDormitoryActivity4 extends BaseActivity{

	private ListView lv_dorm_pingfen;
	private User loginUser;
	private List<DormScore> data;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Created while the activity is built, so it runs on the main thread and may touch views. data
	 * must be assigned before MyAdapter is attached, because the adapter reads it directly. A null
	 * obj is ignored, so nothing is parsed, shown or cached.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if( msg.obj != null ){
				String json = (String)msg.obj;
				CheckDormitoryActivity4.this.data = new Gson().fromJson(json, new TypeToken<List<DormScore>>(){}.getType());
				lv_dorm_pingfen.setAdapter(new MyAdapter());
				//缓存字符串创建出来的数据到手机
				SPUtils.putString(getApplicationContext(), "local_dorm_json", json);
				//设置is_first_open_soft为false
				SPUtils.putBoolean(getApplicationContext(), "is_first_open_soft", false);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_dormitory4);
		initImmersion();//初始化沉浸式效果
		initData();
		initViews();
		// The saved day and today are both formatted with sdf as yyyy-MM-dd strings, so the
		// comparison works per calendar day and ignores the time.
		String is_load_socre_date =  SPUtils.getString(getApplicationContext(), "is_load_socre_str", "");
		String current_date = sdf.format(new Date());
		/**
		 *  如果两个日期不一样，就清空已经加载公告界面为true的状态
		 */
		if( !current_date.equals(is_load_socre_date) ){
			SPUtils.putBoolean(getApplicationContext(), "is_load_socre", false);//如果两个日期不一样，就重置为未弹出公告对话框
		}
		// If the saved day differs from today, for example on the next day or on first launch when
		// the default is returned, the flag was just reset and the notice is requested. A second
		// launch on the same day finds the flag true and skips the request.
		if( !SPUtils.getBoolean(getApplicationContext(), "is_load_socre", false) ){
			Date date = new Date();
			String format = sdf.format(date);
			//将今天的日期存入到SharedPreferences中
			SPUtils.putString(getApplicationContext(), "is_load_socre_str", format);
			SPUtils.putBoolean(getApplicationContext(), "is_load_socre", true);//设置本地的状态为：已经弹出一次公告对话框
			sendRequestGetNotice();
		}
		
	}
	
	/**
	 * 请求服务器获取不及格和优秀 的成绩信息
	 */
	public void sendRequestGetNotice() {
		// Network I/O runs off the main thread. On a non-success status the body is closed and no
		// dialog appears; an IOException is only printed.
		new Thread(){
			public void run() {
				User loginUser = ZhgmUtils.getLoginUser(getApplicationContext());
				OkHttpClient okHttpClient = new OkHttpClient();
				RequestBody requestBody = new FormEncodingBuilder()
				.add("dormitory.dorm_num", String.valueOf(loginUser.getDormitory().getDorm_num()))
				.add("dormitory.dorm_name", loginUser.getDormitory().getDorm_name())
				.build();
				Request request = new Request.Builder().url(ConstantValues.findDorm_ScoreExcellent_And_Fail).post(requestBody).build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					if( response.isSuccessful() ){
						final String content = response.body().string();
						// The Thread object is used only as a Runnable, so its run executes on the
						// UI thread and no new thread is started.
						CheckDormitoryActivity4.this.runOnUiThread(new Thread(){ @Override
							public void run() {
								showNoticeDialog(content);
							}
						});
					} else {
						response.body().close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * 显示服务器通知对话框
	 * @param content 服务器上的通知
	 */
	public void showNoticeDialog( String content ) {
		// The dialog cannot be dismissed with back or by tapping outside it; only btn_close_btn
		// closes it. The content is rendered as HTML.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
 	    View view = View.inflate(getApplicationContext(), R.layout.customer_dialog, null);
 	    TextView tv_content = view.findViewById(R.id.tv_content);
 	    tv_content.setText(Html.fromHtml(content));
 	    final AlertDialog alertDialog = builder.create();
 	    alertDialog.setView(view);
 	    alertDialog.getWindow().setDimAmount(0.2f);
 	    alertDialog.show();
 	    // The close button is looked up in the inflated view, which is the dialog's content, so
 	    // this works whether it runs before or after show.
 	    Button btn_close_btn = view.findViewById(R.id.btn_close_btn);
 	    btn_close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
	
	/**
	 * 返回按钮被按下
	 */
	public void back( View view ){
		onBackPressed();
	}
	
	/**
	 * 获取本地的登录用户信息
	 */
	private void initData() {
		loginUser = ZhgmUtils.getLoginUser(getApplicationContext());
	}
	
	/**
	 * 点击了设置按钮
	 */
	public void setting( View view ){
		Intent intent = new Intent(getApplicationContext(),CheckDormitoryActivity1.class);
		intent.putExtra("settingOpen", "settingOpen");
		startActivity(intent);
	}
	
	/**
	 * 初始化所有控件
	 */
	private void initViews() {
		// The list is bound before the score request starts, because the handler sets the adapter
		// on it when the reply arrives.
		lv_dorm_pingfen = findViewById(R.id.lv_dorm_pingfen);
		sendRequestGetDormitoryScore();//请求该学生所在的宿舍的评分记录
		// Requires initData to have run already; a login user without a dormitory fails here.
		String dorm_name = loginUser.getDormitory().getDorm_name();
		TextView tv_dormInfo = findViewById(R.id.tv_dormInfo);
		tv_dormInfo.setText(dorm_name);
	}

	/**
	 * 请求该学生所在的宿舍的评分记录
	 */
	private void sendRequestGetDormitoryScore() {
		new Thread(){
			public void run() {
				// Only the dormitory's id is posted. A successful body goes to handler as msg.obj;
				// failures leave the list without an adapter.
				int id = loginUser.getDormitory().getId();
				OkHttpClient okHttpClient = new OkHttpClient();
				RequestBody requestBody = new FormEncodingBuilder()
				.add("dormitory.id",String.valueOf(id))
				.build();
				Request request = new Request.Builder().url(ConstantValues.get_dormitory_score).post(requestBody).build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					if( response.isSuccessful() ){
						String json = response.body().string();
						Message msg = Message.obtain();
						msg.obj = json;
						handler.sendMessage(msg);
					} else {
						response.body().close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public DormScore getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, which is why the
			// class suppresses the ViewHolder lint warning.
			View view = View.inflate(getApplicationContext(), R.layout.dorm_pingfen_item, null);
			DormScore dormScore = data.get(position);
			TextView tv_dorm_name = view.findViewById(R.id.tv_dorm_name);//宿舍名称
			TextView tv_date = view.findViewById(R.id.tv_date);//打分时间
			TextView tv_comment_no_roll = view.findViewById(R.id.tv_comment_no_roll);//评论
			TextView tv_comment = view.findViewById(R.id.tv_comment);//评论
			// Comments longer than 12 characters go to the scrolling tv_comment, which scrolls
			// once. For example, a 13-character comment shows there and tv_comment_no_roll is
			// hidden. Shorter comments go to tv_comment_no_roll, whose visibility is left as the
			// layout sets it.
			if( dormScore.getComment().length() > 12 ){
				tv_comment.setText(dormScore.getComment());
				tv_comment.setMarqueeRepeatLimit(1);//滚动一次
				tv_comment.setVisibility(View.VISIBLE);
				tv_comment_no_roll.setVisibility(View.GONE);
			}else{
				tv_comment_no_roll.setText(dormScore.getComment());
				tv_comment.setVisibility(View.GONE);
			}
			TextView tv_info = view.findViewById(R.id.tv_info);
			//赋值
			tv_dorm_name.setText(dormScore.getDormitory().getDorm_name());
			tv_date.setText(dormScore.getDate_str());
			tv_info.setText(dormScore.getInfo());
			return view;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back always opens MainActivity and finishes this screen instead of returning to the
		// previous activity.
		Intent intent = new Intent(getApplicationContext(),MainActivity.class);
		startActivity(intent);
		finish();
	}
}
