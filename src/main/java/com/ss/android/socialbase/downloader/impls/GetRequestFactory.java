package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import com.xiaomi.gamecenter.sdk.DownloadComponents;
import com.xiaomi.gamecenter.sdk.HttpConnection;
import com.xiaomi.gamecenter.sdk.HttpService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GetRequestFactory implements HttpService {

    @Override
    public HttpConnection openConnection(int downloadId, String url, List<HttpHeader> headers) throws IOException {
        OkHttpClient client = DownloadComponents.getHttpClient();
        if (client == null) {
            throw new IOException("can't get httpClient");
        }
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null && headers.size() > 0) {
            for (HttpHeader header : headers) {
                builder.addHeader(header.getName(), DownloadUtils.sanitizeHeaderValue(header.getValue()));
            }
        }
        final Call call = client.newCall(builder.build());
        final Response response = call.execute();
        if (response == null) {
            throw new IOException("can't get response");
        }
        final ResponseBody body = response.body();
        // A response without a body yields null instead of a connection, so callers must handle
        // null.
        if (body == null) {
            return null;
        }
        final InputStream rawStream = body.byteStream();
        String encoding = response.header("Content-Encoding");
        // Wraps the stream only for a gzip Content-Encoding that is not already being decoded,
        // which avoids decompressing twice. The GZIPInputStream constructor reads the gzip header
        // at once and can throw IOException; the body is then closed before it is rethrown.
        final InputStream bodyStream;
        try {
            bodyStream = (encoding == null || !"gzip".equalsIgnoreCase(encoding) || (rawStream instanceof GZIPInputStream)) ? rawStream : new GZIPInputStream(rawStream);
        } catch (IOException e) {
            body.close();
            throw e;
        }
        return new HttpConnection() {
            @Override
            public InputStream getInputStream() throws IOException {
                return bodyStream;
            }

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
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                }
            }

            @Override
            public void release() {
                // Closes the body first and then cancels the call. All throwables are swallowed,
                // so release can be called after cancel or more than once.
                try {
                    if (body != null) {
                        body.close();
                    }
                    if (call == null || call.isCanceled()) {
                        return;
                    }
                    call.cancel();
                } catch (Throwable ignored) {
                }
            }
        };
    }
}
