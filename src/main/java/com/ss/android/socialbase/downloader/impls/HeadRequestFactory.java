package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import com.xiaomi.gamecenter.sdk.DownloadComponents;
import com.xiaomi.gamecenter.sdk.HeadHttpConnection;
import com.xiaomi.gamecenter.sdk.HeadHttpService;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HeadRequestFactory implements HeadHttpService {

    @Override
    public HeadHttpConnection openHeadConnection(String url, List<HttpHeader> headers) throws IOException {
        OkHttpClient client = DownloadComponents.getHttpClient();
        if (client == null) {
            throw new IOException("can't get httpClient");
        }
        Request.Builder builder = new Request.Builder().url(url).head();
        if (headers != null && headers.size() > 0) {
            for (HttpHeader header : headers) {
                builder.addHeader(header.getName(), DownloadUtils.sanitizeHeaderValue(header.getValue()));
            }
        }
        final Call call = client.newCall(builder.build());
        final Response response = call.execute();
        // Turns a null response into an IOException, so callers receive either a usable connection
        // or an exception.
        if (response == null) {
            throw new IOException("can't get response");
        }
        // The connection keeps the executed response. Header and code reads need no further
        // network access.
        return new HeadHttpConnection() {
            @Override
            public String getResponseHeader(String name) {
                return response.header(name);
            }

            @Override
            public int getResponseCode() throws IOException {
                return response.code();
            }

            @Override
            public void cancel() {
                // Cancelling an already cancelled call is skipped, so cancel can be called
                // repeatedly.
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                }
            }
        };
    }
}
