/*
 * Bridges Android message delivery to a plain callback interface, so code can receive messages on
 * a chosen looper without subclassing Handler.
 */
package com.ss.android.socialbase.downloader.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that hands every message to its MessageCallback.
 */
public class CallbackHandler extends Handler {
    private final MessageCallback callback;

    public CallbackHandler(Looper looper, MessageCallback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper's thread; the callback must not be null.
        this.callback.handleMsg(msg);
    }

    public interface MessageCallback {
        void handleMsg(Message message);
    }
}
