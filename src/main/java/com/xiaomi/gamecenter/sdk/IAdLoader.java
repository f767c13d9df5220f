package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.droidfun.sdk.SdkListener;
import com.umeng.sdk.impl.AdConfig;

/**
 * An ad loader for one AdConfig.
 */
public interface IAdLoader {
    /** Loads an interstitial. */
    void loadInterstitial(Activity activity, SdkListener listener);

    /** Loads a rewarded video. */
    void loadRewardedVideo(Activity activity, SdkListener listener);

    /** Loads a banner into container. */
    void loadBanner(Activity activity, SdkListener listener, ViewGroup container, int width, int height);

    /** Loads a splash into container. */
    void loadSplash(Activity activity, ViewGroup container, SdkListener listener);

    void showSplash();

    boolean isLoaded();

    void showBannerAt(int element);

    void onHide();

    void showAd();

    void showRewardVideo();

    AdConfig getConfig();
}
