package com.xiaomi.gamecenter.sdk;

import com.ss.android.socialbase.downloader.model.HttpHeader;

import java.io.IOException;
import java.util.List;

public interface HeadHttpService {
    HeadHttpConnection openHeadConnection(String url, List<HttpHeader> headers) throws IOException;
}
