/*
 * The caller's side of store syncing: the keys from getSyncKeys choose which stored downloads are
 * later passed to sync in one list.
 */
package com.xiaomi.gamecenter.sdk;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

/**
 * Supplied by the library's caller through DownloadComponents.setSyncService: it lists the sync
 * keys it wants and receives the stored downloads carrying them.
 */
public interface SyncService {
    List<String> getSyncKeys();

    void sync(List<DownloadInfo> infos);
}
