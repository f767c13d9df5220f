/*
 * Plays each ad kind through the Sdk singleton on a GameActivity, and a proxy listener prints
 * every callback. Each step loads an ad, waits until it is loaded or its view appears, clicks
 * views found by tag, and waits until the ad is gone. The self-served interstitial also clicks its
 * image, waits for the package to be recorded, and prints the downloaded file and the install
 * intent. The test ends by listing the events the server recorded. Every wait goes through
 * waitFor, which pumps the main looper for a bounded number of tries.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.droidfun.sdk.ISdkListener;
import com.droidfun.sdk.Sdk;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.umeng.sdk.R;
import com.umeng.sdk.impl.InsertAdController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game under Robolectric and prints what happens:
 * mvn -B -q -Pexamples test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApp.class)
public class GameExample {
    /**
     * One dynamic proxy implements every ISdkListener method with a single handler. Returning null
     * is enough because every method is void. args is null for methods with no parameters, such as
     * onSplashShow, so those print without brackets.
     */
    private final ISdkListener printer = (ISdkListener) Proxy.newProxyInstance(
            ISdkListener.class.getClassLoader(), new Class<?>[]{ISdkListener.class},
            (proxy, method, args) -> {
                System.out.println("  callback " + method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });
    private GameActivity game;

    @Test
    public void play() throws Exception {
        // A device starts the providers an app declares; Robolectric leaves okdownload's to us.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // setup() runs create, start and resume, so the window and its decor view exist before
        // find searches them.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Sdk sdk = Sdk.get();

        System.out.println("interstitial (mi):");
        sdk.loadInterstitial(game, "inter", printer);
        waitFor(() -> sdk.isLoaded("inter"));
        sdk.showInterstitial("inter");
        waitFor(() -> find("mimo_ad") != null);
        find("mimo_ad").performClick();
        find("mimo_ad_close").performClick();
        waitFor(() -> find("mimo_ad") == null);

        System.out.println("rewarded video (mi):");
        sdk.loadRewardedVideo(game, "video", printer);
        waitFor(() -> sdk.isLoaded("video"));
        sdk.showRewardedVideo("video", printer);
        waitFor(() -> find("mimo_ad_close") != null);
        find("mimo_ad_close").performClick();
        waitFor(() -> find("mimo_ad") == null);

        System.out.println("splash (mi):");
        sdk.loadSplash(game, "splash", game.splash, printer);
        // The splash is judged loaded by a child appearing in game.splash, not by isLoaded.
        waitFor(() -> game.splash.getChildCount() > 0);
        sdk.showSplash("splash");
        find("mimo_ad_close").performClick();
        waitFor(() -> game.splash.getChildCount() == 0);

        System.out.println("banner (mi):");
        sdk.loadBanner(game, "banner", printer, game.banner, 0, 0);
        waitFor(() -> sdk.isLoaded("banner"));
        sdk.showBanner("banner", 0);
        // The banner's state is read from the game's own banner container.
        waitFor(() -> game.banner.getVisibility() == View.VISIBLE);
        sdk.hideBanner("banner");
        waitFor(() -> game.banner.getVisibility() != View.VISIBLE);
        System.out.println("  banner bar visible: " + (game.banner.getVisibility() == View.VISIBLE));

        System.out.println("interstitial (self-served):");
        sdk.loadInterstitial(game, "self", printer);
        waitFor(() -> sdk.isLoaded("self"));
        sdk.showInterstitial("self");
        // The self-served interstitial opens as a Dialog, which lies outside the activity's
        // window, so it is reached through ShadowDialog and not through find.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.df_insert_img).performClick();
        waitFor(() -> InsertAdController.adsByPackage.containsKey("com.example.adapp"));
        File file = new File(InsertAdController.getDfDir(game), "self-1.apk");
        System.out.println("  downloaded " + file + " (" + file.length() + " bytes)");
        // Robolectric records the activities started from the application instead of launching
        // them, and this takes the next one recorded.
        Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
        System.out.println("  install intent " + install.getAction() + " " + install.getData() + " " + install.getType());

        // Events reach the server asynchronously. The wait is for "adDownload" appearing anywhere
        // in the list's text before the whole list is printed.
        waitFor(() -> GameApp.server.events().toString().contains("adDownload"));
        System.out.println("events the server received:");
        for (JSONObject event : GameApp.server.events()) {
            System.out.println("  " + event.optString("type") + " " + event.optString("json"));
        }
    }

    /**
     * Searches only the activity's decor view tree and returns null once no view carries the tag,
     * which the waits for removal rely on.
     */
    private View find(String tag) {
        return game.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Runs the main looper (and its clock) while the server, Glide and okdownload work. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 300 tries, each a 20 ms real sleep plus 100 ms of looper time. That is up to
        // about 6 s of real time and 30 s on the looper clock.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Runs whatever is already due without moving the clock, so work posted during the last
        // pass gets a chance before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.call()) {
            throw new IllegalStateException("the game waited in vain");
        }
    }
}
