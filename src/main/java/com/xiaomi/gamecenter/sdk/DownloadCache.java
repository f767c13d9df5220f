package com.xiaomi.gamecenter.sdk;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

/**
 * The downloader's store of download infos and their chunks. Reads of an id never saved answer
 * null or an empty list.
 */
public interface DownloadCache {
    void clear();

    List<DownloadInfo> findDownloadInfos(String key);

    List<DownloadInfo> findFailedDownloadInfos(String key);

    List<DownloadInfo> findFinishedDownloadInfos(String key);

    DownloadInfo markCompleted(int id, long bytes);

    DownloadInfo markFailed(int id, long bytes);

    DownloadInfo markConnected(int id, long bytes);

    boolean updateDownloadInfo(DownloadInfo downloadInfo);

    void updateMemoryOnly(DownloadInfo downloadInfo);

    DownloadInfo updateTotalBytes(int id, long totalBytes, String tag, String name);

    DownloadInfo markPrepared(int id);

    DownloadInfo getDownloadInfo(int id);

    List<DownloadChunk> getChunks(int id);

    void putChunks(int id, List<DownloadChunk> chunks);

    void syncChunks(int id, List<DownloadChunk> chunks);

    void addChunk(DownloadChunk chunk);

    void persistChunk(DownloadChunk chunk);

    void updateChunkOffset(int id, int chunkIndex, long offset);

    DownloadInfo updateRetryCount(int id, int count);

    void updateSubChunkIndex(int id, int chunkIndex, int subIndex, int value);

    void updateSubChunkOffset(int id, int chunkIndex, int subIndex, long offset);

    boolean removeDownloadInfo(int id);

    void removeChunks(int id);

    boolean clearDownloadInfo(int id);

    DownloadInfo markRetrying(int id);

    DownloadInfo markPaused(int id);

    DownloadInfo markCanceled(int id);

    DownloadInfo updateCurrentBytes(int id, long bytes);

    boolean isSynced();
}
