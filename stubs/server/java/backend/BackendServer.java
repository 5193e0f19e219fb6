// Stand-in for the app's server (a small local replacement, not the maker's server): serves the ws_* URLs
// and the track media on http://localhost:47321 with the JDK's HttpServer; state lives in BackendStore.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every API answer is HTTP 200 with {"success": true|false, "result": ...}; on failure the result is a
 * message. Unknown paths answer 404 and a known path with another method 405, with the same body.
 * Requests are handled one at a time on a single thread.
 */
public final class BackendServer {
    public static final int PORT = 47321;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private interface Handler {
        JsonElement handle(List<String> params, JsonObject body);
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.parts = path.substring(1).split("/");
            this.handler = handler;
        }

        /** The values of the :placeholders, or null when the path does not fit. */
        List<String> match(String[] segments) {
            if (segments.length != parts.length) {
                return null;
            }
            List<String> params = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith(":")) {
                    params.add(segments[i]);
                } else if (!parts[i].equals(segments[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private static BackendServer running;

    private final HttpServer http;              // null when sharing the server of another class loader
    private final ExecutorService executor;
    private final BackendStore store;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    /**
     * Starts the server on PORT, or returns the one already running there (its state is kept). Robolectric
     * loads this class again in each sandbox, so the port may be held by a server that another class loader
     * started (the launcher's main, an earlier sandbox): then this one shares that server and its stop()
     * leaves it running.
     */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            if (!isBackend()) {
                throw new UncheckedIOException("backend cannot listen on port " + PORT, e);
            }
            running = new BackendServer();
            return;
        } catch (IOException e) {
            throw new UncheckedIOException("backend cannot listen on port " + PORT, e);
        }
        running = new BackendServer(http);
    }

    /** Stops the running server, if any; its state is dropped, so the next start seeds it afresh. */
    public static synchronized void stop() {
        if (running != null && running.http != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
        }
        running = null;
    }

    private static boolean isBackend() {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create("http://127.0.0.1:" + PORT + "/api/trends").toURL().openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try (InputStream in = connection.getInputStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return JsonParser.parseString(text).getAsJsonObject().get("success").getAsBoolean();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** A server already running on the port under another class loader. */
    private BackendServer() {
        this.http = null;
        this.executor = null;
        this.store = null;
    }

    private BackendServer(HttpServer http) {
        this.http = http;
        store = new BackendStore("http://localhost:" + PORT);
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "backend-http");
            thread.setDaemon(true);
            return thread;
        });

        route("GET", "/api/trends", (p, b) -> store.trends());
        route("GET", "/api/trends/:id", (p, b) -> store.trendDetail(p.get(0)));
        route("GET", "/api/ranks", (p, b) -> store.ranks());
        route("GET", "/api/ranks/:number/:sort", (p, b) -> store.rankDetail(p.get(0), p.get(1)));
        route("GET", "/api/tracks/recent/:cate_id/:limit/:skip", (p, b) -> store.recent(p.get(0), p.get(1), p.get(2)));
        route("POST", "/api/tracks/search", (p, b) -> store.search(b));
        route("PUT", "/api/tracks/:id/:attribute", (p, b) -> store.bump(p.get(0), p.get(1)));
        route("POST", "/api/users", (p, b) -> store.createUser(b));
        route("GET", "/api/users/:user_id/favorites", (p, b) -> store.userSongs(p.get(0), "favorites"));
        route("GET", "/api/users/:user_id/downloads", (p, b) -> store.userSongs(p.get(0), "downloads"));
        route("GET", "/api/users/:user_id/playlists", (p, b) -> store.userPlaylists(p.get(0)));
        route("GET", "/api/users/:user_id/playlists/:playlist_objectId", (p, b) -> store.userPlaylistDetail(p.get(0), p.get(1)));
        route("POST", "/api/sync/favorites", (p, b) -> store.editSongs(b, "favorites", true));
        route("DELETE", "/api/sync/favorites", (p, b) -> store.editSongs(b, "favorites", false));
        route("POST", "/api/sync/downloads", (p, b) -> store.editSongs(b, "downloads", true));
        route("DELETE", "/api/sync/downloads", (p, b) -> store.editSongs(b, "downloads", false));
        route("POST", "/api/sync/playlists", (p, b) -> store.createPlaylist(b));
        route("DELETE", "/api/sync/playlists", (p, b) -> store.removePlaylist(b));
        route("PUT", "/api/sync/playlists", (p, b) -> store.renamePlaylist(b));
        route("PUT", "/api/sync/playlist-details", (p, b) -> store.editPlaylistDetail(b));

        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                serveMedia(exchange, method, path.substring("/media/".length()));
                return;
            }
            String[] segments = path.replaceAll("^/+|/+$", "").split("/", -1);
            boolean pathKnown = false;
            for (Route route : routes) {
                List<String> params = route.match(segments);
                if (params == null) {
                    continue;
                }
                pathKnown = true;
                if (route.method.equals(method)) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    JsonElement result;
                    try {
                        result = route.handler.handle(params, parseBody(body));
                    } catch (BackendStore.Fail fail) {
                        sendJson(exchange, HttpURLConnection.HTTP_OK, false, fail.getMessage());
                        return;
                    }
                    sendJson(exchange, HttpURLConnection.HTTP_OK, true, result);
                    return;
                }
            }
            sendJson(exchange, pathKnown ? HttpURLConnection.HTTP_BAD_METHOD : HttpURLConnection.HTTP_NOT_FOUND, false,
                    (pathKnown ? "method not allowed: " : "no such path: ") + method + " " + path);
        } catch (RuntimeException e) {
            sendJson(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, false, "server error: " + e);
        } finally {
            exchange.close();
        }
    }

    /** The JSON object the app sends as a string body; an empty body gives {}. */
    private static JsonObject parseBody(String body) {
        String text = body.trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new BackendStore.Fail("body is not a JSON object");
        }
    }

    private static void sendJson(HttpExchange exchange, int status, boolean success, Object result) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        if (result instanceof JsonElement) {
            answer.add("result", (JsonElement) result);
        } else {
            answer.addProperty("result", String.valueOf(result));
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- media: /media/<track or trend id>.wav and .png, made in code

    private void serveMedia(HttpExchange exchange, String method, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        String id = dot < 0 ? name : name.substring(0, dot);
        String type = dot < 0 ? "" : name.substring(dot + 1);
        if (!"GET".equals(method)) {
            sendJson(exchange, HttpURLConnection.HTTP_BAD_METHOD, false,
                    "method not allowed: " + method + " /media/" + name);
        } else if (!store.hasMedia(id) || !("wav".equals(type) || "png".equals(type))) {
            sendJson(exchange, HttpURLConnection.HTTP_NOT_FOUND, false, "no such media: " + name);
        } else if ("wav".equals(type)) {
            send(exchange, HttpURLConnection.HTTP_OK, "audio/wav", media.computeIfAbsent(name, k -> tone(id)));
        } else {
            send(exchange, HttpURLConnection.HTTP_OK, "image/png", media.computeIfAbsent(name, k -> image(id)));
        }
    }

    /** 1.5 s of 8 kHz mono 8-bit PCM: a sine whose pitch (one of 24 semitones from 220 Hz) depends on the id. */
    static byte[] tone(String id) {
        int rate = 8000;
        int samples = rate * 3 / 2;
        double frequency = 220 * Math.pow(2, Math.floorMod(id.hashCode() * 7, 24) / 12.0);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1)   // PCM, mono
                .putInt(rate).putInt(rate)                   // sample rate, byte rate
                .putShort((short) 1).putShort((short) 8);    // block align, bits per sample
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - 1 - i) / 400.0);
            wav.put((byte) (128 + Math.round(100 * fade * Math.sin(2 * Math.PI * frequency * i / rate))));
        }
        return wav.array();
    }

    /** A 64x64 PNG in one colour whose hue depends on the id. */
    static byte[] image(String id) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(id.hashCode() * 137, 360) / 360f, 0.6f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
