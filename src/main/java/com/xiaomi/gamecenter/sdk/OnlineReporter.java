package com.xiaomi.gamecenter.sdk;

import com.umeng.sdk.impl.AdApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Online heartbeat, run once a minute by AdApp's message 102.
 */
public class OnlineReporter {
    private static OnlineReporter instance;

    public static OnlineReporter getInstance() {
        if (instance == null) {
            instance = new OnlineReporter();
        }
        return instance;
    }

    public void report() {
        Map<String, Object> map = new HashMap<>();
        map.put("first_open", AdApp.getFirstOpenTime());
        EventReporter.getInstance().report("online", new JSONObject(map).toString());
    }
}
