/*
 * Integer codes for ad formats, compared by loaders against a config's type.
 */
package com.umeng.sdk.impl;

public class AdType {
    public static int TYPE_INTERSTITIAL= 1;
    public static int TYPE_REWARDED_VIDEO=2;
    public static int TYPE_SPLASH=3;
    public static int TYPE_BANNER=4;
    public static int TYPE_UNKNOWN =99;
}
