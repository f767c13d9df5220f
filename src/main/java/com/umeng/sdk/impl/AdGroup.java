/*
 * Builds a named ad group from one JSON object. Each entry of its "pids" array becomes an AdConfig
 * that also receives the group's name, its type and the root config.
 */
package com.umeng.sdk.impl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdGroup {

    private String policy;
    private String type;
    private String name;

    private List<AdConfig> adConfigs;

    public AdGroup(JSONObject config, JSONObject rootConfig) {
        this.parseConfig(config, rootConfig);
    }

    private void parseConfig(JSONObject config, JSONObject rootConfig) {
        name = config.optString("name");
        type = config.optString("type");
        policy = config.optString("policy", "");
        adConfigs = new ArrayList<>();
        // Name, type and policy fall back to empty strings when absent. Entries that are not JSON
        // objects are skipped. A missing or empty "pids" leaves the list empty but never null.
        JSONArray pids = config.optJSONArray("pids");
        if (pids != null && pids.length() > 0) {
            for (int i = 0; i < pids.length(); i++) {
                JSONObject pidConfig = pids.optJSONObject(i);
                if (pidConfig != null) {
                    adConfigs.add(new AdConfig(name, type, pidConfig, rootConfig));
                }
            }
        }
    }

    public List<AdConfig> getAdConfigs() {
        return adConfigs;
    }

    public String getName() {
        return name;
    }

    public String getPolicy() {
        return policy;
    }

    public String getType() {
        return type;
    }

}
