/*
 * Sets up the application process for the ad code and runs three repeating jobs on one main-looper
 * Handler: message 100 reloads remote config, 101 runs a foreground task check, and 102 sends an
 * online report. onCreate stores the context and registers ActivityMonitor. initSdk prepares
 * SpUtil storage, Sdk and VolleyUtil, registers the screen and package receivers, and starts the
 * report and task-check timers. Screen-off drops every pending message on the Handler, and
 * screen-on restarts all three jobs. An installed package that matches an entry in
 * InsertAdController.adsByPackage is reported once and then removed.
 */
package com.umeng.sdk.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.multidex.MultiDexApplication;

import com.droidfun.sdk.Sdk;
import com.xiaomi.gamecenter.sdk.ConfigManager;
import com.xiaomi.gamecenter.sdk.FrontTaskMonitor;
import com.xiaomi.gamecenter.sdk.LogUtil;
import com.xiaomi.gamecenter.sdk.OnlineReporter;
import com.xiaomi.gamecenter.sdk.SpUtil;
import com.xiaomi.gamecenter.sdk.UuidUtil;

import java.util.Map;

public class AdApp extends MultiDexApplication {
    private static Context mContext;
    /**
     * Static and bound to the main looper, so every job runs on the UI thread and all three
     * message codes share one queue. Each case first removes any pending copy of its own code, so
     * a screen-on or loadConfig during a scheduled wait leaves a single copy queued.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    mHandler.removeMessages(100);
                    // When useLocalCfg is true, nothing is loaded and 100 is not queued again, so
                    // the reload loop stops until another 100 is sent. The cast unboxes the map
                    // value, so a missing key throws.
                    if (!(boolean)AdSdkImpl.getSdkConfig().get("useLocalCfg")) {
                        ConfigManager.loadRemote(new ConfigManager.LoadCallback() {
                            @Override
                            public void onLoaded(boolean loadSuc) {
                                if (loadSuc) {
                                    // Success schedules the next reload 600,000 ms (10 minutes)
                                    // later. Failure retries after 3 s and keeps retrying until a
                                    // load succeeds or screen-off clears the queue.
                                    mHandler.sendEmptyMessageDelayed(100, 600000);
                                }
                                else {
                                    LogUtil.e("load remote config fail, try 3s later...");
                                    mHandler.sendEmptyMessageDelayed(100, 3000);
                                }
                            }
                        });
                    }
                    return true;
                }
                case 101: {
                    mHandler.removeMessages(101);
                    FrontTaskMonitor.getInstance().check();
                    // The period is read from FrontTaskMonitor on every pass, so it can change
                    // between checks.
                    mHandler.sendEmptyMessageDelayed(101, FrontTaskMonitor.getInstance().getInterval());
                    return true;
                }
                case 102: {
                    mHandler.removeMessages(102);
                    OnlineReporter.getInstance().report();
                    // Once started, the report repeats every 60 s.
                    mHandler.sendEmptyMessageDelayed(102, 60 * 1000);
                    return true;
                }
            }
            return false;
        }
    });
    /**
     * Filled on first use by getFirstOpenTime and held for the life of the process.
     */
    private static String firstOpenTime;

    public static Context getContext() {
        return mContext;
    }

    public static String getUUID() {
        return UuidUtil.getUuid();
    }

    public static String getFirstOpenTime() {
        // Cached per process. The current time is only a default: if SpUtil holds "sp_first_open",
        // the value read back replaces it, otherwise the current time is written under that key.
        if (firstOpenTime == null) {
            firstOpenTime = "" + System.currentTimeMillis();
            if (SpUtil.contains("sp_first_open")) {
                firstOpenTime = (String)SpUtil.get("sp_first_open",
                        firstOpenTime);
            } else {
                SpUtil.put("sp_first_open", firstOpenTime);
            }
        }
        return firstOpenTime;
    }

    protected void initSdk(Map<String, Object> map) {
        // Must run before getFirstOpenTime, which uses SpUtil for the same storage.
        SpUtil.init(this, (String)map.get("packageName"));
        // Called here so the first-open value is stored when the SDK first starts, even if nothing
        // else asks for it.
        getFirstOpenTime();
        Sdk.get().init(this, map);

        // Written only once. Unlike the first-open value, this stores a long rather than a string.
        if (!SpUtil.contains("sp_first_startup_time"))
            SpUtil.put("sp_first_startup_time", System.currentTimeMillis());

        VolleyUtil.init(this);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(screenReceiver, screenFilter);

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // The package actions carry a package: URI, and an IntentFilter without a data scheme
        // would match none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        // The first report runs 30 s after init. The task check starts 60 s after init, and only
        // on API 20 (KITKAT_WATCH) and below, the same limit the screen-on path uses.
        mHandler.sendEmptyMessageDelayed(102, 30 * 1000);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
            mHandler.sendEmptyMessageDelayed(101, 60 * 1000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this runs.
        mContext = this;
        registerActivityLifecycleCallbacks(ActivityMonitor.getInstance());
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(ActivityMonitor.getInstance());
        unregisterReceiver(screenReceiver);
        unregisterReceiver(packageReceiver);

        super.onTerminate();
    }

    public void loadConfig() {
        // Sends 100 with no delay. The handler removes any queued 100 first, so calling this while
        // a reload is scheduled restarts the cycle from now.
        mHandler.sendEmptyMessage(100);
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Clears every message on the shared handler, which stops all three loops until
                // the next SCREEN_ON. USER_PRESENT is in the filter but matches neither branch.
                mHandler.removeCallbacksAndMessages(null);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                {
                    // Restarts the jobs at staggered delays: config at once, the report after 3 s,
                    // and the task check after 5 s on API 20 and below.
                    mHandler.sendEmptyMessage(100);
                    mHandler.sendEmptyMessageDelayed(102, 3000);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                        mHandler.sendEmptyMessageDelayed(101, 5000);
                }
            }
        }
    };

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // The data string has the form package:<name>, so cutting the prefix leaves the
                // bare package name. Only ACTION_PACKAGE_ADDED is acted on; replace broadcasts
                // reach this receiver and fall through.
                String pkg = intent.getDataString().substring("package:".length());
                if (InsertAdController.adsByPackage.containsKey(pkg)) {
                    LogUtil.d("installed " + pkg);
                    // The entry is removed right after reporting, so a later install of the same
                    // package reports nothing unless the map is filled again.
                    AnalyticsUtil.reportAdInstall(InsertAdController.adsByPackage.get(pkg));
                    InsertAdController.adsByPackage.remove(pkg);
                }
            }
        }
    };
}
