/*
 * Checks the game-facing Sdk calls for each ad format against TestApp's config groups, recording
 * ISdkListener calls through a proxy so their order can be compared exactly. Ad views are found by
 * tag in the activity window or in the given container. idle advances the main looper's clock so
 * that delayed load and show steps run. Further cases cover unknown names, fallback between
 * configs, spacing between interstitial shows, callbacks held while the game is paused, a failed
 * loader init, the show on return from background and missing manifest metadata.
 */
package com.umeng.sdk.impl;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.droidfun.sdk.ISdkListener;
import com.droidfun.sdk.Sdk;
import com.droidfun.sdk.SdkListener;
import com.xiaomi.gamecenter.sdk.ConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AdSdkTest {
    private final List<String> heard = new ArrayList<>();
    private final ISdkListener listener = (ISdkListener) Proxy.newProxyInstance(
            ISdkListener.class.getClassLoader(), new Class<?>[]{ISdkListener.class},
            (proxy, method, args) -> {
                // Calls without arguments record only the method name, for example onSplashLoaded.
                heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });
    private ActivityController<Activity> controller;
    private Activity activity;
    private Sdk sdk = Sdk.get();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Advances the main looper's clock by that many seconds, running whatever falls due.
     */
    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, SECONDS);
    }

    /**
     * Searches the whole decor view, where the interstitial and video views are attached.
     */
    private View find(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void interstitialLoadsShowsAndReportsClickAndClose() {
        sdk.loadInterstitial(activity, "inter", listener);
        idle(2);
        assertTrue(sdk.isLoaded("inter"));
        sdk.showInterstitial("inter");
        idle(1);
        find("mimo_ad").performClick();
        find("mimo_ad_close").performClick();
        idle(1);
        // Closing removes the view and uses up the loaded ad, so isLoaded turns false.
        assertNull(find("mimo_ad"));
        assertFalse(sdk.isLoaded("inter"));
        assertEquals(Arrays.asList("onInterstitialLoaded[inter]", "onInterstitialShow[inter]",
                "onInterstitialClicked[inter]", "onInterstitialClosed[inter]"), heard);
    }

    @Test
    public void rewardedVideoGivesOneReward() {
        sdk.loadRewardedVideo(activity, "video", listener);
        idle(2);
        assertTrue(sdk.isLoaded("video"));
        sdk.showRewardedVideo("video", listener);
        idle(1);
        // Closing the video produces complete and reward once each, before closed.
        find("mimo_ad_close").performClick();
        idle(1);
        assertEquals(Arrays.asList("onVideoAdLoaded[video]", "onVideoAdShow[video]", "onVideoAdComplete[video]",
                "onVideoAdReward[video]", "onVideoAdClosed[video]"), heard);
    }

    @Test
    public void splashShowsInGivenParent() {
        FrameLayout parent = new FrameLayout(activity);
        sdk.loadSplash(activity, "splash", parent, listener);
        idle(2);
        sdk.showSplash("splash");
        idle(1);
        assertTrue(parent.findViewWithTag("mimo_ad") != null);
        assertEquals(Arrays.asList("onSplashLoaded", "onSplashShow"), heard);
    }

    @Test
    public void bannerShowsAndHides() {
        FrameLayout container = new FrameLayout(activity);
        sdk.loadBanner(activity, "banner", listener, container, 0, 0);
        idle(2);
        // A loaded banner is already in the container but stays INVISIBLE until showBanner;
        // hideBanner makes it INVISIBLE again and reports nothing.
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertTrue(container.findViewWithTag("mimo_ad") != null);
        sdk.showBanner("banner", 0);
        idle(1);
        assertEquals(View.VISIBLE, container.getVisibility());
        sdk.hideBanner("banner");
        idle(1);
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(Arrays.asList("onBannerLoaded[banner]", "onBannerShow[banner]"), heard);
    }

    @Test
    public void unknownNameReportsNoMatchedCfg() {
        sdk.loadInterstitial(activity, "nope", listener);
        sdk.loadRewardedVideo(activity, "nope", listener);
        sdk.loadBanner(activity, "nope", listener, new FrameLayout(activity), 0, 0);
        sdk.loadSplash(activity, "nope", new FrameLayout(activity), listener);
        idle(1);
        // Every format fails with noMatchedCfg, and the splash callback carries no name.
        assertEquals(Arrays.asList("onInterstitialLoadFailed[nope, noMatchedCfg]",
                "onVideoAdFailed[nope, noMatchedCfg]", "onBannerLoadFailed[nope, noMatchedCfg]",
                "onSplashLoadFailed[noMatchedCfg]"), heard);
    }

    @Test
    public void failedFirstConfigFallsBackToSecond() {
        // The first config in fallback fails to load and the second succeeds; only that success
        // reaches the listener.
        sdk.loadInterstitial(activity, "fallback", listener);
        idle(3);
        assertTrue(sdk.isLoaded("fallback"));
        assertEquals(Arrays.asList("onInterstitialLoaded[fallback]"), heard);
    }

    @Test
    public void interstitialShowsAreSpacedByAdPlaceIi() throws Exception {
        // The limit is on wall-clock time, which Robolectric does not fake: ii is 1 s here.
        ConfigManager.getRoot().getJSONObject("ad_place").put("ii", 1);
        sdk.loadInterstitial(activity, "inter", listener);
        sdk.loadInterstitial(activity, "resume", listener);
        idle(2);
        // Only the callbacks from the shows are compared.
        heard.clear();
        sdk.showInterstitial("inter");
        sdk.showInterstitial("resume");
        idle(1);
        // The resume show, asked for within 1 s of inter's, is dropped without any callback.
        assertEquals(Arrays.asList("onInterstitialShow[inter]"), heard);
        Thread.sleep(1000);
        // After 1 s the same call goes through.
        sdk.showInterstitial("resume");
        idle(1);
        assertEquals("onInterstitialShow[resume]", heard.get(1));
    }

    @Test
    public void pausedGameGetsCallbacksOnResumeInOrder() {
        // While the game is paused, the loaded and show callbacks are held back, and onGameResume
        // then delivers them in order before it returns.
        sdk.onGamePause();
        sdk.loadInterstitial(activity, "inter", listener);
        idle(2);
        sdk.showInterstitial("inter");
        idle(1);
        assertTrue(heard.isEmpty());
        sdk.onGameResume();
        assertEquals(Arrays.asList("onInterstitialLoaded[inter]", "onInterstitialShow[inter]"), heard);
    }

    @Test
    public void failedMimoInitEndsTheRetries() throws Exception {
        // Sets the loader class's static sdkState by reflection; the finally block sets it again
        // after the checks.
        Field state = AdLoaderMi.class.getDeclaredField("sdkState");
        state.setAccessible(true);
        state.set(null, 1);
        try {
            AdLoaderMi loader = new AdLoaderMi(new AdConfig("inter", "interstitial",
                    new JSONObject("{\"sdk\": \"mi\", \"pid\": \"mi-inter-1\"}"), null));
            loader.loadInterstitial(activity, new SdkListener() {});
            idle(3);
            assertEquals(4, loader.getLoadState());
            assertFalse(loader.mHandler.hasMessages(10));
        } finally {
            state.set(null, 1);
        }
    }

    @Test
    public void resumeInterstitialShowsOnceOnReturnFromBackground() {
        ActivityController<Activity> top = Robolectric.buildActivity(Activity.class).setup();
        sdk.loadInterstitial(activity, "resume", listener);
        idle(2);
        // Stopping both activities sends the app to the background; starting top brings it back,
        // and the loaded resume ad shows.
        controller.pause().stop();
        top.pause().stop();
        top.start();
        idle(1);
        // A second load, followed by starting the game activity while top is already started, is
        // not a return from background, so no second show follows.
        sdk.loadInterstitial(activity, "resume", listener);
        idle(2);
        controller.start();
        idle(1);
        assertEquals(Arrays.asList("onInterstitialLoaded[resume]", "onInterstitialShow[resume]",
                "onInterstitialLoaded[resume]"), heard);
    }

    @Test
    public void activitiesStartWithoutManifestMetaData() {
        // Removes the application's metadata; starting an activity must still work, and the
        // monitor must report the app in the foreground.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = null;
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ActivityMonitor.getInstance().isForeground());
    }
}
