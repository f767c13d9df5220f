package com.umeng.sdk.impl;

import com.xiaomi.gamecenter.sdk.fx;

public class SdkAdapterImpl {
    public static fx get() {
        return new AdSdkAdapterMi();
    }
}
