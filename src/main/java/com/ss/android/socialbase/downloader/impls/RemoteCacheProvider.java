/*
 * Hands out one lazily built database cache, shared by every caller in the process, and only when
 * the download service runs apart from the app.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.db.DbDownloadCache;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import com.xiaomi.gamecenter.sdk.RemoteDownloadCache;

/**
 * Gives the persistent cache of the download service when the service runs in its own process:
 * one shared database cache on the file the service's process keeps (SQLite serialises the writes
 * of both processes). In single-process mode there is no remote cache.
 */
public class RemoteCacheProvider {
    private static RemoteDownloadCache remoteCache;

    /**
     * With create false an existing cache or null comes back; the lock makes concurrent first
     * calls build a single instance.
     */
    public static synchronized RemoteDownloadCache getRemoteCache(boolean create) {
        if (!DownloadUtils.isMultiProcess()) {
            return null;
        }
        if (remoteCache == null && create) {
            remoteCache = new DbDownloadCache();
        }
        return remoteCache;
    }
}
