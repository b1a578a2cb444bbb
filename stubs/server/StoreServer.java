/* Stand-in for the store's back-end servers (app list, device licence check, DNS-over-HTTPS lookup, package downloads), served on 127.0.0.1. */
package server;

import com.common.util.CryptUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoreServer {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;

    private StoreServer(HttpServer http, ExecutorService pool, File dataDir) {
        this.http = http;
        this.pool = pool;
        this.dataDir = dataDir;
    }

    public static StoreServer start(int port) throws IOException {
        String dir = System.getProperty("store.server.dir");
        File dataDir = new File(dir != null && !dir.isEmpty() ? dir : "stubs/server");
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0); // every 127.0.0.x reaches it
        ExecutorService pool = Executors.newCachedThreadPool();
        final StoreServer server = new StoreServer(http, pool, dataDir);
        http.createContext("/bosscms/market/appstore", ex -> server.handle(ex, "appstore"));
        http.createContext("/aitvcms/verify/devauth", ex -> server.handle(ex, "devauth"));
        http.createContext("/resolve", ex -> server.handle(ex, "resolve"));
        http.createContext("/files/", ex -> server.handle(ex, "files"));
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex, String route) throws IOException {
        try {
            drain(ex.getRequestBody());
            if ("appstore".equals(route)) {
                // The app's request JSON is the whole percent-encoded query after '?'.
                String query = ex.getRequestURI().getRawQuery();
                System.out.println("appstore request: " + (query == null ? "" : URLDecoder.decode(query, "UTF-8")));
                String apps = new String(Files.readAllBytes(new File(dataDir, "apps.json").toPath()), UTF_8);
                apps = apps.replace("{host}", "127.0.0.1:" + getPort());
                sendJson(ex, 200, "{\"code\":0,\"content\":\"" + new CryptUtil().ifc_encrypt(apps) + "\"}");
            } else if ("devauth".equals(route)) {
                String content = queryParam(ex, "content");
                System.out.println("devauth request: " + new CryptUtil().ifc_decrypt(content));
                sendJson(ex, 200, "{\"code\":0,\"msg\":\"device not authorized\"}");
            } else if ("resolve".equals(route)) {
                String name = queryParam(ex, "name").replace("\\", "").replace("\"", "");
                sendJson(ex, 200, "{\"Status\":0,\"Answer\":[{\"name\":\"" + name
                        + ".\",\"type\":1,\"TTL\":300,\"data\":\"127.0.0.1\"}]}");
            } else {
                serveFile(ex);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("StoreServer " + route + " failed: " + e);
            if (ex.getResponseCode() == -1) {
                sendJson(ex, 500, "{\"code\":-1,\"msg\":\"server error\"}");
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(new File(dataDir, "files"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            sendJson(ex, 404, "{\"code\":-1,\"msg\":\"not found\"}");
            return;
        }
        long length = file.length();
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                start = Long.parseLong(dash >= 0 ? spec.substring(0, dash).trim() : spec);
            } catch (NumberFormatException e) {
                range = null;
            }
        } else {
            range = null;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && start >= length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        long count = length - start;
        ex.sendResponseHeaders(range != null ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            int n;
            while (count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0) {
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static String queryParam(HttpExchange ex, String key) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        while (in.read(buf) > 0) {
            // discard: the answers do not depend on the request body
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StoreServer server = start(port);
        System.out.println("StoreServer listening on 127.0.0.1:" + server.getPort());
    }
}
