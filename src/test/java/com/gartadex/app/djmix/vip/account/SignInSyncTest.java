package com.gartadex.app.djmix.vip.account;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.gartadex.app.djmix.vip.AppHost;
import com.gartadex.app.djmix.vip.activities.NavigationActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in from the drawer header and SyncService, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInSyncTest {
    private static final String ME = Profile.LOCAL_USER_ID;

    // One backend for the class (each test makes its own user), so fewer stops hit other runs sharing it.
    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @After
    public void tearDown() {
        AppHost.resetSingletons();
    }

    @Test
    public void signInFromDrawerStoresShowsQueuesAndSyncsLocalTracks() throws Exception {
        long favorite = DatabaseManager.getInstance().insert("Table_Favorites", track("t037").toContentValues());
        long download = DatabaseManager.getInstance().insert("Table_Download", track("t038").toContentValues());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(main);

        assertEquals(ME, PreferencesManager.getUserId());
        assertEquals("Local User", PreferencesManager.getUserName());
        assertEquals(Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString(), PreferencesManager.getUserAvatar());
        assertEquals("Local User", ((TextView) main.findViewById(R.id.tvDisplayName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutInfo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.prgLoading).getVisibility());

        assertEquals("sync_type_favorite|sync_action_create|sync_status_pending|Table_Favorites|" + favorite + "|" + songBody(ME, "t037")
                        + "\nsync_type_download|sync_action_create|sync_status_pending|Table_Download|" + download + "|" + songBody(ME, "t038") + "\n",
                syncRows());
        Intent started = startedSync();
        assertTrue("SyncService started", started != null);

        // The started SyncService sends the queued tracks to the server.
        runSync(started);
        assertEquals("", syncRows());
        assertTrue(serverSongs(ME, "favorites").contains("t037"));
        assertTrue(serverSongs(ME, "downloads").contains("t038"));
        // The stand-in's one account is shared with other runs on the server: leave it as found.
        AppHost.backend("DELETE", "/api/sync/favorites", songBody(ME, "t037"));
        AppHost.backend("DELETE", "/api/sync/downloads", songBody(ME, "t038"));
    }

    @Test
    public void headerShowsStoredUserAndFailedCreateUserPutsSignInBack() throws Exception {
        // A refused create-user answer: Ion is pointed at a proxy answering {"success": false}
        // (its idle keep-alive sockets to the backend are dropped, so the request takes the proxy).
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"success\":false,\"result\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ion.getDefault(main).configure().proxy("127.0.0.1", refusing.getAddress().getPort());
        Ion.getDefault(main).getHttpClient().getSocketMiddleware().setIdleTimeoutMs(-1);
        try {
            openDrawer(main);
            main.findViewById(R.id.btnFacebookLogin).performClick();
            AppHost.idleUntil(() -> main.findViewById(R.id.container).getVisibility() == View.VISIBLE
                    && main.findViewById(R.id.prgLoading).getVisibility() == View.GONE, 10000);
        } finally {
            Ion.getDefault(main).configure().disableProxy();
            Ion.getDefault(main).getHttpClient().getSocketMiddleware().setIdleTimeoutMs(300000);
            refusing.stop(0);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.prgLoading).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutInfo).getVisibility());
        assertEquals("", PreferencesManager.getUserId());
        assertNull(startedSync());
        // A failed profile request (no answer object) puts the sign-in button back too.
        Method profile = NavigationActivity.class.getDeclaredMethod("requestUserProfile", LoginResult.class);
        profile.setAccessible(true);
        profile.invoke(main, new LoginResult(new AccessToken("not-signed-in")));
        AppHost.idleUntil(() -> false, 200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.prgLoading).getVisibility());

        // A stored user is shown by the next MainActivity without signing in; no name gives "Unknown".
        PreferencesManager.setUserId("t6-stored");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawer(next);
        assertEquals(View.VISIBLE, next.findViewById(R.id.layoutInfo).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.container).getVisibility());
        assertEquals("Unknown", ((TextView) next.findViewById(R.id.tvDisplayName)).getText().toString());
    }

    @Test
    public void syncSendsEachRowToItsEndpointOldestFirst() throws Exception {
        String user = newUser();
        // Saved first but newer: the create goes after the older delete, so the favorite stays.
        queue("sync_type_favorite", "sync_action_create", songBody(user, "t031"), "1700000000002");
        queue("sync_type_favorite", "sync_action_delete", songBody(user, "t031"), "1700000000001");
        // Older create, newer delete of another track: it ends removed.
        queue("sync_type_download", "sync_action_delete", songBody(user, "t032"), "1700000000004");
        queue("sync_type_download", "sync_action_create", songBody(user, "t032"), "1700000000003");
        // Playlists already on the server: rename one, take a song out of it, delete the other.
        String kept = serverPlaylist(user, "t6 a");
        String dropped = serverPlaylist(user, "t6 b");
        AppHost.backend("PUT", "/api/sync/playlist-details", detailBody(user, kept, "t034", true));
        queue("sync_type_playlist", "sync_action_update",
                json("user_id", user, "playlist_objectId", kept, "playlist_name", "t6 renamed"), "1700000000005");
        queue("sync_type_playlist_detail", "sync_action_delete", detailBody(user, kept, "t034", false), "1700000000006");
        queue("sync_type_playlist", "sync_action_delete", json("user_id", user, "playlist_objectId", dropped), "1700000000007");
        runSync(null);

        assertEquals("", syncRows());
        assertEquals("[t031]", serverSongs(user, "favorites"));
        assertEquals("[]", serverSongs(user, "downloads"));
        JsonArray playlists = AppHost.backend("GET", "/api/users/" + user + "/playlists", null).getAsJsonArray();
        assertEquals(1, playlists.size());
        assertEquals("t6 renamed", playlists.get(0).getAsJsonObject().get("playlist_name").getAsString());
        assertEquals("[]", serverSongs(user, "playlists/" + kept));
    }

    @Test
    public void createdPlaylistIdIsWrittenToRowDetailsAndQueuedDetails() throws Exception {
        String user = newUser();
        long playlist = DatabaseManager.getInstance().insert("Table_Playlist", new Playlist("t6 mix", "2026-12-18").toContentValues());
        long other = DatabaseManager.getInstance().insert("Table_Playlist", new Playlist("t6 other", "2026-12-18").toContentValues());
        long detail = insertDetail(playlist, "t033");
        long otherDetail = insertDetail(other, "t034");
        queue("sync_type_playlist", "sync_action_create", json("user_id", user, "playlist_name", "t6 mix"),
                "Table_Playlist", playlist, "1700000000001");
        // As AddToPlaylistFragment queues a track added before the playlist had a server id.
        long queuedDetail = queue("sync_type_playlist_detail", "sync_action_create", detailBody(user, null, "t033", true),
                "Table_Playlist_Detail", playlist, "1700000000002");
        long otherQueued = queue("sync_type_playlist_detail", "sync_action_create", detailBody(user, null, "t034", true),
                "Table_Playlist_Detail", other, "1700000000003");
        long refused = queue("sync_type_playlist_detail", "sync_action_create", detailBody(user, null, "t6-none", true),
                "Table_Playlist_Detail", playlist, "1700000000004");
        runSync(null);

        JsonArray playlists = AppHost.backend("GET", "/api/users/" + user + "/playlists", null).getAsJsonArray();
        assertEquals(1, playlists.size());
        String serverId = playlists.get(0).getAsJsonObject().get("_id").getAsString();
        assertEquals(serverId, column("Table_Playlist", "sync_id", playlist));
        assertEquals(serverId, column("Table_Playlist_Detail", "sync_id", detail));
        assertNull(column("Table_Playlist", "sync_id", other));
        assertNull(column("Table_Playlist_Detail", "sync_id", otherDetail));
        // The same run sends the queued detail with the rewritten payload; a refused one waits with it.
        assertNull(column("Table_Sync", "sync_data", queuedDetail));
        assertEquals("[t033]", serverSongs(user, "playlists/" + serverId));
        assertEquals(detailBody(user, serverId, "t6-none", true), column("Table_Sync", "sync_data", refused));
        assertEquals(detailBody(user, null, "t034", true), column("Table_Sync", "sync_data", otherQueued));
    }

    @Test
    public void failedOrOfflineRowsGoBackToPending() throws Exception {
        String user = newUser();
        // A failed answer (unknown track) leaves its row pending, and the chain goes on to the next.
        long bad = queue("sync_type_favorite", "sync_action_create", songBody(user, "t6-none"), "1700000000001");
        long good = queue("sync_type_favorite", "sync_action_create", songBody(user, "t035"), "1700000000002");
        runSync(null);
        assertEquals("sync_status_pending", column("Table_Sync", "sync_status", bad));
        assertNull(column("Table_Sync", "sync_status", good));
        assertEquals("[t035]", serverSongs(user, "favorites"));

        // Offline: the first row is reset at once and the service stops; the rest wait as syncing
        // until onDestroy puts them back to pending. Nothing reaches the server.
        long next = queue("sync_type_favorite", "sync_action_create", songBody(user, "t036"), "1700000000003");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("sync_status_pending", column("Table_Sync", "sync_status", bad));
        assertEquals("sync_status_syncing", column("Table_Sync", "sync_status", next));
        controller.destroy();
        assertEquals("sync_status_pending", column("Table_Sync", "sync_status", next));
        assertEquals("[t035]", serverSongs(user, "favorites"));
    }

    @Test
    public void rowsLeftSyncingByAKilledProcessAreSentByTheNextRun() throws Exception {
        String user = newUser();
        queue("sync_type_favorite", "sync_action_create", songBody(user, "t035"), "1700000000001");
        queue("sync_type_favorite", "sync_action_create", songBody(user, "t036"), "1700000000002");
        // Offline the first row goes back to pending and the second waits as syncing; the process
        // is then killed, so onDestroy never runs.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        runSync(null);
        assertEquals("", syncRows());
        assertEquals("[t035, t036]", serverSongs(user, "favorites"));
    }

    // ---- helpers

    private static void openDrawer(MainActivity main) {
        main.setDrawerOpen(true);
        AppHost.draw(main.getWindow().getDecorView(), 720, 1280);
    }

    /** Taps the header's sign-in button and idles until the create-user answer has been handled. */
    private static void signIn(final MainActivity main) {
        openDrawer(main);
        backendUp();
        main.findViewById(R.id.btnFacebookLogin).performClick();
        boolean signedIn = AppHost.idleUntil(() -> main.findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE, 20000);
        assertTrue("signed in (sign-in button shown again: " + (main.findViewById(R.id.container).getVisibility() == View.VISIBLE) + ")", signedIn);
    }

    /**
     * Other runs share the backend on its fixed port, and the one that started it stops it after
     * each of its tests: if it is down right now, this run starts it again.
     */
    private static void backendUp() {
        try {
            AppHost.backend("GET", "/api/trends", null);
        } catch (Exception down) {
            BackendServer.stop();
            BackendServer.start();
        }
    }

    /** The SyncService intent among the started services, or null. */
    private static Intent startedSync() {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (SyncService.class.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    /** One service instance as the system runs it: created, started, idled until it stops itself, destroyed. */
    private static void runSync(Intent started) {
        Intent intent = started != null ? started : new Intent(RuntimeEnvironment.getApplication(), SyncService.class);
        // Ion hands a service's callbacks on only while the system lists the service as running.
        RunningServiceInfo running = new RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), SyncService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        backendUp();
        final ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        assertTrue("sync finished", AppHost.idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf(), 20000));
        controller.destroy();
    }

    private static Track track(String id) {
        return new Track(JsonParser.parseString("{\"_id\":\"" + id + "\",\"title\":\"T " + id + "\"}").getAsJsonObject());
    }

    private static long insertDetail(long playlist, String song) {
        ContentValues values = track(song).toContentValues();
        values.put("playlistId", playlist);
        return DatabaseManager.getInstance().insert("Table_Playlist_Detail", values);
    }

    private static long queue(String type, String action, String data, String createdAt) {
        return queue(type, action, data, null, 0, createdAt);
    }

    private static long queue(String type, String action, String data, String refTable, long refId, String createdAt) {
        SyncItem item = new SyncItem(type, action, "sync_status_pending", data, refTable, refId);
        item.createdAt = createdAt;
        return item.save();
    }

    private static String songBody(String user, String song) {
        return json("user_id", user, "song_id", song);
    }

    /** A playlist detail payload; the playlist id is null before the playlist has a server id. */
    private static String detailBody(String user, String playlist, String song, boolean isNew) {
        return json("user_id", user, "playlist_objectId", playlist, "song_id", song, "is_new", isNew);
    }

    /** The JSON text of the name/value pairs, as the app builds its payloads with Gson. */
    private static String json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) object.addProperty((String) pairs[i], (Boolean) pairs[i + 1]);
            else object.addProperty((String) pairs[i], (String) pairs[i + 1]);
        }
        return object.toString();
    }

    private static String serverPlaylist(String user, String name) throws Exception {
        return AppHost.backend("POST", "/api/sync/playlists", json("user_id", user, "playlist_name", name))
                .getAsJsonObject().get("_id").getAsString();
    }

    /** A server user of this test alone, signed in on the device. */
    private static String newUser() throws Exception {
        String user = "t6-" + System.nanoTime();
        backendUp();
        AppHost.backend("POST", "/api/users", json("user_id", user, "display_name", "T6", "avatar", ""));
        PreferencesManager.setUserId(user);
        return user;
    }

    private static String syncRows() {
        StringBuilder rows = new StringBuilder();
        Cursor c = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Sync ORDER BY _id", null);
        while (c.moveToNext()) {
            SyncItem item = new SyncItem(c);
            rows.append(item.type).append('|').append(item.action).append('|').append(item.status).append('|')
                    .append(item.refTable).append('|').append(item.refId).append('|').append(item.data).append('\n');
        }
        c.close();
        return rows.toString();
    }

    private static String column(String table, String column, long id) {
        Cursor c = DatabaseManager.getInstance().rawQuery("SELECT " + column + " FROM " + table + " WHERE _id=?",
                new String[]{String.valueOf(id)});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The ids of the songs in the user's list on the server (favorites, downloads, playlists/ID). */
    private static String serverSongs(String user, String list) throws Exception {
        List<String> ids = new ArrayList<>();
        JsonObject answer = AppHost.backend("GET", "/api/users/" + user + "/" + list, null).getAsJsonObject();
        for (JsonElement song : answer.getAsJsonArray("song_ids")) {
            ids.add(song.getAsJsonObject().get("_id").getAsString());
        }
        return ids.toString();
    }
}
