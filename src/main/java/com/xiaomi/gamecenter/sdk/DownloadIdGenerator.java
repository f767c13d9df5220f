package com.xiaomi.gamecenter.sdk;

public interface DownloadIdGenerator {
    int generate(String url, String savePath);
}
