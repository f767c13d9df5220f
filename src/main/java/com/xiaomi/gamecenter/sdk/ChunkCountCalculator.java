package com.xiaomi.gamecenter.sdk;

public interface ChunkCountCalculator {
    int calculateChunkCount(long totalBytes);
}
