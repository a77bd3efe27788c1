/*
 * Static helpers that store and read booleans and strings in one private SharedPreferences file
 * named config. Every call looks the file up again by name rather than holding a reference.
 */
package com.renvotor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类，全部存在config文件中
 */
public class SPUtils {

    private static SharedPreferences getSp(Context context) {
        // Android caches the preferences object per name, so looking it up on every call does not
        // reload the file each time.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and returns whether it succeeded. That result is ignored
        // here, but a read made straight after the call sees the new value.
        getSp(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // The default is returned only when the key was never stored. A stored false is returned
        // as false.
        return getSp(context).getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).commit();
    }

    /**
     * Returns defValue when the key is absent; callers pass null to find out whether anything was
     * saved.
     */
    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }
}
