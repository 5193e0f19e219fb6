/*
 * Robolectric tests for the library screens: favorites, downloads, history, playlists and the
 * add-to-playlist picker. Each test starts a local backend server in setUp, retrying while the
 * port is busy, and registers an EventBus subscriber that records every PlayerCommand. Tests then
 * drive real activities through their rows, popup menus, drawer items and dialogs. They check the
 * database tables, the pending Table_Sync rows, toasts, snackbars, started intents and the
 * recorded commands. tearDown stops the server and resets the host singletons so the next test
 * starts clean. Helpers lay views out at a fixed 720x1280 px so RecyclerView binds the rows the
 * tests look up.
 */
package com.gartadex.app.djmix.vip.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.AppHost;
import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlistdetail.PlaylistDetailActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.chart.RecentFragment;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import backend.BackendServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Favorites, downloads, history, playlists and add to playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryTest {
    /**
     * Filled by the Commands subscriber in arrival order and never cleared; JUnit builds a new
     * test instance for each test method, so the list only ever holds the current test's commands.
     * last() reads its final element.
     */
    private final List<PlayerCommand> commands = new ArrayList<>();
    private Application app;

    /**
     * EventBus subscriber that appends each posted PlayerCommand to the outer commands list. Tests
     * assert which command a tap produced through last().
     */
    public class Commands {
        @Subscribe
        public void on(PlayerCommand command) {
            commands.add(command);
        }
    }

    /**
     * The server must be listening before any screen is opened, because screens load from it. The
     * media decoder is installed next, and the subscriber is registered before the test body runs
     * so no command posted by a tap is missed.
     */
    @Before
    public void setUp() throws InterruptedException {
        // started() is tried at most 21 times, once for each i from 0 to 20, with 20 sleeps of 250
        // ms between tries. A port still held for about 5 s therefore fails setUp with "backend
        // port busy" instead of hanging.
        for (int i = 0; !started(); i++) {
            if (i == 20) throw new AssertionError("backend port busy");
            Thread.sleep(250);
        }
        AppHost.installMediaDecoder();
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(new Commands());
    }

    /** Other helpers' runs share the port: one stopping just now can hold it for a moment. */
    private static boolean started() {
        // Only UncheckedIOException is taken as "port busy" and turned into false. Any other
        // exception from start() propagates and fails setUp at once.
        try {
            BackendServer.start();
            return true;
        } catch (UncheckedIOException e) {
            return false;
        }
    }

    /**
     * The server is stopped first so the next test's setUp can bind the same port. The singletons
     * are then reset so state such as the database instance or the signed-in user does not carry
     * over.
     */
    @After
    public void tearDown() {
        BackendServer.stop();
        AppHost.resetSingletons();
    }

    // ---- favorites

    @Test
    public void favoriteFromRecentRowMenuIsListedInFavoritesAndPlays() {
        // Adapter position 1 is used because position 0 of the Recent list is its category header.
        // Drawer item 3 is expected to open FavoriteActivity, which next() checks by class.
        // Tapping the favorite row must post CHOOSE_START_PLAY for the same track.
        MainActivity main = open(MainActivity.class, null);
        View row = recentRow(main, 1);
        String title = text(row, R.id.tvTitle);
        menu(row, R.id.action_favorite);
        assertEquals(str(R.string.msg_add_track_to_favorite_success), toast());

        FavoriteActivity favorites = fromDrawer(main, 3, FavoriteActivity.class);
        assertEquals(1, count(favorites));
        assertEquals(title, title(favorites, 0));
        row(favorites, 0).performClick();
        assertEquals(PlayerCommand.CommandType.CHOOSE_START_PLAY, last().type);
        assertEquals(title, last().track.title);
    }

    /**
     * Covers each favorite row menu action, then single delete and multi-selection delete, each
     * cancelled once and then confirmed. The sync counts add up: one queued delete for t001, then
     * two more for the selected rows, three in all.
     */
    @Test
    public void favoriteRowMenuAndDeletingOneOrASelectionAfterConfirm() throws Exception {
        signIn();
        favorites("t001", "One", "t002", "Two", "t003", "Three", "t004", "Four");
        FavoriteActivity favorites = open(FavoriteActivity.class, null);
        menu(row(favorites, 0), R.id.action_add_to_playing);
        assertEquals(PlayerCommand.CommandType.CHOOSE_ADD_TRACK, last().type);
        assertEquals("t001", last().track.id);
        menu(row(favorites, 0), R.id.action_download);
        assertEquals("t001", extraTrack(startedService(DownloadService.class), "EXTRA_TRACK"));
        menu(row(favorites, 0), R.id.action_add_to_playlist);
        IntentForResult pick = shadowOf(favorites).getNextStartedActivityForResult();
        // Masking with 0xffff compares only the low 16 bits of the request code, so any bits set
        // above them are ignored. For example, 1509 & 0xffff stays 1509.
        assertEquals(1509, pick.requestCode & 0xffff);
        assertEquals("t001", extraTrack(pick.intent, "PARAM_TRACK"));

        menu(row(favorites, 0), R.id.action_delete);
        // Cancelling must leave all four favorites. Confirming removes t001 from both the list and
        // Table_Favorites, so "Two" moves to row 0.
        answer(BUTTON_NEGATIVE);
        assertEquals(4, count(favorites));
        menu(row(favorites, 0), R.id.action_delete);
        answer(BUTTON_POSITIVE);
        assertEquals("Two", title(favorites, 0));
        assertEquals(0, rows("Table_Favorites", "t001"));
        assertQueued("favorite", "delete", 1, "\"song_id\":\"t001\"");

        DynamicAddButtonHeader header = favorites.findViewById(R.id.dynamicHeader);
        Button delete = button(header, R.string.common_delete);
        Button play = button(header, R.string.common_play);
        assertFalse(delete.isEnabled());
        // A long click enters selection mode with one row selected. Clicking the same row again
        // deselects it, the count drops to "0", and Delete and Play turn disabled.
        row(favorites, 0).performLongClick();
        assertSelected(header, "1", true);
        row(favorites, 0).performClick();
        assertSelected(header, "0", false);
        assertFalse(play.isEnabled());
        // After t001 was deleted, the rows are Two, Three and Four. Selecting rows 1 and 2 picks
        // Three and Four, so confirming the delete leaves only "Two", and the header returns to
        // normal mode titled "1" plus the tracks label.
        row(favorites, 1).performClick();
        row(favorites, 2).performClick();
        assertSelected(header, "2", true);
        delete.performClick();
        answer(BUTTON_NEGATIVE);
        assertEquals(3, count(favorites));
        delete.performClick();
        answer(BUTTON_POSITIVE);
        assertEquals(1, count(favorites));
        assertEquals("Two", title(favorites, 0));
        assertEquals("1" + str(R.string.common_tracks), header.titleView.getText().toString());
        assertEquals(View.VISIBLE, header.normalModeView.getVisibility());
        assertQueued("favorite", "delete", 3);
        // The header's select button re-enters selection with nothing selected. "All" then selects
        // the single remaining row, and clicking that row clears the selection again.
        header.selectButton.performClick();
        assertSelected(header, "0", false);
        button(header, R.string.common_all).performClick();
        assertSelected(header, "1", true);
        row(favorites, 0).performClick();
        assertSelected(header, "0", false);
    }

    /**
     * Seeds the server, signed in as a fresh user, with two favorites, one download and a playlist
     * "Road" holding t004 and t008, while t001 is already a local favorite. The first visit of
     * each screen merges the server's lists: t001 stays a single row, giving 2 favorites, and the
     * merged Road shows t004 and t008 once each.
     */
    @Test
    public void signedInFirstVisitsMergeTheServersListsOnce() throws Exception {
        String who = "{\"user_id\":\"" + signIn() + "\",";
        AppHost.backend("POST", "/api/sync/favorites", who + "\"song_id\":\"t001\"}");
        AppHost.backend("POST", "/api/sync/favorites", who + "\"song_id\":\"t002\"}");
        AppHost.backend("POST", "/api/sync/downloads", who + "\"song_id\":\"t003\"}");
        // The playlist's server-side _id from the response is what the playlist-details calls
        // reference through playlist_objectId.
        String road = AppHost.backend("POST", "/api/sync/playlists", who + "\"playlist_name\":\"Road\"}").getAsJsonObject().get("_id").getAsString();
        String inRoad = who + "\"playlist_objectId\":\"" + road + "\",\"is_new\":true,\"song_id\":";
        AppHost.backend("PUT", "/api/sync/playlist-details", inRoad + "\"t004\"}");
        AppHost.backend("PUT", "/api/sync/playlist-details", inRoad + "\"t008\"}");
        favorites("t001", "One");

        FavoriteActivity favorites = open(FavoriteActivity.class, null);
        DownloadActivity downloads = open(DownloadActivity.class, null);
        PlaylistActivity playlists = open(PlaylistActivity.class, null);
        assertTrue(AppHost.idleUntil(() -> count(favorites) == 2 && count(downloads) == 1 && count(playlists) == 1, 15000));
        assertEquals(1, rows("Table_Favorites", "t001"));
        assertEquals("Road", title(playlists, 0));
        // t004 is already stored for it (added in the app and synced): it is listed once.
        detail(db().getPlaylistByName("Road").id, "t004", "Four");
        row(playlists, 0).performClick();
        PlaylistDetailActivity detail = next(playlists, PlaylistDetailActivity.class);
        assertTrue(AppHost.idleUntil(() -> count(detail) > 1, 15000));
        assertEquals(2, count(detail));

        // More on the server now; the second visits don't fetch again.
        AppHost.backend("POST", "/api/sync/favorites", who + "\"song_id\":\"t005\"}");
        AppHost.backend("POST", "/api/sync/downloads", who + "\"song_id\":\"t006\"}");
        AppHost.backend("POST", "/api/sync/playlists", who + "\"playlist_name\":\"Later\"}");
        AppHost.backend("PUT", "/api/sync/playlist-details", inRoad + "\"t007\"}");
        FavoriteActivity favorites2 = open(FavoriteActivity.class, null);
        DownloadActivity downloads2 = open(DownloadActivity.class, null);
        PlaylistActivity playlists2 = open(PlaylistActivity.class, null);
        row(playlists2, 0).performClick();
        PlaylistDetailActivity detail2 = next(playlists2, PlaylistDetailActivity.class);
        // The condition never holds, so this just runs the looper for the full 1500 ms, giving any
        // fetch a chance to land before the counts are read; the false result is ignored. The
        // counts must match the first visit, since the later server items t005, t006, Later and
        // t007 must not appear.
        AppHost.idleUntil(() -> false, 1500);
        assertEquals(2, count(favorites2));
        assertEquals(1, count(downloads2));
        assertEquals(1, count(playlists2));
        assertEquals(2, count(detail2));
    }

    // ---- downloads

    @Test
    public void downloadFromRecentRowWritesTheFileAndIsListedInDownloads() {
        // Drawer item 4 opens DownloadActivity before the service runs. The download is then
        // driven by runDownload on the intent the row menu started, and polled until its row's
        // status reads download_success.
        MainActivity main = open(MainActivity.class, null);
        View row = recentRow(main, 1);
        String title = text(row, R.id.tvTitle);
        menu(row, R.id.action_download);
        assertEquals(str(R.string.msg_download_start), toast());
        Intent start = startedService(DownloadService.class);
        String id = extraTrack(start, "EXTRA_TRACK");

        DownloadActivity downloads = fromDrawer(main, 4, DownloadActivity.class);
        runDownload(start);
        assertTrue(AppHost.idleUntil(() -> status(id).equals("download_success"), 15000));
        // The stored file is named title, underscore, id with .mp3. For example, a track "X" with
        // id t010 is written to "X_t010.mp3" in the app's files directory. More than 1000 bytes
        // shows real audio was written.
        assertTrue(new File(app.getFilesDir(), title + "_" + id + ".mp3").length() > 1000);
        // The download notification is read by id 2. When finished, it must show "100%" as its
        // info text and the completion message as its text.
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("100%", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)));
        assertEquals(str(R.string.msg_download_complete), String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The list was empty when the screen opened: the ACTION_PERCENT broadcasts brought the row in.
        assertEquals(title, title(downloads, 0));
        assertEquals(View.GONE, row(downloads, 0).findViewById(R.id.download_progress).getVisibility());

        // A second download of the same track only toasts that it exists. startedService() already
        // consumed the first start intent above, so null here means no new start.
        menu(recentRow(main, 1), R.id.action_download);
        assertEquals(str(R.string.msg_download_exist), toast());
        assertNull(startedService(DownloadService.class));
    }

    @Test
    public void progressBroadcastsDriveTheRowsCircleProgress() {
        ContentValues values = track("t004", "Lantern").toContentValues();
        values.put("status", "pending");
        values.put("createdAt", 1);
        db().insert("Table_Download", values);
        db().insert("Table_Download", track("t005", "Tunnel").toContentValues());
        DownloadActivity downloads = open(DownloadActivity.class, null);
        assertProgress(downloads, View.VISIBLE, 0);
        app.sendBroadcast(new Intent("ACTION_PERCENT").putExtra("objectId", "t004").putExtra("EXTRA_PERCENT", 40));
        idle();
        assertProgress(downloads, View.VISIBLE, 40);
        // At 100 the progress view is hidden. assertProgress skips the percent check when the view
        // is GONE, so the 40 passed here is not compared.
        app.sendBroadcast(new Intent("ACTION_PERCENT").putExtra("objectId", "t004").putExtra("EXTRA_PERCENT", 100));
        idle();
        assertProgress(downloads, View.GONE, 40);
        // The next queued track's 100 right after: its row (older, so second) is redrawn too.
        app.sendBroadcast(new Intent("ACTION_PERCENT").putExtra("objectId", "t005").putExtra("EXTRA_PERCENT", 100));
        idle();
        assertEquals(View.GONE, row(downloads, 1).findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void downloadQueuesOneRowAndSyncPerTrackAndDeleteRemovesFileRowAndQueuesSync() throws Exception {
        signIn();
        Intent start = new Intent(app, DownloadService.class).putExtra("EXTRA_TRACK", track("t003", "Deep House Drive"));
        ServiceController<DownloadService> service = runDownload(start);
        assertTrue(AppHost.idleUntil(() -> status("t003").equals("download_success"), 15000));
        service.get().onStartCommand(start, 0, 2);
        assertEquals(1, rows("Table_Download", "t003"));
        assertQueued("download", "create", 1);
        File file = new File(app.getFilesDir(), "Deep House Drive_t003.mp3");
        assertTrue(file.exists());

        DownloadActivity downloads = open(DownloadActivity.class, null);
        menu(row(downloads, 0), R.id.action_delete);
        answer(BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals(0, count(downloads));
        assertEquals(0, rows("Table_Download", "t003"));
        assertQueued("download", "delete", 1, "\"song_id\":\"t003\"");
    }

    @Test
    public void deletingTheRowWhileItDownloadsLetsTheQueuedTrackFollow() {
        Intent start = new Intent(app, DownloadService.class).putExtra("EXTRA_TRACK", track("t003", "Deep House Drive"));
        db().insert("Table_Download", track("t003", "Deep House Drive").toContentValues());
        DownloadActivity downloads = open(DownloadActivity.class, null);
        menu(row(downloads, 0), R.id.action_delete);
        ServiceController<DownloadService> service = runDownload(start);
        service.get().onStartCommand(new Intent(app, DownloadService.class).putExtra("EXTRA_TRACK", track("t005", "Tunnel")), 0, 2);
        answer(BUTTON_POSITIVE);
        assertEquals(0, rows("Table_Download", "t003"));
        assertTrue(AppHost.idleUntil(() -> status("t005").equals("download_success"), 15000));
    }

    @Test
    public void twoTracksOfOneTitleKeepTheirOwnFiles() throws Exception {
        ServiceController<DownloadService> service = runDownload(new Intent(app, DownloadService.class).putExtra("EXTRA_TRACK", track("t003", "Same")));
        service.get().onStartCommand(new Intent(app, DownloadService.class).putExtra("EXTRA_TRACK", track("t005", "Same")), 0, 2);
        assertTrue(AppHost.idleUntil(() -> status("t005").equals("download_success"), 15000));
        assertEquals("download_success", status("t003"));
        // The first row's file still holds the first track's audio.
        assertFalse(Arrays.equals(Files.readAllBytes(Paths.get(localPath("t003"))), Files.readAllBytes(Paths.get(localPath("t005")))));
    }

    // ---- history

    @Test
    public void playedTracksAreListedInHistoryNewestFirst() {
        // PlayMusicService is created before the taps so row clicks are played. The main looper's
        // clock is advanced 2 s between the two plays, and history must list the newer play first,
        // at row 0.
        Robolectric.buildService(PlayMusicService.class).create();
        MainActivity main = open(MainActivity.class, null);
        View first = recentRow(main, 1);
        String older = text(first, R.id.tvTitle);
        first.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View second = recentRow(main, 2);
        String newer = text(second, R.id.tvTitle);
        second.performClick();
        idle();

        // Drawer item 1 opens HistoryActivity. Tapping its older entry, at row 1, must start that
        // track.
        HistoryActivity history = fromDrawer(main, 1, HistoryActivity.class);
        assertEquals(2, count(history));
        assertEquals(newer, title(history, 0));
        assertEquals(older, title(history, 1));
        row(history, 1).performClick();
        assertEquals(PlayerCommand.CommandType.CHOOSE_START_PLAY, last().type);
        assertEquals(older, last().track.title);
    }

    @Test
    public void historyRowMenuAndDeleteAllAfterConfirm() {
        for (String[] played : new String[][]{{"t001", "One", "1000"}, {"t002", "Two", "2000"}}) {
            ContentValues values = track(played[0], played[1]).toContentValues();
            values.put("createdAt", Long.parseLong(played[2]));
            db().insert("Table_Histories", values);
        }
        db().insert("Table_Download", track("t002", "Two").toContentValues());
        HistoryActivity history = open(HistoryActivity.class, null);
        assertEquals("Two", title(history, 0));
        menu(row(history, 0), R.id.action_download);
        assertEquals(str(R.string.msg_download_exist), toast());
        assertNull(startedService(DownloadService.class));
        menu(row(history, 1), R.id.action_download);
        assertEquals(str(R.string.msg_download_start), toast());
        assertEquals("t001", extraTrack(startedService(DownloadService.class), "EXTRA_TRACK"));
        menu(row(history, 1), R.id.action_add_to_playlist);
        IntentForResult pick = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(1509, pick.requestCode & 0xffff);
        assertEquals("t001", extraTrack(pick.intent, "PARAM_TRACK"));

        DynamicAddButtonHeader header = history.findViewById(R.id.dynamicHeader);
        assertEquals(str(R.string.common_delete_all), header.actionButton.getText().toString());
        // The header's action button reads "delete all". Cancelling keeps both rows. Confirming
        // empties both the list and Table_Histories, and the title becomes "0" plus the tracks
        // label.
        header.actionButton.performClick();
        answer(BUTTON_NEGATIVE);
        assertEquals(2, count(history));
        header.actionButton.performClick();
        answer(BUTTON_POSITIVE);
        assertEquals(0, count(history));
        assertEquals(0, all("Table_Histories"));
        assertEquals("0" + str(R.string.common_tracks), header.titleView.getText().toString());
    }

    // ---- playlists

    @Test
    public void playlistCreatedFromPlaylistScreenIsListedAndOpens() throws Exception {
        // Signed in, the test lets a PlaylistActivity be created and destroyed while Ion's I/O
        // thread is blocked on the latch. Only after the release does it wait for the
        // user-playlist flag to be set, showing the late answer was processed.
        signIn();
        // A screen left before the server's playlists arrive takes the late answer without a
        // crash (Ion's I/O thread is held until the screen is gone).
        CountDownLatch held = new CountDownLatch(1);
        // The posted task blocks on the latch, so work queued on Ion's I/O thread cannot run until
        // countDown() below, which comes after destroy().
        Ion.getDefault(app).getServer().post(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Robolectric.buildActivity(PlaylistActivity.class).setup().destroy();
        held.countDown();
        assertTrue(AppHost.idleUntil(PreferencesManager::isGetUserPlaylistStatus, 15000));
        MainActivity main = open(MainActivity.class, null);
        // Drawer item 2 opens PlaylistActivity. Its create link starts the form for a result,
        // which is fed back by hand through receiveResult after the form finishes with RESULT_OK.
        PlaylistActivity playlists = fromDrawer(main, 2, PlaylistActivity.class);
        playlists.findViewById(R.id.tvCreatePlaylist).performClick();
        IntentForResult create = shadowOf(playlists).getNextStartedActivityForResult();
        CreateNewPlaylistActivity form = open(CreateNewPlaylistActivity.class, create.intent);
        save(form, "Night Drive");
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertQueued("playlist", "create", 1);
        shadowOf(playlists).receiveResult(create.intent, Activity.RESULT_OK, null);

        assertEquals("Night Drive", title(playlists, 0));
        // A new playlist has no tracks, so its info line reads "0" plus the tracks label. Opening
        // it shows its name in the detail action bar.
        assertEquals("0" + str(R.string.common_tracks), text(row(playlists, 0), R.id.tvInfo));
        row(playlists, 0).performClick();
        PlaylistDetailActivity detail = next(playlists, PlaylistDetailActivity.class);
        assertEquals("Night Drive", text(detail.getWindow().getDecorView(), R.id.tvActionBar));
    }

    @Test
    public void createIsRefusedWithoutSignInForAnEmptyOrTakenNameAndRenames() throws Exception {
        long mix = playlist("Mix", "pMix", "2024-01-01 10:00");
        PlaylistActivity playlists = open(PlaylistActivity.class, null);
        playlists.findViewById(R.id.tvCreatePlaylist).performClick();
        assertEquals(str(R.string.msg_login_require), toast());
        assertNull(shadowOf(playlists).getNextStartedActivity());
        // Adding a track needs no sign-in: it is stored and the picker closes with RESULT_OK.
        AddToPlaylistActivity add = open(AddToPlaylistActivity.class,
                new Intent(app, AddToPlaylistActivity.class).putExtra("PARAM_TRACK", track("t001", "One")));
        row(add, 0).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(1, rows("Table_Playlist_Detail", "t001"));

        signIn();
        CreateNewPlaylistActivity form = open(CreateNewPlaylistActivity.class, null);
        save(form, "   ");
        assertTrue(shows(form, R.string.msg_playlist_cannot_empty));
        save(form, "Mix");
        assertTrue(shows(form, R.string.msg_create_playlist_exist));
        assertFalse(form.isFinishing());
        assertEquals(1, all("Table_Playlist"));

        // Rename reuses the create form, prefilled with the current name. Saving "Mix Two" updates
        // the stored row, found by its insert id, and queues an update sync that names the
        // playlist's sync id pMix.
        menu(row(playlists, 0), R.id.action_rename);
        IntentForResult rename = shadowOf(playlists).getNextStartedActivityForResult();
        CreateNewPlaylistActivity edit = open(CreateNewPlaylistActivity.class, rename.intent);
        assertEquals("Mix", ((EditText) edit.findViewById(R.id.edtNewPlaylistName)).getText().toString());
        save(edit, "Mix Two");
        assertTrue(edit.isFinishing());
        shadowOf(playlists).receiveResult(rename.intent, Activity.RESULT_OK, null);
        assertEquals("Mix Two", title(playlists, 0));
        assertEquals("Mix Two", db().getPlaylistById(String.valueOf(mix)).name);
        assertQueued("playlist", "update", 1, "\"playlist_objectId\":\"pMix\"");
    }

    @Test
    public void deletingPlaylistsRemovesTheirDetailRowsAndQueuesSync() {
        long a = playlist("A", "pA", "2024-01-01 10:03");
        long b = playlist("B", "pB", "2024-01-01 10:02");
        playlist("C", null, "2024-01-01 10:01");
        detail(a, "t001", "One");
        detail(a, "t002", "Two");
        detail(b, "t003", "Three");
        PlaylistActivity playlists = open(PlaylistActivity.class, null);
        assertEquals("2" + str(R.string.common_tracks), text(row(playlists, 0), R.id.tvInfo));
        assertEquals("1" + str(R.string.common_tracks), text(row(playlists, 1), R.id.tvInfo));

        menu(row(playlists, 0), R.id.action_delete);
        answer(BUTTON_POSITIVE);
        assertEquals(2, count(playlists));
        assertEquals(0, db().countRows("Table_Playlist_Detail", "playlistId = ?", new String[]{"" + a}));
        assertQueued("playlist", "delete", 1);

        DynamicAddButtonHeader header = playlists.findViewById(R.id.dynamicHeader);
        Button delete = button(header, R.string.common_delete);
        // The selection toggles: a long click on B gives 1, a click on C gives 2, and a second
        // click on C gives 1 again. Only B is deleted, which leaves C and no detail rows, and the
        // selection count resets to "0".
        row(playlists, 0).performLongClick();
        assertSelected(header, "1", true);
        row(playlists, 1).performClick();
        assertSelected(header, "2", true);
        row(playlists, 1).performClick();
        assertSelected(header, "1", true);
        delete.performClick();
        answer(BUTTON_POSITIVE);
        assertEquals("C", title(playlists, 0));
        assertEquals(0, all("Table_Playlist_Detail"));
        assertSelected(header, "0", false);
        row(playlists, 0).performClick();
        assertSelected(header, "1", true);
        delete.performClick();
        answer(BUTTON_POSITIVE);
        assertEquals(0, count(playlists));
        assertQueued("playlist", "delete", 2, "\"playlist_objectId\":\"pB\"");
    }

    @Test
    public void playlistDetailPlaysAndDeletesTracksWithSync() {
        long d = playlist("D", "pD", "2024-01-01 10:00");
        detail(d, "t001", "One");
        detail(d, "t002", "Two");
        PlaylistActivity playlists = open(PlaylistActivity.class, null);
        // The row menu's Play plays the playlist from its first track.
        menu(row(playlists, 0), R.id.action_play);
        assertEquals("t001", last().track.id);
        assertEquals(2, last().queue.size());
        row(playlists, 0).performClick();
        PlaylistDetailActivity detail = next(playlists, PlaylistDetailActivity.class);
        assertEquals(2, count(detail));
        row(detail, 1).performClick();
        assertEquals("t002", last().track.id);
        assertEquals(2, last().queue.size());

        // Deleting detail row 0 removes One from the list and the table. The queued delete carries
        // both the playlist's sync id pD and the song id.
        menu(row(detail, 0), R.id.action_delete);
        answer(BUTTON_POSITIVE);
        assertEquals(1, count(detail));
        assertEquals("Two", title(detail, 0));
        assertEquals(1, all("Table_Playlist_Detail"));
        assertQueued("playlist_detail", "delete", 1, "\"playlist_objectId\":\"pD\"", "\"song_id\":\"t001\"");
    }

    // ---- add to playlist

    @Test
    public void addToPlaylistFromRecentRowAddsTheTrackAndMainShowsSuccess() throws Exception {
        signIn();
        long gym = playlist("Gym", "pGym", "2024-01-01 10:00");
        MainActivity main = open(MainActivity.class, null);
        View row = recentRow(main, 1);
        String title = text(row, R.id.tvTitle);
        menu(row, R.id.action_add_to_playlist);
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1509, pick.requestCode);
        AddToPlaylistActivity add = open(AddToPlaylistActivity.class, pick.intent);
        row(add, 0).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Cursor c = db().rawQuery("SELECT title FROM Table_Playlist_Detail WHERE playlistId = ?", new String[]{"" + gym});
        assertTrue(c.moveToFirst());
        assertEquals(title, c.getString(0));
        c.close();
        assertQueued("playlist_detail", "create", 1);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertTrue(shows(main, R.string.msg_add_track_to_playlist_success));
    }

    @Test
    public void addToPlaylistRefusesATrackAlreadyThereAndCreatesAPlaylist() throws Exception {
        signIn();
        detail(playlist("Gym", "pGym", "2024-01-01 10:00"), "t001", "One");
        AddToPlaylistActivity add = open(AddToPlaylistActivity.class,
                new Intent(app, AddToPlaylistActivity.class).putExtra("PARAM_TRACK", track("t001", "One")));
        row(add, 0).performClick();
        assertTrue(shows(add, R.string.msg_track_already_in_playlist));
        assertFalse(add.isFinishing());
        assertEquals(1, all("Table_Playlist_Detail"));

        add.findViewById(R.id.tvCreatePlaylist).performClick();
        IntentForResult create = shadowOf(add).getNextStartedActivityForResult();
        save(open(CreateNewPlaylistActivity.class, create.intent), "Run");
        shadowOf(add).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertEquals(2, count(add));
        assertEquals("2" + str(R.string.common_playlist), text(add.getWindow().getDecorView(), R.id.tvPlaylistCount));
        // The row is picked by title because the test does not assume where "Run" sorts against
        // Gym. Adding t001 to it gives two detail rows for t001.
        row(add, title(add, 0).equals("Run") ? 0 : 1).performClick();
        assertTrue(add.isFinishing());
        assertEquals(2, rows("Table_Playlist_Detail", "t001"));
    }

    // ---- helpers

    private String str(int id) {
        return app.getString(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private PlayerCommand last() {
        // Throws IndexOutOfBoundsException when no command has been recorded, since get(-1) fails
        // on an empty ArrayList.
        return commands.get(commands.size() - 1);
    }

    private static DatabaseManager db() {
        return DatabaseManager.getInstance();
    }

    private void idle() {
        // Runs the main looper's tasks that are due now, without advancing its clock. Taps,
        // broadcasts and dialog clicks need this before their effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start, resume and visible. A null intent lets
     * Robolectric supply a default one. The layout pass that follows binds the first list rows.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        layout(activity);
        return activity;
    }

    /**
     * 720x1280 px matches the configured w360dp-h640dp at xhdpi, where 1dp is 2px: 360 times 2 is
     * 720 and 640 times 2 is 1280. RecyclerView only creates view holders during layout.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter's items, not the rows currently bound, so items below the laid-out area
     * are included.
     */
    private static int count(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    /** The screen's list row at a position, laid out. */
    private static View row(Activity screen, int position) {
        // Laying out first makes holders reflect the adapter's latest changes. A position with no
        // bound holder, whether unbound or outside the 1280 px area, fails with "no row".
        layout(screen);
        RecyclerView.ViewHolder holder = ((RecyclerView) screen.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no row " + position);
        return holder.itemView;
    }

    private static String title(Activity screen, int position) {
        return text(row(screen, position), R.id.tvTitle);
    }

    /** The Recent tab's row at an adapter position (0 is the category header), once loaded from the backend. */
    private View recentRow(final MainActivity main, final int position) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        final RecyclerView[] list = new RecyclerView[1];
        assertTrue("recent tracks loaded", AppHost.idleUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof RecentFragment && f.getView() != null) list[0] = f.getView().findViewById(R.id.recyclerview);
            }
            layout(main);
            return list[0] != null && list[0].findViewHolderForAdapterPosition(position) != null;
        }, 15000));
        return list[0].findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row's option button and picks the item of the popup menu it shows. */
    private void menu(View row, int itemId) {
        // The option button shows a popup whose content holds a ListView of MenuItems. The item is
        // matched by id and clicked, and the looper is idled so its action runs. An id absent from
        // the menu fails the test.
        row.findViewById(R.id.imgOption).performClick();
        idle();
        ListView items = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** The first view under root (itself included) that passes the check. */
    private static View find(View root, Predicate<View> check) {
        // Checks depth-first, root before children, and returns null when nothing matches.
        if (check.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), check);
            if (found != null) return found;
        }
        return null;
    }

    private static Button button(View root, int labelId) {
        // Matches a Button whose text equals the resolved label exactly. If none matches, null is
        // returned and the caller's first use of it throws.
        String label = root.getContext().getString(labelId);
        return (Button) find(root, v -> v instanceof Button && ((Button) v).getText().toString().equals(label));
    }

    private static void assertSelected(DynamicAddButtonHeader header, String count, boolean deleteEnabled) {
        // The selected count is compared as displayed text, and Delete's enabled state is checked
        // along with it.
        assertEquals(count, header.selectedCountView.getText().toString());
        assertEquals(deleteEnabled, button(header, R.string.common_delete).isEnabled());
    }

    private static void assertProgress(Activity downloads, int visibility, int percent) {
        CircleProgress progress = row(downloads, 0).findViewById(R.id.download_progress);
        assertEquals(visibility, progress.getVisibility());
        // The percent is only compared while the progress view is visible.
        if (visibility == View.VISIBLE) assertEquals(percent, progress.getProgress());
    }

    /** Answers the latest (support) alert dialog. */
    private void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the dialog's click handler and the work it posts run before the caller
        // asserts.
        idle();
    }

    /** Whether a shown text (a snackbar's) on the screen reads the string. */
    private boolean shows(Activity activity, int stringId) {
        // Idles and lays out first so a just-posted snackbar is in the view tree before
        // AppHost.visibleTexts collects the texts.
        idle();
        layout(activity);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts.contains(str(stringId));
    }

    private static void save(CreateNewPlaylistActivity form, String name) {
        ((EditText) form.findViewById(R.id.edtNewPlaylistName)).setText(name);
        // Saving goes through the form's done menu action, the same path a user's tap takes.
        shadowOf(form).clickMenuItem(R.id.action_done);
    }

    private <T extends Activity> T fromDrawer(MainActivity main, int position, Class<T> type) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
        return next(main, type);
    }

    /** Opens the activity that from started last, checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the latest started intent. If nothing was started, intent is null and
        // getComponent() throws, and a wrong class fails the equality check.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private Intent startedService(Class<?> type) {
        Intent intent;
        // Drains the started-service queue until an intent for the wanted service appears. Intents
        // for other components are discarded, so each call only sees services started since the
        // previous drain, and null means none.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, type).equals(intent.getComponent())) return intent;
        }
        return null;
    }

    private static String extraTrack(Intent intent, String key) {
        // Reads the Track parcelable under the key and returns its id.
        return ((Track) intent.getParcelableExtra(key)).id;
    }

    /** Runs DownloadService on the started intent; as on a device, the activity manager lists it running (Ion checks). */
    private ServiceController<DownloadService> runDownload(Intent start) {
        // DownloadService is listed as running before it is built. The service is then created and
        // given its first start command with flags 0 and startId 1; tests that queue more tracks
        // use startId 2.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    /** A catalog track as the backend sends it, read by the app's Track(JsonObject). */
    private static Track track(String id, String title) {
        String media = "http://localhost:" + BackendServer.PORT + "/media/" + id;
        return new Track(JsonParser.parseString(String.format("{_id:'%s',title:'%s',author:'A',link_play:'%s.wav',thumb:'%s.png'}",
                id, title, media, media)).getAsJsonObject());
    }

    private static void favorites(String... idsAndTitles) {
        // Takes id and title pairs. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last id.
        for (int i = 0; i < idsAndTitles.length; i += 2) {
            db().insert("Table_Favorites", track(idsAndTitles[i], idsAndTitles[i + 1]).toContentValues());
        }
    }

    /**
     * Returns the new row's id, which detail() uses as playlistId. A null syncId stores a null
     * sync_id, and the createdAt text sets the list order.
     */
    private static long playlist(String name, String syncId, String createdAt) {
        ContentValues values = new Playlist(name, createdAt).toContentValues();
        values.put("sync_id", syncId);
        return db().insert("Table_Playlist", values);
    }

    private static void detail(long playlistId, String id, String title) {
        // Stores the track under the given playlist's row id in Table_Playlist_Detail.
        ContentValues values = track(id, title).toContentValues();
        values.put("playlistId", playlistId);
        db().insert("Table_Playlist_Detail", values);
    }

    private static int rows(String table, String objectId) {
        // Counts the rows of a table whose objectId matches.
        return db().countRows(table, "objectId = ?", new String[]{objectId});
    }

    private static String status(String objectId) {
        // Gives "" when the track has no download row. String.valueOf turns a null status into
        // "null", so callers' equals checks never throw.
        Cursor c = db().rawQuery("SELECT status FROM Table_Download WHERE objectId = ?", new String[]{objectId});
        String status = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return String.valueOf(status);
    }

    private static String localPath(String objectId) {
        // Gives "" when there is no row. The stored link_play is the downloaded file's path.
        Cursor c = db().rawQuery("SELECT link_play FROM Table_Download WHERE objectId = ?", new String[]{objectId});
        String path = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return path;
    }

    private static int all(String table) {
        // Counts every row of the table, with no filter.
        return db().countRows(table, null, null);
    }

    /** n pending Table_Sync items of the type and action; the latest one's data holds the texts. */
    private static void assertQueued(String type, String action, int n, String... inLatest) {
        // Table_Sync stores type and action with the prefixes "sync_type_" and "sync_action_", so
        // ("favorite", "delete") queries sync_type_favorite and sync_action_delete. Only pending
        // rows are counted. Sorting by _id descending makes moveToFirst() land on the newest row,
        // whose data must contain every given text.
        Cursor c = db().rawQuery("SELECT sync_data FROM Table_Sync WHERE sync_type = ? AND sync_action = ?"
                + " AND sync_status = 'sync_status_pending' ORDER BY _id DESC", new String[]{"sync_type_" + type, "sync_action_" + action});
        assertEquals(n, c.getCount());
        for (String text : inLatest) assertTrue(c.moveToFirst() && c.getString(0).contains(text));
        c.close();
    }

    /** Signs in as a new user that the backend also knows. */
    private static String signIn() throws Exception {
        // A random UUID gives each test its own user on the shared server. The user is created on
        // the backend before the id is stored locally, and the id is returned so tests can build
        // payloads that name this user.
        String id = "t5-" + UUID.randomUUID();
        AppHost.backend("POST", "/api/users", "{\"user_id\":\"" + id + "\"}");
        PreferencesManager.setUserId(id);
        return id;
    }
}
