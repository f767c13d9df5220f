package com.xiaomi.gamecenter.sdk;

import android.content.Context;

import com.umeng.sdk.impl.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Event reporter: posts each event as {type, json, uuid} to the URL set by a(String).
 */
public class fv {
    private static fv instance;
    private static String url;
    private String uuid;

    public static fv rk() {
        if (instance == null) {
            instance = new fv();
        }
        return instance;
    }

    public static void a(String url) {
        fv.url = url;
    }

    public void U(Context context, String uuid) {
        this.uuid = uuid;
    }

    public void a(String type, String json) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("json", json);
        event.put("uuid", uuid);
        VolleyUtil.request(url, event, ge.a(), null, null);
    }
}
