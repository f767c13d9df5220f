package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.droidfun.sdk.SdkListener;
import com.umeng.sdk.impl.AdConfig;

/**
 * An ad loader for one AdConfig. cY, ru, rv, rw and rq run the same code as showBannerAt, onHide,
 * showAd, showRewardVideo and getConfig; rx shows a splash.
 */
public interface gb {
    /** Loads an interstitial. */
    void a(Activity activity, SdkListener listener);

    /** Loads a rewarded video. */
    void b(Activity activity, SdkListener listener);

    /** Loads a banner into container. */
    void a(Activity activity, SdkListener listener, ViewGroup container, int width, int height);

    /** Loads a splash into container. */
    void a(Activity activity, ViewGroup container, SdkListener listener);

    void cY(int element);

    void ru();

    void rv();

    void rw();

    void rx();

    AdConfig rq();

    boolean isLoaded();

    void showBannerAt(int element);

    void onHide();

    void showAd();

    void showRewardVideo();

    AdConfig getConfig();
}
