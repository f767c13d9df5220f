package com.xiaomi.gamecenter.sdk;

import java.io.IOException;
import java.io.InputStream;

public interface HttpConnection {
    InputStream getInputStream() throws IOException;

    String getResponseHeader(String name);

    int getResponseCode() throws IOException;

    void cancel();

    void release();
}
