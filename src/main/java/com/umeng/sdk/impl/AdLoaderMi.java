/*
 * Adapts the Mimo ad SDK to the AdLoader base class for interstitial, rewarded video, splash and
 * banner ads. init starts the SDK and records its progress in a static state that getLoadState
 * exposes. Each load method builds a fresh Mimo worker whose listener forwards SDK callbacks into
 * the base class's on* hooks, tagged with the config name. Banner, splash and interstitial share
 * the single adWorker field, so each load recycles the previous worker; rewarded video keeps its
 * own worker. isLoaded picks its readiness check by the config's ad type, and showAd or
 * showRewardVideo display a worker only when it reports ready.
 */
package com.umeng.sdk.impl;

import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.gamecenter.sdk.LogUtil;

public class AdLoaderMi extends AdLoader {
    /**
     * Set by the banner listener: true after onAdLoaded, false after dismissal or failure; it
     * gates showBannerAt and banner readiness in isLoaded.
     */
    private boolean bannerLoaded = false;
    private IAdWorker adWorker;
    /**
     * Splash readiness reported by isLoaded; it is true from construction and no method here
     * changes it.
     */
    private boolean splashReady = true;
    private IRewardVideoAdWorker rewardVideoWorker;
    /**
     * Static, so shared by every AdLoaderMi: 1 before init, 2 once init has started, then 3 or 4
     * when the Mimo callback reports success or failure.
     */
    private static int sdkState = 1;
    /**
     * Keeps one loaded video from paying its reward twice; each loadVideo resets it.
     */
    private boolean rewardGiven;

    public AdLoaderMi(AdConfig adConfig) {
        super(adConfig);
    }

    @Override
    public void showBannerAt(int targetView) {
        // The container stays invisible after loadBanner, so it is revealed and onBannerShow fired
        // only when a banner has already loaded; otherwise only the base behaviour runs.
        super.showBannerAt(targetView);
        if(bannerLoaded){
            overlayContainer.setVisibility(View.VISIBLE);
            onBannerShow(getConfig().name);
        }
    }


    @Override
    protected void init() {
        // Only a start already in progress (state 2) is skipped; after success (3) or failure (4),
        // a later call starts init again.
        if (sdkState == 2) return;
        // The state is set before MimoSdk.init, so a second call while the callback is still
        // pending returns at the check above.
        sdkState = 2;
        MimoSdk.init(activityRef.get().getApplicationContext()
                , getConfig().key
                , "fake_app_key"
                , "fake_app_token"
                ,  new IMimoSdkListener() {
                    @Override
                    public void onSdkInitFailed() {
                        sdkState = 4;
                    }

                    @Override
                    public void onSdkInitSuccess() {
                        sdkState = 3;
                    }
                });
        // The debuggable entry of the map given to the AdSdkImpl constructor is cast and unboxed
        // here, so that entry must be present.
        MimoSdk.setDebug((Boolean) AdSdkImpl.getSdkConfig().get("debuggable"));
        MimoSdk.setEnableUpdate(false);
    }

