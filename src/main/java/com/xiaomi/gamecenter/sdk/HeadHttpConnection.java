package com.xiaomi.gamecenter.sdk;

import java.io.IOException;

public interface HeadHttpConnection {
    String getResponseHeader(String name);

    int getResponseCode() throws IOException;

    void cancel();
}
