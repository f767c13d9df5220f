/*
 * The application starts a local StubServer holding one ad, "self-1" for package
 * com.example.adapp. It then replaces the SDK's shared request queue with one bound to that
 * server, and finally calls initSdk with a config map. The queue is swapped before initSdk, so any
 * request the SDK makes during init already goes to the local server.
 */
package com.example.game;

import com.umeng.sdk.impl.AdApp;
import com.umeng.sdk.impl.VolleyUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * The example game's Application: starts the SDK from onCreate, as a game does. The servers can't
 * be had here, so it first starts the stand-in server and points the SDK's request queue at it.
 */
public class GameApp extends AdApp {
    /**
     * Static, so the test can read the events the server received once the application has been
     * created.
     */
    static StubServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        server = new StubServer(null);
        server.addAd("self-1", "com.example.adapp", false);
        try {
            System.out.println("stand-in server on 127.0.0.1:" + server.start());
        } catch (IOException e) {
            // onCreate can't throw a checked IOException, so a failed start is rethrown unchecked
            // and aborts app creation.
            throw new IllegalStateException(e);
        }
        VolleyUtil.requestQueue = server.requestQueue(this);

        Map<String, Object> map = new HashMap<>();
        map.put("packageName", getPackageName());
        map.put("appName", "Example Game");
        map.put("debuggable", false);
        map.put("isPortrait", true);
        map.put("flavor", "example");
        map.put("useLocalCfg", true);
        map.put("lcClassName", "");
        initSdk(map);
    }
}
