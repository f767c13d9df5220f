/*
 * Runs a whole download on one worker: run calls download, which probes the server, sizes the
 * file, splits it into chunks and fetches them in parallel through downloadChunk, and end then
 * turns the outcome into a stored status. cancel and stop may arrive from other threads at any
 * time and abort the open connections, while the chunk loops watch the same flags. curBytes
 * gathers the bytes of all chunks, and chunkError carries the first chunk failure back to the
 * download thread.
 */
package com.ss.android.socialbase.downloader.thread;

import android.os.Handler;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.impls.DownloadTaskStarter;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.NetworkQuality;
import com.xiaomi.gamecenter.sdk.DownloadCache;
import com.xiaomi.gamecenter.sdk.DownloadComponents;
import com.xiaomi.gamecenter.sdk.HeadHttpConnection;
import com.xiaomi.gamecenter.sdk.HttpConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads one task: HEAD for the length, then one ranged GET per chunk, each written into the
 * file at its offsets. Progress and the end state go to the download cache; the end is then told
 * through taskHandler (what = end status, arg1 = task id).
 */
public class DownloadRunnable implements Runnable {
    // Progress is written to the cache after this many bytes of a chunk, and at its end.
    private static final long SYNC_BYTES = 1024 * 1024;
    private final DownloadTask downloadTask;
    private final Handler taskHandler;
    private final DownloadCache cache;
    /**
     * Every chunk connection opened, kept so cancel and stop can abort them all; guarded by its
     * own lock.
     */
    private final List<HttpConnection> connections = new ArrayList<>();
    /**
     * Bytes written across all chunks, summed atomically because the chunks run on separate
     * threads.
     */
    private final AtomicLong curBytes = new AtomicLong();
    private volatile boolean canceled;
    private volatile boolean stopped;
    private volatile String chunkError;
    /**
     * Guarded by the instance lock that end and cancel share.
     */
    private boolean ended;

    public DownloadRunnable(DownloadTask downloadTask, Handler taskHandler) {
        this.downloadTask = downloadTask;
        this.taskHandler = taskHandler;
        this.cache = DownloadComponents.getDownloadCache();
    }

    public int getId() {
        return this.downloadTask.getId();
    }

