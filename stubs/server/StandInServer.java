// Stand-in for the shop's server, used by runs and tests on this machine: the HTTP side (JDK HttpServer).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

/**
 * Serves the app's API under /api/v2/&lt;action&gt; (form, query or multipart parameters; always 200 with JSON),
 * the autologin redirect, the shop's few HTML pages and plain PNG images under /images/.
 */
public class StandInServer {
    static final String COOKIE = "standin_session";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Shop shop;
    private final Pages pages;

    private StandInServer(HttpServer http, ExecutorService executor, Shop shop) {
        this.http = http;
        this.executor = executor;
        this.shop = shop;
        this.pages = new Pages(shop);
    }

    /** Loads the data file and serves it on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            StandInServer server = new StandInServer(http, executor,
                    new Shop(Shop.loadData(), "http://127.0.0.1:" + http.getAddress().getPort()));
            http.createContext("/", server::handle);
            http.setExecutor(executor);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8738);
        System.out.println("Stand-in shop server on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (type.startsWith("multipart/form-data") && boundary.find()) {
                parseMultipart(body, boundary.group(1), params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if (path.equals("/api/v2/autologin")) {
                autologin(ex, params);
            } else if (path.startsWith("/api/v2/")) {
                JSONObject out = shop.api(path.substring("/api/v2/".length()), params, files);
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/images/[\\w-]+\\.png")) {
                send(ex, 200, "image/png", png(path, path.contains("banner") ? 640 : 96, path.contains("banner") ? 240 : 96));
            } else {
                String html;
                synchronized (shop) {
                    html = pages.render(path, params, shop.userByToken(cookie(ex)));
                }
                int status = html == null ? 404 : 200;
                if (html == null) html = Pages.wrap("Halaman tidak ditemukan", "<p>" + Pages.esc(path) + " tidak ada.</p>");
                send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = "{\"success\":false,\"message\":" + JSONObject.quote("Kesalahan server: " + e) + "}";
            send(ex, 500, "application/json; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * /api/v2/autologin?auth_username=…&amp;auth_token=…&amp;url=&lt;target&gt; (also token/username, redirect/next):
     * a valid session sets the page cookie; then a redirect to the target (the home page when none is given).
     */
    private void autologin(HttpExchange ex, Map<String, String> p) throws Exception {
        String token = first(p, "auth_token", "token");
        Map<String, String> auth = new HashMap<>();
        auth.put("auth_token", token);
        auth.put("auth_username", first(p, "auth_username", "username"));
        String target = first(p, "url", "redirect", "next");
        if (target.isEmpty()) target = shop.base + "/";
        boolean valid;
        synchronized (shop) {
            valid = shop.auth(auth) != null;
        }
        if (valid) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        ex.getResponseHeaders().add("Location", target);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static String first(Map<String, String> p, String... names) {
        for (String n : names) {
            if (p.get(n) != null && !p.get(n).isEmpty()) return p.get(n);
        }
        return "";
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("(?:^|;\\s*)" + COOKIE + "=([^;]+)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go to params; parts with a filename go to files, by field name. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), content);
                else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A plain PNG: two bands in a colour taken from the file name. */
    static byte[] png(String name, int width, int height) throws IOException {
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            int c = y < height * 2 / 3 ? rgb : rgb >> 1 & 0x7f7f7f;
            for (int x = 0; x < width; x++) {
                raw.write(c >> 16 & 0xff);
                raw.write(c >> 8 & 0xff);
                raw.write(c & 0xff);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(t);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
