/*
 * Integer status constants with one sign rule: isDownloading treats any positive code as active.
 * So RETRY (4) counts as downloading, and PAUSED (-2) or SUCCESSFUL (-3) does not.
 */
package com.ss.android.socialbase.downloader.constants;

/**
 * Status codes of a download. Active states are positive, end states are zero or below.
 */
public class DownloadStatus {
    public static final int PREPARE = 1;
    public static final int CONNECTED = 2;
    public static final int RUNNING = 3;
    public static final int RETRY = 4;
    public static final int FAILED = -1;
    public static final int PAUSED = -2;
    public static final int SUCCESSFUL = -3;
    public static final int CANCELED = -4;

    public static boolean isDownloading(int status) {
        return status > 0;
    }
}
