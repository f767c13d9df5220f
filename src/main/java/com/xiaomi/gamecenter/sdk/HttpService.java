package com.xiaomi.gamecenter.sdk;

import com.ss.android.socialbase.downloader.model.HttpHeader;

import java.io.IOException;
import java.util.List;

public interface HttpService {
    HttpConnection openConnection(int downloadId, String url, List<HttpHeader> headers) throws IOException;
}
