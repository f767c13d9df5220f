/*
 * Builds the SDK's test surroundings before AdApp starts: a StubServer holding ad self-1, a reset
 * ActivityMonitor singleton and the server's request queue in VolleyUtil, then super.onCreate and
 * initSdk with a fixed test config; onTerminate takes them down in reverse order.
 */
package com.umeng.sdk.impl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * The game Application the tests run: starts the stand-in server, points VolleyUtil at it, then
 * starts the SDK the way a game does (initSdk from onCreate). Robolectric calls onTerminate after
 * each test, which stops the server and the request queue.
 */
public class TestApp extends AdApp {
    /**
     * Static, so tests can add ads, drop images and read recorded events on the same server the
     * SDK talks to.
     */
    public static StubServer server;
    public static int port;

    @Override
    public void onCreate() {
        server = new StubServer(null);
        server.addAd("self-1", "com.example.adapp", false);
        try {
            port = server.start();
            // Each test is a new process to the SDK: a fresh ActivityMonitor counts its own activities.
            Field monitor = ActivityMonitor.class.getDeclaredField("instance");
            monitor.setAccessible(true);
            monitor.set(null, null);
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Installed before super.onCreate and initSdk, so the queue is already in place when they
        // run.
        VolleyUtil.requestQueue = server.requestQueue(this);
        super.onCreate();
        Map<String, Object> map = new HashMap<>();
        map.put("packageName", "com.umeng.sdk");
        map.put("appName", "Test");
        map.put("debuggable", true);
        map.put("isPortrait", true);
        map.put("flavor", "test");
        map.put("useLocalCfg", true);
        map.put("lcClassName", "");
        initSdk(map);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        VolleyUtil.requestQueue.stop();
        server.stop();
    }
}
