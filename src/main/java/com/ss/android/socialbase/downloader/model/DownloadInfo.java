/*
 * Holds one download's identity, fixed at construction (id, URL, save directory), next to mutable
 * progress and response details that download threads update while other threads read them. Every
 * mutable field is volatile, so each written value is seen by all threads, but a group such as
 * status and curBytes is not read or written as one consistent set.
 */
package com.ss.android.socialbase.downloader.model;

import java.io.File;
import java.util.List;

public class DownloadInfo {
    private final int id;
    private final String url;
    private final String savePath;
    private volatile String name;
    private volatile int status;
    private volatile long curBytes;
    private volatile long totalBytes;
    private volatile int retryCount;
    /**
     * Set by DownloadRunnable to the number of ranges the file is split into.
     */
    private volatile int chunkCount;
    private volatile String syncKey;
    private volatile String errorMessage;
    private volatile String eTag;
    /**
     * Only the reference is volatile; the list it points to is shared as given.
     */
    private volatile List<HttpHeader> extraHeaders;

    public DownloadInfo(int id, String url, String savePath, String name) {
        this.id = id;
        this.url = url;
        this.savePath = savePath;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    public String getSavePath() {
        return this.savePath;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Joins the save directory and the current name, e.g. "/data/dl" and "a.apk" give
     * "/data/dl/a.apk"; since the name can be replaced once the response arrives, the path follows
     * it.
     */
    public String getTargetFilePath() {
        return new File(this.savePath, this.name).getPath();
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Same value as getStatus.
     */
    public int getStateCode() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCurBytes() {
        return this.curBytes;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getChunkCount() {
        return this.chunkCount;
    }

    public void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    public String getSyncKey() {
        return this.syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getETag() {
        return this.eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public List<HttpHeader> getExtraHeaders() {
        return this.extraHeaders;
    }

    public void setExtraHeaders(List<HttpHeader> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }
}
