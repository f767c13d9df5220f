/*
 * Wraps a DownloadInfo as the unit the thread pool runs, with its id taken straight from that
 * info.
 */
package com.ss.android.socialbase.downloader.model;

public class DownloadTask {
    private final DownloadInfo downloadInfo;

    public DownloadTask(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public DownloadInfo getDownloadInfo() {
        return this.downloadInfo;
    }

    public int getId() {
        return this.downloadInfo.getId();
    }
}
