// Stand-in for the Mimo ad SDK (not served anywhere): callbacks of a rewarded video worker.
package com.miui.zeus.mimo.sdk.listener;

public interface MimoRewardVideoListener extends MimoAdListener {
    void onVideoStart();

    void onVideoPause();

    void onVideoComplete();
}
