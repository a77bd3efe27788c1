/*
 * Screen for scoring one dormitory, which receives the dormitory's name, id and list position
 * through intent extras. A radio group sets the rating text, and checkboxes plus an optional note
 * are joined into a comment when saving. The save posts id, rating and comment on a worker thread.
 * On success it returns result code 111 with item_index to the caller and finishes. On failure it
 * re-enables the save button and shows a toast.
 */
package com.renvotor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.renvotor.global.ConstantValues;
import com.renvotor.zhgm.R;

import java.io.IOException;

public class DormScoreActivity extends BaseActivity {
	
	private String dorm_name;
	/**
	 * Kept exactly as received and posted unchanged as dormitory.id.
	 */
	private String dorm_id;
	/**
	 * Only passed back in the result intent, so the caller can tell which list row was scored.
	 */
	private String item_index;
	/**
	 * Default rating if no radio button is chosen; ids not in the switch leave the current value.
	 */
	private String info = "合格";
	private StringBuffer sb = new StringBuffer();
	private CheckBox cb_c1;
	private CheckBox cb_c2;
	private CheckBox cb_c3;
	private CheckBox cb_c4;
	private CheckBox cb_c5;
	private CheckBox cb_c6;
	private CheckBox cb_c7;
	private CheckBox cb_c8;
	private CheckBox cb_c9;
	private CheckBox cb_c10;
	private CheckBox cb_c11;
	private String comment;
	private EditText et_beizhu;
	/**
	 * Set by validateCheckBox when at least one part was appended, which tells it whether a
	 * trailing separator must be cut off.
	 */
	private boolean flag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pingfen);
		initImmersion();//初始化沉浸式效果
		initData();
		initViews();
	}
	
	/**
	 * 保存按钮被按下
	 */
	public void saveDormScore( View view ){
		// Disabling the button stops duplicate submissions; only the failure path enables it
		// again, because success finishes the activity.
		view.setEnabled(false);
		sendRequestSaveDormScore(view);
	}
	
	/**
	 * 获取传来的宿舍的名字、宿舍自动生成的编号和条目位置
	 */
	private void initData() {
		// Each extra is cast to String. Any exception, such as missing extras, is only printed,
		// and the remaining fields stay null.
		try {
			Bundle extras = getIntent().getExtras();
			dorm_name = (String) extras.get("dorm_name");
			dorm_id = (String) extras.get("dorm_id");
			item_index = (String) extras.get("item_index");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化所有控件
	 */
	private void initViews() {
		TextView tv_dorm_name = findViewById(R.id.tv_dorm_name);
		RadioGroup rg_pingfen = findViewById(R.id.rg_pingfen);
		et_beizhu = findViewById(R.id.et_beizhu);
		rg_pingfen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_mianqiang:
					info = "勉强";
					break;
				case R.id.rb_bujige:
					info = "不及格";
					break;
				case R.id.rb_jige:
					info = "及格";
					break;
				case R.id.rb_youxiu:
					info = "优秀";
					break;
				case R.id.rb_wanmei:
					info = "完美";
					break;
				}
			}
		});
		cb_c1 = findViewById(R.id.cb_c1);
		cb_c2 = findViewById(R.id.cb_c2);
		cb_c3 = findViewById(R.id.cb_c3);
		cb_c4 = findViewById(R.id.cb_c4);
		cb_c5 = findViewById(R.id.cb_c5);
		cb_c6 = findViewById(R.id.cb_c6);
		cb_c7 = findViewById(R.id.cb_c7);
		cb_c8 = findViewById(R.id.cb_c8);
		cb_c9 = findViewById(R.id.cb_c9);
		cb_c10 = findViewById(R.id.cb_c10);
		cb_c11 = findViewById(R.id.cb_c11);
		tv_dorm_name.setText(dorm_name);
	}
	
	//返回按钮被按下
	public void back( View view ){
		super.onBackPressed();
	}

	/**
	 * 保存宿舍打分
	 */
	private void sendRequestSaveDormScore(final View view) {
		// Runs on the UI thread before the worker starts, because it reads the views; the worker
		// then reads the resulting comment and info fields.
		validateCheckBox();//验证如果有勾选框被选中了，将不为空的条目记录到comment中
		new Thread() {
			@Override public void run() {
				OkHttpClient okHttpClient = new OkHttpClient();
				RequestBody requestBody = new FormEncodingBuilder()
						.add("dormitory.id", String.valueOf(dorm_id))
						.add("info", info)
						.add("comment", comment)
						.build();
				Request request = new Request.Builder().url(ConstantValues.save_dorm_score).post(requestBody).build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					// Only the status code is used, so the body is closed right away.
					response.body().close();
					if (response.isSuccessful()) {
						//保存成功后才把结果交回列表
						runOnUiThread(new Thread() {
							@Override public void run() {
								Intent data_intent = new Intent();
								data_intent.putExtra("item_index", item_index);
								setResult(111, data_intent);
								finish();
							}
						});
						// Returning here skips the shared failure block below, which handles both
						// a non-success status and an IOException.
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Thread() {
					@Override public void run() {
						view.setEnabled(true);
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
	
	/**
	 * 验证如果有勾选框被选中了，将不为空的条目记录到comment中
	 */
	public void validateCheckBox() {
		//重新保存时从头记录
		sb.setLength(0);
		flag = false;
		// The trimmed note comes first, then each ticked item in checkbox order, each followed by
		// a full-width comma.
		if (!TextUtils.isEmpty(et_beizhu.getText().toString().trim())) {
			sb.append(et_beizhu.getText().toString().trim() + "，");
			flag = true;
		}

		if (cb_c1.isChecked()) {
			sb.append("地板不干净，");
			flag = true;
		}

		if (cb_c2.isChecked()) {
			sb.append("厕所不干净，");
			flag = true;
		}

		if (cb_c3.isChecked()) {
			sb.append("浴室不干净，");
			flag = true;
		}

		if (cb_c4.isChecked()) {
			sb.append("阳台不干净，");
			flag = true;
		}

		if (cb_c5.isChecked()) {
			sb.append("天花板不干净，");
			flag = true;
		}

		if (cb_c6.isChecked()) {
			sb.append("垃圾桶不干净，");
			flag = true;
		}

		if (cb_c7.isChecked()) {
			sb.append("被子凌乱，");
			flag = true;
		}

		if (cb_c8.isChecked()) {
			sb.append("桌面凌乱，");
			flag = true;
		}

		if (cb_c9.isChecked()) {
			sb.append("床底凌乱，");
			flag = true;
		}

		if (cb_c10.isChecked()) {
			sb.append("插座凌乱，");
			flag = true;
		}

		if (cb_c11.isChecked()) {
			sb.append("防盗网凌乱，");
			flag = true;
		}

		// The last character is always the separator when flag is true. For example, note "abc"
		// with cb_c1 ticked builds "abc，地板不干净，", and cutting one character gives "abc，地板不干净". With
		// nothing entered the buffer is empty, and it is used as is.
		if (flag) {
			comment = sb.toString();
			//减去末尾的逗号
			comment = comment.substring(0, comment.length() - 1 );
		} else {
			comment = sb.toString();
		}
	}
}
