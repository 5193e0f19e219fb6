/*
 * Tests the music playback service end to end under Robolectric. Each test drives the service
 * through EventBus PlayerCommands, screen clicks, notification PendingIntents and phone-state
 * broadcasts. Results are read from the sticky PlayerSnapshot, from the PlaybackEvents a Recorder
 * collects, and from the shadow MediaPlayer taken from the service's private player field. A test
 * first calls startMain, which builds MainActivity and then the service from the intent it
 * started, or startService, which builds the service alone. Only after that are commands posted.
 * Each test starts the backend server and the media decoder, and the app's singletons are reset
 * afterwards. Simulated time on the main looper drives the progress ticks, track ends and the
 * sleep timer.
 */
package com.gartadex.app.djmix.vip.playback;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.AppHost;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.chart.RecentFragment;
import com.gartadex.app.djmix.vip.fragments.slidingmenu.RightMenuFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.player.PlaybackEvent.PlaybackState;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand.CommandType;
import com.gartadex.app.djmix.vip.models.player.PlayerSnapshot;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing, the player screen, the mini player, notification and calls, the sleep timer, then the
 * rules they rest on. The service is the one MainActivity starts (built from its start intent).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startMain; tests that call startService alone leave it null and must not use the
     * screen helpers.
     */
    private ActivityController<MainActivity> main;
    /**
     * The running service whose player field the player() helper reads.
     */
    private PlayMusicService service;
    /**
     * Registered on the default EventBus either by startService or by the test itself; startMain
     * does not register it.
     */
    private final Recorder recorder = new Recorder();

    /** Collects the PlaybackEvents the service posts. */
    public static class Recorder {
        /**
         * The events and states lists grow together, so the same index refers to the same event in
         * both.
         */
        final List<PlaybackEvent> events = new ArrayList<>();
        final List<PlaybackState> states = new ArrayList<>();

        @Subscribe
        public void onEvent(PlaybackEvent event) {
            events.add(event);
            states.add(event.state);
        }
    }

    @Before
    public void setUp() {
        BackendServer.start();
        AppHost.installMediaDecoder();
    }

    @After
    public void tearDown() {
        // Singletons are reset before the server stops, so no later test sees this test's queue,
        // preferences or sticky events.
        AppHost.resetSingletons();
        BackendServer.stop();
    }

    @Test
    public void recentRowPlaysThroughTheService() throws Exception {
        startMain();
        EventBus.getDefault().register(recorder);
        View row = recentRow(5);
        String title = ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
        // The server's playTime counter is read before the click so the later wait can tell that
        // the play was reported.
        int before = serverCount(title, "playTime");
        row.performClick();
        Track track = current();
        assertEquals(title, track.title);
        waitPlaying(); // the track's media prepared and started
        // The first three events must come in exactly this order: prepare begins, prepare
        // succeeds, playback starts.
        assertEquals(Arrays.asList(PlaybackState.START_PREPARE, PlaybackState.PREPARE_SUCCESS, PlaybackState.START_PLAY),
                recorder.states.subList(0, 3));
        assertTrue(snapshot().event.playing);
        // The queue is the whole Recent list of 30 tracks, not just the track that was clicked.
        assertEquals(30, snapshot().tracks.size());

        // The service's notification has id 1; its RemoteViews are inflated to read the title it
        // shows.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        View content = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals(title, ((TextView) content.findViewById(R.id.notificationContentTitle)).getText().toString());

        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Histories", "objectId=?", new String[]{track.id}));
        // The count is sent to the server asynchronously, so the test polls until it goes above
        // the earlier value.
        waitFor(() -> serverCount(title, "playTime") > before);
    }

    @Test
    public void playerScreenFollowsAndDrivesTheService() throws Exception {
        startMain();
        recentRow(0).performClick();
        Track first = current();
        waitPlaying();
        PlayerActivity screen = openPlayerFromMiniPlayer();
        View view = screen.getWindow().getDecorView();
        assertEquals(first.title, screen.getSupportActionBar().getTitle());
        assertEquals(first.author, text(view, R.id.tvAuthor));
        waitFor(() -> ((ImageView) screen.findViewById(R.id.imgAuthor)).getDrawable() != null);

        // 30 simulated seconds of playback let the progress ticks reach the seek bar.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        SeekBar bar = view.findViewById(R.id.skbDuration);
        // The seek bar runs in seconds: 180 is the three-minute media, as "03:00" confirms.
        assertEquals(180, bar.getMax());
        // A tolerance of 1 allows for a tick that has not yet caught up with the player position.
        assertEquals(player().getCurrentPositionRaw() / 1000, bar.getProgress(), 1);
        assertEquals("03:00", text(view, R.id.tvDurationTotal));
        assertEquals(String.format("00:%02d", bar.getProgress()), text(view, R.id.tvDurationPlayed));

        view.findViewById(R.id.btnPlay).performClick();
        assertEquals(State.PAUSED, player().getState());
        view.findViewById(R.id.btnPlay).performClick();
        assertEquals(State.STARTED, player().getState());
        view.findViewById(R.id.btnNext).performClick();
        Track second = current();
        assertEquals(second, snapshot().tracks.get(1));
        assertEquals(second.title, screen.getSupportActionBar().getTitle());
        int loves = serverCount(second.title, "love");
        // The heart is pressed after Next, so it must mark the second track, not the first one
        // that opened the screen.
        view.findViewById(R.id.btnFavorite).performClick(); // the heart counts for the track now playing
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Favorites", "objectId=?", new String[]{second.id}));
        assertTrue(view.findViewById(R.id.btnFavorite).isSelected());
        waitFor(() -> serverCount(second.title, "love") > loves);
        view.findViewById(R.id.btnPrev).performClick();
        assertEquals(first, current());

        // Starting from the default repeat-all mode, one press gives repeat one.
        view.findViewById(R.id.btnLoop).performClick();
        assertEquals(PreferencesManager.VALUE_SHUFFLE_REPEAT_ONE, PreferencesManager.getShuffleMode());

        view.findViewById(R.id.btnAddToPlaylist).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddToPlaylistActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(first.id, ((Track) add.getParcelableExtra("PARAM_TRACK")).id);

        shadowOf(screen).clickMenuItem(R.id.action_download);
        // Download starts DownloadService with the playing track; share only shows the
        // not-yet-built toast.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(first.id, ((Track) download.getParcelableExtra("EXTRA_TRACK")).id);
        shadowOf(screen).clickMenuItem(R.id.action_share);
        assertEquals(app.getString(R.string.msg_building_function), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void miniPlayerShowsAndDrivesTheCurrentTrack() {
        startMain();
        View mini = ((RightMenuFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.rightMenuFragment)).getView();
        mini.performClick();
        // Before anything has played, tapping the mini player opens nothing.
        assertNull("no player before anything played", shadowOf(main.get()).getNextStartedActivity());

        recentRow(0).performClick();
        Track first = current();
        assertEquals(first.title, text(mini, R.id.tvTitle));
        assertEquals(first.author, text(mini, R.id.tvAuthor));
        waitPlaying();
        mini.findViewById(R.id.btnPlay).performClick();
        assertEquals(State.PAUSED, player().getState());
        mini.findViewById(R.id.btnNext).performClick();
        assertEquals(snapshot().tracks.get(1), current());
        assertEquals(current().title, text(mini, R.id.tvTitle));

        mini.performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void notificationButtonsAndRingingReachTheService() throws Exception {
        startMain();
        recentRow(0).performClick();
        Track first = current();
        waitPlaying();

        // Each helper call fires the very PendingIntent the notification registered, then runs the
        // main looper.
        sendNotificationAction(PlayMusicService.ACTION_PLAY_PAUSE);
        assertEquals(State.PAUSED, player().getState());
        sendNotificationAction(PlayMusicService.ACTION_PLAY_PAUSE);
        assertEquals(State.STARTED, player().getState());
        sendNotificationAction(PlayMusicService.ACTION_NEXT);
        assertEquals(snapshot().tracks.get(1), current());
        waitPlaying();
        sendNotificationAction(PlayMusicService.ACTION_PREV);
        assertEquals(first, current());
        waitPlaying();

        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(State.PAUSED, player().getState());
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        // After the call ends the player stays paused; only the notification button resumes it
        // below.
        assertEquals("not resumed after the call", State.PAUSED, player().getState());

        // Resumes first, so close is tested on a playing track and must end in STOPPED.
        sendNotificationAction(PlayMusicService.ACTION_PLAY_PAUSE);
        sendNotificationAction(PlayMusicService.ACTION_CLOSE);
        assertEquals(State.STOPPED, player().getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // MainActivity is still resumed, so the service leaves the foreground but does not stop
        // itself; the last test covers the other case.
        assertFalse("a screen is visible: the service stays", shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sleepTimerPausesWhenItsMinutesHavePassed() {
        startMain();
        // Repeat one keeps the 180-second track going past the 300-second timer, so a pause can
        // only come from the timer.
        PreferencesManager.toggleShuffleMode(); // repeat one: the track keeps playing for the whole time
        recentRow(0).performClick();
        waitPlaying();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layoutSleepTime).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the five-minute choice, as the stored "5" below confirms.
        dialog.getListView().performItemClick(null, 0, 0); // 5 minutes
        shadowOf(getMainLooper()).idle();
        assertEquals("5", PreferencesManager.getScheduleTime());
        assertTrue(PreferencesManager.isScheduleStatus());

        // 290 s is before the five minutes run out and 290 + 15 = 305 s is after, so the pause
        // falls between the two checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertEquals(State.STARTED, player().getState());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(State.PAUSED, player().getState());
        assertFalse(PreferencesManager.isScheduleStatus());
    }

    // ---- the rules playback rests on ----

    @Test
    public void nextAndPreviousFollowTheModeAtTheEndsOfTheQueue() {
        // Only the service is built; no screen is involved in these rule tests.
        startService();
        ArrayList<Track> queue = queue("q1", "q2", "q3");
        play(queue.get(0), queue);
        command(CommandType.CHOOSE_PREV);
        assertSame("nothing before the first", queue.get(0), current());
        command(CommandType.CHOOSE_NEXT);
        command(CommandType.CHOOSE_NEXT);
        assertSame(queue.get(2), current());
        // Counting START_PREPARE events shows that Next at the last track did not even begin
        // preparing a track.
        int prepares = Collections.frequency(recorder.states, PlaybackState.START_PREPARE);
        command(CommandType.CHOOSE_NEXT);
        assertSame("nothing after the last", queue.get(2), current());
        assertEquals(prepares, Collections.frequency(recorder.states, PlaybackState.START_PREPARE));

        play(queue.get(0), queue); // repeat all: the end of a track walks on to the next
        waitPlaying();
        // 181 s is just past the 180-second media, so in repeat all the end of q1 moves on to q2.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertSame(queue.get(1), current());

        PreferencesManager.toggleShuffleMode(); // repeat one: shortly before the end it starts again
        waitPlaying();
        // 400 s covers more than two full lengths, yet repeat one keeps q2 playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(400));
        assertSame(queue.get(1), current());
        assertEquals(State.STARTED, player().getState());

        // The third toggle gives shuffle. Here Next at the last track and Prev each prepare a new
        // track, which gives exactly two more prepares.
        PreferencesManager.toggleShuffleMode(); // shuffle: next and previous pick from the queue, also at the ends
        play(queue.get(2), queue);
        prepares = Collections.frequency(recorder.states, PlaybackState.START_PREPARE);
        command(CommandType.CHOOSE_NEXT);
        command(CommandType.CHOOSE_PREV);
        assertEquals(prepares + 2, Collections.frequency(recorder.states, PlaybackState.START_PREPARE));
        assertTrue(queue.contains(current()));
    }

    @Test
    public void loopButtonsCycleTheThreeModesAndStoreThem() {
        View view = Robolectric.buildActivity(PlayerActivity.class).setup().get().getWindow().getDecorView();
        String[] modes = {PreferencesManager.VALUE_SHUFFLE_REPEAT_ONE, PreferencesManager.VALUE_SHUFFLE_RANDOM, PreferencesManager.VALUE_SHUFFLE_REPEAT_ALL};
        int[] icons = {R.mipmap.mix_ic_player_repeat_one, R.mipmap.mix_ic_player_shuffle, R.mipmap.mix_ic_player_repeat_all};
        // Repeat all is the default when nothing has been stored.
        assertEquals(PreferencesManager.VALUE_SHUFFLE_REPEAT_ALL, PreferencesManager.getShuffleMode());
        // Indices 0 to 2 press the player's button and 3 to 5 the sheet's, so both buttons must
        // step through the same cycle and show the same icon. For example, i = 3 goes back to
        // repeat one.
        for (int i = 0; i < 6; i++) {
            view.findViewById(i < 3 ? R.id.btnLoop : R.id.imgLoop).performClick(); // the player's, then the sheet's button
            assertEquals(modes[i % 3], PreferencesManager.getShuffleMode());
            assertEquals(icons[i % 3], iconOf(view, R.id.btnLoop));
            assertEquals(icons[i % 3], iconOf(view, R.id.imgLoop));
        }
    }

    @Test
    public void timesShowMinutesAndSecondsOfTheTrack() {
        ArrayList<Track> queue = queue("short", "long");
        DataSource longer = DataSource.toDataSource(queue.get(1).playUrl);
        // The duration in ms is chosen by data source: 605000 for the long track and 65000 for the
        // rest. The 10 is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(longer) ? 605000 : 65000, 10));
        startService();
        play(queue.get(0), queue);
        waitPlaying();
        PlaybackEvent prepared = last(PlaybackState.PREPARE_SUCCESS);
        // 65000 ms becomes 65 s, shown as 01:05.
        assertEquals("01:05", prepared.durationText);
        assertEquals(65, prepared.duration);
        // After 9.5 s the tick's position is the player position in whole seconds, so the fraction
        // is dropped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9500));
        PlaybackEvent tick = last(PlaybackState.PLAYING_INFO);
        assertEquals(player().getCurrentPositionRaw() / 1000, tick.positionSeconds);
        assertEquals(String.format("00:%02d", tick.positionSeconds), tick.positionText);
        assertEquals("01:05", tick.durationText);

        command(CommandType.CHOOSE_NEXT);
        waitPlaying();
        // 605000 ms becomes 605 s, which is 10 minutes and 5 seconds.
        assertEquals("10:05", last(PlaybackState.PREPARE_SUCCESS).durationText);
        assertEquals(605, last(PlaybackState.PREPARE_SUCCESS).duration);
    }

    @Test
    public void seekBarSeeksInsideTheBufferedPartOnlyForRemoteTracks() {
        startService();
        Track local = track("local", "/sdcard/Music/local.mp3");
        play(local, new ArrayList<>(Arrays.asList(local)));
        waitPlaying();
        View view = Robolectric.buildActivity(PlayerActivity.class).setup().get().getWindow().getDecorView();
        SeekBar bar = view.findViewById(R.id.skbDuration);
        drag(bar, 120);
        // A path without http allows seeking anywhere: 120 s becomes 120000 ms.
        assertEquals("a local track seeks anywhere", 120000, player().getCurrentPositionRaw());

        ArrayList<Track> queue = queue("remote");
        play(queue.get(0), queue);
        waitPlaying();
        int position = player().getCurrentPositionRaw();
        drag(bar, 60);
        // A remote track with nothing buffered ignores the drag and keeps its position.
        assertEquals("nothing buffered yet", position, player().getCurrentPositionRaw());
        // The buffering listener is called directly with 50 percent to stand for progress reported
        // by the stream.
        MediaPlayer media = (MediaPlayer) ReflectionHelpers.getField(service, "player");
        ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(media, "mOnBufferingUpdateListener"))
                .onBufferingUpdate(media, 50);
        shadowOf(getMainLooper()).idle();
        // 50 percent of the 180-second track shows 90 s as the bar's secondary progress.
        assertEquals(90, bar.getSecondaryProgress());
        drag(bar, 45);
        assertEquals(45000, player().getCurrentPositionRaw());
        drag(bar, 120);
        // 120 s is past the 90 buffered seconds, so the position stays at the earlier 45 s.
        assertEquals("past the buffered 90 s", 45000, player().getCurrentPositionRaw());
    }

    @Test
    public void playingListSheetPlaysARowRemovesOneAndKeepsOnlyTheCurrent() {
        startService();
        ArrayList<Track> queue = queue("s1", "s2", "s3", "s4");
        play(queue.get(0), queue);
        waitPlaying();
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View sheet = screen.findViewById(R.id.coordinatorLayout);
        RecyclerView list = sheet.findViewById(R.id.recyclerview);
        // Sheet rows match queue positions one to one, so row 2 is s3.
        sheetRow(screen, list, 2).performClick();
        assertEquals("s3", current().id);
        waitPlaying();

        // Deleting row 1 removes s2, which is not the track playing.
        sheetRow(screen, list, 1).findViewById(R.id.btnDeleteOne).performClick();
        assertEquals(Arrays.asList("s1", "s3", "s4"), ids(snapshot().tracks));
        assertEquals(3, list.getAdapter().getItemCount());
        command(CommandType.CHOOSE_PREV); // next and previous move from the playing track
        assertEquals("s1", current().id);
        command(CommandType.CHOOSE_NEXT);
        assertEquals("s3", current().id);

        // Delete all keeps only the track playing, so the list shrinks to s3.
        sheet.findViewById(R.id.imgDeleteAll).performClick();
        assertEquals(Arrays.asList("s3"), ids(snapshot().tracks));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("s3", current().id);
        EventBus.getDefault().post(new PlayerCommand(queue("s5").get(0), CommandType.CHOOSE_ADD_TRACK));
        command(CommandType.CHOOSE_NEXT); // a track added afterwards is next
        assertEquals("s5", current().id);
    }

    @Test
    public void removeAllBeforeAnyTrackPlayedEmptiesThePlayingList() {
        startService();
        ArrayList<Track> queue = queue("a1", "a2", "a3");
        EventBus.getDefault().post(new PlayerCommand(queue.get(0), CommandType.CHOOSE_ADD_TRACK));
        EventBus.getDefault().post(new PlayerCommand(queue.get(1), CommandType.CHOOSE_ADD_TRACK));
        // Remove all arrives before anything has played, so the earlier adds must not survive into
        // the list.
        command(CommandType.CHOOSE_REMOVE_ALL_TRACK); // as the playing-list sheet sends it
        EventBus.getDefault().post(new PlayerCommand(queue.get(2), CommandType.CHOOSE_ADD_TRACK));
        // A null queue leaves the list as the commands built it, which is just a3.
        play(queue.get(2), null);
        assertEquals(Arrays.asList("a3"), ids(snapshot().tracks));
    }

    @Test
    public void historyOnlyForRemoteTracksAndOncePerTrack() {
        startService();
        ArrayList<Track> queue = queue("h1");
        Track local = track("h2", "/sdcard/Music/h2.mp3");
        // The local track leaves no history row; the remote h1 played twice leaves exactly one.
        play(local, null);
        play(queue.get(0), queue);
        play(queue.get(0), queue);
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Histories", null, null));
        assertEquals(1, DatabaseManager.getInstance().countRows("Table_Histories", "objectId=?", new String[]{"h1"}));
    }

    @Test
    public void closeWithNoScreenVisibleEndsTheService() throws Exception {
        startMain();
        EventBus.getDefault().register(recorder);
        recentRow(0).performClick();
        waitPlaying();
        // Pausing MainActivity leaves no screen visible, so close must stop the service itself.
        main.pause();
        sendNotificationAction(PlayMusicService.ACTION_CLOSE);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The last event the service posts is DESTROY.
        assertEquals(PlaybackState.DESTROY, recorder.states.get(recorder.states.size() - 1));
    }

    @Test
    public void sleepTimerSwitchedOffOrExpiringWhilePausedLeavesPlaybackAlone() {
        startMain();
        PreferencesManager.toggleShuffleMode(); // repeat one
        recentRow(0).performClick();
        waitPlaying();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat sleep = settings.findViewById(R.id.swSleepTimer);
        sleep.setChecked(true);
        // Switching the timer on and straight off must cancel it: 31 minutes later the track still
        // plays.
        sleep.setChecked(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals("switched off: no pause", State.STARTED, player().getState());

        sleep.setChecked(true);
        // Pausing before the timer runs out: the 31 minutes are taken as long enough for it to
        // fire while paused. It must not resume the track, but must clear the schedule flag.
        command(CommandType.CHOOSE_PAUSE_OR_RESUME);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals("time up while paused: not resumed", State.PAUSED, player().getState());
        assertFalse(PreferencesManager.isScheduleStatus());
    }

    // ---- helpers ----

    private void startService() {
        // Only create() runs, so no start intent reaches the service.
        service = Robolectric.buildService(PlayMusicService.class).create().get();
        EventBus.getDefault().register(recorder);
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's setup starts the service; that intent is captured and then used to build
        // the service Robolectric runs.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayMusicService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(PlayMusicService.class, started).create().startCommand(0, 1).get();
    }

    /** The Recent tab's row of the track at index, once loaded and laid out. */
    private View recentRow(final int index) {
        ((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        final RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            // Each poll draws the whole window at 720x1280 so the RecyclerView lays out rows that
            // have just loaded.
            AppHost.draw(main.get().getWindow().getDecorView(), 720, 1280);
            for (Fragment f : main.get().getSupportFragmentManager().getFragments())
                if (f instanceof RecentFragment && f.getView() != null)
                    list[0] = f.getView().findViewById(R.id.recyclerview);
            // Adapter positions are shifted by one for the extra first row, so track index 5 is
            // position 6.
            return list[0] != null && list[0].findViewHolderForAdapterPosition(index + 1) != null;
        });
        return list[0].findViewHolderForAdapterPosition(index + 1).itemView;
    }

    private PlayerActivity openPlayerFromMiniPlayer() {
        ((RightMenuFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.rightMenuFragment))
                .getView().performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        AppHost.draw(screen.getWindow().getDecorView(), 720, 1280);
        return screen;
    }

    private void sendNotificationAction(String action) throws PendingIntent.CanceledException {
        // FLAG_NO_CREATE returns only an existing PendingIntent with the same action and request
        // code 0, so null means the notification never registered that action.
        PendingIntent sent = PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_NO_CREATE);
        assertNotNull("the notification carries " + action, sent);
        sent.send();
        shadowOf(getMainLooper()).idle();
    }

    private void callState(String state) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        // Idling lets the service's receiver handle the broadcast before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static Track track(String id, String url) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", id);
        json.addProperty("title", "Title " + id);
        json.addProperty("author", "Author " + id);
        json.addProperty("link_play", url);
        return new Track(json);
    }

    /** Remote tracks of the given ids (the server serves their media; no such ids in its catalog). */
    private static ArrayList<Track> queue(String... ids) {
        ArrayList<Track> tracks = new ArrayList<>();
        for (String id : ids) tracks.add(track(id, "http://localhost:" + BackendServer.PORT + "/media/" + id + ".wav"));
        return tracks;
    }

    /**
     * The command gets its own copy of the queue, so the test's list stays as it is; null passes
     * through as null.
     */
    private static void play(Track track, ArrayList<Track> queue) {
        PlayerCommand command = new PlayerCommand(track, CommandType.CHOOSE_START_PLAY);
        command.queue = queue == null ? null : new ArrayList<>(queue);
        EventBus.getDefault().post(command);
    }

    private static void command(CommandType type) {
        EventBus.getDefault().post(new PlayerCommand(type));
        // Running the main looper after the post makes the command's effects visible to the next
        // assertion.
        shadowOf(getMainLooper()).idle();
    }

    private PlaybackEvent last(PlaybackState state) {
        // Keeps the last matching event; get() throws when no event has that state.
        return recorder.events.stream().filter(e -> e.state == state).reduce((a, b) -> b).get();
    }

    private static List<String> ids(List<Track> tracks) {
        return tracks.stream().map(t -> t.id).collect(Collectors.toList());
    }

    private static int iconOf(View root, int id) {
        // The shadow drawable records the resource id it was created from, which identifies the
        // icon shown.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A drag of the seek bar by the user to the given second. */
    private static void drag(SeekBar bar, int progress) {
        // setProgressInternal is called with fromUser = true and animate = false, so listeners see
        // a user drag, which plain setProgress would not report.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, progress),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        shadowOf(getMainLooper()).idle();
    }

    private static View sheetRow(PlayerActivity screen, RecyclerView list, int position) {
        // The screen is drawn first so the sheet's view holders exist; otherwise the lookup
        // returns null.
        AppHost.draw(screen.getWindow().getDecorView(), 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits until the current track's media has been prepared and started. */
    private void waitPlaying() {
        // The data source must also match, so a player still started on the previous track does
        // not count.
        waitFor(() -> player().getState() == State.STARTED
                && DataSource.toDataSource(current().playUrl).equals(player().getDataSource()));
    }

    private static PlayerSnapshot snapshot() {
        // The latest sticky PlayerSnapshot; null if the service has not posted one, in which case
        // current() fails.
        return EventBus.getDefault().getStickyEvent(PlayerSnapshot.class);
    }

    private static Track current() {
        return snapshot().track;
    }

    private ShadowMediaPlayer player() {
        // The field is read again on each call, so a player that the service replaces is picked
        // up.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The track's counter (playTime, love) on the server, found by its title. */
    private static int serverCount(String title, String counter) {
        JsonObject body = new JsonObject();
        body.addProperty("limit", 10);
        body.addProperty("skip", 0);
        body.addProperty("query", title);
        for (JsonElement track : AppHost.backend("POST", "/api/tracks/search", body.toString()).getAsJsonArray()) {
            JsonObject found = track.getAsJsonObject();
            // Search results can include other titles; only an exact title match counts, and not
            // finding one ends in the AssertionError below.
            if (title.equals(found.get("title").getAsString())) return found.get(counter).getAsInt();
        }
        throw new AssertionError("no track " + title);
    }

    private static void waitFor(Callable<Boolean> condition) {
        // The deadline is 45 s of wall-clock time.
        long end = System.currentTimeMillis() + 45000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Each round moves simulated main-looper time forward by 100 ms and sleeps 20 ms
                // of real time so background threads such as the server can make progress.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
