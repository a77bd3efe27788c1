/*
 * Menu screen for choosing an inspection type. Only the dormitory option opens another screen,
 * CheckDormitoryActivity1. The class, health and late options show a toast and nothing else. The
 * handlers take a View parameter so a layout can bind them to buttons.
 */
package com.renvotor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.renvotor.zhgm.R;

public class CheckTypeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_type);
		initImmersion();//初始化沉浸式效果
	}
	
	//返回键被按下
	public void back( View view ){
		super.onBackPressed();
	}
	
	//点击了检查寝室按钮
	public void checkDorm( View view ){
		Intent checkDormitoryActivity1Intent = new Intent(getApplicationContext(),CheckDormitoryActivity1.class);
		startActivity(checkDormitoryActivity1Intent);
	}
	
	//点击了检查班级按钮
	public void checkClass( View view ){
		Toast.makeText(this, "检查班级", Toast.LENGTH_SHORT).show();
	}
	
	//点击了检查卫生按钮
	public void checkHealth( View view ){
		Toast.makeText(this, "检查卫生", Toast.LENGTH_SHORT).show();
	}
	
	//点击了检查迟到按钮
	public void checkLate( View view ){
		Toast.makeText(this, "检查迟到", Toast.LENGTH_SHORT).show();
	}

}
