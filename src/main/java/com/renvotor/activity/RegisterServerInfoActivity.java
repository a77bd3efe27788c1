/*
 * Shows the registration notice over the login screen; close(View) finishes it, which returns to
 * the registration form below.
 */
package com.renvotor.activity;

import android.os.Bundle;
import android.view.View;

import com.renvotor.zhgm.R;

/**
 * 注册说明
 */

public class RegisterServerInfoActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initImmersion();
    setContentView(R.layout.activity_register_server_info);
  }

  public void close(View view) {
    finish();
  }
}
