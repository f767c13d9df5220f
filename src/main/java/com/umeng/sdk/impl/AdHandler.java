package com.umeng.sdk.impl;

import android.app.Activity;
import android.view.ViewGroup;

import com.droidfun.sdk.ISdkListener;
import com.droidfun.sdk.SdkListener;
import com.xiaomi.gamecenter.sdk.fx;
import com.xiaomi.gamecenter.sdk.gb;
import com.xiaomi.gamecenter.sdk.gd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the loaders of one AdGroup. A load tries them in config order: a failure starts the next
 * one, and only the last failure reaches the game. The loaders' callbacks become AdEvents, so they
 * reach the game's listener through AdSdkImpl (and wait there while the game is paused).
 */
public class AdHandler {
    public static fx adapter;
    private String name;
    private List<gb> loaders = new ArrayList<>();
    /** The loader whose load succeeded; show, hide and isLoaded use it. */
    private gb loadedLoader;
    private ISdkListener listener;
    private WeakReference<Activity> activityRef;
    private ViewGroup container;
    private int width;
    private int height;
    private int loadType;

    public AdHandler(AdGroup group) {
        name = group.getName();
        for (AdConfig config : group.getAdConfigs()) {
            gb loader = adapter.a(config);
            if (loader != null) {
                loaders.add(loader);
            }
        }
    }

    public void handleEvent(AdEvent event) {
        if (listener != null) {
            event.call(listener);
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
        return loadedLoader != null && loadedLoader.isLoaded();
    }

    public void showInterstitial() {
        if (loadedLoader != null) {
            loadedLoader.showAd();
        } else {
            gd.e("no loaded ad " + name);
        }
    }

    /**
     * The listener given here takes over the game's callbacks from now on.
     */
    public void showRewardedVideo(ISdkListener listener) {
        this.listener = listener;
        if (loadedLoader != null) {
            loadedLoader.showRewardVideo();
        } else {
            gd.e("no loaded ad " + name);
        }
    }

    public void showSplash() {
        if (loadedLoader != null) {
            loadedLoader.rx();
        } else {
            gd.e("no loaded ad " + name);
        }
    }

    public void showBanner(int type) {
        if (loadedLoader != null) {
            loadedLoader.showBannerAt(type);
        } else {
            gd.e("no loaded ad " + name);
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
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.container = container;
        this.width = width;
        this.height = height;
        loadedLoader = null;
        load(0, "noAdLoader");
    }

    /**
     * Starts loader index; past the last loader the game hears the failure with error.
     */
    private void load(int index, final String error) {
        if (index >= loaders.size()) {
            final int type = loadType;
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    if (type == AdType.TYPE_INTERSTITIAL) {
                        l.onInterstitialLoadFailed(adName, error);
                    } else if (type == AdType.TYPE_REWARDED_VIDEO) {
                        l.onVideoAdFailed(adName, error);
                    } else if (type == AdType.TYPE_BANNER) {
                        l.onBannerLoadFailed(adName, error);
                    } else {
                        l.onSplashLoadFailed(error);
                    }
                }
            });
            return;
        }
        gb loader = loaders.get(index);
        LoaderListener loaderListener = new LoaderListener(loader);
        Activity activity = activityRef.get();
        if (loadType == AdType.TYPE_INTERSTITIAL) {
            loader.a(activity, loaderListener);
        } else if (loadType == AdType.TYPE_REWARDED_VIDEO) {
            loader.b(activity, loaderListener);
        } else if (loadType == AdType.TYPE_BANNER) {
            loader.a(activity, loaderListener, container, width, height);
        } else {
            loader.a(activity, container, loaderListener);
        }
    }

    /**
     * Hears one loader: a load failure moves on to the next loader, a load success makes it the
     * loaded one, and every callback the game gets is posted as an AdEvent. The events carry the
     * group name as their adName, which is the name the loaders pass too.
     */
    private class LoaderListener extends SdkListener {
        private final gb loader;

        LoaderListener(gb loader) {
            this.loader = loader;
        }

        private void failed(String error) {
            load(loaders.indexOf(loader) + 1, error);
        }

        @Override
        public void onBannerClicked(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onBannerClicked(adName);
                }
            });
        }

        @Override
        public void onBannerClosed(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onBannerClosed(adName);
                }
            });
        }

        @Override
        public void onBannerLoadFailed(String adName, String error) {
            failed(error);
        }

        @Override
        public void onBannerLoaded(String adName) {
            loadedLoader = loader;
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onBannerLoaded(adName);
                }
            });
        }

        @Override
        public void onBannerShow(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onBannerShow(adName);
                }
            });
        }

        @Override
        public void onInterstitialClicked(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onInterstitialClicked(adName);
                }
            });
        }

        @Override
        public void onInterstitialClosed(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onInterstitialClosed(adName);
                }
            });
        }

        @Override
        public void onInterstitialLoadFailed(String adName, String error) {
            failed(error);
        }

        @Override
        public void onInterstitialLoaded(String adName) {
            loadedLoader = loader;
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onInterstitialLoaded(adName);
                }
            });
        }

        @Override
        public void onInterstitialShow(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onInterstitialShow(adName);
                }
            });
        }

        @Override
        public void onSplashClicked() {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onSplashClicked();
                }
            });
        }

        @Override
        public void onSplashLoadFailed(String error) {
            failed(error);
        }

        @Override
        public void onSplashLoaded() {
            loadedLoader = loader;
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onSplashLoaded();
                }
            });
        }

        @Override
        public void onSplashShow() {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onSplashShow();
                }
            });
        }

        @Override
        public void onSplashSkip() {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onSplashSkip();
                }
            });
        }

        @Override
        public void onSplashTimeOver() {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onSplashTimeOver();
                }
            });
        }

        @Override
        public void onVideoAdClicked(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onVideoAdClicked(adName);
                }
            });
        }

        @Override
        public void onVideoAdClosed(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onVideoAdClosed(adName);
                }
            });
        }

        @Override
        public void onVideoAdComplete(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onVideoAdComplete(adName);
                }
            });
        }

        @Override
        public void onVideoAdFailed(String adName, String error) {
            failed(error);
        }

        @Override
        public void onVideoAdLoaded(String adName) {
            loadedLoader = loader;
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onVideoAdLoaded(adName);
                }
            });
        }

        @Override
        public void onVideoAdReward(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onVideoAdReward(adName);
                }
            });
        }

        @Override
        public void onVideoAdShow(String adName) {
            AdSdkImpl.postEvent(new AdEvent(name) {
                @Override
                void call(ISdkListener l) {
                    l.onVideoAdShow(adName);
                }
            });
        }
    }
}
