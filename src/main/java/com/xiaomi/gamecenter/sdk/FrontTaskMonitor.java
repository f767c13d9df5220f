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
public class FrontTaskMonitor {
    private static FrontTaskMonitor instance;
    private String frontPackage;

    public static FrontTaskMonitor getInstance() {
        if (instance == null) {
            instance = new FrontTaskMonitor();
        }
        return instance;
    }

    public void check() {
        ActivityManager am = (ActivityManager) AdApp.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return;
        }
        String pkg = tasks.get(0).topActivity.getPackageName();
        if (!pkg.equals(frontPackage)) {
            frontPackage = pkg;
            LogUtil.d("front task " + pkg);
            Map<String, Object> map = new HashMap<>();
            map.put("package", pkg);
            EventReporter.getInstance().report("front", new JSONObject(map).toString());
        }
    }

    public long getInterval() {
        return 60 * 1000;
    }
}
