/*
 * Runs one real download from start to finish under Robolectric. A local HttpServer serves 12 MiB
 * of seeded random bytes. The downloader components get the application context and a SyncService
 * for the key "game", and then a DownloadTask for the local URL is started. The test polls the
 * task manager until the id leaves its task list, pumping the main looper so posted work runs and
 * printing progress from the download cache. Last, it prints the end status and chunk count, and
 * it compares the saved file's length and MD5 against the served bytes.
 */
package com.example.downloader;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.DownloadComponents;
import com.xiaomi.gamecenter.sdk.SyncService;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A caller of the downloader, run under Robolectric:
 * mvn -B -q -Pexamples test -Dtest=DownloaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderExample {
    /**
     * 12 << 20 is 12 × 1,048,576 = 12,582,912 bytes. It is static so the serve handler, running on
     * the server's thread, reads the same array the test fills.
     */
    private static final byte[] FILE = new byte[12 << 20];

    @Test
    public void download() throws Exception {
        // A fixed seed gives the same content on every run, so the printed MD5 of the served bytes
        // is repeatable.
        new Random(7).nextBytes(FILE);
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        // A backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.zip", DownloaderExample::serve);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.zip";
        // mkdirs' result is ignored, so a directory left from an earlier run is simply reused.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        dir.mkdirs();

        DownloadComponents.setAppContext(RuntimeEnvironment.getApplication());
        DownloadComponents.setSyncService(new SyncService() {
            @Override
            public List<String> getSyncKeys() {
                return Collections.singletonList("game");
            }

            @Override
            public void sync(List<DownloadInfo> infos) {
                for (DownloadInfo info : infos) {
                    System.out.println("synced " + info.getName() + " status " + info.getStatus());
                }
            }
        });
        // This one id is used for everything that follows: the info, the task, the membership
        // check in the task manager and every cache lookup.
        int id = DownloadComponents.getIdGenerator().generate(url, dir.getPath());
        DownloadInfo info = new DownloadInfo(id, url, dir.getPath(), "game.zip");
        // This matches the single key that getSyncKeys returns, so this info is among those passed
        // to sync.
        info.setSyncKey("game");
        System.out.println("downloading " + url + " into " + dir);
        DownloadComponents.getDownloadTaskManager().start(new DownloadTask(info));

        // Nothing bounds the number of iterations. The loop ends only when the task manager stops
        // listing the id, whatever end state the download reached.
        while (DownloadComponents.getDownloadTaskManager().getAllTaskIds().contains(id)) {
            Thread.sleep(100);
            // Robolectric's main looper runs posted work only when idled. Moving its clock 100 ms
            // also fires delayed posts that fall due in that span.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            DownloadInfo now = DownloadComponents.getDownloadCache().getDownloadInfo(id);
            System.out.println("progress " + now.getCurBytes() + " / " + now.getTotalBytes());
        }
        // The store hands the infos of the caller's sync keys to its SyncService a second after it loads.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A short real sleep gives other threads time to act on whatever the idled looper just
        // ran, before the final state is read.
        Thread.sleep(200);
        DownloadInfo end = DownloadComponents.getDownloadCache().getDownloadInfo(id);
        File file = new File(end.getTargetFilePath());
        System.out.println("end state " + (end.getStatus() == DownloadStatus.SUCCESSFUL ? "successful" : end.getStatus() + " " + end.getErrorMessage())
                + " in " + DownloadComponents.getDownloadCache().getChunks(id).size() + " chunks");
        System.out.println("file " + file + ": " + file.length() + " bytes, md5 "
                + md5(Files.readAllBytes(file.toPath())) + " (served: " + FILE.length + " bytes, md5 " + md5(FILE) + ")");
        server.stop(0);
    }

    private static String md5(byte[] bytes) throws Exception {
        // A signum of 1 makes BigInteger read the digest as positive, and %032x pads with leading
        // zeros. A digest starting with byte 0x0f therefore prints as "0f…" and not "f…", which
        // keeps every hash 32 hex digits long.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** Serves FILE with its length on HEAD and byte ranges on GET. */
    private static void serve(HttpExchange exchange) {
        try {
            // For "bytes=100-199", from is 100 and to is 199. For "bytes=100-", split drops the
            // trailing empty string, so bounds has one element and to stays at FILE.length - 1.
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = FILE.length - 1;
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                if (bounds.length > 1) {
                    to = Integer.parseInt(bounds[1]);
                }
            }
            // HEAD reports the full file length whatever the range, and -1 tells
            // sendResponseHeaders that no body follows.
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(FILE.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // The body length is to - from + 1, so 100–199 sends 100 bytes. 206 marks a partial
            // reply whenever a Range header was sent, and 200 is used otherwise.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            OutputStream out = exchange.getResponseBody();
            out.write(FILE, from, to - from + 1);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The exchange is closed on every path, including HEAD's early return and a parse
            // error, so the client is never left waiting.
            exchange.close();
        }
    }
}
