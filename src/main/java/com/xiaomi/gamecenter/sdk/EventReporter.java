package com.xiaomi.gamecenter.sdk;

import android.content.Context;

import com.umeng.sdk.impl.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Event reporter: posts each event as {type, json, uuid} to the URL set by setUrl(String).
 */
public class EventReporter {
    private static EventReporter instance;
    private static String url;
    private String uuid;

    public static EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    public static void setUrl(String url) {
        EventReporter.url = url;
    }

    public void init(Context context, String uuid) {
        this.uuid = uuid;
    }

    public void report(String type, String json) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("json", json);
        event.put("uuid", uuid);
        VolleyUtil.request(url, event, HeaderUtil.getHeaders(), null, null);
    }
}
