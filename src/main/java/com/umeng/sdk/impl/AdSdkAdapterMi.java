package com.umeng.sdk.impl;

import com.xiaomi.gamecenter.sdk.fx;
import com.xiaomi.gamecenter.sdk.gb;

/**
 * Maps AdConfig.sdkName to a loader. An unknown name returns null.
 */
public class AdSdkAdapterMi implements fx {

    @Override
    public gb a(AdConfig adConfig) {
        if ("mi".equals(adConfig.sdkName)) {
            return new AdLoaderMi(adConfig);
        } else if ("csjdf".equals(adConfig.sdkName)) {
            return new AdLoaderCsjDf(adConfig);
        }else {
            return null;
        }
    }

}
