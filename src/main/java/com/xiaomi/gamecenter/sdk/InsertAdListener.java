package com.xiaomi.gamecenter.sdk;

/**
 * Listener of InsertAdController.
 */
public interface InsertAdListener {
    /** The ad dialog is shown. */
    void onShow();

    /** The ad failed to load, with the reason. */
    void onLoadFailed(String error);

    /** The ad is clicked. */
    void onClick();

    /** The ad dialog is closed. */
    void onClose();

    /** The ad is loaded. */
    void onLoaded();
}
