/*
 * Parses one ad placement from a JSON entry into public fields. The format string is mapped to an
 * AdType constant, and missing values get defaults.
 */
package com.umeng.sdk.impl;

import org.json.JSONObject;

public class AdConfig {
    public String name;
    public String adFormat;
    public int type;
    public String sdkName;
    public String pid;
    public String key;
    public String appId;
    public int width;
    public int height;
    public boolean isTest;
    public String puid;
    public double rate;
    public String typeTag;

    public AdConfig(String name, String adFormat, JSONObject jsonObject,
                    JSONObject keyObject) {
        this.name = name;
        this.adFormat = adFormat;
        // Format matching is exact and case-sensitive, so any other string, for example "Banner",
        // gives TYPE_UNKNOWN.
        if (adFormat.equals("interstitial")) {
            type = AdType.TYPE_INTERSTITIAL;
        } else if (adFormat.equals("reward")) {
            type = AdType.TYPE_REWARDED_VIDEO;
        } else if (adFormat.equals("splash")) {
            type = AdType.TYPE_SPLASH;
        } else if (adFormat.equals("banner")) {
            type = AdType.TYPE_BANNER;
        } else {
            type = AdType.TYPE_UNKNOWN;
        }
        sdkName = jsonObject.optString("sdk", "");
        pid = jsonObject.optString("pid", "");
        puid = jsonObject.optString("puid", "");
        // rate defaults to 1 when absent. isTest below defaults to false.
        rate = jsonObject.optDouble("rate", 1);
        typeTag = jsonObject.optString("type", "");
        // The key is resolved in order: a per-sdk entry in keyObject is taken first, then a "key"
        // in the placement entry overwrites it. With neither, key stays null. For sdk "a",
        // keyObject {"a":"k1"} and entry key "k2", key ends as "k2".
        if (keyObject != null && keyObject.has(sdkName))
            key = keyObject.optString(sdkName);
        if (jsonObject.has("key"))
            key = jsonObject.optString("key");
        if (jsonObject.has("appid"))
            appId = jsonObject.optString("appid");

        // Size defaults to 500 by 50 when w or h is absent.
        width = jsonObject.has("w") ? jsonObject.optInt("w") : 500;
        height = jsonObject.has("h") ? jsonObject.optInt("h") : 50;
        isTest = jsonObject.optBoolean("test");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[ name: ").append(name).append(", pid: ").append(pid);
        // An empty puid or type tag is left out, giving for example "[ name: n, pid: p, sdk: s]".
        if (!puid.isEmpty()) {
            builder.append(", puid: ").append(puid);
        }
        if (!typeTag.isEmpty()) {
            builder.append(", type: " + typeTag);
        }
        builder.append(", sdk: ").append(sdkName).append("]");
        return builder.toString();
    }
}
