// Stand-in for the club's backend (the JSON API under api/1.0/ and the files under cdn/ and img/),
// which can't be had here: a plain HTTP server on 127.0.0.1 that answers the app's calls from the
// seed data in seed.json and from what the app sent.
package de.drabero.knz.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ClubBackend {

    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    // The first bytes of an MP4 file: enough for a download, not a playable film.
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};

    private final String apiKey, saltBefore, saltAfter;
    private HttpServer server;
    private ExecutorService pool;
    private ClubData data;

    public ClubBackend(String apiKey, String saltBefore, String saltAfter) {
        this.apiKey = apiKey;
        this.saltBefore = saltBefore;
        this.saltAfter = saltAfter;
    }

    public int start() {
        System.setProperty("java.awt.headless", "true");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            data = new ClubData(saltBefore, saltAfter, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("seed.json: " + e.getMessage(), e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "club-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The analytics records (set_activity) kept so far, oldest first. */
    public JSONArray activities() {
        synchronized (data) {
            return new JSONArray(data.activities());
        }
    }

    /** The push token the member's last profile_get sent, or null. */
    public String pushToken(String userId) {
        synchronized (data) {
            return data.pushToken(userId);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The app writes some addresses as BaseURL + "/img/…", so double slashes are folded.
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.startsWith("/api/1.0/")) {
                api(ex, path.substring("/api/1.0/".length()));
            } else {
                file(ex, path.substring(1));
            }
        } catch (Fail f) {
            send(ex, f.code, TEXT, f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, TEXT, ("Interner Fehler: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String script) throws IOException, JSONException {
        Params p = Params.of(ex);
        switch (script) {
            case "check_ip.php":
                send(ex, 200, JSON, new JSONArray().put(p.remote).toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "wallet_barcode.php":
                String number;
                synchronized (data) {
                    number = data.memberNumber(p.get("uid"));
                }
                if (number == null) throw new Fail(404, "Mitglied nicht gefunden");
                send(ex, 200, "image/png", barcode(number));
                return;
            case "get.php":
            case "login.php":
            case "analytics.php":
                if (!apiKey.equals(p.get("api_key"))) throw new Fail(403, "Zugriff verweigert: falscher api_key");
                break;
            case "public.php":
                break;
            default:
                throw new Fail(404, "Nicht gefunden: " + script);
        }
        Object answer;
        synchronized (data) {
            answer = data.call(script, p);
        }
        send(ex, 200, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex, String path) throws IOException {
        byte[] upload;
        boolean known;
        synchronized (data) {
            upload = data.uploads.get(path);
            known = data.files.contains(path);
        }
        if (upload != null) {
            send(ex, 200, "image/jpeg", upload);
        } else if (!known) {
            throw new Fail(404, "Datei nicht gefunden: " + path);
        } else if (path.endsWith(".mp4") || path.endsWith(".mov")) {
            send(ex, 200, "application/octet-stream", VIDEO);
        } else {
            boolean png = path.endsWith(".png");
            send(ex, 200, png ? "image/png" : "image/jpeg", solidImage(path, png));
        }
    }

    /** A picture in one colour taken from the file's name; a thumbnail gets its picture's colour. */
    private static byte[] solidImage(String path, boolean png) throws IOException {
        // A file server would send the stored file's bytes, but here every named picture is drawn
        // anew as a 240 x 160 block of one colour chosen from the name's hash, so only its size
        // and colour identify it.
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("^thumb_", "");
        float hue = Math.floorMod(name.hashCode(), 360) / 360f;
        BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.75f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return encode(img, png ? "png" : "jpg");
    }

    /** Bars for the member number: two narrow guard bars, four bars per digit (wide = bit 1), two guard bars. */
    private static byte[] barcode(String number) throws IOException {
        List<Integer> bars = new ArrayList<>(List.of(1, 1));
        for (char c : number.toCharArray()) {
            for (int bit = 3; bit >= 0; bit--) {
                bars.add((((c - '0') >> bit) & 1) == 1 ? 3 : 1);
            }
        }
        bars.addAll(List.of(1, 1));
        int unit = 3, width = 20 * unit;
        for (int b : bars) width += (b + 2) * unit;
        BufferedImage img = new BufferedImage(width, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, img.getHeight());
        g.setColor(Color.BLACK);
        int x = 10 * unit;
        for (int b : bars) {
            g.fillRect(x, 10, b * unit, img.getHeight() - 20);
            x += (b + 2) * unit;
        }
        g.dispose();
        return encode(img, "png");
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** An answer that is an HTTP error with a plain-text body. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /**
     * The query and, for a POST, the form body, merged. loopj sends a list as name[0]=…, name[]=…
     * or repeated name=…: each lands in the list under name.
     */
    static final class Params {
        final Map<String, List<String>> values = new LinkedHashMap<>();
        String remote;

        static Params of(HttpExchange ex) throws IOException {
            Params p = new Params();
            p.remote = ex.getRemoteAddress().getAddress().getHostAddress();
            p.parse(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                p.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            return p;
        }

        private void parse(String text) {
            if (text == null) return;
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                int bracket = key.indexOf('[');
                if (bracket > 0) key = key.substring(0, bracket);
                values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        String get(String key) {
            List<String> list = values.get(key);
            return list == null ? "" : list.get(0);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /** The non-empty values sent under key. */
        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            for (String v : values.getOrDefault(key, List.of())) {
                if (!v.isEmpty()) out.add(v);
            }
            return out;
        }
    }
}