    @Override
    public void run() {
        String error = null;
        try {
            // A task canceled or stopped before it starts skips the network but still passes
            // through end.
            if (!this.canceled && !this.stopped) {
                download(this.downloadTask.getDownloadInfo());
            }
        } catch (Throwable e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        int status = end(error);
        // A stopped task sends no message, so the handler never hears of its end.
        if (!this.stopped) {
            this.taskHandler.sendMessage(this.taskHandler.obtainMessage(status, getId(), 0));
        }
    }

    /**
     * Stops the download and marks it canceled.
     */
    public synchronized void cancel() {
        // cancel and end hold the same lock, so either cancel sees the task ended and leaves its
        // status alone, or end sees canceled and reports CANCELED.
        if (this.ended) {
            return;
        }
        this.canceled = true;
        this.cache.markCanceled(getId());
        cancelConnections();
    }

    /**
     * Stops the download without touching its stored status.
     */
    void stop() {
        this.stopped = true;
        cancelConnections();
    }

    private synchronized int end(String error) {
        this.ended = true;
        int id = getId();
        if (this.canceled) {
            // marked again, as a progress write may have come after cancel
            this.cache.markCanceled(id);
            return DownloadStatus.CANCELED;
        }
        if (this.stopped) {
            // Returns whatever status the shared info holds, writing nothing to the cache.
            return this.downloadTask.getDownloadInfo().getStatus();
        }
        if (error == null) {
            this.cache.markCompleted(id, this.curBytes.get());
            return DownloadStatus.SUCCESSFUL;
        }
        // The message goes on the cached object before markFailed records the status and byte
        // count.
        DownloadInfo stored = this.cache.getDownloadInfo(id);
        if (stored != null) {
            stored.setErrorMessage(error);
        }
        this.cache.markFailed(id, this.curBytes.get());
        return DownloadStatus.FAILED;
    }

    private void download(final DownloadInfo info) throws Exception {
        int id = info.getId();
        long startTime = System.nanoTime();
        HeadHttpConnection head = DownloadComponents.getHeadHttpService().openHeadConnection(info.getUrl(), info.getExtraHeaders());
        int code = head.getResponseCode();
        if (code >= 400) {
            throw new IOException("HTTP " + code);
        }
        String length = head.getResponseHeader("Content-Length");
        // A missing length gives -1; a non-numeric one throws, and the download fails through run.
        long total = length != null ? Long.parseLong(length.trim()) : -1;
        this.cache.updateTotalBytes(id, total, head.getResponseHeader("ETag"), info.getName());

        // Only a known, positive length is split; an unknown or zero length always stays in one
        // chunk.
        int chunkCount = 1;
        if (total > 0) {
            chunkCount = DownloadComponents.getChunkCountCalculator().calculateChunkCount(total);
            chunkCount = DownloadComponents.getChunkAdjustCalculator().calculateChunkCount(chunkCount, NetworkQuality.current());
        }
        new File(info.getSavePath()).mkdirs();
        RandomAccessFile file = new RandomAccessFile(info.getTargetFilePath(), "rw");
        try {
            // Reserves the full size up front so chunks can write at their own offsets; an unknown
            // length leaves the file empty to grow.
            file.setLength(Math.max(total, 0));
        } finally {
            file.close();
        }

        List<DownloadChunk> chunks = new ArrayList<>();
        // Example: 10,000,000 bytes in 3 chunks gives a size of 3,333,333 and the ranges
        // 0-3,333,332, 3,333,333-6,666,665 and 6,666,666-9,999,999, the last chunk taking any
        // remainder. With a length of -1 or 0 the single chunk gets end -1, open to the end of the
        // file.
        long chunkSize = total / chunkCount;
        for (int i = 0; i < chunkCount; i++) {
            long start = i * chunkSize;
            long end = i < chunkCount - 1 ? start + chunkSize - 1 : total - 1;
            chunks.add(new DownloadChunk(id, i, start, total > 0 ? end : -1));
        }
        info.setChunkCount(chunkCount);
        this.cache.putChunks(id, chunks);
        this.cache.markConnected(id, this.curBytes.get());

        List<Callable<Object>> calls = new ArrayList<>();
        for (final DownloadChunk chunk : chunks) {
            calls.add(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        downloadChunk(info, chunk);
                    } catch (Throwable e) {
                        // Only the first failure message is kept; the other chunks keep running
                        // until they finish or fail.
                        if (chunkError == null) {
                            chunkError = e.getMessage() != null ? e.getMessage() : e.toString();
                        }
                    }
                    return null;
                }
            });
        }
        DownloadTaskStarter.invokeAllTasks(calls);
        // Chunk failures were caught inside each call, so they surface here as one IOException.
        if (this.chunkError != null) {
            throw new IOException(this.chunkError);
        }
        // Fed only after a successful download; the time also covers the HEAD request and the file
        // setup.
        NetworkQuality.addSample(this.curBytes.get(), (System.nanoTime() - startTime) / 1000000);
    }

    private void downloadChunk(DownloadInfo info, DownloadChunk chunk) throws IOException {
        int id = info.getId();
        long offset = chunk.getCurrentOffset();
        long end = chunk.getEndOffset();
        List<HttpHeader> headers = new ArrayList<>();
        if (info.getExtraHeaders() != null) {
            headers.addAll(info.getExtraHeaders());
        }
        // Asks for a range whenever the chunk resumes or has a known end, e.g.
        // "bytes=3333333-6666665", or "bytes=500-" for an open end; a fresh open-ended chunk sends
        // a plain request.
        if (offset > 0 || end >= 0) {
            headers.add(new HttpHeader("Range", "bytes=" + offset + "-" + (end >= 0 ? String.valueOf(end) : "")));
        }
        HttpConnection connection = DownloadComponents.getHttpService().openConnection(id, info.getUrl(), headers);
        if (connection == null) {
            throw new IOException("empty response");
        }
        synchronized (this.connections) {
            this.connections.add(connection);
        }
        RandomAccessFile file = null;
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // A resumed chunk answered with a full 200 body would write the start of the file at
            // the wrong offset, so that answer is refused.
            if (offset > 0 && code != 206) {
                throw new IOException("HTTP " + code + " without the range");
            }
            InputStream in = connection.getInputStream();
            file = new RandomAccessFile(info.getTargetFilePath(), "rw");
            file.seek(offset);
            byte[] buffer = new byte[8192];
            long unsynced = 0;
            int read;
            // The flags are checked before each read, so a cancel or stop ends the loop once the
            // current read returns.
            while (!this.canceled && !this.stopped && (read = in.read(buffer)) != -1) {
                file.write(buffer, 0, read);
                offset += read;
                unsynced += read;
                chunk.setCurrentOffset(offset);
                long bytes = this.curBytes.addAndGet(read);
                // Offsets and totals reach the cache once per SYNC_BYTES of this chunk, which
                // limits how often the cache is written.
                if (unsynced >= SYNC_BYTES) {
                    unsynced = 0;
                    this.cache.updateChunkOffset(id, chunk.getChunkIndex(), offset);
                    this.cache.updateCurrentBytes(id, bytes);
                }
            }
            // This final sync also runs after a cancel or stop, so the stored offset matches what
            // was written.
            this.cache.updateChunkOffset(id, chunk.getChunkIndex(), offset);
            this.cache.updateCurrentBytes(id, this.curBytes.get());
        } finally {
            // Runs on every path, including HTTP errors, so neither the connection nor the file
            // handle is left open.
            connection.release();
            if (file != null) {
                file.close();
            }
        }
    }

    private void cancelConnections() {
        synchronized (this.connections) {
            for (HttpConnection connection : this.connections) {
                connection.cancel();
            }
        }
    }
}
