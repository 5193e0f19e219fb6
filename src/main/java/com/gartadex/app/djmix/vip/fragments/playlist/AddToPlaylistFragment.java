/*
 * Lets the user choose one of the stored playlists to receive the track held by the hosting
 * AddToPlaylistActivity. onCreate reads every playlist from SQLite, newest first, into the
 * playlists list. The adapter draws its rows from that list, and the count label reflects its
 * size. Tapping a row first checks whether the track is already in that playlist. Otherwise it
 * inserts a detail row, queues a sync item and starts SyncService when a user id is stored, and
 * finishes the activity with RESULT_OK. For signed-in users the create button opens
 * CreateNewPlaylistActivity with request code 1234, and an OK result reloads the list and
 * refreshes the adapter.
 */
package com.gartadex.app.djmix.vip.fragments.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class AddToPlaylistFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView createPlaylistButton;
    private RelativeLayout createPlaylistLayout;

    private TextView playlistCountView;

    /**
     * Created in onCreate and then refilled in place by loadPlaylists, so the adapter always reads
     * this one list object. It must exist before loadPlaylists or any adapter call runs.
     */
    private ArrayList<Playlist> playlists;

    // Load danh sách Playlist
    private ArrayList<Playlist> loadPlaylists() {

        // Clearing first makes each call a full reload, so reloading after a playlist is created
        // does not duplicate rows.
        playlists.clear();
        Cursor cursor = queryPlaylists();
        // A null cursor or an empty result leaves the list empty. The do-while only starts after
        // moveToFirst succeeds, so the first row is read and not skipped.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Playlist playlist = new Playlist(cursor);
                playlists.add(playlist);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        // During onCreate the count view is still null, so this does nothing there; onViewCreated
        // calls updatePlaylistCount again once the view exists.
        updatePlaylistCount();

        return playlists;
    }

    private void addTrackToPlaylist(Playlist playlist, Track track) {
        // The track's own columns plus playlistId make up the Table_Playlist_Detail row, and the
        // per-row COUNT query in the adapter later matches on that playlistId.
        ContentValues values = track.toContentValues();
        values.put("playlistId", playlist.id);

        // A stored row closes the screen with RESULT_OK, signed in or not; only a failed insert
        // shows the failure snackbar.
        boolean inserted = DatabaseManager.getInstance().insert("Table_Playlist_Detail", values) > 0;
        if (inserted && !TextUtils.isEmpty(PreferencesManager.getUserId())) {

            // Sync with server
            JsonObject Json = new JsonObject();
            Json.addProperty("user_id", PreferencesManager.getUserId());
            Json.addProperty("playlist_objectId", playlist.syncId);
            Json.addProperty("song_id", track.id);
            Json.addProperty("is_new", true);
            String cloudCode = Json.toString();

            // The JSON payload carries the playlist's syncId, the track id and is_new true. It is
            // saved as a pending create item tied to the playlist's local id, and SyncService
            // starts only if save returns a positive id and the fragment is still attached.
            SyncItem syncItem = new SyncItem("sync_type_playlist_detail", "sync_action_create", "sync_status_pending", cloudCode, "Table_Playlist_Detail", playlist.id);
            long result = syncItem.save();
            if (result > 0) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), SyncService.class);
                    getActivity().startService(intent);
                }
            }
        }
        if (inserted) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            AppUtils.showSnackbar(getView(), R.string.msg_add_track_to_playlist_failed, Snackbar.LENGTH_SHORT);
        }
    }

    private void updatePlaylistCount() {
        if (playlistCountView != null) {
            // Example: with 3 playlists the label reads "3" followed directly by the
            // common_playlist text; no separator is added here.
            playlistCountView.setText(String.valueOf(playlists.size()) + getResources().getString(R.string.common_playlist));
        }
    }

    // Query danh sách Playlist từ SQLite
    private Cursor queryPlaylists() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM").append(" ");
        query.append("Table_Playlist").append(" ");
        // Newest first, so a playlist created from this screen appears at row 0 after the reload.
        query.append("ORDER BY createdAt DESC");

        return DatabaseManager.getInstance().rawQuery(query.toString(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1234 matches the request code of the create button. A cancelled or failed creation
        // leaves the list as it is.
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                loadPlaylists();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlists = new ArrayList<>();
        // Loading here, before any view exists, means the adapter set in onCreateView already sees
        // the filled list.
        loadPlaylists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_to_playlist, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new AddToPlaylistAdapter());


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        createPlaylistButton = (TextView) view.findViewById(R.id.tvCreatePlaylist);
        createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(PreferencesManager.getUserId())) {
                    AppUtils.showToast(getContext(), R.string.msg_login_require);
                } else {
                    Intent intent = new Intent(getActivity(), CreateNewPlaylistActivity.class);
                    intent.putExtra("PARAM_TYPE_ACTIVITY", 0);
                    startActivityForResult(intent, 1234);
                    getActivity().overridePendingTransition(R.anim.layout1, R.anim.layout7);

                }
            }
        });

        createPlaylistLayout = (RelativeLayout) view.findViewById(R.id.layoutCreatePlaylist);
        playlistCountView = (TextView) view.findViewById(R.id.tvPlaylistCount);
        updatePlaylistCount();

        // The empty-result snackbar is checked each time the view is created, using the list
        // loaded in onCreate.
        if (playlists.size() == 0) {
            Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), R.string.msg_empty_result, Snackbar.LENGTH_LONG).setAction(R.string.lbl_btn_ok, null);
            snackbar.show();

        }
    }

    /**
     * Rows map one to one onto the shared playlists list, so every change to that list needs
     * notifyDataSetChanged to show.
     */
    private class AddToPlaylistAdapter extends RecyclerView.Adapter<AddToPlaylistViewHolder> {

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        @Override
        public void onBindViewHolder(AddToPlaylistViewHolder holder, int position) {

            Playlist playlist = playlists.get(position);
            holder.playlist = playlist;
            holder.position = position;

            holder.titleView.setText(playlist.name);

            // Each bind runs a COUNT over Table_Playlist_Detail for this playlist's id, so the
            // shown track count is read fresh from the database. For example, a playlist with id 5
            // and two detail rows shows "2" followed by the common_tracks text.
            StringBuilder queryTrack = new StringBuilder();
            queryTrack.append("SELECT COUNT (playlistId) AS Total").append(" ");
            queryTrack.append("FROM").append(" ");
            queryTrack.append("Table_Playlist_Detail").append(" ");
            queryTrack.append("WHERE playlistId = ").append(playlist.id);

            Cursor cursor = DatabaseManager.getInstance().rawQuery(queryTrack.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex("Total"));
                holder.infoView.setText(String.valueOf(count) + getResources().getString(R.string.common_tracks));
            }
            if (cursor != null) cursor.close();

            // This screen only picks a target playlist, so the row's option icon is hidden.
            holder.optionIcon.setVisibility(View.GONE);


        }

        @Override
        public AddToPlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, parent, false);
            AddToPlaylistViewHolder viewHolder = new AddToPlaylistViewHolder(view);
            view.setTag(viewHolder);

            return viewHolder;
        }
    }

    class AddToPlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView optionIcon;
        public TextView titleView;
        public TextView infoView;

        /**
         * Set on every bind; the click handler uses it to know which playlist was tapped.
         */
        public Playlist playlist;
        public int position;

        public AddToPlaylistViewHolder(View itemView) {
            super(itemView);

            optionIcon = (ImageView) itemView.findViewById(R.id.imgOption);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            infoView = (TextView) itemView.findViewById(R.id.tvInfo);

            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
        }

        /**
         * The track comes from the hosting activity through a cast, so this fragment must be
         * hosted by AddToPlaylistActivity; under any other activity the cast throws. A track
         * already in the playlist only shows a snackbar and nothing is inserted.
         */
        @Override
        public void onClick(View v) {

            // Kiểm tra bài hát xem có trong playlist chưa
            if (DatabaseManager.getInstance().isTrackInPlaylist(playlist.id, ((AddToPlaylistActivity) getActivity()).track.id)) {
                AppUtils.showSnackbar(getView(), R.string.msg_track_already_in_playlist, Snackbar.LENGTH_SHORT);
            } else {
                addTrackToPlaylist(playlist, ((AddToPlaylistActivity) getActivity()).track);
            }
        }
    }
}
