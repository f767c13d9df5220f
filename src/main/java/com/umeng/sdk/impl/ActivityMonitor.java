/*
 * Tracks how many activities are started so a "resume" interstitial can be shown when the app
 * comes back from the background. Starts raise and stops lower a counter; reaching zero sets a
 * backgrounded flag, and the next start clears that flag and shows the ad. On every create and
 * resume, showResumeAd preloads that ad for the activity named in the manifest meta-data.
 */
package com.umeng.sdk.impl;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.droidfun.sdk.Sdk;
import com.droidfun.sdk.SdkListener;
import com.xiaomi.gamecenter.sdk.LogUtil;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {


    /**
     * Number of activities between start and stop. When activity A opens activity B, B starts
     * before A stops, so the count stays above zero.
     */
    private int startedCount;


    private boolean backgrounded;

    /**
     * Preloads only when the activity's class name equals the "com.df.game.activity" meta-data
     * value; a missing meta-data bundle gives null and nothing loads. The listener loads the ad
     * again after each close, so a fresh one is requested every time one is shown.
     */
    private static void showResumeAd(final Activity activity) {
        if (!AdSdkImpl.freqLimitEnabled) {
            return;
        }
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String nameString = info.metaData == null ? null : info.metaData.getString("com.df.game.activity");
            if (activity.getClass().getName().equals(nameString)) {
                if (!Sdk.get().isLoaded("resume")) {
                    Sdk.get().loadInterstitial(activity, "resume", new SdkListener() {
                        @Override
                        public void onInterstitialClosed(String placement) {
                            LogUtil.d("re load resume ");
                            Sdk.get().loadInterstitial(activity, "resume", this);
                        }
                    });
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e.toString());
        }
    }

    private static ActivityMonitor instance;

    public static ActivityMonitor getInstance() {
        if (instance == null) {
            instance = new ActivityMonitor();
        }
        return instance;
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // A newly created activity clears the flag, so a start that follows a creation does not
        // show the resume ad.
        backgrounded = false;
        showResumeAd(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (backgrounded) {
            // 后台回到前台，显示resume广告
            LogUtil.d("bg -> fg, show resume");
            backgrounded = false;
            if (AdSdkImpl.freqLimitEnabled && Sdk.get().isLoaded("resume")) {
                Sdk.get().showInterstitial("resume");
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        showResumeAd(activity);
    }


    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount < 0) {
            startedCount = 0;
            LogUtil.e("invalid num in ActivityMonitor!!!");
        }

        // Example: the only activity stops, the count goes from 1 to 0 and the flag is set; its
        // next start raises the count to 1 and shows the ad. Stopping the recharge activity leaves
        // the flag clear.
        if (startedCount == 0) {
            // 前台走到后台
            if (activity.getClass().getName().equals("com.df.recharge.RechargeActivity")) {
                backgrounded = false;
            } else {
                backgrounded = true;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }


    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
