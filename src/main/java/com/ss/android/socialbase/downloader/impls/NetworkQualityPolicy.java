package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.network.NetworkQuality;
import com.xiaomi.gamecenter.sdk.ChunkAdjustCalculator;

public class NetworkQualityPolicy implements ChunkAdjustCalculator {

    @Override
    public int calculateChunkCount(int chunkCount, NetworkQuality networkQuality) {
        // Qualities declared at or before MODERATE force a single chunk, so this depends on the
        // enum's declaration order.
        if (networkQuality.ordinal() <= NetworkQuality.MODERATE.ordinal()) {
            return 1;
        } else {
            // GOOD drops one chunk (4 becomes 3) but keeps at least one, and any better quality
            // keeps the requested count.
            return networkQuality == NetworkQuality.GOOD ? Math.max(chunkCount - 1, 1) : chunkCount;
        }
    }
}
