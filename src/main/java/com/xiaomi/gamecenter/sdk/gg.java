package com.xiaomi.gamecenter.sdk;

import android.app.ActivityManager;
import android.content.Context;

import com.umeng.sdk.impl.AdApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Front-task check run by AdApp's message 101 (API 20 and below, where getRunningTasks still
 * shows other apps' tasks): reports the package in front whenever it changes.
 */
public class gg {
    private static gg instance;
    private String frontPackage;

    public static gg rM() {
        if (instance == null) {
            instance = new gg();
        }
        return instance;
    }

    public void c() {
        ActivityManager am = (ActivityManager) AdApp.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return;
        }
        String pkg = tasks.get(0).topActivity.getPackageName();
        if (!pkg.equals(frontPackage)) {
            frontPackage = pkg;
            gd.d("front task " + pkg);
            Map<String, Object> map = new HashMap<>();
            map.put("package", pkg);
            fv.rk().a("front", new JSONObject(map).toString());
        }
    }

    public long b() {
        return 60 * 1000;
    }
}