    @Override
    public boolean isLoaded() {
        // Interstitial readiness needs a worker, the SDK's isReady and the base cache check;
        // isReady is wrapped so that an exception there reports not loaded instead of propagating.
        if(getConfig().type== AdType.TYPE_INTERSTITIAL){
            try {
                return adWorker != null && adWorker.isReady() && isCacheValid();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }else if(getConfig().type==AdType.TYPE_REWARDED_VIDEO){
            // Only checks that a worker exists and the cache is valid; the worker's isReady is
            // checked later by showRewardVideo.
            return rewardVideoWorker != null && isCacheValid();
        }else if(getConfig().type==AdType.TYPE_SPLASH){
            return splashReady;
        }else if(getConfig().type==AdType.TYPE_BANNER) {
            return bannerLoaded;
        }
        return false;
    }
    @Override
    protected void loadBanner(int width, int height) {
        try {
            // Recycles the previous worker first, because banner, splash and interstitial all
            // reuse adWorker.
            if(adWorker!=null) adWorker.recycle();
            adWorker = AdWorkerFactory.getAdWorker(activityRef.get(), overlayContainer, new MimoAdListener() {
                @Override
                public void onAdPresent() {
                }

                @Override
                public void onAdClick() {
                    onBannerClicked(getConfig().name);
                }

                @Override
                public void onAdDismissed() {
                    onBannerClosed(getConfig().name);
                    bannerLoaded = false;
                }

                @Override
                public void onAdFailed(String reason) {
                    onBannerLoadFailed(getConfig().name, reason);
                    bannerLoaded = false;
                }

                @Override
                public void onAdLoaded(int size) {
                    bannerLoaded = true;
                    onBannerLoaded(getConfig().name);
                }

                @Override
                public void onStimulateSuccess() {
                }
            }, com.xiaomi.ad.common.pojo.AdType.AD_BANNER);
            // loadAndShow renders into overlayContainer at once, so the container is hidden right
            // after; showBannerAt makes it visible once onAdLoaded has set bannerLoaded.
            adWorker.loadAndShow(getConfig().pid);
            overlayContainer.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void loadSplash() {
        try {
            // Splash attaches to bannerContainer and, like the banner, uses loadAndShow, so
            // presentation and dismissal arrive as listener callbacks rather than through showAd.
            if(adWorker!=null) adWorker.recycle();
            adWorker = AdWorkerFactory.getAdWorker(activityRef.get(), bannerContainer, new MimoAdListener() {
                @Override
                public void onAdPresent() {
                    onSplashShow();
                }

                @Override
                public void onAdClick() {
                    onSplashClicked();
                }

                @Override
                public void onAdDismissed() {
                    onSplashTimeOver();
                }

                @Override
                public void onAdFailed(String reason) {
                    onSplashLoadFailed(reason);
                }

                @Override
                public void onAdLoaded(int size) {
                    onSplashLoaded();
                }

                @Override
                public void onStimulateSuccess() {
                    LogUtil.e("onStimulateSuccess called in splash");
                }
            }, com.xiaomi.ad.common.pojo.AdType.AD_SPLASH);
            adWorker.loadAndShow(getConfig().pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLoadState() {
        return sdkState;
    }

    @Override
    public void showAd() {
        super.showAd();
        try {
            // Shows the worker built by the most recent loadBanner, loadSplash or
            // loadInterstitial; a missing or unready worker is only logged.
            if (adWorker != null && adWorker.isReady()) {
                adWorker.show();
            } else {
                LogUtil.e("invalid ad show!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showRewardVideo() {
        super.showRewardVideo();
        if (rewardVideoWorker != null && rewardVideoWorker.isReady()) {
            try {
                rewardVideoWorker.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    protected void loadInterstitial() {
        try {
            if(adWorker!=null) adWorker.recycle();
            // Interstitials attach to the activity's decor view and use load rather than
            // loadAndShow, so nothing appears until showAd calls show on the ready worker.
            adWorker = AdWorkerFactory.getAdWorker(activityRef.get(), (ViewGroup) activityRef.get().getWindow().getDecorView(), new MimoAdListener() {
                @Override
                public void onAdPresent() {
                    onInterstitialShow(getConfig().name);
                }

                @Override
                public void onAdClick() {
                    onInterstitialClicked(getConfig().name);
                }

                @Override
                public void onAdDismissed() {
                    onInterstitialClosed(getConfig().name);
                }

                @Override
                public void onAdFailed(String reason) {
                    onInterstitialLoadFailed(getConfig().name, reason);
                }

                @Override
                public void onAdLoaded(int size) {
                    onInterstitialLoaded(getConfig().name);
                }


                @Override
                public void onStimulateSuccess() {
                }
            }, com.xiaomi.ad.common.pojo.AdType.AD_INTERSTITIAL);
            adWorker.load(getConfig().pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void loadVideo() {
        // Reset before the new worker is built so the next video can reward once again.
        rewardGiven = false;
        try {
            if(rewardVideoWorker!=null) rewardVideoWorker.recycle();
            // The placement id goes to the factory here, which is why load below takes no
            // argument.
            rewardVideoWorker = AdWorkerFactory.getRewardVideoAdWorker(activityRef.get(), getConfig().pid, com.xiaomi.ad.common.pojo.AdType.AD_REWARDED_VIDEO);
            rewardVideoWorker.setListener(new MimoRewardVideoListener() {
                @Override
                public void onAdPresent() {
                    onVideoAdShow(getConfig().name);
                }

                @Override
                public void onAdClick() {
                    onVideoAdClicked(getConfig().name);
                }

                @Override
                public void onVideoStart() {
                }

                @Override
                public void onVideoPause() {
                }

                @Override
                public void onVideoComplete() {
                    onVideoAdComplete(getConfig().name);
                    // Completion and onStimulateSuccess can both arrive for one video, and
                    // whichever comes first pays; complete followed by stimulate gives one
                    // onVideoAdReward, not two.
                    if (!rewardGiven) {
                        rewardGiven = true;
                        onVideoAdReward(getConfig().name);
                    }
                }

                @Override
                public void onAdDismissed() {
                    onVideoAdClosed(getConfig().name);
                }

                @Override
                public void onAdFailed(String reason) {
                    onVideoAdFailed(getConfig().name, reason);
                }

                @Override
                public void onAdLoaded(int size) {
                    onVideoAdLoaded(getConfig().name);
                }

                @Override
                public void onStimulateSuccess() {
                    if (!rewardGiven) {
                        rewardGiven = true;
                        onVideoAdReward(getConfig().name);
                    }
                }
            });
            rewardVideoWorker.load();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
