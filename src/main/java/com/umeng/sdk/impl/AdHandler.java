/*
 * Wraps an ordered list of ad loaders built from a group's configs and exposes load and show calls
 * per ad type. startLoad records the request and its listener, and load walks the loaders through
 * LoaderListener. On success the winning loader is kept for the show methods and hide. Every
 * outcome comes back as an AdEvent that AdSdkImpl later delivers to handleEvent. The fields
 * written by startLoad are read again each time the next loader is tried, so a new load replaces
 * the old request midway.
 */
package com.umeng.sdk.impl;

import android.app.Activity;
import android.view.ViewGroup;

import com.droidfun.sdk.ISdkListener;
import com.droidfun.sdk.SdkListener;
import com.xiaomi.gamecenter.sdk.AdSdkAdapter;
import com.xiaomi.gamecenter.sdk.IAdLoader;
import com.xiaomi.gamecenter.sdk.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the loaders of one AdGroup. A load tries them in config order: a failure starts the next
 * one, and only the last failure reaches the game. The loaders' callbacks become AdEvents, so they
 * reach the game's listener through AdSdkImpl (and wait there while the game is paused).
 */
public class AdHandler {
    /**
     * Must be set before any AdHandler is built; configs for which it gives no loader are skipped.
     */
    public static AdSdkAdapter adapter;
    private String name;
    private List<IAdLoader> loaders = new ArrayList<>();
    /** The loader whose load succeeded; show, hide and isLoaded use it. */
    private IAdLoader loadedLoader;
    private ISdkListener listener;
    private WeakReference<Activity> activityRef;
    private ViewGroup container;
    private int width;
    private int height;
    /**
     * One of the AdType constants; it picks both the loader call and the name of the failure
     * callback.
     */
    private int loadType;

    public AdHandler(AdGroup group) {
        name = group.getName();
        for (AdConfig config : group.getAdConfigs()) {
            IAdLoader loader = adapter.createLoader(config);
            if (loader != null) {
                loaders.add(loader);
            }
        }
    }

