// Stand-in for the app's server (a local replacement, not the maker's server): the in-memory state,
// seeded from /backend/catalog.json, and the work behind each endpoint of BackendServer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/** Every public method is synchronized and returns the "result" part of a successful answer. */
final class BackendStore {

    /** A bad id, user or body: the server answers {"success": false, "result": message}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message, null, false, false);
        }
    }

    private static final class Track {
        String id, title, author, createdAt;
        int cateId, month, playTime, downloadTime, love;
    }

    private static final class Trend {
        String id, title;
        List<String> songIds = new ArrayList<>();
    }

    private static final class Playlist {
        String id, name, createdAt;
        List<String> songIds = new ArrayList<>();
    }

    private static final class User {
        String id, displayName, avatar;
        Set<String> favorites = new LinkedHashSet<>();
        Set<String> downloads = new LinkedHashSet<>();
        Map<String, Playlist> playlists = new LinkedHashMap<>();
    }

    private static final List<String> COUNTERS = List.of("playTime", "downloadTime", "love");
    private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final String mediaUrl;
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final Map<String, Trend> trends = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private int playlistCounter = 0;

    BackendStore(String baseUrl) {
        this.mediaUrl = baseUrl + "/media/";
        JsonObject catalog = readCatalog();
        for (JsonElement element : catalog.getAsJsonArray("tracks")) {
            JsonObject o = element.getAsJsonObject();
            Track t = new Track();
            t.id = o.get("_id").getAsString();
            t.title = o.get("title").getAsString();
            t.author = o.get("author").getAsString();
            t.createdAt = o.get("createdAt").getAsString();
            t.cateId = o.get("cateId").getAsInt();
            t.month = o.get("month").getAsInt();
            t.playTime = o.get("playTime").getAsInt();
            t.downloadTime = o.get("downloadTime").getAsInt();
            t.love = o.get("love").getAsInt();
            tracks.put(t.id, t);
        }
        for (JsonElement element : catalog.getAsJsonArray("trends")) {
            JsonObject o = element.getAsJsonObject();
            Trend trend = new Trend();
            trend.id = o.get("_id").getAsString();
            trend.title = o.get("title").getAsString();
            for (JsonElement id : o.getAsJsonArray("song_ids")) {
                trend.songIds.add(id.getAsString());
            }
            trends.put(trend.id, trend);
        }
    }

    private static JsonObject readCatalog() {
        InputStream in = BackendStore.class.getResourceAsStream("/backend/catalog.json");
        if (in == null) {
            throw new IllegalStateException("/backend/catalog.json is not on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /backend/catalog.json", e);
        }
    }

    /** True for a track or trend id, the ids the /media/ URLs are made of. */
    synchronized boolean hasMedia(String id) {
        return tracks.containsKey(id) || trends.containsKey(id);
    }

    // ---- catalog: trends, ranks, recent, search, counters

    synchronized JsonArray trends() {
        JsonArray result = new JsonArray();
        for (Trend trend : trends.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", trend.id);
            o.addProperty("title", trend.title);
            o.addProperty("thumb", mediaUrl + trend.id + ".png");
            o.addProperty("count", trend.songIds.size());
            result.add(o);
        }
        return result;
    }

    synchronized JsonObject trendDetail(String id) {
        Trend trend = trends.get(id);
        if (trend == null) {
            throw new Fail("unknown trend: " + id);
        }
        JsonObject result = new JsonObject();
        result.addProperty("_id", trend.id);
        result.addProperty("title", trend.title);
        result.add("song_ids", toJson(idsToTracks(trend.songIds)));
        return result;
    }

    synchronized JsonObject ranks() {
        List<Track> all = new ArrayList<>(tracks.values());
        List<Track> byPlay = sorted(all, t -> t.playTime);
        JsonObject months = new JsonObject();
        for (int month = 1; month <= 12; month++) {
            months.add(String.format(Locale.ROOT, "%02d", month), toJson(top(sorted(ofMonth(month), t -> t.playTime), 3)));
        }
        JsonObject result = new JsonObject();
        result.add("song", toJson(byPlay.get(0)));
        result.add("play", toJson(top(byPlay, 3)));
        result.add("download", toJson(top(sorted(all, t -> t.downloadTime), 3)));
        result.add("months", months);
        return result;
    }

    /** number 0 = all time, 1..12 = that month; sort = a counter name, with or without a leading '-' (always descending). */
    synchronized JsonArray rankDetail(String number, String sort) {
        int month = parseInt(number, "number");
        if (month < 0 || month > 12) {
            throw new Fail("number must be 0..12: " + number);
        }
        List<Track> list = month == 0 ? new ArrayList<>(tracks.values()) : ofMonth(month);
        return toJson(sorted(list, counter(sort.startsWith("-") ? sort.substring(1) : sort)));
    }

