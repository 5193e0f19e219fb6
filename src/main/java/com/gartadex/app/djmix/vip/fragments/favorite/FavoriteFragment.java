/*
 * Lists the tracks stored in Table_Favorites using the base TrackAdapter, with the same header
 * selection buttons as the download list. Play, add-to-playing and selection come from the base
 * class. Download and add-to-playlist send the chosen track to DownloadService and
 * AddToPlaylistActivity. Deleting removes the row and, for a signed-in user, queues a pending
 * favorite-delete sync item. The first time the view is created for a signed-in user with network,
 * server favorites are fetched once and missing ones inserted, and a preference flag stops the
 * fetch from repeating.
 */
package com.gartadex.app.djmix.vip.fragments.favorite;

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
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.google.gson.JsonObject;

public class FavoriteFragment extends TrackListFragment {

    /**
     * This list selects cateId where the download list selects status.
     */
    private String getTrackColumns() {
        return "objectId,title,author,thumb,cateId,link_play";
    }

    /**
     * Passes the whole track to DownloadService. Nothing happens while the fragment is detached,
     * since getActivity() is then null.
     */
    @Override
    protected void download(int position) {
        if (getActivity() != null) {
            AppUtils.showToast(getActivity(), R.string.msg_download_start);
            Intent intent = new Intent(getActivity(), DownloadService.class);
            intent.putExtra("EXTRA_TRACK", tracks.get(position));
            getActivity().startService(intent);
        }
    }

    @Override
    protected void addToPlaylist(int position) {
        Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
        intent.putExtra("PARAM_TRACK", tracks.get(position));
        startActivityForResult(intent, 1509);
    }

    @Override
    protected Cursor queryCursor() {
        // There is no ORDER BY, so rows come in whatever order SQLite returns them, and positions
        // follow that order.
        String query = "SELECT " + getTrackColumns() + " FROM Table_Favorites";
        return DatabaseManager.getInstance().rawQuery(query, null);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_favorite_item;
    }

    /**
     * Removes only the Table_Favorites row matched by objectId; no file is touched. For a stored
     * user id, a pending favorite-delete sync item with user_id and song_id is then saved.
     */
    @Override
    protected void deleteTrack(int position) {
        String[] whereArgs = new String[] {tracks.get(position).id + ""};
        DatabaseManager.getInstance().delete("Table_Favorites", "objectId = ?", whereArgs);
        if (!TextUtils.isEmpty(PreferencesManager.getUserId())) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("user_id", PreferencesManager.getUserId());
            jsonObject.addProperty("song_id", tracks.get(position).id);
            String jsonStr = jsonObject.toString();
            SyncItem syncObj = new SyncItem("sync_type_favorite", "sync_action_delete", "sync_status_pending",
                    jsonStr);
            // SyncService starts only when save() returns a positive value and the fragment is
            // attached.
            if (syncObj.save() > 0 && getActivity() != null) {
                Intent intent = new Intent(getActivity(), SyncService.class);
                getActivity().startService(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        // The plain TrackAdapter is used, so rows here show no download progress.
        recyclerView.setAdapter(new TrackAdapter());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
                // Delete and Play pass -1 in place of a row position.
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
        setHeaderTitle(tracks.size() + getResources().getString(R.string.common_tracks));

        // Runs only with a stored user id, a network, and the favorite-status flag unset. The flag
        // is set only after a successful reply, so a failure means another try the next time the
        // view is created.
        if (!TextUtils.isEmpty(PreferencesManager.getUserId()) && AppUtils.isNetworkAvailable(getContext())
                && !PreferencesManager.isGetUserFavoriteStatus()) {
            String url = WebServiceUrls.getUserFavoriteUrl(getContext());
            Ion.with(getContext()).load("GET", url).asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null && result != null && result.has("success")
                                    && result.get("success").getAsBoolean() && result.has("result")
                                    && result != null) {
                                JsonObject resultObj = result.get("result").getAsJsonObject();
                                if (resultObj != null && resultObj.has("song_ids")) {
                                    com.google.gson.JsonArray arrSongIds = resultObj.get("song_ids").getAsJsonArray();
                                    for (int i = 0; i < arrSongIds.size(); i++) {
                                        JsonObject songObj = arrSongIds.get(i).getAsJsonObject();
                                        Track track = new Track(songObj);
                                        // Skips a server track whose objectId is already stored,
                                        // so an id repeated in song_ids is inserted only once.
                                        long existingCount = DatabaseManager.getInstance().countRows(
                                                "Table_Favorites", "objectId=?",
                                                new String[]{track.id});
                                        if (existingCount <= 0) {
                                            ContentValues values = track.toContentValues();
                                            //set sync id of server to track.id
                                            values.put("sync_id", track.id);
                                            DatabaseManager.getInstance().insert("Table_Favorites", values);
                                        }
                                    }
                                    // Set even when song_ids is empty, which ends further fetches.
                                    PreferencesManager.setGetUserFavoriteStatus(true);
                                    // The rows are stored before this check, so a reply that
                                    // arrives after the view is destroyed only skips the on-screen
                                    // refresh.
                                    if (getView() == null) return;
                                    FavoriteFragment.this.loadTracks();
                                    FavoriteFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }
    }
}
