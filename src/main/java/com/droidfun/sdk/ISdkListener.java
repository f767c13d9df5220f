/*
 * These are the callbacks the SDK makes to a game, one set per ad kind: banner, interstitial,
 * splash and rewarded video. Each set reports load, load failure, show and click, plus close or
 * end. Splash callbacks take no ad name and add skip and time-over. Only video reports complete
 * and reward.
 */
package com.droidfun.sdk;

/**
 * The game's ad callbacks. adName is the name of the ad group the callback is for.
 */
public interface ISdkListener {
    void onBannerClicked(String adName);

    void onBannerClosed(String adName);

    void onBannerLoadFailed(String adName, String error);

    void onBannerLoaded(String adName);

    void onBannerShow(String adName);

    void onInterstitialClicked(String adName);

    void onInterstitialClosed(String adName);

    void onInterstitialLoadFailed(String adName, String error);

    void onInterstitialLoaded(String adName);

    void onInterstitialShow(String adName);

    void onSplashClicked();

    void onSplashLoadFailed(String error);

    void onSplashLoaded();

    void onSplashShow();

    void onSplashSkip();

    void onSplashTimeOver();

    void onVideoAdClicked(String adName);

    void onVideoAdClosed(String adName);

    void onVideoAdComplete(String adName);

    void onVideoAdFailed(String adName, String error);

    void onVideoAdLoaded(String adName);

    void onVideoAdReward(String adName);

    void onVideoAdShow(String adName);
}
