/*
 * Base for one ad placement loader. It turns the public load calls into a retrying load cycle on a
 * main-looper Handler, then relays every ad-network callback to the caller's SdkListener while
 * reporting loads, shows, clicks and failures through AnalyticsUtil. Subclasses supply init(), the
 * per-type load methods and getLoadState(). Message 10 waits for getLoadState() to return 3, then
 * starts the load and arms a 30 s timeout as message 11. Each loaded or failed callback sets
 * loadState back to 2 and cancels the timeout, and a loaded callback also stamps a 30-minute cache
 * expiry that isCacheValid checks.
 */
package com.umeng.sdk.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.droidfun.sdk.ISdkListener;
import com.droidfun.sdk.SdkListener;
import com.xiaomi.gamecenter.sdk.IAdLoader;
import com.xiaomi.gamecenter.sdk.LogUtil;

import java.lang.ref.WeakReference;

public abstract class AdLoader implements ISdkListener, IAdLoader {
    /**
     * This is the class's own state, separate from the subclass's getLoadState(): 2 when idle, 1
     * while a load started by message 10 waits for a callback or the timeout.
     */
    protected int loadState;
    protected ViewGroup bannerContainer;
    protected ViewGroup overlayContainer;
    /**
     * Held weakly, so get() can return null once the Activity has been collected.
     */
    protected WeakReference<Activity> activityRef;
    protected AdConfig config;
    protected Handler mHandler;
    /**
     * Each public load call replaces this with its listener. Every callback skips forwarding while
     * it is null.
     */
    private ISdkListener listener;
    /**
     * A deadline on the elapsedRealtime clock, in ms. It stays 0 until the first successful load,
     * so isCacheValid is false before then.
     */
    private long expireTime;

    public AdLoader(AdConfig config) {
        this.loadState = 2;
        this.mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what)
                {
                    case 10:
                        if (getLoadState() == 3)
                        {
                            loadState = 2;
                            AnalyticsUtil.reportAdLoad(getConfig(),
                                    getTrackingInfo());
                            loadState = 1;
                            // The timeout is armed before the subclass load call, so a callback
                            // that fires synchronously inside that call still finds 11 queued and
                            // cancels it through resetLoadState.
                            mHandler.sendEmptyMessageDelayed(11, 30 * 1000);
                            // For TYPE_UNKNOWN no branch matches, so no load starts. The timeout
                            // still fires, finds no matching type, and leaves loadState at 1.
                            if(getConfig().type == AdType.TYPE_INTERSTITIAL) {
                                loadInterstitial();
                            } else if(getConfig().type == AdType.TYPE_REWARDED_VIDEO) {
                                loadVideo();
                            } else if (getConfig().type == AdType.TYPE_SPLASH) {
                                loadSplash();
                            } else if (getConfig().type == AdType.TYPE_BANNER) {
                                loadBanner(getConfig().width, getConfig().height);
                            }
                        }
                        else {
                            // Until the subclass reports 3, init() runs again and 10 is retried
                            // every second; 4 ends the loop without another init().
                            if (getLoadState() != 4) {
                                init();
                            }
                            if (getLoadState() != 4)
                                mHandler.sendEmptyMessageDelayed(10, 1000);
                        }

                        return true;
                    case 11:
                        {
                            if (loadState != 1) {
                                LogUtil.e("wrong ad load state!!!");
                            } else {
                                // The timeout goes through the class's own failure callback, so it
                                // resets state, reports a failure with a timeout error string and
                                // notifies the listener exactly as a network failure would.
                                if (getConfig().type == AdType.TYPE_INTERSTITIAL) {
                                    onInterstitialLoadFailed(getConfig().name, "AdInterstitialTimeout");
                                } else if(getConfig().type == AdType.TYPE_REWARDED_VIDEO) {
                                    onVideoAdFailed(getConfig().name, "AdRewardVideoTimeout");
                                } else if(getConfig().type == AdType.TYPE_SPLASH) {
                                    onSplashLoadFailed("AdSplashTimeout");
                                } else if(getConfig().type == AdType.TYPE_BANNER) {
                                    onBannerLoadFailed(getConfig().name, "AdBannerTimeout");
                                }
                            }
                            return true;
                        }
                }

