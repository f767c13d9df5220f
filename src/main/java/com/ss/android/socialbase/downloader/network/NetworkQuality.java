/*
 * Keeps one running throughput figure for the whole process and maps it to a quality band.
 */
package com.ss.android.socialbase.downloader.network;

/**
 * Network quality, declared from worst to best; UNKNOWN (nothing measured yet) comes last, so it
 * reduces no chunk count. The quality is measured from the throughput of earlier downloads.
 */
public enum NetworkQuality {
    POOR,
    MODERATE,
    GOOD,
    EXCELLENT,
    UNKNOWN;

    // Average throughput of the downloads so far in kilobits per second, -1 before the first.
    private static double averageKbps = -1;

    public static synchronized void addSample(long bytes, long millis) {
        // Empty or instant transfers are skipped, which also keeps the division below from
        // dividing by zero.
        if (bytes <= 0 || millis <= 0) {
            return;
        }
        // Bits per millisecond equal kilobits per second: 1,000,000 bytes in 4,000 ms gives 2,000
        // kbps, which is EXCELLENT. Each new sample makes up half of the new average.
        double kbps = bytes * 8.0 / millis;
        averageKbps = averageKbps < 0 ? kbps : (averageKbps + kbps) / 2;
    }

    public static synchronized NetworkQuality current() {
        if (averageKbps < 0) {
            return UNKNOWN;
        } else if (averageKbps < 150) {
            return POOR;
        } else if (averageKbps < 550) {
            return MODERATE;
        } else {
            return averageKbps < 2000 ? GOOD : EXCELLENT;
        }
    }
}
