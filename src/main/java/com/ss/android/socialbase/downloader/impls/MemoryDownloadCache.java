/*
 * Holds download records and chunk layouts in two id-keyed sparse arrays, each guarded by its own
 * monitor and never by both at once. Lookups and the mark and update methods change the stored
 * DownloadInfo in place and return that same object, so callers share the cached instance. Chunk
 * lists go in and out as fresh ArrayLists, but the DownloadChunk objects inside are shared, so an
 * offset set on a returned chunk shows in the cache too.
 */
package com.ss.android.socialbase.downloader.impls;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-memory cache behind DownloadStore. Infos are kept by id; chunks by id as a list of host
 * chunks, each holding its sub-chunks. Every access takes the lock of the map it uses. An id never
 * saved reads as null (info) or an empty list (chunks), and updates of it answer null.
 */
public class MemoryDownloadCache {
    private final SparseArray<DownloadInfo> downloadInfoMap = new SparseArray<>();
    private final SparseArray<List<DownloadChunk>> chunkMap = new SparseArray<>();

    /**
     * Returns the live map; code that walks or changes it must lock on it, as every method here
     * does.
     */
    public SparseArray<DownloadInfo> getDownloadInfoMap() {
        return this.downloadInfoMap;
    }

    public SparseArray<List<DownloadChunk>> getChunkMap() {
        return this.chunkMap;
    }

    /**
     * The two maps are emptied under separate locks, so another thread can briefly see the infos
     * gone while chunks remain.
     */
    public void clear() {
        synchronized (this.downloadInfoMap) {
            this.downloadInfoMap.clear();
        }
        synchronized (this.chunkMap) {
            this.chunkMap.clear();
        }
    }

    /**
     * Matches on the URL alone; the status argument is ignored because matchStatus is false.
     */
    public List<DownloadInfo> findDownloadInfos(String key) {
        return findByUrl(key, 0, false);
    }

    public List<DownloadInfo> findFailedDownloadInfos(String key) {
        return findByUrl(key, DownloadStatus.FAILED, true);
    }

    public List<DownloadInfo> findFinishedDownloadInfos(String key) {
        return findByUrl(key, DownloadStatus.SUCCESSFUL, true);
    }

    /**
     * Scans every stored info in ascending id order and compares URLs with equals, so a key
     * differing in case or by a trailing slash finds nothing; no match gives an empty list, not
     * null.
     */
    private List<DownloadInfo> findByUrl(String url, int status, boolean matchStatus) {
        List<DownloadInfo> found = new ArrayList<>();
        synchronized (this.downloadInfoMap) {
            for (int i = 0; i < this.downloadInfoMap.size(); i++) {
                DownloadInfo downloadInfo = this.downloadInfoMap.valueAt(i);
                if (downloadInfo.getUrl().equals(url) && (!matchStatus || downloadInfo.getStatus() == status)) {
                    found.add(downloadInfo);
                }
            }
        }
        return found;
    }

    public DownloadInfo getDownloadInfo(int id) {
        synchronized (this.downloadInfoMap) {
            return this.downloadInfoMap.get(id);
        }
    }

    /**
     * Inserts or replaces by the info's id, keeping the caller's object itself; always answers
     * true.
     */
    public boolean updateDownloadInfo(DownloadInfo downloadInfo) {
        synchronized (this.downloadInfoMap) {
            this.downloadInfoMap.put(downloadInfo.getId(), downloadInfo);
        }
        return true;
    }

    /**
     * Shared step of the mark methods: an unknown id changes nothing and yields null.
     */
    private DownloadInfo setStatus(int id, int status) {
        DownloadInfo downloadInfo = getDownloadInfo(id);
        if (downloadInfo != null) {
            downloadInfo.setStatus(status);
        }
        return downloadInfo;
    }

    /**
     * Sets the status first, then the byte count; e.g. markFailed(7, 4096) leaves id 7 FAILED with
     * curBytes 4096.
     */
    private DownloadInfo setStatusAndBytes(int id, int status, long bytes) {
        DownloadInfo downloadInfo = setStatus(id, status);
        if (downloadInfo != null) {
            downloadInfo.setCurBytes(bytes);
        }
        return downloadInfo;
    }

    public DownloadInfo markCompleted(int id, long bytes) {
        return setStatusAndBytes(id, DownloadStatus.SUCCESSFUL, bytes);
    }

    public DownloadInfo markFailed(int id, long bytes) {
        return setStatusAndBytes(id, DownloadStatus.FAILED, bytes);
    }

    public DownloadInfo markConnected(int id, long bytes) {
        return setStatusAndBytes(id, DownloadStatus.CONNECTED, bytes);
    }

