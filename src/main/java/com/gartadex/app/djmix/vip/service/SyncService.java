/*
 * Sends locally recorded changes (rows of Table_Sync) to the server one at a time, oldest first,
 * and deletes each row once the server accepts it. onStartCommand calls loadPendingTasks, which
 * moves pending rows into the in-memory queue and, on the first load, starts the chain in
 * processNext. processNext takes the head and picks a handler by type; the handler picks URL and
 * HTTP method by action, and sendRequest sends the row's data and calls processNext again from its
 * callback. Failed requests put the row back to pending, and an empty queue or missing network
 * stops the service.
 */
package com.gartadex.app.djmix.vip.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.google.gson.JsonObject;

import java.util.LinkedList;

/**
 * Service xử lý các nghiệp vụ liên quan tới việc Sync với server, sync vào sqlite local
 */
public class SyncService extends Service {
    /**
     * Rows loaded from Table_Sync and not yet sent; processNext removes the head before sending
     * it, so the item in flight is no longer in here.
     */
    private LinkedList<SyncItem> queue;
    /**
     * Set by the first load and never cleared here, so later start commands only append to the
     * queue while the running chain keeps draining it.
     */
    private boolean started = false;

    /**
     * Resets the matching Table_Sync rows to pending so a later load picks them up again; the
     * returned value is what DatabaseManager.update gives back, which sendRequest logs as the
     * updated row count.
     */
    private int updatePendingStatus(String whereClause, String[] whereArgs) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", "sync_status_pending");

