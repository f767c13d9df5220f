package com.ss.android.socialbase.downloader.impls;

import com.xiaomi.gamecenter.sdk.ChunkCountCalculator;

/**
 * Picks the number of chunks from the total size only.
 */
public class SizeChunkPolicy implements ChunkCountCalculator {

    @Override
    public int calculateChunkCount(long totalBytes) {
        // Under 10 MiB uses 1 chunk, under 50 MiB uses 2, under 100 MiB uses 3, and anything
        // larger uses 4.
        if (totalBytes < 10485760) {
            return 1;
        } else if (totalBytes < 52428800) {
            return 2;
        } else {
            return totalBytes < 104857600 ? 3 : 4;
        }
    }
}
