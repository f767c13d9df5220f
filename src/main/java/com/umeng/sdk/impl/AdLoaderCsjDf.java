package com.umeng.sdk.impl;

import com.xiaomi.gamecenter.sdk.InsertAdListener;

/**
 * Loader of the self-served interstitial of InsertAdController. It needs no SDK start, and serves
 * interstitials only: the other ad types report their load as failed.
 */
public class AdLoaderCsjDf extends AdLoader {
    private InsertAdController controller;

    public AdLoaderCsjDf(AdConfig adConfig) {
        super(adConfig);
        controller = new InsertAdController(adConfig, new InsertAdListener() {
            @Override
            public void onShow() {
                onInterstitialShow(getConfig().name);
            }

            @Override
            public void onLoadFailed(String error) {
                onInterstitialLoadFailed(getConfig().name, error);
            }

            @Override
            public void onClick() {
                onInterstitialClicked(getConfig().name);
            }

            @Override
            public void onClose() {
                onInterstitialClosed(getConfig().name);
            }

            @Override
            public void onLoaded() {
                onInterstitialLoaded(getConfig().name);
            }
        }, new InsertAdController.AdListener() {
            @Override
            public void onDownloaded(AdInfo adInfo) {
                AnalyticsUtil.reportAdDownload(getConfig(), adInfo);
            }
        });
    }

    @Override
    protected void init() {
        // Nothing to start: getLoadState is always 3.
    }

    @Override
    protected int getLoadState() {
        return 3;
    }

    @Override
    protected void loadInterstitial() {
        controller.loadAd();
    }

    @Override
    protected void loadVideo() {
        onVideoAdFailed(getConfig().name, "video not supported");
    }

    @Override
    protected void loadBanner(int width, int height) {
        onBannerLoadFailed(getConfig().name, "banner not supported");
    }

    @Override
    protected void loadSplash() {
        onSplashLoadFailed("splash not supported");
    }

    @Override
    public void showAd() {
        super.showAd();
        controller.showDialog(activityRef.get());
    }

    @Override
    public boolean isLoaded() {
        return controller.isAdReady() && isCacheValid();
    }

    @Override
    protected AdInfo getTrackingInfo() {
        return controller.getAdInfo();
    }
}
