package com.xiaomi.gamecenter.sdk;

/**
 * Called once the stored downloads have been loaded into memory.
 */
public interface SyncCallback {
    void onSynced();
}
