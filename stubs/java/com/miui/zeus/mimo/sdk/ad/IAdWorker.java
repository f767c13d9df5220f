// Stand-in for the Mimo ad SDK (not served anywhere): a banner, splash or interstitial worker.
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
    void load(String pid);

    void loadAndShow(String pid);

    boolean isReady();

    void show();

    void recycle();
}
