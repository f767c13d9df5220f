package com.xiaomi.gamecenter.sdk;

import com.umeng.sdk.impl.AdConfig;

/**
 * Makes the loader for one ad config; null when no loader serves its sdk.
 */
public interface AdSdkAdapter {
    IAdLoader createLoader(AdConfig adConfig);
}
