package com.xiaomi.gamecenter.sdk;

import com.umeng.sdk.impl.AdApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Online heartbeat, run once a minute by AdApp's message 102.
 */
public class ga {
    private static ga instance;

    public static ga rJ() {
        if (instance == null) {
            instance = new ga();
        }
        return instance;
    }

    public void b() {
        Map<String, Object> map = new HashMap<>();
        map.put("first_open", AdApp.getFirstOpenTime());
        fv.rk().a("online", new JSONObject(map).toString());
    }
}