    /** Newest first (createdAt descending); cateId "all" or 1..7. */
    synchronized JsonArray recent(String cateId, String limit, String skip) {
        List<Track> list = new ArrayList<>();
        if ("all".equals(cateId)) {
            list.addAll(tracks.values());
        } else {
            int cate = parseInt(cateId, "cate_id");
            if (cate < 1 || cate > 7) {
                throw new Fail("cate_id must be all or 1..7: " + cateId);
            }
            for (Track t : tracks.values()) {
                if (t.cateId == cate) {
                    list.add(t);
                }
            }
        }
        list.sort(Comparator.comparing((Track t) -> t.createdAt).reversed().thenComparing(t -> t.id));
        return toJson(page(list, parseCount(limit, "limit"), parseCount(skip, "skip")));
    }

    /** Body {limit, skip, query}: tracks whose title or author contains query (any case), most played first. */
    synchronized JsonArray search(JsonObject body) {
        int limit = optCount(body, "limit", 30);
        int skip = optCount(body, "skip", 0);
        JsonElement q = body.get("query");
        if (q == null || !q.isJsonPrimitive() || !q.getAsJsonPrimitive().isString()) {
            throw new Fail("query must be a string");
        }
        String query = q.getAsString().trim().toLowerCase(Locale.ROOT);
        List<Track> found = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Track t : tracks.values()) {
                if (t.title.toLowerCase(Locale.ROOT).contains(query) || t.author.toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(t);
                }
            }
        }
        return toJson(page(sorted(found, t -> t.playTime), limit, skip));
    }

    /** Raises playTime, downloadTime or love of a track by one and answers the track. */
    synchronized JsonObject bump(String id, String attribute) {
        Track t = track(id);
        switch (attribute) {
            case "playTime": t.playTime++; break;
            case "downloadTime": t.downloadTime++; break;
            case "love": t.love++; break;
            default: throw new Fail("attribute must be one of " + COUNTERS + ": " + attribute);
        }
        return toJson(t);
    }

    // ---- users and their synced favorites, downloads and playlists

    /** Body {_id, user_id, avatar, display_name}: stores (or updates) the user and answers it. */
    synchronized JsonObject createUser(JsonObject body) {
        String id = body.has("user_id") ? string(body, "user_id") : string(body, "_id");
        User user = users.get(id);
        if (user == null) {
            user = new User();
            user.id = id;
            user.displayName = "";
            user.avatar = "";
            users.put(id, user);
        }
        if (body.has("display_name")) {
            user.displayName = optString(body, "display_name");
        }
        if (body.has("avatar")) {
            user.avatar = optString(body, "avatar");
        }
        JsonObject result = new JsonObject();
        result.addProperty("_id", user.id);
        result.addProperty("user_id", user.id);
        result.addProperty("display_name", user.displayName);
        result.addProperty("avatar", user.avatar);
        return result;
    }

    /** kind "favorites" or "downloads": {song_ids: [track]} in the order they were added. */
    synchronized JsonObject userSongs(String userId, String kind) {
        return songIds(songSet(user(userId), kind));
    }

    /** Body {user_id, song_id}: adds (add true) or removes the song; answers the whole list. */
    synchronized JsonObject editSongs(JsonObject body, String kind, boolean add) {
        Set<String> set = songSet(user(string(body, "user_id")), kind);
        String songId = track(string(body, "song_id")).id;
        if (add) {
            set.add(songId);
        } else {
            set.remove(songId);
        }
        return songIds(set);
    }

    synchronized JsonArray userPlaylists(String userId) {
        JsonArray result = new JsonArray();
        for (Playlist p : user(userId).playlists.values()) {
            result.add(playlistJson(p));
        }
        return result;
    }

    synchronized JsonObject userPlaylistDetail(String userId, String playlistId) {
        Playlist p = playlist(user(userId), playlistId);
        JsonObject result = playlistJson(p);
        result.add("song_ids", toJson(idsToTracks(p.songIds)));
        return result;
    }

    /** Body {user_id, playlist_name}: a new playlist, or the user's playlist of that name if there is one. */
    synchronized JsonObject createPlaylist(JsonObject body) {
        User user = user(string(body, "user_id"));
        String name = string(body, "playlist_name").trim();
        Playlist p = byName(user, name);
        if (p == null) {
            p = new Playlist();
            p.id = String.format(Locale.ROOT, "p%06d", ++playlistCounter);
            p.name = name;
            p.createdAt = LocalDateTime.now().format(CREATED_AT);
            user.playlists.put(p.id, p);
        }
        return playlistJson(p);
    }

    /** Body {user_id, playlist_objectId}. */
    synchronized JsonObject removePlaylist(JsonObject body) {
        User user = user(string(body, "user_id"));
        Playlist p = playlist(user, string(body, "playlist_objectId"));
        user.playlists.remove(p.id);
        return playlistJson(p);
    }

    /** Body {user_id, playlist_objectId, playlist_name}; another playlist of the user may not have that name. */
    synchronized JsonObject renamePlaylist(JsonObject body) {
        User user = user(string(body, "user_id"));
        Playlist p = playlist(user, string(body, "playlist_objectId"));
        String name = string(body, "playlist_name").trim();
        Playlist other = byName(user, name);
        if (other != null && other != p) {
            throw new Fail("the user already has a playlist named " + name);
        }
        p.name = name;
        return playlistJson(p);
    }

    /** Body {user_id, playlist_objectId, song_id, is_new}: is_new true adds the song, false removes it. */
    synchronized JsonObject editPlaylistDetail(JsonObject body) {
        Playlist p = playlist(user(string(body, "user_id")), string(body, "playlist_objectId"));
        String songId = track(string(body, "song_id")).id;
        if (bool(body, "is_new")) {
            if (!p.songIds.contains(songId)) {
                p.songIds.add(songId);
            }
        } else {
            p.songIds.remove(songId);
        }
        JsonObject result = playlistJson(p);
        result.add("song_ids", toJson(idsToTracks(p.songIds)));
        return result;
    }

    // ---- lookups

    private Track track(String id) {
        Track t = tracks.get(id);
        if (t == null) {
            throw new Fail("unknown track: " + id);
        }
        return t;
    }

    private User user(String id) {
        User user = users.get(id);
        if (user == null) {
            throw new Fail("unknown user: " + id);
        }
        return user;
    }

    private static Playlist playlist(User user, String id) {
        Playlist p = user.playlists.get(id);
        if (p == null) {
            throw new Fail("unknown playlist of user " + user.id + ": " + id);
        }
        return p;
    }

    private static Playlist byName(User user, String name) {
        for (Playlist p : user.playlists.values()) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    private static Set<String> songSet(User user, String kind) {
        return "favorites".equals(kind) ? user.favorites : user.downloads;
    }

    private static ToIntFunction<Track> counter(String name) {
        switch (name) {
            case "playTime": return t -> t.playTime;
            case "downloadTime": return t -> t.downloadTime;
            case "love": return t -> t.love;
            default: throw new Fail("sort must be one of " + COUNTERS + " (with or without '-'): " + name);
        }
    }

    private List<Track> ofMonth(int month) {
        List<Track> list = new ArrayList<>();
        for (Track t : tracks.values()) {
            if (t.month == month) {
                list.add(t);
            }
        }
        return list;
    }

    private List<Track> idsToTracks(Iterable<String> ids) {
        List<Track> list = new ArrayList<>();
        for (String id : ids) {
            Track t = tracks.get(id);
            if (t != null) {
                list.add(t);
            }
        }
        return list;
    }

    /** Descending by the counter, ties by id. */
    private static List<Track> sorted(List<Track> list, ToIntFunction<Track> key) {
        List<Track> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparingInt(key).reversed().thenComparing(t -> t.id));
        return copy;
    }

    private static List<Track> top(List<Track> list, int n) {
        return list.subList(0, Math.min(n, list.size()));
    }

    private static List<Track> page(List<Track> list, int limit, int skip) {
        int from = Math.min(skip, list.size());
        return list.subList(from, Math.min(list.size(), from + limit));
    }

    // ---- JSON

    private JsonObject toJson(Track t) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", t.id);
        o.addProperty("title", t.title);
        o.addProperty("author", t.author);
        o.addProperty("link_play", mediaUrl + t.id + ".wav");
        o.addProperty("thumb", mediaUrl + t.id + ".png");
        o.addProperty("cateId", t.cateId);
        o.addProperty("month", t.month);
        o.addProperty("createdAt", t.createdAt);
        o.addProperty("playTime", t.playTime);
        o.addProperty("downloadTime", t.downloadTime);
        o.addProperty("love", t.love);
        return o;
    }

    private JsonArray toJson(List<Track> list) {
        JsonArray array = new JsonArray();
        for (Track t : list) {
            array.add(toJson(t));
        }
        return array;
    }

    private JsonObject songIds(Set<String> ids) {
        JsonObject result = new JsonObject();
        result.add("song_ids", toJson(idsToTracks(ids)));
        return result;
    }

    private static JsonObject playlistJson(Playlist p) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", p.id);
        o.addProperty("playlist_name", p.name);
        o.addProperty("_created_at", p.createdAt);
        o.addProperty("count", p.songIds.size());
        return o;
    }

    // ---- reading path parts and bodies

    private static int parseInt(String text, String name) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Fail(name + " must be a number: " + text);
        }
    }

    private static int parseCount(String text, String name) {
        int n = parseInt(text, name);
        if (n < 0) {
            throw new Fail(name + " must not be negative: " + text);
        }
        return n;
    }

    private static JsonPrimitive primitive(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            throw new Fail("body needs " + key);
        }
        return e.getAsJsonPrimitive();
    }

    /** A required, non-blank string. */
    private static String string(JsonObject body, String key) {
        JsonPrimitive p = primitive(body, key);
        if (p.isBoolean() || p.getAsString().trim().isEmpty()) {
            throw new Fail(key + " must be a non-empty string");
        }
        return p.getAsString();
    }

    private static String optString(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (!e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean()) {
            throw new Fail(key + " must be a string");
        }
        return e.getAsString();
    }

    private static int optCount(JsonObject body, String key, int fallback) {
        return body.has(key) ? parseCount(primitive(body, key).getAsString(), key) : fallback;
    }

    private static boolean bool(JsonObject body, String key) {
        String text = primitive(body, key).getAsString();
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.parseBoolean(text);
        }
        throw new Fail(key + " must be true or false: " + text);
    }
}
