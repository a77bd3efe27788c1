/*
 * Gives every activity a helper that makes the status bar translucent, so layouts can draw beneath
 * it.
 */
package com.renvotor.activity;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * 所有Activity的基类
 */
public class BaseActivity extends Activity {

  /**
   * 沉浸式状态栏：状态栏透明，布局用fitsSystemWindows留出它的位置
   */
  protected void initImmersion() {
    // FLAG_TRANSLUCENT_STATUS only exists from KitKat on, so older versions skip it and keep their
    // normal status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
  }
}
