/*
 * Settings screen whose logout first asks for confirmation. It then stops the dormitory score
 * service if it is running, wipes the "config" preferences, writes two first-run flags and
 * finishes with the logout result code, so the screen that opened it can react.
 */
package com.renvotor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renvotor.global.ConstantValues;
import com.renvotor.service.DormScoreService;
import com.renvotor.utils.SPUtils;
import com.renvotor.utils.ZhgmUtils;
import com.renvotor.zhgm.R;

public class SettingActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_setting);
    initImmersion();
  }

  public void logout(View view) {
    AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setTitle("是否退出登录")
        .setIcon(R.mipmap.logo)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            clear(getApplicationContext());
          }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        }).create();//创建对话框
        alertDialog.show();
  }

  public void clear(Context context){
    //退出登录
    closeService();
    // Everything stored in the "config" preferences file is removed, and commit() writes the
    // change synchronously before continuing.
    SharedPreferences preferences =
        context.getSharedPreferences("config", MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();//清空map
    editor.commit();
    // These two flags are written after the wipe has been committed, so they end up false whatever
    // the clear removed.
    SPUtils.putBoolean(getApplicationContext(),"is_first_enter", false);
    SPUtils.putBoolean(getApplicationContext(),"is_first_open_soft", false);
    // The result is set before finish() so that it is delivered to the activity that started this
    // one for a result.
    setResult(ConstantValues.logout);
    finish();
  }

  /**
   * 关闭service
   */
  public void closeService() {
    // The service is found by its fully qualified class name string, so a rename of
    // DormScoreService must be mirrored here; stopService is only called when the service is
    // running.
    boolean isLoadDormScoreServiceRunning = ZhgmUtils.isServiceRunning(getApplicationContext(),
        "com.renvotor.service.DormScoreService");
    if (isLoadDormScoreServiceRunning) {
      Intent intent = new Intent(getApplicationContext(),DormScoreService.class);
      stopService(intent);
    }
  }

  public void back(View view) {
    onBackPressed();
  }
}
