/*
 * Chooses a loader from the config's sdkName: "mi" gives AdLoaderMi, "csjdf" gives AdLoaderCsjDf,
 * and any other name gives null.
 */
package com.umeng.sdk.impl;

import com.xiaomi.gamecenter.sdk.AdSdkAdapter;
import com.xiaomi.gamecenter.sdk.IAdLoader;

public class AdSdkAdapterMi implements AdSdkAdapter {

    @Override
    public IAdLoader createLoader(AdConfig adConfig) {
        if ("mi".equals(adConfig.sdkName)) {
            return new AdLoaderMi(adConfig);
        } else if ("csjdf".equals(adConfig.sdkName)) {
            return new AdLoaderCsjDf(adConfig);
        }else {
            return null;
        }
    }

}