    public DownloadInfo markPrepared(int id) {
        return setStatus(id, DownloadStatus.PREPARE);
    }

    public DownloadInfo markRetrying(int id) {
        return setStatus(id, DownloadStatus.RETRY);
    }

    public DownloadInfo markPaused(int id) {
        return setStatus(id, DownloadStatus.PAUSED);
    }

    public DownloadInfo markCanceled(int id) {
        return setStatus(id, DownloadStatus.CANCELED);
    }

    /**
     * Sets the total size, the entity tag and the file name.
     */
    public DownloadInfo updateTotalBytes(int id, long totalBytes, String tag, String name) {
        DownloadInfo downloadInfo = getDownloadInfo(id);
        if (downloadInfo != null) {
            downloadInfo.setTotalBytes(totalBytes);
            downloadInfo.setETag(tag);
            downloadInfo.setName(name);
        }
        return downloadInfo;
    }

    public DownloadInfo updateCurrentBytes(int id, long bytes) {
        DownloadInfo downloadInfo = getDownloadInfo(id);
        if (downloadInfo != null) {
            downloadInfo.setCurBytes(bytes);
        }
        return downloadInfo;
    }

    public DownloadInfo updateRetryCount(int id, int count) {
        DownloadInfo downloadInfo = getDownloadInfo(id);
        if (downloadInfo != null) {
            downloadInfo.setRetryCount(count);
        }
        return downloadInfo;
    }

    /**
     * Reports whether an info was stored under the id before removal, so a second call for the
     * same id answers false.
     */
    public boolean removeDownloadInfo(int id) {
        synchronized (this.downloadInfoMap) {
            boolean held = this.downloadInfoMap.get(id) != null;
            this.downloadInfoMap.remove(id);
            return held;
        }
    }

    /**
     * Removes the info and its chunks.
     */
    public boolean clearDownloadInfo(int id) {
        // Chunks go first; the result reflects only whether an info was held, so an id with chunks
        // but no info answers false.
        removeChunks(id);
        return removeDownloadInfo(id);
    }

    /**
     * Gives a copy of the list, so callers may add or remove entries without touching the cache;
     * an unknown id yields a new empty list.
     */
    public List<DownloadChunk> getChunks(int id) {
        synchronized (this.chunkMap) {
            List<DownloadChunk> chunks = this.chunkMap.get(id);
            return chunks == null ? new ArrayList<DownloadChunk>() : new ArrayList<>(chunks);
        }
    }

    public void putChunks(int id, List<DownloadChunk> chunks) {
        synchronized (this.chunkMap) {
            // Copies the list, so later changes to the caller's list do not reach the cache; an
            // earlier list for the id is replaced.
            this.chunkMap.put(id, new ArrayList<>(chunks));
        }
    }

    /**
     * A host chunk joins the id's list; a sub-chunk joins the sub-chunks of its host chunk.
     */
    public void addChunk(DownloadChunk chunk) {
        synchronized (this.chunkMap) {
            List<DownloadChunk> chunks = this.chunkMap.get(chunk.getId());
            if (chunk.isHostChunk()) {
                if (chunks == null) {
                    chunks = new ArrayList<>();
                    this.chunkMap.put(chunk.getId(), chunks);
                }
                chunks.add(chunk);
                return;
            }
            // A sub-chunk whose host is not found, or whose id has no list yet, is dropped without
            // notice.
            DownloadChunk host = findChunk(chunks, chunk.getHostChunkIndex());
            if (host != null) {
                // The host's sub-chunk list is locked as well, since DownloadChunk hands it out
                // unguarded.
                synchronized (host.getSubChunks()) {
                    host.getSubChunks().add(chunk);
                }
            }
        }
    }

    public void updateChunkOffset(int id, int chunkIndex, long offset) {
        synchronized (this.chunkMap) {
            // Only host chunks are searched, so an index that exists only among sub-chunks changes
            // nothing.
            DownloadChunk chunk = findChunk(this.chunkMap.get(id), chunkIndex);
            if (chunk != null) {
                chunk.setCurrentOffset(offset);
            }
        }
    }

    public void removeChunks(int id) {
        synchronized (this.chunkMap) {
            this.chunkMap.remove(id);
        }
    }

    /**
     * Linear search for the first chunk with that index; a null list or no match gives null.
     */
    private static DownloadChunk findChunk(List<DownloadChunk> chunks, int chunkIndex) {
        if (chunks != null) {
            for (DownloadChunk chunk : chunks) {
                if (chunk.getChunkIndex() == chunkIndex) {
                    return chunk;
                }
            }
        }
        return null;
    }
}
