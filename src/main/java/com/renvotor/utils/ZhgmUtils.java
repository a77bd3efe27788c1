/*
 * Small shared helpers. One rebuilds the logged-in user from JSON kept in preferences, one guards
 * against double clicks using a single static timestamp, and one checks whether a service with a
 * given class name is running.
 */
package com.renvotor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.renvotor.domain.User;

/**
 * 工具类
 */
public class ZhgmUtils {

    /**
     * Shared by every caller in the process, so one fast-click window covers all buttons together
     * and is not tracked per button.
     */
    private static long lastClickTime;

    /**
     * 取得本地存储的登录用户
     */
    public static User getLoginUser(Context context) {
        // When no user JSON is stored, getString returns null and Gson maps a null string to null,
        // so callers get null while logged out.
        return new Gson().fromJson(SPUtils.getString(context, "login_user_json", null), User.class);
    }

    /**
     * 是否快速双击(500毫秒内)
     */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.uptimeMillis();
        long timeD = time - lastClickTime;
        // Worked example: first click at uptime 10000 with lastClickTime 0 gives timeD 10000, so
        // it passes and is stored. A click at 10300 gives 300 and is rejected without updating the
        // stamp, and a click at 10600 gives 600 and passes. A difference of exactly 0 also passes.
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 服务是否正在运行
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matching is by exact fully qualified class name against each running service's
        // component.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
