/*
 * Holds one served ad, parsed from a server response, together with the AdConfig it was requested
 * for. When a key is missing, the string fields fall back to an empty string, the id to 0 and the
 * test flag to false.
 */
package com.umeng.sdk.impl;

import org.json.JSONObject;

public class AdInfo {

    private String fileName;
    private String refUrl;
    private long adId;
    private String imageUrl;
    private String packageName;
    private boolean isTest;
    private AdConfig adConfig;

    public AdInfo(AdConfig config, JSONObject data) {
        this.adConfig = config;
        this.imageUrl = data.optString("img_url", "");
        this.refUrl = data.optString("ref_url", "");
        this.fileName = data.optString("file_name", "");
        this.adId = data.optLong("ad_id", 0);
        this.packageName = data.optString("package", "");
        this.isTest = data.optBoolean("test", false);
    }

    public long getAdId() {
        return adId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRefUrl() {
        return refUrl;
    }


    public boolean isTest() {
        return isTest;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    @Override
    public String toString() {
        // Shows only the package and the ad id; the URLs and file name are left out.
        return "[ packageName: " + packageName + ", adId: " + adId + "]";

    }

}