                return false;
            }
        });
        this.config = config;
    }

    @Override
    public void loadInterstitial(Activity activity, SdkListener listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        // Each public load call only records its arguments and posts 10, so the actual work runs
        // on the main thread even when the call comes from another thread. Posting 10 twice can
        // start two loads if getLoadState() still returns 3.
        mHandler.sendEmptyMessage(10);
    }

    @Override
    public void loadBanner(Activity activity, SdkListener listener, ViewGroup container,
                  int width, int height) {
        // Kept so onHide() can hide it later.
        overlayContainer = container;
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        mHandler.sendEmptyMessage(10);
    }

    @Override
    public void loadSplash(Activity activity, ViewGroup container, SdkListener listener) {
        activityRef = new WeakReference<>(activity);
        // The splash container is kept in bannerContainer. overlayContainer is set only by the
        // banner call.
        bannerContainer = container;
        this.listener = listener;
        mHandler.sendEmptyMessage(10);
    }

    @Override
    public void loadRewardedVideo(Activity activity, SdkListener listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        mHandler.sendEmptyMessage(10);
    }

    @Override
    public void showBannerAt(int element) {
        // element is not used. This only reports the show request, the same report made by showAd,
        // showRewardVideo and showSplash.
        AnalyticsUtil.reportAdShow(getConfig(),
                getTrackingInfo());
    }

    /**
     * Called from message 10 on the main thread, about once a second, until getLoadState() returns
     * 3 or 4, so it can run many times.
     */
    protected abstract void init();

    @Override
    public void onBannerClicked(String adName) {
        AnalyticsUtil.reportAdClick(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onBannerClicked(adName);
    }

    @Override
    public void onBannerClosed(String adName) {
        // Close, reward, complete, skip and time-over callbacks only forward to the listener and
        // report nothing.
        if (listener != null)
            listener.onBannerClosed(adName);
    }

    @Override
    public void onBannerLoadFailed(String adName, String error) {
        // Failure callbacks reset first, so the pending timeout is cancelled before the listener
        // runs and cannot report a second failure.
        resetLoadState();
        AnalyticsUtil.reportAdLoadFail(getConfig(),
                error);
        if (listener != null)
            listener.onBannerLoadFailed(adName, error);
    }

    @Override
    public void onBannerLoaded(String adName) {
        // Loaded callbacks stamp the expiry before resetting. For example, at elapsedRealtime
        // 10,000 ms the cache stays valid until 1,810,000 ms.
        expireTime = computeExpireTime();
        resetLoadState();
        AnalyticsUtil.reportAdOnLoad(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onBannerLoaded(adName);
    }

    @Override
    public void onBannerShow(String adName) {
        AnalyticsUtil.reportAdOnShow(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onBannerShow(adName);
    }

    @Override
    public void onInterstitialClicked(String adName) {
        AnalyticsUtil.reportAdClick(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onInterstitialClicked(adName);
    }

    @Override
    public void onInterstitialClosed(String adName) {
        if (listener != null)
            listener.onInterstitialClosed(adName);
    }

    @Override
    public void onInterstitialLoadFailed(String adName, String error) {
        resetLoadState();
        AnalyticsUtil.reportAdLoadFail(getConfig(),
                error);
        if (listener != null)
            listener.onInterstitialLoadFailed(adName, error);
    }

    @Override
    public void onInterstitialLoaded(String adName) {
        expireTime = computeExpireTime();
        resetLoadState();
        AnalyticsUtil.reportAdOnLoad(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onInterstitialLoaded(adName);
    }

    @Override
    public void onInterstitialShow(String adName) {
        AnalyticsUtil.reportAdOnShow(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onInterstitialShow(adName);
    }

    @Override
    public void onSplashClicked() {
        AnalyticsUtil.reportAdClick(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onSplashClicked();
    }

    @Override
    public void onSplashLoadFailed(String error) {
        resetLoadState();
        AnalyticsUtil.reportAdLoadFail(getConfig(),
                error);
        if (listener != null)
            listener.onSplashLoadFailed(error);
    }

    @Override
    public void onSplashLoaded() {
        expireTime = computeExpireTime();
        resetLoadState();
        AnalyticsUtil.reportAdOnLoad(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onSplashLoaded();
    }

    @Override
    public void onSplashShow() {
        AnalyticsUtil.reportAdOnShow(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onSplashShow();
    }

    @Override
    public void onSplashSkip() {
        if (listener != null)
            listener.onSplashSkip();
    }

    @Override
    public void onSplashTimeOver() {
        if (listener != null)
            listener.onSplashTimeOver();
    }

    @Override
    public void onVideoAdClicked(String adName) {
         AnalyticsUtil.reportAdClick(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onVideoAdClicked(adName);
    }

    @Override
    public void onVideoAdClosed(String adName) {
        if (listener != null)
            listener.onVideoAdClosed(adName);
    }

    @Override
    public void onVideoAdComplete(String adName) {
        if (listener != null)
            listener.onVideoAdComplete(adName);
    }

    @Override
    public void onVideoAdFailed(String adName, String error) {
        resetLoadState();
        AnalyticsUtil.reportAdLoadFail(getConfig(),
                error);
        if (listener != null)
            listener.onVideoAdFailed(adName, error);
    }

    @Override
    public void onVideoAdLoaded(String adName) {
        expireTime = computeExpireTime();
        resetLoadState();
        AnalyticsUtil.reportAdOnLoad(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onVideoAdLoaded(adName);
    }

    @Override
    public void onVideoAdReward(String adName) {
        if (listener != null)
            listener.onVideoAdReward(adName);
    }

    @Override
    public void onVideoAdShow(String adName) {
        AnalyticsUtil.reportAdOnShow(getConfig(),
                getTrackingInfo());
        if (listener != null)
            listener.onVideoAdShow(adName);
    }

    /**
     * Called by every loaded and failed callback, including the timeout path, which runs through
     * those callbacks.
     */
    private void resetLoadState() {
        loadState = 2;
        if (mHandler.hasMessages(11))
            mHandler.removeMessages(11);
    }

    protected abstract void loadInterstitial();
    protected abstract void loadVideo();
    protected abstract void loadBanner(int width, int height);
    /**
     * Read only by message 10: 3 lets a load start, 4 stops the init retry loop, and any other
     * value calls init() again.
     */
    protected abstract int getLoadState();
    protected abstract void loadSplash();

    @Override
    public AdConfig getConfig() {
        return this.config;
    }

    /**
     * Passed to every load, show and click report, and null unless a subclass overrides it.
     * Failure reports send the error string instead.
     */
    protected AdInfo getTrackingInfo() {
        return null;
    }

    protected long computeExpireTime() {
        // 30 min is 1,800,000 ms on the boot-time clock, which keeps counting during sleep and
        // does not follow wall-clock changes.
        return SystemClock.elapsedRealtime() + 30 * 60 * 1000;
    }

    protected boolean isCacheValid() {
        // The comparison is strict, so at exactly the deadline the cache counts as expired.
        return expireTime > SystemClock.elapsedRealtime();
    }

    @Override
    public void onHide() {
        // Only the container from loadBanner is hidden. INVISIBLE keeps its layout space, and
        // nothing here makes it visible again.
        if (overlayContainer != null) {
            overlayContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showAd() {
        // Only reports the request; this base method displays nothing.
        AnalyticsUtil.reportAdShow(getConfig(), getTrackingInfo());
    }

    @Override
    public void showRewardVideo() {
        AnalyticsUtil.reportAdShow(getConfig(), getTrackingInfo());
    }

    @Override
    public void showSplash() {
        AnalyticsUtil.reportAdShow(getConfig(), getTrackingInfo());
    }
}
