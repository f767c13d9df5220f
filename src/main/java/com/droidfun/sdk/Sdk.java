/*
 * A process-wide facade. get lazily creates the single instance. init builds an AdSdkImpl from the
 * context and config map and initializes it. Every load, show, hide, query and lifecycle method
 * passes its arguments unchanged to that impl, so Sdk holds no ad state of its own.
 */
package com.droidfun.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.umeng.sdk.impl.AdSdkImpl;

import java.util.Map;

/**
 * The SDK a game calls. init must run first (AdApp.initSdk does it); every other call is handed
 * to the AdSdkImpl it made.
 */
public class Sdk {
    private static Sdk instance;
    /**
     * Null until init runs, so any forwarding method called before then throws
     * NullPointerException.
     */
    private AdSdkImpl impl;

    public static Sdk get() {
        if (instance == null) {
            instance = new Sdk();
        }
        return instance;
    }

    /**
     * Calling init again builds and initializes a new impl from the new config, and the old one is
     * no longer reached through this instance.
     */
    public void init(Context context, Map<String, Object> config) {
        impl = new AdSdkImpl(context, config);
        impl.init();
    }

    /**
     * index and type are passed on to AdSdkImpl unchanged.
     */
    public void loadBanner(Activity activity, String name, ISdkListener listener, ViewGroup bannerContainer, int index, int type) {
        impl.loadBanner(activity, name, listener, bannerContainer, index, type);
    }

    public void loadInterstitial(Activity activity, String name, ISdkListener listener) {
        impl.loadInterstitial(activity, name, listener);
    }

    public void loadRewardedVideo(Activity activity, String name, ISdkListener listener) {
        impl.loadRewardedVideo(activity, name, listener);
    }

    public void loadSplash(Activity activity, String name, ViewGroup splashParent, ISdkListener listener) {
        impl.loadSplash(activity, name, splashParent, listener);
    }

    public void showBanner(String name, int type) {
        impl.showBanner(name, type);
    }

    public void showInterstitial(String name) {
        impl.showInterstitial(name);
    }

    public void showRewardedVideo(String name, ISdkListener listener) {
        impl.showRewardedVideo(name, listener);
    }

    public void showSplash(String name) {
        impl.showSplash(name);
    }

    public void hideBanner(String name) {
        impl.hideBanner(name);
    }

    /**
     * This is what a caller polls before showing an ad, as the example does with each ad name.
     */
    public boolean isLoaded(String name) {
        return impl.isLoaded(name);
    }

    public void onGamePause() {
        impl.onGamePause();
    }

    public void onGameResume() {
        impl.onGameResume();
    }
}
