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

import com.b.a.b.f;
import com.b.b.k;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.SyncData;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.ApiUtils;
import com.gartadex.app.djmix.vip.utils.AppPreferences;
import com.gartadex.app.djmix.vip.utils.NetworkUtils;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.google.a.e;

/**
 * Shows the tracks stored for one playlist, keyed locally by playlistId and remotely by
 * playlistObjectId. loadPlaylist must be called before either id is meaningful.
 */
public class PlaylistDetailFragment extends TrackListFragment {
    private int playlistId;
    private String playlistObjectId;

    /**
     * Sync playlist detail
     */
    private void syncPlaylistDetail() {
        final String syncStatus = AppPreferences.getPlaylistDetailStatus();

        // Fetches only when a user id is set, the network is up, and this playlist's object id is
        // not yet in the stored sync status. The check is a substring match, so an id contained in
        // another recorded id also counts as synced.
        if (!TextUtils.isEmpty(AppPreferences.getUserId()) &&
            NetworkUtils.isNetworkAvailable(getContext()) &&
            (TextUtils.isEmpty(syncStatus) || !syncStatus.contains(playlistObjectId))) {
            k.a(getContext()).b("GET", ApiUtils.getUserPlaylistDetailUrl(getContext(), playlistObjectId)).a().a(new f<e>() {
                @Override
                public void a(Exception e, e result) {
                    // Bails out silently on any error, on a missing result, or when "success" is
                    // false. Nothing is recorded, so the next call tries again.
                    if (e == null && result != null && result.b("success").e() && result.b("result") != null) {
                        //Get result
                        e resultObject = result.b("result").j();
                        // A result without "song_ids" leaves the sync status unset, so the fetch
                        // repeats on later loads.
                        if (resultObject != null && resultObject.a("song_ids")) {
                            com.google.a.a_2 songIds = resultObject.b("song_ids").k();

                            //Load data from results
                            for (int i = 0; i < songIds.a(); i++) {
                                e song = songIds.a(i).j();

                                // Each row carries both ids: sync_id ties it to the remote
                                // playlist, playlistId to the local query in queryCursor.
                                ContentValues values = new Track(song).toContentValues();
                                values.put("sync_id", playlistObjectId);
                                values.put("playlistId", playlistId);

                                //Insert into database
                                DatabaseManager.getInstance().insert("Table_Playlist_Detail", values);
                            }
                            //Update status
                            AppPreferences.setPlaylistDetailStatus(playlistObjectId);

                            //Reload track list
                            loadTracks();

                            //Update data
                            recyclerView.getAdapter().c();
                        }
                    }
                }
            });
        }
    }

    private static String getTrackColumns() {
        return "objectId,title,author,thumb,link_play";
    }

    /**
     * Loads cached rows first so the list shows immediately, then syncs in the background. Callers
     * must pass matching local and remote ids.
     */
    public void loadPlaylist(int playlistId, String playlistObjectId) {
        this.playlistId = playlistId;
        this.playlistObjectId = playlistObjectId;

        //Load data
        loadTracks();
        // The adapter is refreshed only when rows exist. An empty cache waits for the sync
        // callback to refresh.
        if (tracks.size() > 0) {
            recyclerView.getAdapter().c();
        }

        //Sync
        syncPlaylistDetail();
    }

    @Override
    protected Cursor queryCursor() {
        //Query Data from DB
        String query = "SELECT " + getTrackColumns() + " FROM Table_Playlist_Detail WHERE playlistId = " + playlistId;

        return DatabaseManager.getInstance().rawQuery(query, (String[]) null);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_playlist_detail_item;
    }

    /**
     * Removes the row locally first. A remote delete is queued only if at least one row was
     * actually removed.
     */
    @Override
    protected void deleteTrack(int position) {
        Track track = tracks.get(position);

        String[] whereArgs = new String[]{track.id, String.valueOf(playlistId)};

        if (DatabaseManager.getInstance().delete("Table_Playlist_Detail", "objectId = ? AND playlistId = ?", whereArgs) > 0) {
            //Create params
            e params = new e();
            params.a("user_id", AppPreferences.getUserId());
            params.a("playlist_objectId", playlistObjectId);
            params.a("song_id", track.id);
            // is_new is false, so the entry refers to a song already on the server.
            params.a("is_new", false);
            String param = params.toString();

            //Mark delete
            SyncData syncData = new SyncData("sync_type_playlist_detail", "sync_action_delete", "sync_status_pending", param);
            // The pending SyncData row is the durable record. The service only drains it, so a
            // skipped start leaves the delete queued for a later run.
            long insertId = syncData.save();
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
        recyclerView.setAdapter(new TrackAdapter());

        return view;
    }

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
        // The true flag on Delete and Play presumably marks selection-dependent buttons. Passing
        // -1 means act on the current selection, not a single position.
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

        header.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSelectionMode();
            }
        });
    }
}
