package com.xiaomi.gamecenter.sdk;

import android.util.Log;

/**
 * SDK log: debug lines only while enabled (AdSdkImpl sets it from "debuggable"), errors always.
 */
public class LogUtil {
    private static final String TAG = "AdSdk";
    private static boolean enable;

    public static void setEnable(boolean enable) {
        LogUtil.enable = enable;
    }

    public static void d(String msg) {
        if (enable) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
