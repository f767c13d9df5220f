/*
 * Copies the app name, debug flag, orientation, class name and flavor out of a config map. The
 * debuggable and isPortrait entries must be Booleans, because an absent one fails unboxing.
 */
package com.umeng.sdk.impl;

import java.util.Map;

public class SdkOption {

    public boolean debuggable;
    public boolean isPortrait;
    public String flavor;
    public String lcClassName;

    public SdkOption(Map<String, Object> config) {
        mAppName = (String) config.get("appName");
        debuggable = (Boolean) config.get("debuggable");
        isPortrait = (Boolean) config.get("isPortrait");
        lcClassName = (String) config.get("lcClassName");
        flavor = (String) config.get("flavor");
    }

    public String mAppName;


}
