/*
 * Queues tracks handed in by start intents and downloads them one at a time into app-private
 * storage, recording each one in Table_Download. onStartCommand appends a track to pendingTracks,
 * creates its row (plus a sync record for a logged-in user) and starts the queue if it is idle.
 * downloadNext takes the head, marks its row, streams the file with Ion and, from the completion
 * callback, calls itself for the next track. The queue, the downloading flag and one notification
 * builder posted under id 2 are shared by these steps, so each notify replaces the last one.
 * initialize must run in onCreate before any start command uses them.
 */
package com.gartadex.app.djmix.vip.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.LinkedList;

public class DownloadService extends Service {

    /**
     * FIFO of waiting tracks: appended at the tail in onStartCommand and polled from the head by
     * downloadNext.
     */
    private LinkedList<Track> pendingTracks;

    /**
     * Set true when downloadNext starts a track; onStartCommand only calls downloadNext while it
     * is false, so a second start adds to the queue instead of opening a parallel download.
     */
    private boolean downloading;

    private DatabaseManager database;

    private NotificationManager notificationManager;

    /**
     * Reused for every notification; progress, error and completion each change its text and bar,
     * so anything set earlier persists unless overwritten, as with the content info percentage.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients get no binder and the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; that case, like
        // an intent without EXTRA_TRACK, just stops the service.
        if (intent == null) {
            stopSelf();
        } else {
            Track track = intent.getParcelableExtra("EXTRA_TRACK");
            if (track == null) {
                stopSelf();
            } else {
                // Queued before any database work, so the track is downloaded even if it already
                // has a row.
                pendingTracks.add(track);
                AppUtils.updateTrackAttribute(this, track, "downloadTime");
                // Stays -1 when a row for this objectId already exists, which also skips the sync
                // record below; a re-requested track therefore gets no second row or sync item.
                long downloadId = -1;
                String[] whereArgs = {track.id};
                if (DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", whereArgs) < 1) {
                    ContentValues values = new ContentValues();
                    values.put("objectId", track.id);
                    values.put("thumb", track.thumbnail);
                    values.put("link_play", track.playUrl);
                    values.put("author", track.author);
                    values.put("title", track.title);
                    values.put("status", "pending");
                    values.put("createdAt", System.currentTimeMillis());
                    downloadId = database.insert("Table_Download", values);
                }
                // The sync item links back to the new row through downloadId and carries both ids
                // as JSON, e.g. user "u1" and track "42" give {"user_id":"u1","song_id":"42"}.
                if (!TextUtils.isEmpty(PreferencesManager.getUserId()) && downloadId > -1) {
                    JsonObject wrapper = new JsonObject();
                    wrapper.addProperty("user_id", PreferencesManager.getUserId());
                    wrapper.addProperty("song_id", track.id);
                    String extraData = wrapper.toString();
                    SyncItem sync = new SyncItem("sync_type_download", "sync_action_create",
                            "sync_status_pending", extraData, "Table_Download", downloadId);
                    sync.save();
                }
                // Started on every accepted request, whether or not a sync item was saved.
                startService(new Intent(this, SyncService.class));
                if (!downloading) {
                    downloadNext();
                }
            }
        }
        return START_STICKY;
    }

    private void initialize() {
        pendingTracks = new LinkedList<>();
        downloading = false;
        database = DatabaseManager.getInstance();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.msg_download_progress))
                .setSmallIcon(R.mipmap.ic_notification_small);
    }

    /**
     * e.g. title "A/B" and id "7" give A_B_7.mp3 where the separator is '/'.
     */
    private File getTrackFile(Track track) {
        // The track id follows the title, so two tracks with the same title keep their own files;
        // separators are replaced so the file stays directly inside getFilesDir().
        String fileName = (track.title + "_" + track.id + ".mp3").replace(File.separatorChar, '_');
        return new File(getFilesDir(), fileName);
    }

    private void downloadNext() {
        // pollFirst returns null on an empty queue instead of throwing, which is how the end of
        // the queue is detected.
        final Track track = pendingTracks.pollFirst();
        // Also reached after the last track finishes or fails; this posts the error text with the
        // bar cleared and stops the service.
        if (track == null) {
            notificationBuilder.setContentText(getResources().getString(R.string.msg_download_error)).setProgress(0, 0, false);
            notificationManager.notify(2, notificationBuilder.build());
            stopSelf();
        } else {
            downloading = true;
            ContentValues values = new ContentValues();
            values.put("status", "downloading");
            String[] whereArgs = { track.id };
            // The row moves to "downloading" before the request starts, so readers of the table
            // see that status during the transfer.
            database.update("Table_Download", values, "objectId=?", whereArgs);
            Ion
                    .with(this)
                    .load(track.playUrl)
                    .progress(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    // Integer percentage of bytes received; with no length from the
                                    // server (total 0 or below) it stays 0.
                                    int percent = total > 0 ? (int) (downloaded / (float) total * 100) : 0;
                                    // The text is set again, as a finished track's text may stand.
                                    notificationBuilder.setContentText(getResources().getString(R.string.msg_download_progress));
                                    notificationBuilder.setContentInfo(percent + "%").setProgress(100, percent, false);
                                    notificationManager.notify(2, notificationBuilder.build());
                                    // Broadcast progress only at the start and at every 10% step below completion
                                    if (percent == 0 || percent % 10 == 0 && percent < 100) {
                                        Intent intent = new Intent("ACTION_PERCENT");
                                        intent.putExtra("objectId", track.id);
                                        intent.putExtra("EXTRA_PERCENT", percent);
                                        sendBroadcast(intent);
                                    }
                                }
                            }
                    )
                    .write(getTrackFile(track))
                    .setCallback(new FutureCallback<File>() {

                        @Override
                        public void onCompleted(Exception e, File file) {
                            // Either an exception or a missing file counts as failure.
                            if (e != null || file == null) {
                                notificationBuilder.setContentText(getResources().getString(R.string.msg_download_error)).setProgress(0, 0, false);
                                notificationManager.notify(2, notificationBuilder.build());
                                // A failed track is dropped rather than retried; its row goes back
                                // to "pending" and the queue moves on.
                                ContentValues values = new ContentValues();
                                values.put("status", "pending");
                                database.update("Table_Download", values, "objectId=?", new String[]{track.id});
                                downloadNext();
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("status", "download_success");
                                // link_play is overwritten with the local path, so the row now
                                // points at the stored file instead of the remote URL.
                                values.put("link_play", file.getAbsolutePath());
                                String[] whereArgs = { track.id };
                                database.update("Table_Download", values, "objectId=?", whereArgs);
                                // The 100 that the progress broadcasts leave out is sent here,
                                // after the row is marked download_success.
                                Intent intent = new Intent("ACTION_PERCENT");
                                intent.putExtra("objectId", track.id);
                                intent.putExtra("EXTRA_PERCENT", 100);
                                sendBroadcast(intent);
                                // The queue advances even when the row was deleted meanwhile.
                                downloadNext();
                                // This runs after downloadNext has already started the next track,
                                // so the "complete" text replaces the progress text of the new
                                // download until its first progress callback sets it back.
                                notificationBuilder.setContentText(getResources().getString(R.string.msg_download_complete)).setProgress(0, 0, false);
                                notificationManager.notify(2, notificationBuilder.build());
                            }
                        }
                    });
        }
    }
}