        return DatabaseManager.getInstance().update("Table_Sync", contentValues, whereClause, whereArgs);
    }

    private void loadPendingTasks() {
        synchronized (queue) {
            // Only pending rows are read, in createdAt order, so changes go to the server in the
            // order they were recorded.
            Cursor cursor = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Sync WHERE sync_status=? ORDER BY createdAt ASC", new String[]{"sync_status_pending"});
            ContentValues contentValues = new ContentValues();
            contentValues.put("sync_status", "sync_status_syncing");
            // Both branches close the cursor; a null cursor or an empty result leaves the queue as
            // it was.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SyncItem syncItem = new SyncItem(cursor);
                    queue.add(syncItem);
                    // Each queued row is marked syncing so a later start command does not load it
                    // into the queue a second time. onDestroy puts any rows still queued back to
                    // pending, and onCreate those that a killed process left syncing.
                    DatabaseManager.getInstance().update("Table_Sync", contentValues, "_id=?", new String[]{String.valueOf(syncItem.id)});
                } while (cursor.moveToNext());
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            // processNext runs while the queue lock is held, but that covers only its synchronous
            // part; each request completes later in a callback.
            if (!started) {
                started = true;
                processNext();
            }
        }
    }

    /**
     * Create maps to POST and delete to DELETE; any other action leaves url and method as empty
     * strings when sendRequest is called.
     */
    private void handleDownload(final SyncItem syncItem) {
        String url = "";
        String method = "";
        if ("sync_action_create".equals(syncItem.action)) {
            url = WebServiceUrls.getCreateDownloadUrl(this);
            method = "POST";
        } else if ("sync_action_delete".equals(syncItem.action)) {
            url = WebServiceUrls.getRemoveDownloadUrl(this);
            method = "DELETE";
        }

        sendRequest(method, url, syncItem);
    }

    private void sendRequest(String method, final String url, final SyncItem syncItem) {
        // Shared by every status update and the final delete for this item, keyed by the row's
        // _id.
        final String[] idWhere = new String[]{String.valueOf(syncItem.id)};
        // Without network only this item is reset here; stopSelf ends the service, and onDestroy
        // then resets everything still in the queue.
        if (!AppUtils.isNetworkAvailable(this)) {
            int updatedRows = updatePendingStatus("_id=?", idWhere);

            Log.d("Service", "Update pending status: " + updatedRows);
            stopSelf();
        } else {
            Ion.with(this).load(method, url).setStringBody(syncItem.data)
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    // A transport error or a missing JSON body counts as failure: the row goes
                    // back to pending and the next item is tried, so one failing item does not
                    // block the rest.
                    if (e != null || jsonObject == null) {
                        updatePendingStatus("_id=?", idWhere);
                        processNext();
                    } else if (!jsonObject.has("success") || !jsonObject.get("success").getAsBoolean()) {
                        updatePendingStatus("_id=?", idWhere);
                        processNext();
                    } else {
                        // Check các playlist mới tạo, cập nhật sync_data của các item trong sync table theo server id
                        if ("sync_type_playlist".equals(syncItem.type) && "sync_action_create".equals(syncItem.action)) {
                            ContentValues contentValues = new ContentValues();
                            // The server id is read from result._id in the response.
                            String newId = jsonObject.get("result").getAsJsonObject().get("_id").getAsString();
                            contentValues.put("sync_id", newId);
                            // Cập nhật sync_id của playlist vừa được tạo trên server vào các object dữ liệu bên trong bảng playlist
                            DatabaseManager.getInstance().update(syncItem.refTable, contentValues, "_id=?", new String[]{String.valueOf(syncItem.refId)});

                            // Cập nhật tất cả playlist detail có playlistId bằng playlist vừa tạo
                            DatabaseManager.getInstance().update("Table_Playlist_Detail", contentValues, "playlistId=?", new String[]{String.valueOf(syncItem.refId)});

                            // Selects sync rows for Table_Playlist_Detail whose sync_ref_id equals
                            // the playlist's local id.
                            Cursor cursor = DatabaseManager.getInstance().query("Table_Sync", null, "sync_ref_id=? AND sync_ref_table=?", new String[]{String.valueOf(syncItem.refId), "Table_Playlist_Detail"}, null, null, null, null);
                            // Query playlist detail sync item, update dữ liệu bên trong table Sync
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    SyncItem detailSync = new SyncItem(cursor);
                                    final String oldData = detailSync.data;
                                    // Every literal null in the payload text is replaced by the
                                    // quoted server id, e.g. {"playlistId":null,"tracks":[]} with
                                    // id a1 becomes {"playlistId":"a1","tracks":[]}; any other
                                    // null in that text is replaced as well.
                                    final String newData = oldData.replace("null", "\"" + newId + "\"");
                                    ContentValues detailValues = new ContentValues();
                                    detailValues.put("sync_data", newData);

                                    DatabaseManager.getInstance().update("Table_Sync", detailValues, "_id=?", new String[]{String.valueOf(detailSync.id)});
                                    // Items already in the queue are sent with the new payload too.
                                    for (SyncItem queued : queue) {
                                        if (queued.id == detailSync.id) queued.data = newData;
                                    }
                                } while (cursor.moveToNext());
                                cursor.close();
                            } else if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // The row is deleted only after the fix-ups above, so if the process dies
                        // before this point the row stays in the table for a later run.
                        DatabaseManager.getInstance().delete("Table_Sync", "_id=?", idWhere);
                        processNext();
                    }
                }
            });
        }
    }

    /**
     * Called once by the first load and then after every finished request; an empty queue ends the
     * chain with stopSelf.
     */
    private void processNext() {
        SyncItem syncItem = queue.pollFirst();
        if (syncItem == null) {
            stopSelf();
        } else if ("sync_type_download".equals(syncItem.type)) {
            handleDownload(syncItem);
        } else if ("sync_type_favorite".equals(syncItem.type)) {
            handleFavorite(syncItem);
        } else if ("sync_type_playlist".equals(syncItem.type)) {
            handlePlaylist(syncItem);
        } else if ("sync_type_playlist_detail".equals(syncItem.type)) {
            handlePlaylistDetail(syncItem);
        }
    }

    private void handleFavorite(SyncItem syncItem) {
        String url = "";
        String method = "";
        if ("sync_action_create".equals(syncItem.action)) {
            url = WebServiceUrls.getCreateFavoriteUrl(this);
            method = "POST";
        } else if ("sync_action_delete".equals(syncItem.action)) {
            url = WebServiceUrls.getRemoveFavoriteUrl(this);
            method = "DELETE";
        }
        sendRequest(method, url, syncItem);
    }

    /**
     * Playlists also accept the update action, sent as PUT to the edit URL.
     */
    private void handlePlaylist(SyncItem syncItem) {
        String url = "";
        String method = "";
        if ("sync_action_create".equals(syncItem.action)) {
            url = WebServiceUrls.getCreatePlaylistUrl(this);
            method = "POST";
        } else if ("sync_action_delete".equals(syncItem.action)) {
            url = WebServiceUrls.getRemovePlaylistUrl(this);
            method = "DELETE";
        } else if ("sync_action_update".equals(syncItem.action)) {
            url = WebServiceUrls.getEditPlaylistUrl(this);
            method = "PUT";
        }
        sendRequest(method, url, syncItem);
    }

    /**
     * Detail rows are always sent as PUT to the edit URL, whatever their action.
     */
    private void handlePlaylistDetail(SyncItem syncItem) {
        sendRequest("PUT", WebServiceUrls.getEditPlaylistDetailUrl(this), syncItem);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue must exist before any start command, since loadPendingTasks locks on it.
        queue = new LinkedList<>();
        // A new instance has nothing queued, so rows still marked syncing were left by a process
        // killed before onDestroy ran; they go back to pending for this run to load.
        updatePendingStatus("sync_status=?", new String[]{"sync_status_syncing"});
    }

    @Override
    public void onDestroy() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", "sync_status_pending");

        // Each item still queued was marked syncing by the load, so it is returned to pending here
        // for the next run to load.
        while (true) {
            SyncItem syncItem = queue.pollFirst();
            if (syncItem == null) {
                break;
            }

            DatabaseManager.getInstance().update("Table_Sync", contentValues, "_id=?", new String[]{String.valueOf(syncItem.id)});
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadPendingTasks();
        // START_STICKY asks the system to recreate the service after killing it; the restart calls
        // onStartCommand again, which reloads the pending rows.
        return Service.START_STICKY;
    }
}
