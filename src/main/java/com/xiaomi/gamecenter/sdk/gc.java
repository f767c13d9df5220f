package com.xiaomi.gamecenter.sdk;

/**
 * Listener of InsertAdController.
 */
public interface gc {
    /** The ad dialog is shown. */
    void a();

    /** The ad failed to load, with the reason. */
    void a(String error);

    /** The ad is clicked. */
    void b();

    /** The ad dialog is closed. */
    void c();

    /** The ad is loaded. */
    void d();
}
