package com.solvelin.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own server, which cannot be had here: a small HTTP server on a free
 * loopback port. The app's fixed http://*.example URLs reach it through the JVM's proxy settings
 * (http.proxyHost / http.proxyPort), so a request arrives with its whole URL and is routed by its
 * path. It answers from the data files in stubs/server/data and keeps what the app changes in memory.
 */
public class StubServer {

    /** One endpoint. */
    public interface Route {
        void handle(Request request) throws IOException;
    }

    /** A request and its response. */
    public static class Request {
        public final HttpExchange exchange;
        public final URI uri;
        public final Map<String, String> query;
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.uri = exchange.getRequestURI();
            this.query = parseForm(uri.getRawQuery());
            this.body = readAll(exchange.getRequestBody());
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The value of a cookie that the request sends, or null. */
        public String cookie(String name) {
            List<String> all = exchange.getRequestHeaders().get("Cookie");
            if (all == null) return null;
            for (String line : all) {
                for (String part : line.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            }
            return null;
        }

        public Map<String, String> form() {
            return parseForm(new String(body, StandardCharsets.UTF_8));
        }

        /** The parts of a multipart/form-data body by their field name (none for another body). */
        public Map<String, byte[]> parts() {
            String type = header("Content-Type");
            return type == null || !type.contains("boundary=") ? new HashMap<String, byte[]>()
                    : StubServer.parts(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }

        public void notFound() throws IOException {
            send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }

        public void text(String text) throws IOException {
            send(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void json(String json) throws IOException {
            send(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    public final File dataDir;
    /**
     * The account that signed in last. The app's session cookie stays with the login host, so the
     * other hosts' endpoints take the caller's account from here.
     */
    public volatile String sessionUser;
    /** The wallpapers and comments that the endpoint groups share. */
    public final Catalog catalog;

    public StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::dispatch);
        catalog = new Catalog(this);
        Endpoints.register(this);
    }

    /** Starts a server on the data that ships in stubs/server/data. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer(new File("stubs/server/data"));
        server.http.start();
        return server;
    }

    /** Starts a server and points the JVM's HTTP proxy at it. */
    public static StubServer startAsProxy() throws IOException {
        StubServer server = start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a route for a path such as "/user/login", on any host. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public File data(String name) {
        return new File(dataDir, name);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            String path = request.uri.getPath();
            Route route = routes.get(path);
            while (route == null && path.lastIndexOf('/') > 0) {
                path = path.substring(0, path.lastIndexOf('/'));
                route = routes.get(path + "/*");
            }
            if (route == null) {
                request.notFound();
            } else {
                route.handle(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                parts.put(head.substring(name + 6, head.indexOf('"', name + 6)),
                        Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
