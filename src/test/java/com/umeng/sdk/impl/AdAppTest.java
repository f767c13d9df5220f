/*
 * Covers the app-level side of the ad SDK under TestApp, whose StubServer records every reported
 * event. waitFor polls a condition while running the main looper, because reports move through
 * background threads and main-looper callbacks. events filters the recorded list by type and by a
 * substring of the json payload. The cases cover values kept in SpUtil, the heartbeat that runs
 * only while the screen is on, the remote config retry that replaces the groups, install reporting
 * and CommonUtil's day comparison.
 */
package com.umeng.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.droidfun.sdk.Sdk;
import com.droidfun.sdk.SdkListener;
import com.xiaomi.gamecenter.sdk.ConfigManager;
import com.xiaomi.gamecenter.sdk.SpUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AdAppTest {
    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();

    /**
     * Up to 1000 checks 10 ms apart (about 10 s), running main-looper tasks between checks.
     */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /**
     * An empty part matches every event of the given type.
     */
    private static List<JSONObject> events(String type, String part) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : TestApp.server.events()) {
            if (e.optString("type").equals(type) && e.optString("json").contains(part)) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void startKeepsStoreAndHeartbeatRunsWhileScreenOn() throws Exception {
        // Clears AdApp's cached firstOpenTime by reflection so the getter must read it back from
        // SpUtil instead of memory.
        Field cached = AdApp.class.getDeclaredField("firstOpenTime");
        cached.setAccessible(true);
        cached.set(null, null);
        String first = AdApp.getFirstOpenTime();
        String uuid = AdApp.getUUID();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Clearing the cache again and re-initialising SpUtil shows that both values were
        // persisted, not just held in fields.
        cached.set(null, null);
        SpUtil.init(app, "com.umeng.sdk");
        assertEquals(first, AdApp.getFirstOpenTime());
        assertEquals(uuid, AdApp.getUUID());
        assertTrue(SpUtil.contains("sp_first_startup_time"));
        assertTrue(ConfigManager.getGroups().containsKey("inter"));
        assertEquals("mi-app-key", ConfigManager.getRoot().optString("mi"));

        // With the 1 s above, 30 s of main-looper time pass before the first online event, which
        // carries the first-open time.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        waitFor(() -> events("online", first).size() == 1);
        // While the screen is off, 120 s pass without a second online event; the 300 ms sleep
        // gives any stray upload time to arrive before the count.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(1, events("online", "").size());
        // Turning the screen on restarts the heartbeat, and a second event follows within 3 s.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(() -> events("online", "").size() == 2);
    }

    @Test
    public void remoteConfigRetriesAfterRefusalThenReplacesGroups() throws Exception {
        File file = File.createTempFile("cfg", ".json");
        Files.write(file.toPath(), ("{\"groups\": [{\"name\": \"remote\", \"type\": \"interstitial\","
                + " \"pids\": [{\"sdk\": \"mi\", \"pid\": \"mi-r\"}]}]}").getBytes("UTF-8"));
        StubServer withCfg = new StubServer(file);
        withCfg.start();
        try {
            AtomicInteger answered = new AtomicInteger();
            // Counts finished requests to the cfg_v1 endpoint, whether or not they succeeded.
            VolleyUtil.requestQueue.addRequestEventListener((request, e) -> {
                if (e == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("cfg_v1")) {
                    answered.incrementAndGet();
                }
            });
            // With local config off, the first request is refused and the local groups, including
            // inter, stay in place.
            AdSdkImpl.getSdkConfig().put("useLocalCfg", false);
            app.loadConfig();
            waitFor(() -> answered.get() == 1);
            assertTrue(ConfigManager.getGroups().containsKey("inter"));

            // Swapping in a queue backed by withCfg lets the scheduled retry succeed within 3 s.
            VolleyUtil.requestQueue = withCfg.requestQueue(app);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            waitFor(() -> ConfigManager.getGroups().containsKey("remote"));
            String[] reason = new String[1];
            // The remote groups replace the local ones instead of adding to them, so inter no
            // longer matches.
            Sdk.get().loadInterstitial(null, "inter", new SdkListener() {
                @Override
                public void onInterstitialLoadFailed(String adName, String error) {
                    reason[0] = error;
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("noMatchedCfg", reason[0]);
        } finally {
            withCfg.stop();
        }
    }

    @Test
    public void packageAddedReportsInstallOnceWithTypeJsonUuid() throws Exception {
        AdConfig cfg = new AdConfig("self", "interstitial", new JSONObject("{\"sdk\": \"csjdf\", \"pid\": \"self-1\"}"), ConfigManager.getRoot());
        // Registers an ad for the package as if it had been downloaded; its config pid and its
        // ad_id feed the install report.
        InsertAdController.adsByPackage.put("com.example.adapp", new AdInfo(cfg, new JSONObject("{\"ad_id\": 7}")));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.adapp"));
        // The same broadcast twice still yields one report, and afterwards the package entry is
        // gone.
        app.sendBroadcast(added);
        app.sendBroadcast(added);
        waitFor(() -> events("ad", "adInstall").size() == 1);
        // The short sleep lets a second report arrive if one were sent.
        Thread.sleep(300);
        List<JSONObject> installs = events("ad", "adInstall");
        assertEquals(1, installs.size());
        JSONObject e = installs.get(0);
        assertEquals(AdApp.getUUID(), e.getString("uuid"));
        JSONObject json = new JSONObject(e.getString("json"));
        assertEquals("self-1", json.getString("pid"));
        assertEquals(7, json.getLong("ad_id"));
        assertFalse(InsertAdController.adsByPackage.containsKey("com.example.adapp"));
    }

    @Test
    public void isSameDayComparesTheYear() {
        Calendar c = Calendar.getInstance();
        // The same day at 9:00 and 22:00 matches; changing only the year to 2023 must not.
        c.set(2022, Calendar.MARCH, 5, 9, 0);
        long t = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 22);
        assertTrue(CommonUtil.isSameDay(t, c.getTimeInMillis()));
        c.set(Calendar.YEAR, 2023);
        assertFalse(CommonUtil.isSameDay(t, c.getTimeInMillis()));
    }
}
