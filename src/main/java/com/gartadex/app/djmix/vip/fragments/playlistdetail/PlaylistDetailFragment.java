/*
 * Shows the tracks stored on the device for one playlist, fills that local list from the server
 * once per playlist, and queues track deletions for a background sync service. A caller first
 * hands over the local and server ids through loadPlaylist, which loads the stored rows, redraws,
 * and then starts the server fetch. The fetch callback writes new songs into the same local table
 * that queryCursor reads, then reloads the list. Deleting a row removes it locally and saves a
 * pending sync record that SyncService later sends to the server.
 */
package com.gartadex.app.djmix.vip.fragments.playlistdetail;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.google.gson.JsonObject;

/**
 * Both ids stay at their defaults until loadPlaylist sets them, so until then the local query
 * filters on playlistId 0.
 */
public class PlaylistDetailFragment extends TrackListFragment {
    private int playlistId;
    private String playlistObjectId;

    /**
     * Sync playlist detail
     */
    private void syncPlaylistDetail() {
        // Read once before the request, so the check below uses the status as it was when the
        // fetch was decided.
        final String syncStatus = PreferencesManager.getPlaylistDetailStatus();

        // Fetches only when a user id is set, the playlist has reached the server (it has an object
        // id), the network is up, and this playlist's object id is
        // not yet in the stored sync status. The check is a substring match, so an id contained in
        // another recorded id also counts as synced.
        if (!TextUtils.isEmpty(PreferencesManager.getUserId()) && !TextUtils.isEmpty(playlistObjectId) &&
            AppUtils.isNetworkAvailable(getContext()) &&
            (TextUtils.isEmpty(syncStatus) || !syncStatus.contains(playlistObjectId))) {
            // The request is asynchronous; the callback runs later, possibly after the fragment's
            // view is gone.
            Ion.with(getContext()).load("GET", WebServiceUrls.getUserPlaylistDetailUrl(getContext(), playlistObjectId)).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // The body is used only when the request raised no error, success is true and
                    // a result object is present; otherwise nothing is stored and no status is
                    // recorded.
                    if (e == null && result != null && result.get("success").getAsBoolean() && result.get("result") != null) {
                        //Get result
                        JsonObject resultObject = result.get("result").getAsJsonObject();
                        if (resultObject != null && resultObject.has("song_ids")) {
                            // Each entry is a full song object rather than a bare id, since a
                            // Track is built from it directly.
                            com.google.gson.JsonArray songIds = resultObject.get("song_ids").getAsJsonArray();

                            //Load data from results
                            for (int i = 0; i < songIds.size(); i++) {
                                JsonObject song = songIds.get(i).getAsJsonObject();
                                Track track = new Track(song);
                                // A song already stored for this playlist is skipped.
                                if (DatabaseManager.getInstance().isTrackInPlaylist(playlistId, track.id)) {
                                    continue;
                                }

                                // Tagging the row with playlistId is what lets queryCursor find
                                // it; sync_id ties it to the server playlist.
                                ContentValues values = track.toContentValues();
                                values.put("sync_id", playlistObjectId);
                                values.put("playlistId", playlistId);

                                //Insert into database
                                DatabaseManager.getInstance().insert("Table_Playlist_Detail", values);
                            }
                            //Update status
                            PreferencesManager.setPlaylistDetailStatus(playlistObjectId);
                            // The status is saved before this check, so a response that arrives
                            // after the view is destroyed still counts as synced and is not
                            // fetched again.
                            if (getView() == null) return;

                            //Reload track list
                            loadTracks();

                            //Update data
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * The same column list is used for every playlist query, so any field the list reads must be
     * named here.
     */
    private static String getTrackColumns() {
        return "objectId,title,author,thumb,link_play";
    }

    /**
     * Needs recyclerView, which onCreateView assigns, so it must be called after the view exists.
     */
    public void loadPlaylist(int playlistId, String playlistObjectId) {
        this.playlistId = playlistId;
        this.playlistObjectId = playlistObjectId;

        //Load data
        loadTracks();
        // An empty local result skips the redraw; the server fetch below may still fill the list.
        if (tracks.size() > 0) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        //Sync
        syncPlaylistDetail();
    }

    @Override
    protected Cursor queryCursor() {
        //Query Data from DB
        String query = "SELECT " + getTrackColumns() + " FROM Table_Playlist_Detail WHERE playlistId = " + playlistId;

        return DatabaseManager.getInstance().rawQuery(query, null);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_playlist_detail_item;
    }

    @Override
    protected void deleteTrack(int position) {
        // position indexes the tracks list as currently loaded.
        Track track = tracks.get(position);

        String[] whereArgs = new String[]{track.id, String.valueOf(playlistId)};

        // Both conditions are needed because the same song can belong to several playlists; the
        // server is told only when a local row was actually removed.
        if (DatabaseManager.getInstance().delete("Table_Playlist_Detail", "objectId = ? AND playlistId = ?", whereArgs) > 0) {
            //Create params
            JsonObject params = new JsonObject();
            params.addProperty("user_id", PreferencesManager.getUserId());
            params.addProperty("playlist_objectId", playlistObjectId);
            params.addProperty("song_id", track.id);
            // is_new false marks a playlist already on the server, in contrast to one created
            // locally.
            params.addProperty("is_new", false);
            String param = params.toString();

            //Mark delete
            SyncItem syncData = new SyncItem("sync_type_playlist_detail", "sync_action_delete", "sync_status_pending", param);
            // The pending SyncItem row is the durable record. The service only drains it, so a
            // skipped start leaves the delete queued for a later run.
            long insertId = syncData.save();
            // A non-positive id means the record was not saved, so the service is not started.
            if (insertId > 0) {
                //Start service
                if (getActivity() != null && !TextUtils.isEmpty(playlistObjectId)) {

                    Intent intent = new Intent(getActivity(), SyncService.class);
                    getActivity().startService(intent);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_playlist_detail, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter is attached here, which is why loadPlaylist and the sync callback can call
        // getAdapter() only after this method has run.
        recyclerView.setAdapter(new TrackAdapter());

        return view;
    }

    /**
     * The header works as a selection toolbar: selectButton enters selection mode, Cancel leaves
     * it, All selects every row, and Delete and Play pass -1 instead of a row position.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Load tracks
        loadTracks();

        //Setup header
        header = (DynamicAddButtonHeader) view.findViewById(R.id.dynamicHeader);
        header.addButton(R.string.common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectionMode();
            }
        });
        header.addButton(R.string.common_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(-1);
            }
        }, true);

        header.addButton(R.string.common_play, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(-1);
            }
        }, true);

        header.addButton(R.string.common_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });

        header.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSelectionMode();
            }
        });
    }
}
