// Stand-in for the Mimo ad SDK (not served anywhere): the ad kinds AdLoaderMi asks for.
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_BANNER,
    AD_SPLASH,
    AD_INTERSTITIAL,
    AD_REWARDED_VIDEO
}
