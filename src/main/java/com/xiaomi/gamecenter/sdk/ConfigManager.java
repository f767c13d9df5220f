package com.xiaomi.gamecenter.sdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.sdk.impl.AdApp;
import com.umeng.sdk.impl.AdGroup;
import com.umeng.sdk.impl.AdSdkImpl;
import com.umeng.sdk.impl.VolleyUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad configuration: the local one from the asset ad_config.json, replaced by the remote one
 * once a fetch succeeds. Root layout: {"groups": [{name, type, policy, pids}], <sdk name>: <key>,
 * "ad_place": {...}}.
 */
public class ConfigManager {
    private static final String CONFIG_URL = "https://config.example/cfg_v1";
    private static JSONObject root = new JSONObject();
    private static LinkedHashMap<String, AdGroup> groups = new LinkedHashMap<>();
    private static boolean updated;

    public interface LoadCallback {
        void onLoaded(boolean loadSuc);
    }

    public static LinkedHashMap<String, AdGroup> loadLocal(Context context) {
        try (InputStream in = context.getAssets().open("ad_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            take(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            LogUtil.e("load local config fail: " + e);
        }
        return groups;
    }

    /**
     * Fetches the remote config; res_code 1 makes its "data" the config in force, any other
     * answer or a network error keeps the current one. Calls back on the main thread.
     */
    public static void loadRemote(final LoadCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("package", AdApp.getContext().getPackageName());
        body.put("uuid", UuidUtil.getUuid());
        body.put("flavor", AdSdkImpl.getSdkConfig().get("flavor"));
        VolleyUtil.request(CONFIG_URL, body, HeaderUtil.getHeaders(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("res_code", 0) != 1) {
                    LogUtil.e("remote config refused: " + response);
                    callback.onLoaded(false);
                    return;
                }
                take(response.optJSONObject("data"));
                updated = true;
                callback.onLoaded(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.e("network err for remote config: " + error);
                callback.onLoaded(false);
            }
        });
    }

    private static void take(JSONObject config) {
        LinkedHashMap<String, AdGroup> parsed = new LinkedHashMap<>();
        JSONArray list = config.optJSONArray("groups");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject groupJson = list.optJSONObject(i);
                if (groupJson != null) {
                    AdGroup group = new AdGroup(groupJson, config);
                    parsed.put(group.getName(), group);
                }
            }
        }
        root = config;
        groups = parsed;
    }

    public static JSONObject getRoot() {
        return root;
    }

    /**
     * True once after a newer config has been taken; the call clears it.
     */
    public static boolean consumeUpdated() {
        boolean taken = updated;
        updated = false;
        return taken;
    }

    public static LinkedHashMap<String, AdGroup> getGroups() {
        return groups;
    }
}
