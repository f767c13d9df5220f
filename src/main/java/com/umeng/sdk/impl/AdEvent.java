package com.umeng.sdk.impl;

import com.droidfun.sdk.ISdkListener;

/**
 * One ad callback on its way to the game: AdHandler posts it through AdSdkImpl.postEvent, and the
 * AdHandler of adName later calls it on the game's listener.
 */
public abstract class AdEvent {
    public String adName;

    public AdEvent(String adName) {
        this.adName = adName;
    }

    /**
     * Calls the listener method this event stands for, with its arguments.
     */
    abstract void call(ISdkListener listener);
}
