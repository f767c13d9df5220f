/*
 * Runs the self-served interstitial loader, config name self, against TestApp's server: loading,
 * showing in a Dialog, closing, click-to-download with install, and each load error string. A
 * dynamic proxy records every ISdkListener call as its method name plus its arguments, so the
 * exact callback order can be compared. Each step waits through await before checking the dialog,
 * files, intents or server events.
 */
package com.umeng.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.droidfun.sdk.ISdkListener;
import com.droidfun.sdk.Sdk;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.StatusUtil;
import com.umeng.sdk.R;
import com.xiaomi.gamecenter.sdk.ConfigManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AdLoaderCsjDfTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * Records each call as its name plus its argument array, for example
     * onInterstitialLoaded[self].
     */
    private final ISdkListener listener = (ISdkListener) Proxy.newProxyInstance(
            ISdkListener.class.getClassLoader(), new Class<?>[]{ISdkListener.class},
            (proxy, method, args) -> {
                heard.add(method.getName() + Arrays.toString(args));
                return null;
            });
    private final Sdk sdk = Sdk.get();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper while the server, Glide and okdownload work on their own threads. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 400 checks 25 ms apart (10 s); the final idle delivers anything posted by the
        // last step.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads, waits for the first callback, shows and waits for the second, so callers start with
     * loaded and show already in heard.
     */
    private Dialog loadAndShow() throws Exception {
        sdk.loadInterstitial(activity, "self", listener);
        await(() -> !heard.isEmpty());
        assertTrue(sdk.isLoaded("self"));
        sdk.showInterstitial("self");
        await(() -> heard.size() > 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void testAdShowsFullHeightAndCloses() throws Exception {
        // Serves ad self-1 for package com.example.adapp.
        TestApp.server.addAd("self-1", "com.example.adapp", true);
        Dialog dialog = loadAndShow();
        assertTrue(dialog.findViewById(R.id.native_insert_ad_root).hasOnClickListeners());
        // The ad image's minimum height equals the display height, so it fills the screen
        // vertically.
        assertEquals(AdApp.getContext().getResources().getDisplayMetrics().heightPixels,
                dialog.findViewById(R.id.df_insert_img).getMinimumHeight());
        dialog.findViewById(R.id.df_insert_close_icon_img).performClick();
        await(() -> heard.size() > 2);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("onInterstitialLoaded[self]", "onInterstitialShow[self]",
                "onInterstitialClosed[self]"), heard);
    }

    @Test
    public void clickDownloadsReportsAndStartsInstall() throws Exception {
        // Robolectric installs no manifest providers: start okdownload's as Android would.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Clears entries left by other cases so the wait below sees only this click's
        // registration.
        InsertAdController.adsByPackage.clear();
        Dialog dialog = loadAndShow();
        // Clicking the image closes the dialog, downloads self-1.apk into the df directory,
        // reports adDownload and records the package.
        dialog.findViewById(R.id.df_insert_img).performClick();
        await(() -> InsertAdController.adsByPackage.containsKey("com.example.adapp")
                && TestApp.server.events().toString().contains("adDownload"));
        assertEquals(Arrays.asList("onInterstitialLoaded[self]", "onInterstitialShow[self]",
                "onInterstitialClicked[self]", "onInterstitialClosed[self]"), heard);
        assertTrue(new File(InsertAdController.getDfDir(activity), "self-1.apk").length() > 0);
        // The install starts as a VIEW intent for the apk type, with a content uri from
        // DfProvider.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.umeng.sdk.DfProvider", install.getData().getAuthority());
        assertTrue(TestApp.server.events().toString().contains("adDownload"));
    }

    @Test
    public void failedDownloadStartsNoInstall() throws Exception {
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        InsertAdController.adsByPackage.clear();
        Dialog dialog = loadAndShow();
        // With the server gone, the download started by the click can only fail.
        TestApp.server.stop();
        dialog.findViewById(R.id.df_insert_img).performClick();
        // A task with the same url, directory and name as the click's download lets StatusUtil
        // report when that download is no longer pending or running.
        DownloadTask task = new DownloadTask.Builder("http://127.0.0.1:" + TestApp.port + "/file/self-1.apk",
                InsertAdController.getDfDir(activity), "self-1.apk").build();
        await(() -> !StatusUtil.isSameTaskPendingOrRunning(task));
        // A failed download records no package and launches no installer.
        assertTrue(InsertAdController.adsByPackage.isEmpty());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loadErrorsReachTheGame() throws Exception {
        // Changes the shared config in place, one field per step, to force each failure in turn.
        AdConfig config = ConfigManager.getGroups().get("self").getAdConfigs().get(0);
        // An unknown pid gives "no ad".
        config.pid = "self-none";
        sdk.loadInterstitial(activity, "self", listener);
        await(() -> heard.size() > 0);
        config.pid = "self-1";
        // A null key gives "invalid request".
        config.key = null;
        sdk.loadInterstitial(activity, "self", listener);
        await(() -> heard.size() > 1);
        config.key = "df-app-key";
        // An ad whose image is removed gives "image load fail".
        config.pid = "self-2";
        TestApp.server.addAd("self-2", "com.example.adapp", false);
        TestApp.server.removeImage("self-2");
        sdk.loadInterstitial(activity, "self", listener);
        await(() -> heard.size() > 2);
        config.pid = "self-1";
        // A stopped server gives "network err".
        TestApp.server.stop();
        sdk.loadInterstitial(activity, "self", listener);
        await(() -> heard.size() > 3);
        assertEquals(Arrays.asList("onInterstitialLoadFailed[self, no ad]",
                "onInterstitialLoadFailed[self, invalid request]",
                "onInterstitialLoadFailed[self, image load fail]",
                "onInterstitialLoadFailed[self, network err]"), heard);
    }
}
