/*
 * Has no failure value; only start and success exist.
 */
package com.ss.android.socialbase.downloader.constants;

/**
 * Progress of loading the stored downloads into memory, reported through DownloadComponents.
 */
public enum SyncStatus {
    SYNC_START,
    SYNC_SUCCESS
}
