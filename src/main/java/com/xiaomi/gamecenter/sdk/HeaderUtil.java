package com.xiaomi.gamecenter.sdk;

import com.umeng.sdk.impl.AdApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers of the SDK's server requests.
 */
public class HeaderUtil {
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("package", AdApp.getContext().getPackageName());
        return headers;
    }
}
