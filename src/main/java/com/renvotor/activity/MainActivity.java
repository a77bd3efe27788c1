/*
 * Home screen that sends anyone not logged in to the login screen; otherwise it hosts the message
 * and me tabs and the entry to the check types. Both pagers are built once in onCreate, and each
 * tab handler swaps which pager's root view sits in the single frame. A logout result coming back
 * from a started screen returns the user to login.
 */
package com.renvotor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.renvotor.base.BasePager;
import com.renvotor.base.impl.MessagePager;
import com.renvotor.base.impl.MySelfPager;
import com.renvotor.global.ConstantValues;
import com.renvotor.utils.SPUtils;
import com.renvotor.zhgm.R;

/**
 * 主页：消息和我两个标签页，以及进入检查的入口
 */
public class MainActivity extends BaseActivity {

  private FrameLayout fl_main;
  private BasePager messagePager, mySelfPager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The login gate runs before setContentView. On the early return no layout is set, fl_main
    // stays null and no pager exists, so nothing after this point may run.
    if (!SPUtils.getBoolean(getApplicationContext(), ConstantValues.is_login, false)) {
      //没有登录，进入登录界面
      startActivity(new Intent(getApplicationContext(), LoginActivity.class));
      finish();
      return;
    }
    setContentView(R.layout.activity_main);
    initImmersion();
    fl_main = findViewById(R.id.fl_main);
    // Each pager inflates its own view tree once and keeps it in mRootView, so switching tabs only
    // re-parents an existing view and keeps whatever state that tree holds.
    messagePager = new MessagePager(this);
    messagePager.initData();
    mySelfPager = new MySelfPager(this);
    mySelfPager.initData();
    // The message tab is shown first; null stands in for the clicked view, which the handler never
    // reads.
    showMessage(null);
  }

  //消息标签
  public void showMessage(View view) {
    // A view with a parent cannot be added again, so the frame is emptied first; this detaches the
    // other tab's root and lets the same roots be re-added on every switch.
    fl_main.removeAllViews();
    fl_main.addView(messagePager.mRootView);
  }

  //我的标签
  public void showMyself(View view) {
    fl_main.removeAllViews();
    fl_main.addView(mySelfPager.mRootView);
  }

  //进入检查类型界面
  public void check(View view) {
    startActivity(new Intent(getApplicationContext(), CheckTypeActivity.class));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the logout result code is acted on; any other result, including a cancelled one, leaves
    // the home screen as it is.
    if (resultCode == ConstantValues.logout) {
      //注销后回到登录界面
      startActivity(new Intent(getApplicationContext(), LoginActivity.class));
      finish();
    }
  }
}
