/*
 * Game-facing ad facade that routes each named ad placement to a lazily built AdHandler. Load and
 * show requests are posted to a main-looper Handler. Events from loaders come back through the
 * static postEvent as message 10 and go to the handler for the event's ad name, or are queued
 * while the game is paused and replayed by onGameResume. The constructor must run first because it
 * sets the static instance that postEvent uses, and init must load the local config before any
 * name can resolve.
 */
package com.umeng.sdk.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.droidfun.sdk.ISdkListener;
import com.xiaomi.gamecenter.sdk.AdSdkAdapter;
import com.xiaomi.gamecenter.sdk.ConfigManager;
import com.xiaomi.gamecenter.sdk.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdSdkImpl {
    /**
     * Written by showInterstitial from the ad_place "er" flag: true when er is 1 or absent.
     */
    public static boolean freqLimitEnabled = true;
    private static AdSdkImpl instance;
    private static Map<String, Object> sdkConfig;
    /**
     * Wall-clock time of the last interstitial that passed the frequency check; it starts at 0, so
     * the first request passes.
     */
    private long lastInterstitialTime;
    /**
     * Maps placement names to config groups; it stays empty until init or a ConfigManager update
     * replaces it.
     */
    protected Map<String, AdGroup> adConfigs = new LinkedHashMap<>();
    protected Context mContext;
    /**
     * Handlers cached by placement name, cleared whenever the config map is replaced.
     */
    private Map<String, AdHandler> adHandlers = new LinkedHashMap<>();
    /**
     * Events received while paused, kept in arrival order.
     */
    private ArrayList<AdEvent> pendingEvents = new ArrayList<>();
    private boolean isPaused = false;
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Only code 10, sent by postEvent, is consumed; other messages return false and fall
            // through to default handling.
            if (message.what == 10) {
                AdEvent event = (AdEvent) message.obj;
                // While the game is paused, events are queued until onGameResume
                if (isPaused) {
                    pendingEvents.add(event);
                } else {
                    instance.getAdHandler(event.adName).handleEvent(event);
                }
                return true;
            }
            return false;
        }
    });

    public AdSdkImpl(Context context, Map<String, Object> config) {
        // The static instance and sdkConfig refer to the most recently constructed AdSdkImpl.
        instance = this;
        mContext = context;
        sdkConfig = config;
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // debuggable is cast to Boolean and unboxed, so the config map must contain it.
        LogUtil.setEnable((Boolean) config.get("debuggable"));

        try {
            // The adapter is looked up by reflection and stored in the static AdHandler.adapter
            // that all handlers share; if the class or its static get method is absent, only an
            // error is logged and AdHandler.adapter is left as it was.
            Class<?> implClass = Class.forName("com.umeng.sdk.impl.SdkAdapterImpl");
            Method m = implClass.getMethod("get");
            AdHandler.adapter= (AdSdkAdapter) m.invoke(null);
        } catch (Exception e) {
            LogUtil.e("no ad impl!");
        }
    }

    public static void postEvent(final AdEvent event) {
        // Static and callable from any thread, but it dereferences instance, so an AdSdkImpl must
        // already exist; the event is handled later on the main looper.
        Message m = Message.obtain(instance.mHandler);
        m.what = 10;
        m.obj = event;
        instance.mHandler.sendMessage(m);
    }

    private AdHandler getAdHandler(String name) {
        // When ConfigManager.consumeUpdated() is true, the config map is replaced and the cached
        // handlers are dropped, so handlers are rebuilt against the new config.
        if (ConfigManager.consumeUpdated()) {
            adConfigs = ConfigManager.getGroups();
            adHandlers.clear();
        }
        AdHandler handler = adHandlers.get(name);
        // A name missing from the config yields null plus an error log, and callers treat null as
        // no matching config.
        if (handler == null) {
            if (adConfigs.containsKey(name)) {
                handler = new AdHandler(adConfigs.get(name));
                adHandlers.put(name, handler);
            } else {
                LogUtil.e("not match ad config " + name);
            }
        }
        return handler;
    }

    public static Map<String, Object> getSdkConfig() {
        return sdkConfig;
    }

    public void hideBanner(final String name) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdHandler handler = getAdHandler(name);
                if (handler != null) {
                    handler.hide();
                }
            }
        });
    }

    public void init() {
        // Fills adConfigs from the locally stored config and starts analytics with the context;
        // until this runs, every name fails to resolve.
        adConfigs = ConfigManager.loadLocal(mContext);
        AnalyticsUtil.init(mContext);
    }

    public boolean isLoaded(String name) {
        // Unlike the other entry points this is not posted, so the handler lookup and readiness
        // check run on the caller's thread.
        AdHandler handler = getAdHandler(name);
        if (handler != null) {
            return handler.isLoaded();
        }
        return false;
    }

    public void loadBanner(final Activity activity, final String name, final ISdkListener listener, final ViewGroup bannerContainer, final int index, final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdHandler handler = getAdHandler(name);
                if (handler != null) {
                    handler.loadBanner(activity, listener, bannerContainer, index, type);
                } else {
                    // With no matching config the listener still receives a failure with reason
                    // noMatchedCfg, so the caller gets an answer either way.
                    if (listener != null) {
                        listener.onBannerLoadFailed(name, "noMatchedCfg");
                    }
                }
            }
        });
    }

    public void loadInterstitial(final Activity activity, final String name, final ISdkListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdHandler handler = getAdHandler(name);
                if (handler != null) {
                    handler.loadInterstitial(activity, listener);
                } else {
                    if (listener != null) {
                        listener.onInterstitialLoadFailed(name, "noMatchedCfg");
                    }
                }
            }
        });
    }

    public void loadRewardedVideo(final Activity activity, final String name, final ISdkListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdHandler handler = getAdHandler(name);
                if (handler != null) {
                    handler.loadRewardedVideo(activity, listener);
                } else {
                    if (listener != null) {
                        listener.onVideoAdFailed(name, "noMatchedCfg");
                    }
                }

            }
        });
    }

    public void loadSplash(final Activity activity, final String name, final ViewGroup splashParent, final ISdkListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdHandler handler = getAdHandler(name);
                if (handler != null) {
                    handler.loadSplash(activity, splashParent, listener);
                } else {
                    if (listener != null) {
                        listener.onSplashLoadFailed("noMatchedCfg");
                    }
                }

            }
        });
    }

    public void onGamePause() {
        // Only sets the flag: events already dispatched are unaffected, and later ones queue in
        // pendingEvents.
        isPaused = true;
    }

    public void onGameResume() {
        isPaused = false;
        // Runs on the caller's thread and replays queued events in arrival order before the queue
        // is cleared.
        for (AdEvent event : pendingEvents) {
            instance.getAdHandler(event.adName).handleEvent(event);
        }
        pendingEvents.clear();
    }

    public void showBanner(final String name, final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdHandler handler = getAdHandler(name);
                if (handler != null) {
                    handler.showBanner(type);
                }
            }
        });
    }

    public void showInterstitial(final String name) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                int freqDelay = 0;
                // The minimum gap is ad_place.ii in seconds, where the default 0 means no limit.
                // With ii 30 and the last show at 100000 ms, a request at 120000 gives 20000 <
                // 30000 and is dropped and logged; at 130000 it passes and becomes the new last
                // time.
                JSONObject adPlace = ConfigManager.getRoot().optJSONObject("ad_place");
                if (adPlace != null) {
                    freqDelay = adPlace.optInt("ii", 0);
                    freqLimitEnabled = adPlace.optInt("er", 1) == 1;
                }
                if (curTime - lastInterstitialTime >= freqDelay * 1000) {
                    // The timestamp is updated before the handler lookup, so a request for an
                    // unknown name still starts a new interval.
                    lastInterstitialTime = curTime;
                    AdHandler handler = getAdHandler(name);
                    if (handler != null) {
                        handler.showInterstitial();
                    }
                } else {
                    LogUtil.e("interstitial ad freq limit..." + name);
                }
            }
        });
    }

    public void showRewardedVideo(final String name, final ISdkListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdHandler handler = getAdHandler(name);
                if (handler != null) {
                    handler.showRewardedVideo(listener);
                }
            }
        });
    }

    public void showSplash(final String name) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdHandler handler = getAdHandler(name);
                if (handler != null) {
                    handler.showSplash();
                }else{
                    LogUtil.e("show splash fail "+name);
                }
            }
        });
    }
}
