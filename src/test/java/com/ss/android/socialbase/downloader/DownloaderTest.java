/*
 * Drives the downloader end to end against a local HttpServer that serves 12 MiB of seeded random
 * bytes. Tasks start through the task manager or the download service. awaitEnd runs the main
 * looper until the manager drops the task id, and after that the stored DownloadInfo holds the
 * outcome. Other cases call the HTTP services directly and check the chunk calculators and id
 * generator exposed by DownloadComponents, all fetched through its static getters once setUp has
 * installed the application context.
 */
package com.ss.android.socialbase.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.xiaomi.gamecenter.sdk.DownloadComponents.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.NetworkQuality;
import com.xiaomi.gamecenter.sdk.AbstractDownloadTaskManager;
import com.xiaomi.gamecenter.sdk.HttpConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * 12 MiB, which the chunk calculator splits into 2 chunks; seed 1 makes the content the same
     * on every run.
     */
    private static final byte[] DATA = new byte[12 * 1024 * 1024];
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        new Random(1).nextBytes(DATA);
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound; the
        // cached pool lets slow responses run in parallel.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DownloaderTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    // /file, /slow: DATA (HEAD, Range); /echo: X-Test gzipped; else 404
    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/echo")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                    gz.write(ex.getRequestHeaders().getFirst("X-Test").getBytes());
                }
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                ex.sendResponseHeaders(200, bytes.size());
                ex.getResponseBody().write(bytes.toByteArray());
            } else if (!path.startsWith("/file") && !path.startsWith("/slow")) {
                ex.sendResponseHeaders(404, -1);
            } else if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(DATA.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                String range = ex.getRequestHeaders().getFirst("Range");
                // "bytes=" is six characters, so "bytes=100-199" gives from 100, to 199, length
                // 100; "bytes=100-" splits to just ["100"], and to becomes DATA.length - 1.
                String[] r = range == null ? new String[]{"0"} : range.substring(6).split("-");
                int from = Integer.parseInt(r[0]);
                int to = r.length > 1 ? Integer.parseInt(r[1]) : DATA.length - 1;
                // A ranged request gets 206 and a whole-body request gets 200, each with the exact
                // byte count as its length.
                ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
                OutputStream out = ex.getResponseBody();
                // Writes in 8 KiB blocks; /slow sleeps 50 ms per block, so the full 12 MiB would
                // take about 77 s, which keeps those tasks alive long enough to cancel.
                for (int i = from; i <= to; i += 8192) {
                    out.write(DATA, i, Math.min(8192, to + 1 - i));
                    if (path.startsWith("/slow")) {
                        Thread.sleep(50);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Always closes the exchange, even when writing failed partway, for example after a
            // client cancels mid-body.
            ex.close();
        }
    }

    @Before
    public void setUp() {
        setAppContext(RuntimeEnvironment.getApplication());
    }

    private static DownloadTask task(String path) {
        String url = base + path;
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // The id comes from the url and directory, so the same path always maps to the same id;
        // the file name flattens the path, so /slow/a becomes _slow_a.
        return new DownloadTask(new DownloadInfo(getIdGenerator().generate(url, dir), url, dir, path.replace('/', '_')));
    }

    // waits until the task's end message has released it
    private static DownloadInfo awaitEnd(int id) throws InterruptedException {
        AbstractDownloadTaskManager manager = getDownloadTaskManager();
        // Up to 400 checks 50 ms apart (20 s); idling the main looper is what lets the end message
        // run.
        for (int i = 0; i < 400 && manager.getAllTaskIds().contains(id); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(manager.getAllTaskIds().contains(id));
        return getDownloadCache().getDownloadInfo(id);
    }

    @Test
    public void downloadsWholeFileInChunks() throws Exception {
        DownloadTask task = task("/file");
        getDownloadTaskManager().start(task);
        DownloadInfo info = awaitEnd(task.getId());
        assertEquals(DownloadStatus.SUCCESSFUL, info.getStatus());
        // The 12 MiB file was split into 2 chunks, and the bytes on disk match DATA exactly.
        assertEquals(2, getDownloadCache().getChunks(task.getId()).size());
        assertArrayEquals(DATA, Files.readAllBytes(Paths.get(info.getTargetFilePath())));
        // The fast local transfer leaves the network rated EXCELLENT.
        assertEquals(NetworkQuality.EXCELLENT, NetworkQuality.current());
    }

    @Test
    public void cancelsOneOfTwoRunningTasks() throws Exception {
        AbstractDownloadTaskManager manager = getDownloadTaskManager();
        DownloadTask a = task("/slow/a");
        DownloadTask b = task("/slow/b");
        manager.start(a);
        manager.start(b);
        // Both tasks run at the same time, because /slow keeps them from finishing.
        assertTrue(manager.isDownloading(a.getId()));
        assertTrue(manager.isDownloading(b.getId()));
        manager.cancelTask(a.getId());
        // The status reads CANCELED straight away, before the end message removes the task.
        assertEquals(DownloadStatus.CANCELED, manager.getDownloadInfo(a.getId()).getStatus());
        awaitEnd(a.getId());
        assertEquals(Arrays.asList(b.getId()), manager.getAllTaskIds());
        // after the HEAD, b reads connected while its chunks run
        for (int i = 0; i < 100 && manager.getDownloadInfo(b.getId()).getStatus() != DownloadStatus.CONNECTED; i++) {
            Thread.sleep(50);
        }
        assertEquals(DownloadStatus.CONNECTED, manager.getDownloadInfo(b.getId()).getStatus());
        manager.cancelTask(b.getId());
        awaitEnd(b.getId());
    }

    @Test
    public void httpServicesPoliciesAndIds() throws Exception {
        // The server gzips the echoed X-Test value; reading back plain "ab" shows that the
        // connection decodes gzip and that the CR LF pair in the value did not reach the server.
        HttpConnection get = getHttpService().openConnection(1, base + "/echo", Arrays.asList(
                new HttpHeader("X-Test", "a\r\nb"), new HttpHeader("Accept-Encoding", "gzip")));
        byte[] body = new byte[2];
        assertEquals(2, get.getInputStream().read(body));
        assertEquals("ab", new String(body));
        get.release();
        // HEAD gives DATA's length in Content-Length and sends no body.
        assertEquals(String.valueOf(DATA.length), getHeadHttpService()
                .openHeadConnection(base + "/file", null).getResponseHeader("Content-Length"));

        // Worked values: 9 MiB gets 1 chunk and 100 MiB gets 4, while the 12 MiB above got 2.
        assertEquals(1, getChunkCountCalculator().calculateChunkCount(9L << 20));
        assertEquals(4, getChunkCountCalculator().calculateChunkCount(100L << 20));
        // Adjusting 4 chunks: MODERATE drops them to 1, GOOD to 3, and UNKNOWN keeps 4; a single
        // chunk stays 1 under GOOD.
        assertEquals(1, getChunkAdjustCalculator().calculateChunkCount(4, NetworkQuality.MODERATE));
        assertEquals(3, getChunkAdjustCalculator().calculateChunkCount(4, NetworkQuality.GOOD));
        assertEquals(1, getChunkAdjustCalculator().calculateChunkCount(1, NetworkQuality.GOOD));
        assertEquals(4, getChunkAdjustCalculator().calculateChunkCount(4, NetworkQuality.UNKNOWN));

        // The same url and path give the same id, and changing the url changes it.
        int id = getIdGenerator().generate("http://h/a", "/p");
        assertEquals(id, getIdGenerator().generate("http://h/a", "/p"));
        assertNotEquals(id, getIdGenerator().generate("http://h/b", "/p"));
    }

    @Test
    public void serviceRunsTaskHandedInWhileStopped() throws Exception {
        DownloadTask task = task("/file/service");
        // With no service running, startTask only starts DownloadService and leaves the task out
        // of the manager.
        getDownloadServiceHandler().startTask(task);
        assertEquals(DownloadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertFalse(getDownloadTaskManager().getAllTaskIds().contains(task.getId()));
        // Creating the service and delivering a start command hands the task over, and it then
        // runs to completion.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        assertEquals(DownloadStatus.SUCCESSFUL, awaitEnd(task.getId()).getStatus());
    }

    @Test
    public void missingFileFailsWithErrorKept() throws Exception {
        DownloadTask task = task("/missing");
        getDownloadTaskManager().start(task);
        DownloadInfo info = awaitEnd(task.getId());
        assertEquals(DownloadStatus.FAILED, info.getStatus());
        // A 404 ends in FAILED, with the error message stored as HTTP 404.
        assertEquals("HTTP 404", info.getErrorMessage());
    }
}
