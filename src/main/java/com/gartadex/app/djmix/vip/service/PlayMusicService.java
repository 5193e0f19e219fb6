/*
 * Plays a playlist through one MediaPlayer in a background service, driven by PlayerCommand events
 * on EventBus and by broadcasts from its notification's buttons. Commands start a track (preparing
 * it off the main thread), skip, toggle, seek, edit the playlist and arm a sleep timer. Player
 * callbacks and a once-a-second progress loop report back as PlaybackEvent posts, each paired with
 * a sticky PlayerSnapshot. Next and previous do not play directly: they post a start command that
 * returns through onEvent. The notification is rebuilt on every state change and keeps the service
 * in the foreground, and a ringing phone pauses playback.
 */
package com.gartadex.app.djmix.vip.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.receiver.CallStateReceiver;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.player.PlaybackEvent.PlaybackState;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand.CommandType;
import com.gartadex.app.djmix.vip.models.player.PlayerSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayMusicService extends Service {

    /**
     * Broadcast actions sent by the notification's four buttons through createPendingIntent and
     * dispatched by actionReceiver; they are built from the package name, so each string is
     * specific to this app.
     */
    public static final String ACTION_PLAY_PAUSE = AppApplication.packageName + ".ACTION_NOTIFICATION_PLAY_PAUSE";
    public static final String ACTION_NEXT = AppApplication.packageName + ".ACTION_NOTIFICATION_NEXT";
    public static final String ACTION_PREV = AppApplication.packageName + ".ACTION_NOTIFICATION_PREV";
    public static final String ACTION_CLOSE = AppApplication.packageName + ".ACTION_NOTIFICATION_CLOSE";

    /**
     * Set on the first startTrack and cleared by stopPlayback; startTrack rebuilds the
     * notification in both branches, so the flag only records whether a start happened since the
     * last stop.
     */
    private boolean serviceStarted = false;
    /**
     * True from onPrepared until the next startTrack or a stop while playing. togglePlayback only
     * resumes and seekTo only seeks while it is set, so a player that is still preparing or has
     * failed is never started.
     */
    private boolean prepared;
    /**
     * Lets onError report PREPARE_ERROR and rebuild the notification once per track; startTrack
     * clears it.
     */
    private boolean prepareFailed = false;
    /**
     * Set once onDestroy releases the player, so updateNotification no longer asks it whether it
     * is playing.
     */
    private boolean released;
    /**
     * After buffering reports 100 percent, further buffering callbacks for the same track are
     * ignored; startTrack clears it.
     */
    private boolean bufferComplete = false;

    /**
     * Playback position in milliseconds, sampled once a second by updateProgress and read by
     * postState.
     */
    private int positionMs = 0;
    /**
     * Whole seconds of the track, set as a side effect of formatTime when it formats durationMs.
     * It stays zero until the track is prepared, which disables seekTo and the buffered-seconds
     * calculation.
     */
    private int durationSeconds;
    private int durationMs;
    /**
     * Approximate buffered length in milliseconds; seekTo compares remote seek targets against it.
     */
    private int bufferedPosition;
    private int bufferedSeconds;
    /**
     * Row of currentTrack in playlist, or -1 when indexOf does not find it; ordered next and
     * previous move from here.
     */
    private int playlistIndex;
    private String durationText;
    private String positionText;

    private CallStateListener phoneStateListener;
    private ArrayList<Track> playlist;
    /**
     * Both handlers are created in onCreate, so their tasks run on the main looper. The runnables
     * are fields so removeCallbacks can cancel exactly these tasks.
     */
    private Handler progressHandler;
    private Handler sleepHandler;
    private Runnable progressTask;
    private Runnable sleepTask;

    private Track currentTrack;
    /**
     * Kept so the next startTrack can cancel a preparation that has not finished.
     */
    private AsyncTask prepareTask;
    /**
     * Thumbnail of the current track, or null while it loads, when it fails or when the track has
     * none; the notification then shows the default art.
     */
    private Bitmap artwork;
    private Random random;
    private MediaPlayer player;

    /**
     * Binding is not supported; clients reach the service through EventBus commands and
     * notification broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The playlist and Random must exist before any command is handled, and the handlers before
     * the player's listeners can post progressTask.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        playlist = new ArrayList<>();
        random = new Random();
        EventBus.getDefault().register(this);

        initHandlers();
        registerReceivers();
        initPlayer();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops EventBus from delivering further commands to a player that is
        // about to be released.
        EventBus.getDefault().unregister(this);
        if (player != null) {
            player.release();
            released = true;
        }

        // Both loops reschedule themselves, so they are removed here or they would keep reaching
        // the released player and the preferences.
        progressHandler.removeCallbacks(progressTask);
        sleepHandler.removeCallbacks(sleepTask);

        if (actionReceiver != null)
            unregisterReceiver(actionReceiver);

        if (phoneStateListener != null)
            unregisterReceiver(phoneStateListener);

        // The sleep timer is switched off, since its countdown stops with the service.
        PreferencesManager.setScheduleStatus(false);

        super.onDestroy();
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread. Every PlayerCommand,
     * including those posted by playNext and playPrevious, goes through handleCommand.
     */
    @Subscribe
    public void onEvent(PlayerCommand command) {
        handleCommand(command);
    }

    /**
     * Pauses playback when the phone starts ringing. Only onRinging is overridden, so this class
     * does not resume playback after the call.
     */
    private class CallStateListener extends CallStateReceiver {

        @Override
        protected void onRinging(Context context, String number, Date start) {
            if (player.isPlaying()) {
                player.pause();
                postState(PlaybackState.PAUSE);
                progressHandler.removeCallbacks(progressTask);
                updateNotification();
            }

        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is not
     * read, so a recreated service starts with an empty playlist and an idle player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Maps the notification buttons to the same methods the in-app commands use. The close button
     * stops or shuts down depending on whether an activity is visible.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAY_PAUSE.equals(action)) {
                togglePlayback();
            } else if (ACTION_PREV.equals(action)) {
                playPrevious();
            } else if (ACTION_NEXT.equals(action)) {
                playNext();
            } else if (ACTION_CLOSE.equals(action)) {
                stopPlayback();
            }
        }
    };

    /**
     * Both receivers are registered dynamically and unregistered in onDestroy; the phone-state
     * broadcasts feed CallStateListener.
     */
    private void registerReceivers() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_PREV);
        filter.addAction(ACTION_CLOSE);
        registerReceiver(actionReceiver, filter);

        IntentFilter callStateFilter = new IntentFilter();
        callStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneStateListener = new CallStateListener();
        registerReceiver(phoneStateListener, callStateFilter);

    }

    private void initHandlers() {
        progressHandler = new Handler();
        sleepHandler = new Handler();

        progressTask = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        sleepTask = new Runnable() {
            @Override
            public void run() {
                checkSleepTimer();
            }
        };
    }

    private void initPlayer() {

        player = new MediaPlayer();

        // Only acts after onPrepared, since durationMs is zero before then. Example for a 245300
        // ms track at 40 percent: bufferedPosition is 245300 / 100 * 40 = 98120 ms, sec is 98120 *
        // 245 = 24039400, and bufferedSeconds is 24039400 / 245300 = 98.
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (prepared && !bufferComplete) {
                    bufferedPosition = player.getDuration() / 100 * percent;
                    // The zero checks prevent dividing by durationMs and skip a BUFF event that
                    // would carry no data.
                    if (percent != 0 && durationMs != 0 && durationSeconds != 0) {
                        long sec = ((long) (percent * durationMs / 100)) * durationSeconds;
                        bufferedSeconds = (int) (sec / durationMs);
                        postState(PlaybackState.BUFF);
                        if (percent == 100) {
                            bufferComplete = true;
                        }
                    }

                }
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                prepared = true;
                bufferedPosition = 0;
                durationMs = player.getDuration();
                // formatTime must run before PREPARE_SUCCESS is posted, because it also sets
                // durationSeconds, which postState copies into that event.
                durationText = formatTime(durationMs);

                postState(PlaybackState.PREPARE_SUCCESS);

                // Playback starts as soon as preparation succeeds. START_PLAY is posted after
                // start, so subscribers see a playing player.
                player.start();

                postState(PlaybackState.START_PLAY);

                // Starts the once-a-second progress loop; updateProgress keeps rescheduling itself
                // until a removeCallbacks call stops it.
                progressHandler.post(progressTask);
                updateNotification();

            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // At the end of an ordered playlist getNextTrack returns null and no further track
                // starts. In random mode any track follows, possibly the same one.
                playNext();
            }
        });

        // Returning true marks every error as handled, so MediaPlayer does not also call the
        // completion listener, which would skip to the next track.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // An unknown error with the system extra is ignored without telling subscribers.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM)
                    return true;

                if (!prepareFailed) {
                    postState(PlaybackState.PREPARE_ERROR);
                    prepareFailed = true;
                    updateNotification();
                }


                return true;
            }
        });
    }

    /**
     * Public, so it can also be called directly, but EventBus routes every PlayerCommand here. It
     * runs on whatever thread posted the command.
     */
    public void handleCommand(PlayerCommand command) {
        switch (command.type) {
            case CHOOSE_ADD_TRACK:
                // Appends at the end. Duplicates are allowed and playlistIndex is unchanged.
                if (command.track != null) playlist.add(command.track);
                break;
            case CHOOSE_CHANGE_SCHEDULE:
                // The sender changes the schedule preference first; this only starts or stops the
                // per-second countdown in checkSleepTimer.
                if (!PreferencesManager.isScheduleStatus()) sleepHandler.removeCallbacks(sleepTask);
                else sleepHandler.post(sleepTask);
                break;
            case CHOOSE_START_PLAY:
                startTrack(command);
                break;
            case CHOOSE_DESTROY_ACTIVITY:
                shutdownService();
                break;
            case CHOOSE_NEXT:
                playNext();
                break;
            case CHOOSE_PAUSE_OR_RESUME:
                togglePlayback();
                break;
            case CHOOSE_PREV:
                playPrevious();
                break;
            case CHOOSE_REMOVE_ALL_TRACK:
                if (playlist != null && playlist.size() > 0) {
                    ArrayList<Track> tracksToRemove = new ArrayList<>();
                    for (Track track : playlist) {
                        // Collects every track except the current one and removes them. The
                        // playing track is therefore kept, so next and previous still have an
                        // anchor. Before any track has been started, every track is removed.
                        if (currentTrack == null || !track.id.equals(currentTrack.id)) {
                            tracksToRemove.add(track);
                        }
                    }
                    playlist.removeAll(tracksToRemove);
                    // Recomputed because the kept track is now the only row. It is -1 when nothing
                    // remains, and ordered next and previous then return no track.
                    playlistIndex = playlist.indexOf(currentTrack);
                }
                break;
            case CHOOSE_REMOVE_ONE_TRACK:
                if (playlist != null && playlist.size() > 0) {
                    // command.index must be within the playlist. ArrayList.remove throws
                    // otherwise. playlistIndex is shifted when a row before it is removed.
                    playlist.remove(command.index);
                    // Example: with the current track at row 5, removing row 2 gives 4. Removing
                    // row 5 itself leaves the index on the track that followed it.
                    if (command.index < playlistIndex) playlistIndex--;
                }
                break;
            case CHOOSE_SEEK_TO:
                // seekPosition is in seconds; seekTo converts it to milliseconds.
                seekTo(command.seekPosition);
                break;
            default:
                break;
        }
    }

    /**
     * With an activity on screen the service stays alive but leaves the foreground and drops its
     * notification; otherwise it shuts down. A later updateNotification makes it a foreground
     * service again.
     */
    private void stopPlayback() {
        if (AppApplication.activityVisible) {
            serviceStarted = false;
            stopForeground(true);
            if (player.isPlaying()) {
                // A stopped MediaPlayer must be prepared again before it can start, so prepared is
                // cleared to keep togglePlayback from trying.
                prepared = false;
                player.stop();
                postState(PlaybackState.PAUSE);
                progressHandler.removeCallbacks(progressTask);
                sleepHandler.removeCallbacks(sleepTask);
            }
        } else {
            shutdownService();
        }
    }

    /**
     * DESTROY is posted before stopSelf, so subscribers hear of the shutdown while the service
     * still runs; onDestroy then releases the player.
     */
    private void shutdownService() {
        PlaybackEvent event = new PlaybackEvent(PlaybackState.DESTROY);
        EventBus.getDefault().post(event);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Runs once a second while the schedule preference is on and keeps the elapsed seconds in
     * preferences. Example: a schedule time of 30 gives 1800, and the 1800th tick resets the
     * count, turns the schedule off and pauses playback, with no further tick posted.
     */
    private void checkSleepTimer() {
        if (PreferencesManager.isScheduleStatus()) {

            // The stored schedule time must be a whole number of minutes in text form;
            // Integer.parseInt throws otherwise.
            int scheduleTime = Integer.parseInt(PreferencesManager.getScheduleTime()) * 60;
            int countTime = PreferencesManager.getScheduleTimeCounting() + 1;
            if (countTime >= scheduleTime) {

                PreferencesManager.setScheduleTimeCounting(0);
                PreferencesManager.setScheduleStatus(false);
                if (player != null && player.isPlaying()) {
                    togglePlayback();
                }

            } else {
                // If the schedule is switched off in the meantime, the next tick does nothing and
                // the loop ends. The stored count is kept, so re-arming continues from it.
                PreferencesManager.setScheduleTimeCounting(countTime);
                sleepHandler.postDelayed(sleepTask, 1000);
            }
        }
    }

    /**
     * Resuming needs a prepared player, so the call does nothing while a track is preparing or
     * after it failed. The notification is rebuilt after the player changes state, because its
     * play/pause icon is read from isPlaying.
     */
    public void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
            postState(PlaybackState.PAUSE);
            progressHandler.removeCallbacks(progressTask);
            updateNotification();
        } else if (prepared) {
            player.start();
            postState(PlaybackState.RESUME);
            progressHandler.post(progressTask);
            updateNotification();
        }
    }

    /**
     * The chosen track goes out as a CHOOSE_START_PLAY command, returns through onEvent and is
     * started by startTrack, which also recomputes playlistIndex.
     */
    private void playNext() {
        Track track = getNextTrack();
        if (track != null) {
            PlayerCommand command = new PlayerCommand(track, CommandType.CHOOSE_START_PLAY);
            EventBus.getDefault().post(command);
        }
    }

    /**
     * In ordered mode this returns no track at the first row, so the button then has no effect.
     */
    private void playPrevious() {
        Track track = getPreviousTrack();
        if (track != null) {
            PlayerCommand command = new PlayerCommand(track, CommandType.CHOOSE_START_PLAY);
            EventBus.getDefault().post(command);
        }
    }

    /**
     * artwork is cleared first, so a notification built for the new track never shows the previous
     * image. If the load yields no bitmap, the default art stays.
     */
    private void loadArtwork() {
        artwork = null;

        if (!TextUtils.isEmpty(currentTrack.thumbnail)) {

            // The callback may run after another track has started. Its artwork is then dropped,
            // so the notification never shows it for the new track.
            final Track track = currentTrack;
            Ion.with(this).load(currentTrack.thumbnail).withBitmap().asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception exception, Bitmap bitmap) {
                    if (track != currentTrack) return;
                    artwork = bitmap;
                    updateNotification();
                }
            });
        }
    }

    /**
     * Random mode ignores order. Otherwise the index advances only while a following row exists:
     * with three tracks at index 2, null is returned and the index stays 2.
     */
    private Track getNextTrack() {
        if (PreferencesManager.VALUE_SHUFFLE_RANDOM.equals(PreferencesManager.getShuffleMode())) {
            return getRandomTrack();
        } else if (playlist != null && playlistIndex >= 0 && playlistIndex < (playlist.size() - 1)) {
            playlistIndex++;
            return playlist.get(playlistIndex);
        }

        return null;
    }

    /**
     * Example: at index 0, or at -1 after the current track left the playlist, null is returned.
     */
    private Track getPreviousTrack() {
        if (PreferencesManager.VALUE_SHUFFLE_RANDOM.equals(PreferencesManager.getShuffleMode())) {
            return getRandomTrack();
        } else if (playlist != null && playlistIndex > 0 && playlist.size() > playlistIndex) {
            playlistIndex--;
            return playlist.get(playlistIndex);
        }

        return null;
    }

    /**
     * nextInt picks a row from 0 to size minus one, so the current track can be chosen again.
     * playlistIndex is set here, and startTrack later looks it up again.
     */
    private Track getRandomTrack() {
        Track track = null;
        if (playlist != null && !playlist.isEmpty()) {
            playlistIndex = random.nextInt(playlist.size());
            if (playlistIndex != -1) {
                track = playlist.get(playlistIndex);
            }
        }
        return track;
    }

    public void seekTo(int progress) {
        if (progress != 0 && durationSeconds != 0 && prepared) {
            // progress is scaled by whole milliseconds per second. Example: durationMs 245300 and
            // durationSeconds 245 give 1001 ms per second, so progress 60 seeks to 60060 ms; a
            // remote track needs bufferedPosition of at least 60060.
            int durationSeek = durationMs / durationSeconds * progress;
            // remote tracks can only seek inside the buffered part
            if (progress > 0 && durationSeconds > 0 && (bufferedPosition >= durationSeek || !currentTrack.playUrl.startsWith("http"))) {
                player.seekTo(durationSeek);
            }
        }

    }

    /**
     * Rebuilds the whole notification on every call: default art, then the loaded thumbnail, track
     * texts, the four button intents and the play/pause icon. startForeground with the same id
     * replaces the shown notification and keeps the service in the foreground.
     */
    private void updateNotification() {
        RemoteViews views = new RemoteViews(AppApplication.packageName, R.layout.notification);
        RemoteViews bigViews = new RemoteViews(AppApplication.packageName, R.layout.notification_expanded);

        views.setImageViewResource(R.id.notificationIcon, R.mipmap.art_default);
        bigViews.setImageViewResource(R.id.notificationIcon, R.mipmap.art_default);

        if (currentTrack != null) {
            if (!TextUtils.isEmpty(currentTrack.thumbnail) && artwork != null) {
                views.setImageViewBitmap(R.id.notificationIcon, artwork);
                bigViews.setImageViewBitmap(R.id.notificationIcon, artwork);
            }
        }

        if (player != null) {
            if (currentTrack != null) {
                String unknown = getResources().getString(R.string.common_unknown);

                views.setTextViewText(R.id.notificationContentTitle, currentTrack.title);
                // The application-status preference picks the counters on the second line: plays
                // with downloads, or plays with loves.
                if (PreferencesManager.isApplicationStatus()) {
                    views.setTextViewText(R.id.notificationContentText, String.format(
                            getResources().getString(R.string.lbl_notification_play_download_format),
                            AppUtils.formatCount(currentTrack.playTime),
                            AppUtils.formatCount(currentTrack.downloadTime)));
                } else {
                    views.setTextViewText(R.id.notificationContentText, String.format(
                            getResources().getString(R.string.lbl_notification_play_love_format),
                            AppUtils.formatCount(currentTrack.playTime),
                            AppUtils.formatCount(currentTrack.loved)));
                }

                // An empty author shows the common unknown label.
                views.setTextViewText(R.id.notificationSubText, TextUtils.isEmpty(currentTrack.author) ? unknown : currentTrack.author);

                bigViews.setTextViewText(R.id.notificationContentTitle, currentTrack.title);
                if (PreferencesManager.isApplicationStatus()) {
                    bigViews.setTextViewText(R.id.notificationContentText, String.format(
                            getResources().getString(R.string.lbl_notification_play_download_format),
                            AppUtils.formatCount(currentTrack.playTime),
                            AppUtils.formatCount(currentTrack.downloadTime)));
                } else {
                    bigViews.setTextViewText(R.id.notificationContentText, String.format(
                            getResources().getString(R.string.lbl_notification_play_love_format),
                            AppUtils.formatCount(currentTrack.playTime),
                            AppUtils.formatCount(currentTrack.loved)));
                }

                bigViews.setTextViewText(R.id.notificationSubText, !TextUtils.isEmpty(currentTrack.author) ? currentTrack.author : unknown);
            }
        }

        PendingIntent pendingIntentPlayPause = createPendingIntent(this, ACTION_PLAY_PAUSE);
        PendingIntent pendingIntentNext = createPendingIntent(this, ACTION_NEXT);
        PendingIntent pendingIntentPrev = createPendingIntent(this, ACTION_PREV);
        PendingIntent pendingIntentClose = createPendingIntent(this, ACTION_CLOSE);

        views.setOnClickPendingIntent(R.id.notificationPause, pendingIntentPlayPause);
        views.setOnClickPendingIntent(R.id.notificationSkipPrevious, pendingIntentPrev);
        views.setOnClickPendingIntent(R.id.notificationSkipNext, pendingIntentNext);
        views.setOnClickPendingIntent(R.id.notificationStop, pendingIntentClose);

        bigViews.setOnClickPendingIntent(R.id.notificationPause, pendingIntentPlayPause);
        bigViews.setOnClickPendingIntent(R.id.notificationSkipPrevious, pendingIntentPrev);
        bigViews.setOnClickPendingIntent(R.id.notificationSkipNext, pendingIntentNext);
        bigViews.setOnClickPendingIntent(R.id.notificationStop, pendingIntentClose);

        // The icon shows pause only while playing, and play otherwise, including while a track
        // prepares or after an error.
        if (player != null && !released && player.isPlaying()) {
            views.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_pause);
            bigViews.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_pause);
        } else {
            views.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_play);
            bigViews.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_play);
        }

        // Tapping the notification opens PlayerActivity on top of its declared parent stack, so
        // Back leads to the parent activity.
        Intent i = new Intent(this, PlayerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(PlayerActivity.class);
        taskStackBuilder.addNextIntent(i);

        PendingIntent notifyIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // DEFAULT_ALL could alert on every rebuild; setOnlyAlertOnce limits that to the first time
        // the notification appears, and setOngoing keeps the user from swiping it away.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification_small)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(notifyIntent)
                .build();

        // The custom layouts are set on the built notification directly; the expanded layout needs
        // API 16 or later.
        notification.contentView = views;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = bigViews;
        }

        startForeground(1, notification);
    }

    /**
     * All four intents use request code 0. They stay separate because their actions differ, and
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent for each action.
     */
    private PendingIntent createPendingIntent(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void startTrack(PlayerCommand command) {

        if (prepareTask != null) {
            prepareTask.cancel(true);
            prepareTask = null;
        }

        currentTrack = command.track;

        // Only tracks whose playUrl starts with http raise their play count and are added to the
        // history table, once per id; local files skip both.
        if (currentTrack.playUrl.startsWith("http")) {
            AppUtils.updateTrackAttribute(this, currentTrack, "playTime");
            long histories = DatabaseManager.getInstance().countRows(
                    "Table_Histories",
                    "objectId=?",
                    new String[]{command.track.id});

            if (histories < 1) {
                ContentValues values = command.track.toContentValues();
                values.put("createdAt", System.currentTimeMillis());
                DatabaseManager.getInstance().insert("Table_Histories", values);
            }
        }

        // A queue in the command replaces the playlist; without one, the current list is kept.
        if (command.queue != null) {
            playlist.clear();
            playlist.addAll(command.queue);
        }

        // -1 when the track is not in the playlist, which disables ordered next and previous.
        playlistIndex = playlist.indexOf(currentTrack);

        prepareFailed = false;
        bufferComplete = false;

        progressHandler.removeCallbacks(progressTask);
        durationSeconds = 0;
        positionMs = 0;
        durationMs = 0;

        // Both branches rebuild the notification, which makes the service a foreground service
        // before preparation starts.
        if (!serviceStarted) {
            updateNotification();
            serviceStarted = true;
        } else {
            updateNotification();
        }

        // Reset, setDataSource and prepareAsync run off the main thread. The previous task is
        // cancelled first, so rapid track changes do not stack preparations. The listeners set in
        // initPlayer still fire on the thread that created the player. prepared is cleared here,
        // on that thread, so a toggle while the task resets the player does not start it.
        final boolean wasPrepared = prepared;
        prepared = false;
        prepareTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // stop is only called on a player that was prepared, since MediaPlayer allows
                    // stop only after preparation; reset works from any state.
                    if (wasPrepared) {
                        player.stop();
                        player.reset();
                    } else {
                        player.reset();
                    }
                    prepared = false;
                    player.setDataSource(currentTrack.playUrl);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepareAsync();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return null;
            }
        }.execute();
        // START_PREPARE and the artwork request go out at once, without waiting for the background
        // reset.
        postState(PlaybackState.START_PREPARE);
        loadArtwork();
    }

    /**
     * Each call also posts a sticky PlayerSnapshot. EventBus keeps the latest sticky event per
     * type, so a subscriber that registers later gets the current track, event and playlist at
     * once. PREPARE_SUCCESS carries the duration; PAUSE, BUFF and PLAYING_INFO carry position,
     * duration and buffer data; other states carry only the state.
     */
    private void postState(PlaybackState state) {
        PlaybackEvent event = new PlaybackEvent(state);
        switch (state) {
            case PREPARE_SUCCESS:
                event.durationText = durationText;
                event.duration = durationSeconds;
                break;
            case PAUSE:
            case BUFF:
            case PLAYING_INFO:
                positionText = formatTime(positionMs);
                event.durationMs = durationMs;
                event.positionText = positionText;
                // Integer division truncates: 61999 ms gives 61 seconds.
                event.positionSeconds = (positionMs / 1000);
                event.durationText = durationText;
                event.duration = durationSeconds;
                event.bufferedSeconds = bufferedSeconds;
                // These states query isPlaying, which needs an unreleased player.
                event.playing = player.isPlaying();
                break;
            default:
                break;
        }

        EventBus.getDefault().post(event);
        EventBus.getDefault().postSticky(new PlayerSnapshot(currentTrack, event, playlist));
    }

    /**
     * Example: 245300 ms gives 4 minutes and 5 seconds, "04:05"; when the value is durationMs it
     * also sets durationSeconds to 245. Minutes of 100 or more print with all their digits.
     */
    private String formatTime(int time) {
        String output = "";
        int min = time / 60000;
        int sec = (time - min * 60000) / 1000;

        if (time == durationMs) durationSeconds = min * 60 + sec;

        // in repeat-one mode jump back to the start shortly before the end
        if ((durationMs - time > 0) &&
                ((durationMs - time) <= 2000) &&
                PreferencesManager.VALUE_SHUFFLE_REPEAT_ONE.equals(PreferencesManager.getShuffleMode()))
            player.seekTo(0);

        output = min >= 10 ? output + min + ":" : output + "0" + min + ":";
        output = sec >= 10 ? output + sec : output + "0" + sec;
        return output;
    }

    /**
     * Reschedules itself before posting, so the loop only ends through removeCallbacks in
     * togglePlayback, onRinging, stopPlayback, startTrack or onDestroy.
     */
    private void updateProgress() {
        positionMs = player.getCurrentPosition();

        progressHandler.postDelayed(progressTask, 1000);
        postState(PlaybackState.PLAYING_INFO);

    }
}
