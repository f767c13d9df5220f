package com.xiaomi.gamecenter.sdk;

import com.ss.android.socialbase.downloader.network.NetworkQuality;

public interface ChunkAdjustCalculator {
    int calculateChunkCount(int chunkCount, NetworkQuality networkQuality);
}
