/*
 * Returns a new AdSdkAdapterMi on every call; no instance is kept.
 */
package com.umeng.sdk.impl;

import com.xiaomi.gamecenter.sdk.AdSdkAdapter;

public class SdkAdapterImpl {
    public static AdSdkAdapter get() {
        return new AdSdkAdapterMi();
    }
}