    public void handleEvent(AdEvent event) {
        // Events that arrive before any listener is set are dropped. The listener is read at
        // delivery, so an event queued during an earlier load goes to the listener set last.
        if (listener == null) {
            return;
        }
        // Every public listener method with the event's name is invoked with the event's
        // arguments; reflection errors, including an exception thrown by the game's method, become
        // IllegalStateException.
        for (Method method : ISdkListener.class.getMethods()) {
            if (method.getName().equals(event.callback)) {
                try {
                    method.invoke(listener, event.args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void loadInterstitial(Activity activity, ISdkListener listener) {
        startLoad(AdType.TYPE_INTERSTITIAL, activity, listener, null, 0, 0);
    }

    public void loadRewardedVideo(Activity activity, ISdkListener listener) {
        startLoad(AdType.TYPE_REWARDED_VIDEO, activity, listener, null, 0, 0);
    }

    public void loadBanner(Activity activity, ISdkListener listener, ViewGroup bannerContainer, int index, int type) {
        startLoad(AdType.TYPE_BANNER, activity, listener, bannerContainer, index, type);
    }

    public void loadSplash(Activity activity, ViewGroup splashParent, ISdkListener listener) {
        startLoad(AdType.TYPE_SPLASH, activity, listener, splashParent, 0, 0);
    }

    public boolean isLoaded() {
        // False until a loader has reported a load, and false again as soon as a new load starts.
        return loadedLoader != null && loadedLoader.isLoaded();
    }

    public void showInterstitial() {
        if (loadedLoader != null) {
            loadedLoader.showAd();
        } else {
            LogUtil.e("no loaded ad " + name);
        }
    }

    /**
     * The listener given here takes over the game's callbacks from now on.
     */
    public void showRewardedVideo(ISdkListener listener) {
        // Later queued events, even those from the earlier load, go to this listener.
        this.listener = listener;
        if (loadedLoader != null) {
            loadedLoader.showRewardVideo();
        } else {
            LogUtil.e("no loaded ad " + name);
        }
    }

    public void showSplash() {
        if (loadedLoader != null) {
            loadedLoader.showSplash();
        } else {
            LogUtil.e("no loaded ad " + name);
        }
    }

    public void showBanner(int type) {
        if (loadedLoader != null) {
            loadedLoader.showBannerAt(type);
        } else {
            LogUtil.e("no loaded ad " + name);
        }
    }

    public void hide() {
        if (loadedLoader != null) {
            loadedLoader.onHide();
        }
    }

    private void startLoad(int type, Activity activity, ISdkListener listener, ViewGroup container,
                           int width, int height) {
        loadType = type;
        // Held weakly so a pending load does not keep the activity alive; once it has been
        // collected, loaders get null.
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.container = container;
        this.width = width;
        this.height = height;
        // Cleared so the show methods cannot use a loader from an earlier load while this one
        // runs.
        loadedLoader = null;
        // With no loaders the game hears the failure at once, with "noAdLoader" as the error.
        load(0, "noAdLoader");
    }

    /**
     * Starts loader index; past the last loader the game hears the failure with error.
     */
    private void load(int index, String error) {
        // Example with two loaders: loader 0 fails, load(1) starts loader 1, it fails too, and
        // load(2) posts the failure carrying loader 1's error.
        if (index >= loaders.size()) {
            // A splash failure carries only the error; the others carry the group name first, then
            // the error.
            if (loadType == AdType.TYPE_SPLASH) {
                AdSdkImpl.postEvent(new AdEvent(name, "onSplashLoadFailed", error));
            } else {
                // Interstitial and video have their own names; every other type falls to the
                // banner name.
                String callback = loadType == AdType.TYPE_INTERSTITIAL ? "onInterstitialLoadFailed"
                        : loadType == AdType.TYPE_REWARDED_VIDEO ? "onVideoAdFailed" : "onBannerLoadFailed";
                AdSdkImpl.postEvent(new AdEvent(name, callback, name, error));
            }
            return;
        }
        IAdLoader loader = loaders.get(index);
        LoaderListener loaderListener = new LoaderListener(loader);
        Activity activity = activityRef.get();
        if (loadType == AdType.TYPE_INTERSTITIAL) {
            loader.loadInterstitial(activity, loaderListener);
        } else if (loadType == AdType.TYPE_REWARDED_VIDEO) {
            loader.loadRewardedVideo(activity, loaderListener);
        } else if (loadType == AdType.TYPE_BANNER) {
            loader.loadBanner(activity, loaderListener, container, width, height);
        } else {
            loader.loadSplash(activity, container, loaderListener);
        }
    }

    /**
     * Hears one loader: a load failure moves on to the next loader, a load success makes it the
     * loaded one, and every callback the game gets is posted as an AdEvent under the group name.
     */
    private class LoaderListener extends SdkListener {
        /**
         * Each listener is bound to one loader, which is the loader that failed and loaded act on.
         */
        private final IAdLoader loader;

        LoaderListener(IAdLoader loader) {
            this.loader = loader;
        }

        /**
         * Events go out under the group name, which is how the AdHandler of that name gets them
         * back; the loader's adName travels as an argument.
         */
        private void post(String callback, Object... args) {
            AdSdkImpl.postEvent(new AdEvent(name, callback, args));
        }

        private void loaded(String callback, Object... args) {
            // Recorded before the event is posted, so isLoaded and the show methods already work
            // when the game's loaded callback runs.
            loadedLoader = loader;
            post(callback, args);
        }

        private void failed(String error) {
            // Moves to the loader after this one in config order; the failure itself is never
            // posted here.
            load(loaders.indexOf(loader) + 1, error);
        }

        @Override
        public void onBannerClicked(String adName) {
            post("onBannerClicked", adName);
        }

        @Override
        public void onBannerClosed(String adName) {
            post("onBannerClosed", adName);
        }

        @Override
        public void onBannerLoadFailed(String adName, String error) {
            // Load failures of every type go through failed, never straight to the game.
            failed(error);
        }

        @Override
        public void onBannerLoaded(String adName) {
            loaded("onBannerLoaded", adName);
        }

        @Override
        public void onBannerShow(String adName) {
            post("onBannerShow", adName);
        }

        @Override
        public void onInterstitialClicked(String adName) {
            post("onInterstitialClicked", adName);
        }

        @Override
        public void onInterstitialClosed(String adName) {
            post("onInterstitialClosed", adName);
        }

        @Override
        public void onInterstitialLoadFailed(String adName, String error) {
            failed(error);
        }

        @Override
        public void onInterstitialLoaded(String adName) {
            loaded("onInterstitialLoaded", adName);
        }

        @Override
        public void onInterstitialShow(String adName) {
            post("onInterstitialShow", adName);
        }

        @Override
        public void onSplashClicked() {
            post("onSplashClicked");
        }

        @Override
        public void onSplashLoadFailed(String error) {
            failed(error);
        }

        @Override
        public void onSplashLoaded() {
            loaded("onSplashLoaded");
        }

        @Override
        public void onSplashShow() {
            post("onSplashShow");
        }

        @Override
        public void onSplashSkip() {
            post("onSplashSkip");
        }

        @Override
        public void onSplashTimeOver() {
            post("onSplashTimeOver");
        }

        @Override
        public void onVideoAdClicked(String adName) {
            post("onVideoAdClicked", adName);
        }

        @Override
        public void onVideoAdClosed(String adName) {
            post("onVideoAdClosed", adName);
        }

        @Override
        public void onVideoAdComplete(String adName) {
            post("onVideoAdComplete", adName);
        }

        @Override
        public void onVideoAdFailed(String adName, String error) {
            failed(error);
        }

        @Override
        public void onVideoAdLoaded(String adName) {
            loaded("onVideoAdLoaded", adName);
        }

        @Override
        public void onVideoAdReward(String adName) {
            post("onVideoAdReward", adName);
        }

        @Override
        public void onVideoAdShow(String adName) {
            post("onVideoAdShow", adName);
        }
    }
}
