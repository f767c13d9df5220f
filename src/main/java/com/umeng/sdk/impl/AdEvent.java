/*
 * A plain mutable record naming the target group, the listener method to call and its arguments.
 */
package com.umeng.sdk.impl;

/**
 * One ad callback on its way to the game: AdHandler posts it through AdSdkImpl.postEvent, and the
 * AdHandler of adName later calls the game's listener method named callback with args.
 */
public class AdEvent {
    public String adName;
    public String callback;
    public Object[] args;

    public AdEvent(String adName, String callback, Object... args) {
        this.adName = adName;
        this.callback = callback;
        // args must match that method's parameters in order, since they are passed to it by
        // reflection.
        this.args = args;
    }
}
