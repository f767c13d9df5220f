/*
 * Describes one byte range of a download, how far it has been written, and the sub-chunks split
 * from it.
 */
package com.ss.android.socialbase.downloader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A byte range of a download. endOffset is inclusive, -1 means up to the end of the file. A host
 * chunk has hostChunkIndex -1; a sub-chunk carries the index of the host chunk it was split from.
 */
public class DownloadChunk {
    private final int id;
    private final int chunkIndex;
    private final long startOffset;
    private final long endOffset;
    /**
     * Starts at startOffset and advances as bytes are written; volatile because the downloading
     * thread sets it while other threads read it.
     */
    private volatile long currentOffset;
    private int hostChunkIndex = -1;
    /**
     * Not synchronized itself; MemoryDownloadCache locks on this list when adding to it.
     */
    private final List<DownloadChunk> subChunks = new ArrayList<>();

    public DownloadChunk(int id, int chunkIndex, long startOffset, long endOffset) {
        this.id = id;
        this.chunkIndex = chunkIndex;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.currentOffset = startOffset;
    }

    public int getId() {
        return this.id;
    }

    public int getChunkIndex() {
        return this.chunkIndex;
    }

    public long getStartOffset() {
        return this.startOffset;
    }

    public long getEndOffset() {
        return this.endOffset;
    }

    public long getCurrentOffset() {
        return this.currentOffset;
    }

    public void setCurrentOffset(long currentOffset) {
        this.currentOffset = currentOffset;
    }

    public int getHostChunkIndex() {
        return this.hostChunkIndex;
    }

    public void setHostChunkIndex(int hostChunkIndex) {
        this.hostChunkIndex = hostChunkIndex;
    }

    /**
     * Example: a chunk given hostChunkIndex 2 is a sub-chunk of host chunk 2, while a chunk never
     * given one counts as a host.
     */
    public boolean isHostChunk() {
        return this.hostChunkIndex == -1;
    }

    public List<DownloadChunk> getSubChunks() {
        return this.subChunks;
    }
}
