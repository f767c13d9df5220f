// Stand-in for the ad server, the remote config server and the event server (which can't be
// reached): one local HTTP server on 127.0.0.1 that computes its answers from each request, and
// serves the ad's image and download file.
package stubserver;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final Pattern EXAMPLE_URL = Pattern.compile("^https://[^/]+\\.example/(.*)$");

    private final File remoteConfigFile;
    private final Map<String, String> adPackages = new ConcurrentHashMap<>();
    private final Map<String, Boolean> adTests = new ConcurrentHashMap<>();
    private final Set<String> missingImages = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> events = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public StubServer(File remoteConfigFile) {
        this.remoteConfigFile = remoteConfigFile;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void addAd(String pid, String packageName, boolean test) {
        adPackages.put(pid, packageName);
        adTests.put(pid, test);
    }

    /** The ad stays in the inventory; its image answers 404. */
    public void removeImage(String pid) {
        missingImages.add(pid);
    }

    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public RequestQueue requestQueue(Context c) {
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // Anything but the example hosts is blocked (null), so no request leaves 127.0.0.1.
                Matcher m = EXAMPLE_URL.matcher(originalUrl);
                return m.matches() ? "http://127.0.0.1:" + port + "/" + m.group(1) : null;
            }
        });
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(c.getCacheDir(), "volley")),
                new BasicNetwork(stack));
        queue.start();
        return queue;
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/is_v2")) {
            sendJson(exchange, ad(readJson(exchange)));
        } else if (path.equals("/cfg_v1")) {
            sendJson(exchange, remoteConfig(readJson(exchange)));
        } else if (path.equals("/event_v1")) {
            JSONObject event = readJson(exchange);
            synchronized (events) {
                events.add(event);
            }
            sendJson(exchange, new JSONObject().put("res_code", 1));
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            String pid = path.substring("/img/".length(), path.length() - ".png".length());
            if (missingImages.contains(pid)) {
                send(exchange, 404, "text/plain", ("no image for " + pid).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/png", png(pid));
            }
        } else if (path.startsWith("/file/") && path.endsWith(".apk")) {
            String pid = path.substring("/file/".length(), path.length() - ".apk".length());
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < 64; i++) {
                content.append("stand-in package of ").append(pid).append(" #").append(i).append('\n');
            }
            send(exchange, 200, "application/vnd.android.package-archive",
                    content.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject ad(JSONObject request) throws JSONException {
        if (request.isNull("app_id") || request.optString("app_id").isEmpty()) {
            return new JSONObject().put("res_code", 0);
        }
        String pid = request.optString("pid");
        String packageName = adPackages.get(pid);
        if (packageName == null) {
            return new JSONObject().put("res_code", 2);
        }
        String base = "http://127.0.0.1:" + port;
        return new JSONObject()
                .put("res_code", 1)
                .put("ad_id", request.optLong("aid", 0) + 1)
                .put("img_url", base + "/img/" + pid + ".png")
                .put("ref_url", base + "/file/" + pid + ".apk")
                .put("file_name", pid + ".apk")
                .put("package", packageName)
                .put("test", adTests.get(pid));
    }

    private JSONObject remoteConfig(JSONObject request) throws IOException, JSONException {
        if (request.isNull("package") || request.optString("package").isEmpty()) {
            return new JSONObject().put("res_code", 0);
        }
        if (remoteConfigFile == null) {
            return new JSONObject().put("res_code", 2);
        }
        InputStream in = new FileInputStream(remoteConfigFile);
        try {
            return new JSONObject().put("res_code", 1)
                    .put("data", new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } finally {
            in.close();
        }
    }

    private static byte[] png(String pid) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = pid.hashCode() & 0xFFFFFF;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
