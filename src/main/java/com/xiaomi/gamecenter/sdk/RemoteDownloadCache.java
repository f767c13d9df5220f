package com.xiaomi.gamecenter.sdk;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

/**
 * The persistent cache of the download service's process, written to in multi-process mode.
 */
public interface RemoteDownloadCache {
    void clear();

    boolean updateDownloadInfo(DownloadInfo downloadInfo);

    void syncChunks(int id, List<DownloadChunk> chunks);

    void addChunk(DownloadChunk chunk);

    void updateChunkOffset(int id, int chunkIndex, long offset);

    void updateSubChunkIndex(int id, int chunkIndex, int subIndex, int value);

    void updateSubChunkOffset(int id, int chunkIndex, int subIndex, long offset);

    boolean removeDownloadInfo(int id);

    void removeChunks(int id);

    boolean clearDownloadInfo(int id);
}
