package com.ss.android.socialbase.downloader.impls;

import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.constants.SyncStatus;
import com.ss.android.socialbase.downloader.db.DbDownloadCache;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.thread.CallbackHandler;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import com.xiaomi.gamecenter.sdk.DownloadCache;
import com.xiaomi.gamecenter.sdk.DownloadComponents;
import com.xiaomi.gamecenter.sdk.RemoteDownloadCache;
import com.xiaomi.gamecenter.sdk.SyncCallback;
import com.xiaomi.gamecenter.sdk.SyncService;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads are served from the in-memory cache only. Writes update memory and then persist, either
 * through the remote cache in multi-process mode or else through the local database.
 */
public class DownloadStore implements DownloadCache {
    private CallbackHandler handler;
    private final MemoryDownloadCache memoryStore;
    private final DbDownloadCache dbStore;
    public volatile boolean synced;
    private CallbackHandler.MessageCallback messageHandlerCallback = new CallbackHandler.MessageCallback() {
        @Override
        public void handleMsg(Message message) {
            // Message 1 is posted by scheduleSync. The push runs on the executor instead of the
            // main looper, and its exceptions are swallowed so the handler keeps working.
            if (message.what == 1) {
                DownloadComponents.getThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pushPendingTasks();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    public DownloadStore() {
        this.handler = null;
        this.memoryStore = new MemoryDownloadCache();
        this.dbStore = new DbDownloadCache();
        this.synced = false;
        // The handler must exist before loadFromDatabase, because the sync callback calls
        // scheduleSync, which posts through it.
        this.handler = new CallbackHandler(Looper.getMainLooper(), this.messageHandlerCallback);
        loadFromDatabase();
    }

    @Override
    public void clear() {
        try {
            // Memory is cleared first and independently, so a storage error here still lets
            // persistent storage be cleared.
            this.memoryStore.clear();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // The remote cache takes precedence in multi-process mode. The local database is the
        // fallback when no remote cache is available.
        if (DownloadUtils.isMultiProcess()) {
            RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
            if (remoteStore != null) {
                remoteStore.clear();
                return;
            }
        }
        this.dbStore.clear();
    }

    @Override
    public List<DownloadInfo> findDownloadInfos(String key) {
        return this.memoryStore.findDownloadInfos(key);
    }

    @Override
    public List<DownloadInfo> findFailedDownloadInfos(String key) {
        return this.memoryStore.findFailedDownloadInfos(key);
    }

    @Override
    public List<DownloadInfo> findFinishedDownloadInfos(String key) {
        return this.memoryStore.findFinishedDownloadInfos(key);
    }

    @Override
    public DownloadInfo markCompleted(int id, long bytes) {
        DownloadInfo downloadInfo = this.memoryStore.markCompleted(id, bytes);
        // Passing null makes syncChunks reload the chunks from memory. It also persists the info
        // through updateDownloadInfo.
        syncChunks(id, null);
        return downloadInfo;
    }

    @Override
    public DownloadInfo markFailed(int id, long bytes) {
        DownloadInfo downloadInfo = this.memoryStore.markFailed(id, bytes);
        syncChunks(id, null);
        return downloadInfo;
    }

    @Override
    public DownloadInfo markConnected(int id, long bytes) {
        DownloadInfo downloadInfo = this.memoryStore.markConnected(id, bytes);
        syncChunks(id, null);
        return downloadInfo;
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return false;
        }
        // The return value reflects only the memory update. Persistence runs regardless of it.
        boolean updated = this.memoryStore.updateDownloadInfo(downloadInfo);
        persistTaskAlways(downloadInfo);
        return updated;
    }

    @Override
    public void updateMemoryOnly(DownloadInfo downloadInfo) {
        // Skips persistence, so the change is lost unless a later write persists this info.
        if (downloadInfo != null) {
            this.memoryStore.updateDownloadInfo(downloadInfo);
        }
    }

    @Override
    public DownloadInfo updateTotalBytes(int id, long totalBytes, String tag, String name) {
        DownloadInfo downloadInfo = this.memoryStore.updateTotalBytes(id, totalBytes, tag, name);
        persistTaskAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo markPrepared(int id) {
        DownloadInfo downloadInfo = this.memoryStore.markPrepared(id);
        persistTaskAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo getDownloadInfo(int id) {
        return this.memoryStore.getDownloadInfo(id);
    }

    @Override
    public List<DownloadChunk> getChunks(int id) {
        return this.memoryStore.getChunks(id);
    }

    @Override
    public void putChunks(int id, List<DownloadChunk> chunks) {
        // A null or empty list leaves memory and storage untouched.
        if (chunks == null || chunks.size() == 0) {
            return;
        }
        this.memoryStore.putChunks(id, chunks);
        // This path writes only to the local database, never the remote cache, and only when chunk
        // saving is enabled.
        if (DownloadUtils.isChunkSaveEnabled()) {
            this.dbStore.syncChunks(id, chunks);
        }
    }

    @Override
    public void syncChunks(int id, List<DownloadChunk> chunks) {
        try {
            // The info is persisted before the chunks. If no info is in memory, updateDownloadInfo
            // returns early on null and only the chunks are synced.
            DownloadInfo downloadInfo = this.memoryStore.getDownloadInfo(id);
            updateDownloadInfo(downloadInfo);
            if (chunks == null) {
                chunks = this.memoryStore.getChunks(id);
            }
            if (DownloadUtils.isMultiProcess()) {
                RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
                if (remoteStore != null) {
                    remoteStore.syncChunks(id, chunks);
                } else {
                    this.dbStore.syncChunks(id, chunks);
                }
            } else {
                this.dbStore.syncChunks(id, chunks);
            }
        } catch (Exception e) {
            // Any failure, including one from the remote cache, is only logged. Callers cannot
            // tell whether storage was updated.
            e.printStackTrace();
        }
    }

    @Override
    public void addChunk(DownloadChunk chunk) {
        this.memoryStore.addChunk(chunk);
        if (DownloadUtils.isMultiProcess()) {
            RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
            if (remoteStore != null) {
                remoteStore.addChunk(chunk);
                return;
            }
        }
        this.dbStore.addChunk(chunk);
    }

    /**
     * Writes storage only. The in-memory chunk list is not touched.
     */
    @Override
    public void persistChunk(DownloadChunk chunk) {
        if (DownloadUtils.isMultiProcess()) {
            RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
            if (remoteStore != null) {
                remoteStore.addChunk(chunk);
                return;
            }
        }
        this.dbStore.addChunk(chunk);
    }

    @Override
    public void updateChunkOffset(int id, int chunkIndex, long offset) {
        this.memoryStore.updateChunkOffset(id, chunkIndex, offset);
        if (DownloadUtils.isMultiProcess()) {
            RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
            if (remoteStore != null) {
                remoteStore.updateChunkOffset(id, chunkIndex, offset);
                return;
            }
        }
        this.dbStore.updateChunkOffset(id, chunkIndex, offset);
    }

    @Override
    public DownloadInfo updateRetryCount(int id, int count) {
        DownloadInfo downloadInfo = this.memoryStore.updateRetryCount(id, count);
        persistTaskAlways(downloadInfo);
        return downloadInfo;
    }

    /**
     * Sub-chunk changes go to storage only, never into the in-memory cache.
     */
    @Override
    public void updateSubChunkIndex(int id, int chunkIndex, int subIndex, int value) {
        if (DownloadUtils.isMultiProcess()) {
            RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
            if (remoteStore != null) {
                remoteStore.updateSubChunkIndex(id, chunkIndex, subIndex, value);
                return;
            }
        }
        this.dbStore.updateSubChunkIndex(id, chunkIndex, subIndex, value);
    }

    @Override
    public void updateSubChunkOffset(int id, int chunkIndex, int subIndex, long offset) {
        if (DownloadUtils.isMultiProcess()) {
            RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
            if (remoteStore != null) {
                remoteStore.updateSubChunkOffset(id, chunkIndex, subIndex, offset);
                return;
            }
        }
        this.dbStore.updateSubChunkOffset(id, chunkIndex, subIndex, offset);
    }

    @Override
    public boolean removeDownloadInfo(int id) {
        try {
            // Storage is removed before memory. If it throws SQLiteException, the entry stays in
            // memory and false is returned.
            if (DownloadUtils.isMultiProcess()) {
                RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
                if (remoteStore != null) {
                    remoteStore.removeDownloadInfo(id);
                } else {
                    this.dbStore.removeDownloadInfo(id);
                }
                return this.memoryStore.removeDownloadInfo(id);
            }
            this.dbStore.removeDownloadInfo(id);
            return this.memoryStore.removeDownloadInfo(id);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void removeChunks(int id) {
        this.memoryStore.removeChunks(id);
        if (DownloadUtils.isMultiProcess()) {
            RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
            if (remoteStore != null) {
                remoteStore.removeChunks(id);
                return;
            }
        }
        this.dbStore.removeChunks(id);
    }

    @Override
    public boolean clearDownloadInfo(int id) {
        if (DownloadUtils.isMultiProcess()) {
            RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
            if (remoteStore != null) {
                remoteStore.clearDownloadInfo(id);
            } else {
                this.dbStore.clearDownloadInfo(id);
            }
        } else {
            this.dbStore.clearDownloadInfo(id);
        }
        // The result reports only the in-memory removal, whatever happened in storage.
        return this.memoryStore.clearDownloadInfo(id);
    }

    private void persistTaskAlways(DownloadInfo downloadInfo) {
        persistTaskIf(downloadInfo, true);
    }

    // In multi-process mode the remote cache is only written when allowRemote is set.
    private void persistTaskIf(DownloadInfo downloadInfo, boolean allowRemote) {
        // A null info, for example for an unknown id, writes nothing.
        if (downloadInfo != null) {
            if (DownloadUtils.isMultiProcess()) {
                if (!allowRemote) {
                    return;
                }
                RemoteDownloadCache remoteStore = RemoteCacheProvider.getRemoteCache(true);
                if (remoteStore != null) {
                    remoteStore.updateDownloadInfo(downloadInfo);
                    return;
                }
            }
            this.dbStore.updateDownloadInfo(downloadInfo);
        }
    }

    @Override
    public DownloadInfo markRetrying(int id) {
        DownloadInfo downloadInfo = this.memoryStore.markRetrying(id);
        persistTaskAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo markPaused(int id) {
        DownloadInfo downloadInfo = this.memoryStore.markPaused(id);
        persistTaskAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo markCanceled(int id) {
        DownloadInfo downloadInfo = this.memoryStore.markCanceled(id);
        persistTaskAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo updateCurrentBytes(int id, long bytes) {
        DownloadInfo downloadInfo = this.memoryStore.updateCurrentBytes(id, bytes);
        // Progress updates pass false. In multi-process mode they are then written neither to the
        // remote cache nor to the local database. In single-process mode they still reach the
        // database.
        persistTaskIf(downloadInfo, false);
        return downloadInfo;
    }

    public MemoryDownloadCache getMemoryStore() {
        return this.memoryStore;
    }

    public DbDownloadCache getDbStore() {
        return this.dbStore;
    }

    @Override
    public boolean isSynced() {
        return this.synced;
    }

    public void loadFromDatabase() {
        DownloadComponents.notifySyncStatus(SyncStatus.SYNC_START);
        // init fills the memory cache's own maps in place. Until onSynced runs, reads can miss
        // persisted tasks.
        this.dbStore.init(this.memoryStore.getDownloadInfoMap(), this.memoryStore.getChunkMap(), new SyncCallback() {
            @Override
            public void onSynced() {
                // synced is set before scheduling, because pushPendingTasks returns immediately
                // while it is false.
                synced = true;
                scheduleSync();
                DownloadComponents.notifySyncStatus(SyncStatus.SYNC_SUCCESS);
            }
        });
    }

    public void scheduleSync() {
        long delay;
        // Waits 1000 ms on API 23 and later and 5000 ms on older releases before pushing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            delay = 1000;
        } else {
            delay = 5000;
        }
        this.handler.sendMessageDelayed(this.handler.obtainMessage(1), delay);
    }

    public void pushPendingTasks() {
        SparseArray<DownloadInfo> infoMap;
        // Nothing is pushed before the initial load from the database has finished.
        if (this.synced) {
            final SyncService syncService = DownloadComponents.getSyncService();
            if (syncService == null) {
                return;
            }
            List<String> syncKeys = syncService.getSyncKeys();
            // Without sync keys or an info map there is nothing to match, so no sync call is made.
            if (syncKeys == null || syncKeys.isEmpty() || (infoMap = this.memoryStore.getDownloadInfoMap()) == null) {
                return;
            }
            final List<DownloadInfo> infos = new ArrayList<>();
            // Iterates under the map's lock, which other users of this map are expected to take
            // too. sync is called after the lock is released.
            synchronized (infoMap) {
                for (int i = 0; i < infoMap.size(); i++) {
                    int key = infoMap.keyAt(i);
                    // Key 0 is skipped, matching the id generator's 0 result for unusable input.
                    if (key != 0) {
                        DownloadInfo downloadInfo = infoMap.get(key);
                        // Only infos whose sync key is listed are pushed, and those with state
                        // code -2 are excluded.
                        if (downloadInfo != null && syncKeys.contains(downloadInfo.getSyncKey()) && downloadInfo.getStateCode() != DownloadStatus.PAUSED) {
                            infos.add(downloadInfo);
                        }
                    }
                }
            }
            if (infos.isEmpty()) {
                return;
            }
            syncService.sync(infos);
        }
    }
}
