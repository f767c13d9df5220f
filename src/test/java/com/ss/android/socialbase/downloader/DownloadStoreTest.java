/*
 * Exercises the downloader's persistent store through DownloadComponents.getDownloadCache: writes
 * go to memory and on to storage, and a new DownloadStore or DbDownloadCache reloads them through
 * an asynchronous load. Every case waits for that load, through isSynced or an init callback,
 * before it relies on the store's contents. The first case also covers the SyncService hand-off,
 * which runs on the main looper. The second shows that a load never overwrites ids that memory
 * already holds. The third declares DownloadService in its own process so that writes travel
 * through the remote cache.
 */
package com.ss.android.socialbase.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.constants.SyncStatus;
import com.ss.android.socialbase.downloader.db.DbDownloadCache;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.impls.DownloadStore;
import com.ss.android.socialbase.downloader.impls.MemoryDownloadCache;
import com.ss.android.socialbase.downloader.impls.RemoteCacheProvider;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.xiaomi.gamecenter.sdk.DownloadCache;
import com.xiaomi.gamecenter.sdk.DownloadComponents;
import com.xiaomi.gamecenter.sdk.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    private static final String URL = "http://127.0.0.1/a.apk";

    @Before
    public void setUp() {
        DownloadComponents.setAppContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls isSynced every 50 ms, at most 100 times (about 5 s), and fails if the store's initial
     * load has not finished by then.
     */
    private static void awaitSynced(DownloadCache store) throws InterruptedException {
        for (int i = 0; i < 100 && !store.isSynced(); i++) {
            Thread.sleep(50);
        }
        assertTrue(store.isSynced());
    }

    /**
     * Stores a new info for URL, named from the id (7 gives 7.apk under /tmp), carrying the given
     * sync key.
     */
    private static void save(DownloadCache store, int id, String syncKey) {
        DownloadInfo info = new DownloadInfo(id, URL, "/tmp", id + ".apk");
        info.setSyncKey(syncKey);
        store.updateDownloadInfo(info);
    }

    @Test
    public void writesThroughAndReloadsAfterRestart() throws Exception {
        DownloadCache store = DownloadComponents.getDownloadCache();
        // Writes start only once the store reports its initial load done.
        awaitSynced(store);
        save(store, 7, "k1");
        // Chunk 0 spans bytes 0 to 99 and holds a sub-chunk starting at 50 that points back to
        // host index 0; a second top-level chunk, index 1, starts at 100.
        DownloadChunk host = new DownloadChunk(7, 0, 0, 99);
        DownloadChunk sub = new DownloadChunk(7, 1, 50, 99);
        sub.setHostChunkIndex(0);
        host.getSubChunks().add(sub);
        store.putChunks(7, Arrays.asList(host, new DownloadChunk(7, 1, 100, -1)));
        store.updateChunkOffset(7, 0, 40);
        store.updateRetryCount(7, 2);
        // Failing with 65 also sets curBytes to 65, which both findFailedDownloadInfos and the
        // reload read back.
        store.markFailed(7, 65);
        // sub-chunk changes reach storage only
        store.updateSubChunkOffset(7, 0, 1, 70);
        save(store, 8, "k1");
        store.markPaused(8);
        save(store, 9, "k1");
        assertTrue(store.removeDownloadInfo(9));
        assertEquals(65, store.findFailedDownloadInfos(URL).get(0).getCurBytes());
        assertEquals(40, store.getChunks(7).get(0).getCurrentOffset());
        // never saved: null / empty, no error
        assertNull(store.getDownloadInfo(12345));
        assertTrue(store.getChunks(12345).isEmpty());
        assertNull(store.markCompleted(12345, 1));
        // With no DownloadService declared in a separate process, there is no remote cache.
        assertNull(RemoteCacheProvider.getRemoteCache(true));

        // The sync callback's list is handed over through a blocking queue so the test can wait
        // for it with a timeout.
        final LinkedBlockingQueue<List<DownloadInfo>> pushed = new LinkedBlockingQueue<>();
        DownloadComponents.setSyncService(new SyncService() {
            @Override
            public List<String> getSyncKeys() {
                return Collections.singletonList("k1");
            }

            @Override
            public void sync(List<DownloadInfo> infos) {
                pushed.add(infos);
            }
        });
        // A second DownloadStore plays the app after a restart: it only knows what reached
        // storage.
        DownloadStore restarted = new DownloadStore();
        awaitSynced(restarted);
        assertEquals(SyncStatus.SYNC_SUCCESS, DownloadComponents.getSyncStatus());
        DownloadInfo info = restarted.getDownloadInfo(7);
        assertEquals(DownloadStatus.FAILED, info.getStatus());
        assertEquals(65, info.getCurBytes());
        assertEquals(2, info.getRetryCount());
        // The removal of id 9 reached storage too.
        assertNull(restarted.getDownloadInfo(9));
        List<DownloadChunk> chunks = restarted.getChunks(7);
        assertEquals(2, chunks.size());
        assertEquals(40, chunks.get(0).getCurrentOffset());
        // The sub-chunk offset 70 was written only to storage, yet the reload attaches it under
        // host chunk 0.
        assertEquals(70, chunks.get(0).getSubChunks().get(0).getCurrentOffset());

        // Runs the main looper for 1 s so the sync delivery posted there executes, then waits up
        // to 5 s for its list.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        List<DownloadInfo> synced = pushed.poll(5, TimeUnit.SECONDS);
        // Only id 7 is handed over, even though id 8, which was paused, carries the same key k1.
        assertEquals(1, synced.size());
        assertEquals(7, synced.get(0).getId());

        // Clearing removes both the info and its chunks.
        assertTrue(restarted.clearDownloadInfo(7));
        assertNull(restarted.getDownloadInfo(7));
        assertTrue(restarted.getChunks(7).isEmpty());
    }

    @Test
    public void loadKeepsWhatMemoryHoldsAndAddsStoredIds() throws Exception {
        DownloadCache store = DownloadComponents.getDownloadCache();
        awaitSynced(store);
        // Ids 7 and 8 end up SUCCESSFUL in storage, each with chunk 0 at offset 100.
        for (int id : new int[]{7, 8}) {
            save(store, id, null);
            store.putChunks(id, Collections.singletonList(new DownloadChunk(id, 0, 0, 99)));
            store.updateChunkOffset(id, 0, 100);
            store.markCompleted(id, 100);
        }
        // a restarted store's memory, written before its load runs
        MemoryDownloadCache memory = new MemoryDownloadCache();
        memory.updateDownloadInfo(new DownloadInfo(7, URL, "/tmp", "7.apk"));
        memory.putChunks(7, Collections.singletonList(new DownloadChunk(7, 0, 0, 99)));
        final LinkedBlockingQueue<Boolean> loaded = new LinkedBlockingQueue<>();
        // Loads storage straight into these memory maps; the test waits up to 5 s for the
        // completion callback through the queue.
        new DbDownloadCache().init(memory.getDownloadInfoMap(), memory.getChunkMap(), () -> loaded.add(true));
        assertNotNull(loaded.poll(5, TimeUnit.SECONDS));
        // Id 7 keeps memory's status 0 and chunk offset 0 instead of the stored SUCCESSFUL and
        // 100, while id 8, absent from memory, comes in from storage.
        assertEquals(0, memory.getDownloadInfo(7).getStatus());
        assertEquals(1, memory.getChunks(7).size());
        assertEquals(0, memory.getChunks(7).get(0).getCurrentOffset());
        assertEquals(DownloadStatus.SUCCESSFUL, memory.getDownloadInfo(8).getStatus());
        assertEquals(100, memory.getChunks(8).get(0).getCurrentOffset());
    }

    @Test
    public void multiProcessWritesReachRemoteCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring DownloadService in a :downloader process puts the cache in multi-process mode,
        // which the non-null remote cache below confirms.
        ServiceInfo service = new ServiceInfo();
        service.packageName = app.getPackageName();
        service.name = DownloadService.class.getName();
        service.processName = app.getPackageName() + ":downloader";
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        DownloadCache store = DownloadComponents.getDownloadCache();
        assertNotNull(RemoteCacheProvider.getRemoteCache(true));
        save(store, 5, null);
        store.updateRetryCount(5, 3);
        store.updateCurrentBytes(5, 30);

        final SparseArray<DownloadInfo> infos = new SparseArray<>();
        final LinkedBlockingQueue<Boolean> loaded = new LinkedBlockingQueue<>();
        // A separate load into empty maps shows what reached storage through the remote cache: the
        // retry count 3 did, and the bytes-only update to 30 did not.
        new DbDownloadCache().init(infos, new SparseArray<List<DownloadChunk>>(), () -> loaded.add(true));
        loaded.poll(5, TimeUnit.SECONDS);
        assertEquals(3, infos.get(5).getRetryCount());
        // progress alone is not written to the remote cache
        assertEquals(0, infos.get(5).getCurBytes());
    }
}
