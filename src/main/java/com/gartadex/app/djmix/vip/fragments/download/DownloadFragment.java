/*
 * Lists the tracks stored in Table_Download, newest first, and shows a progress bar on the row of
 * the track being downloaded. Downloads go to DownloadService. Deleting removes the local file and
 * the row, then queues a pending sync item for a signed-in user. The first time the view is
 * created for a signed-in user with network, the server's download list is fetched and missing
 * tracks are inserted, and a preference flag stops the fetch from repeating. Callers pass the
 * service's progress intents to updateProgress, which stores the objectId and percent in two
 * fields that the adapter reads when it binds rows.
 */
package com.gartadex.app.djmix.vip.fragments.download;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import java.io.File;

public class DownloadFragment extends TrackListFragment {
    /**
     * Last percent received; updateProgress only reloads when this or the track changes, so repeated
     * broadcasts of the same value for the same track cost nothing.
     */
    private int progress;
    /**
     * objectId from the last accepted progress intent. Each bound row compares its id against it
     * to decide whether to show the live percent, and it stays null until the first update
     * arrives.
     */
    private String downloadingId;

    /**
     * Columns selected by queryCursor. This list includes status, while the favorites list selects
     * cateId in its place.
     */
    private static String getTrackColumns() {
        return "objectId,title,author,thumb,status,link_play";
    }

    /**
     * Hands the whole track to DownloadService as EXTRA_TRACK and returns right after the toast,
     * because the service does the work. Nothing happens while the fragment is detached, since
     * getActivity() is then null.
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

    /**
     * A null intent or an unchanged percent of the same track is ignored. Otherwise the whole list
     * is reloaded from the database and redrawn, so each new percent costs one query.
     */
    public void updateProgress(Intent intent) {
        // Example: a percent of 40 for track "a" followed by another 40 for "a" is skipped, but 40
        // for track "b" passes because the id differs. A missing EXTRA_PERCENT reads as 0.
        if (intent != null && (progress != intent.getIntExtra("EXTRA_PERCENT", 0)
                || !TextUtils.equals(downloadingId, intent.getStringExtra("objectId")))) {
            // Both fields are stored before the refresh so that the rebinding rows see the new
            // track and percent.
            downloadingId = intent.getStringExtra("objectId");
            progress = intent.getIntExtra("EXTRA_PERCENT", 0);
            loadTracks();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Request code 1509 marks the result coming back from AddToPlaylistActivity.
     */
    @Override
    protected void addToPlaylist(int position) {
        Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
        intent.putExtra("PARAM_TRACK", tracks.get(position));
        startActivityForResult(intent, 1509);
    }

    /**
     * Deletes in order: the file at the track's playUrl, then its Table_Download row matched by
     * objectId, then, for a stored user id, a pending delete sync item. File.delete reports
     * failure through its return value, which is ignored here, so the row is removed even when no
     * file existed.
     */
    private void removeDownload(int position) {
        /*
         * Delete file here then delete database
         */
        new File(tracks.get(position).playUrl).delete();
        String[] whereArgs = new String[] {tracks.get(position).id + ""};
        DatabaseManager.getInstance().delete("Table_Download", "objectId = ?", whereArgs);
        // With no stored user id, the deletion stays local and no sync item is made.
        if (!TextUtils.isEmpty(PreferencesManager.getUserId())) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("user_id", PreferencesManager.getUserId());
            jsonObject.addProperty("song_id", tracks.get(position).id);
            String jsonStr = jsonObject.toString();
            // The item carries user_id and song_id as a JSON string. SyncService starts only if
            // save() returns a positive value and the fragment is attached, so a failed save
            // starts no sync.
            SyncItem syncObj = new SyncItem("sync_type_download", "sync_action_delete", "sync_status_pending",
                    jsonStr);
            if (syncObj.save() > 0 && getActivity() != null) {
                Intent intent = new Intent(getActivity(), SyncService.class);
                getActivity().startService(intent);
            }
        }
    }

    /**
     * Sorting by createdAt DESC puts the newest download first. Positions handed to download and
     * delete refer to this order.
     */
    @Override
    protected Cursor queryCursor() {
        String query = "SELECT " + getTrackColumns() + " FROM Table_Download"
                + " ORDER BY createdAt DESC";
        return DatabaseManager.getInstance().rawQuery(query, null);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_download_item;
    }

    /**
     * The base class's delete hook, for one position. All the work is in removeDownload.
     */
    @Override
    protected void deleteTrack(int position) {
        removeDownload(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        // DownloadAdapter replaces the base adapter so that rows can show download progress.
        recyclerView.setAdapter(new DownloadAdapter());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = (DynamicAddButtonHeader) view.findViewById(R.id.dynamicHeader);
        // Cancel and All call the base class's selection actions. Delete and Play pass -1 in place
        // of a row position.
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
        // The count is joined directly to the label string, so any space between them must come
        // from the resource.
        setHeaderTitle(tracks.size() + getResources().getString(R.string.common_tracks));

        // The server fetch needs a stored user id, a network, and the download-status flag still
        // false. The flag is set only inside the success branch, so a failed request is tried
        // again the next time the view is created.
        if (!TextUtils.isEmpty(PreferencesManager.getUserId()) && AppUtils.isNetworkAvailable(getContext())
                && !PreferencesManager.isGetUserDownloadStatus()) {
            String url = WebServiceUrls.getUserDownloadUrl(getContext());
            Ion.with(getContext()).load("GET", url).asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Continues only when there is no error and the reply has success true
                            // and a result member. Any other reply leaves the flag unset.
                            if (e == null && result != null && result.has("success")
                                    && result.get("success").getAsBoolean() && result.has("result")
                                    && result != null) {
                                JsonObject resultObj = result.get("result").getAsJsonObject();
                                if (resultObj != null && resultObj.has("song_ids")) {
                                    com.google.gson.JsonArray arrSongIds = resultObj.get("song_ids").getAsJsonArray();
                                    for (int i = 0; i < arrSongIds.size(); i++) {
                                        JsonObject songObj = arrSongIds.get(i).getAsJsonObject();
                                        Track track = new Track(songObj);
                                        // Skips a server track whose objectId is already in the
                                        // table, so an id repeated in song_ids is inserted only
                                        // once.
                                        long existingCount = DatabaseManager.getInstance().countRows(
                                                "Table_Download", "objectId=?",
                                                new String[]{track.id});
                                        if (existingCount <= 0) {
                                            ContentValues values = track.toContentValues();
                                            //set sync id of server to track.id
                                            values.put("sync_id", track.id);
                                            DatabaseManager.getInstance().insert("Table_Download", values);
                                        }
                                    }
                                    // Set once the loop ends, even when song_ids is empty, so
                                    // later views do not fetch again.
                                    PreferencesManager.setGetUserDownloadStatus(true);
                                    // The reply may arrive after the view is gone. The rows are
                                    // already stored by then, so only the on-screen refresh is
                                    // skipped.
                                    if (getView() == null) return;
                                    DownloadFragment.this.loadTracks();
                                    DownloadFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Binds rows using the fragment's own tracks list and reads progress and downloadingId to draw
     * each row's bar.
     */
    class DownloadAdapter extends TrackListFragment.TrackAdapter {
        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, final int position) {
            Track track = tracks.get(position);
            holder.track = track;

            // selectionState: 1 shows the unselected box, 2 the selected box, and any other value
            // the normal option icon.
            if (track.selectionState == 1) {
                holder.optionView.setImageResource(R.mipmap.mix_ic_category_unselected);
            } else if (track.selectionState == 2) {
                holder.optionView.setImageResource(R.mipmap.mix_ic_category_selected);
            } else {
                holder.optionView.setImageResource(R.mipmap.mix_ic_list_item_option);
            }

            // Ion loads the thumbnail into the view and shows the loading image both while it
            // loads and if it fails.
            Ion.with(holder.thumbView).centerCrop().
                    fadeIn(true)
                    .error(R.mipmap.mix_default_image_loading)
                    .placeholder(R.mipmap.mix_default_image_loading)
                    .load(track.thumbnail);
            holder.position = position;
            holder.titleView.setText(track.title);
            if (TextUtils.isEmpty(track.author)) {
                holder.infoView.setText(R.string.common_unknown);
            } else {
                holder.infoView.setText(track.author);
            }

            // The row being downloaded shows its percent below 100 and hides the bar at 100. Any
            // other row shows an empty bar when its playUrl starts with "http" and hides it
            // otherwise. Example: progress 100 for id X hides X's bar, while a remote row Y still
            // shows 0.
            if (holder.track.id.equals(downloadingId)) {
                if (progress < 100) {
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    holder.downloadProgress.setProgress(progress);
                } else {
                    holder.downloadProgress.setVisibility(View.GONE);
                }
            } else {
                if (holder.track.playUrl.startsWith("http")) {
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    holder.downloadProgress.setProgress(0);
                } else {
                    holder.downloadProgress.setVisibility(View.GONE);
                }
            }
            holder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The popup is built in a posted Runnable, so it is created after the current
                    // click dispatch finishes.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu popup = new PopupMenu(getContext(), v);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(getMenuResource(), popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    boolean result = false;
                                    // position is the final value captured at bind time. The menu
                                    // acts on that index even if the list has changed since the
                                    // bind.
                                    switch (item.getItemId()) {
                                        case R.id.action_play:
                                            play(position);
                                            result = true;
                                            break;
                                        case R.id.action_download:
                                            download(position);
                                            result = true;
                                            break;
                                        case R.id.action_add_to_playing:
                                            addToPlaying(position);
                                            result = true;
                                            break;
                                        case R.id.action_add_to_playlist:
                                            addToPlaylist(position);
                                            result = true;
                                            break;
                                        case R.id.action_delete:
                                            // Marks the row as selected (selectionState 2) before
                                            // confirmDelete, matching the selected icon in the
                                            // check above.
                                            tracks.get(position).selectionState = 2;
                                            confirmDelete(position);
                                            result = true;
                                            break;
                                    }
                                    return result;
                                }
                            });
                            popup.show();
                        }
                    });
                }
            });
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Delegates to createTrackViewHolder, which inflates row_user_track_view and tags the
            // view with its holder.
            return createTrackViewHolder(parent, viewType);
        }

        @Override
        public TrackViewHolder createTrackViewHolder(ViewGroup parent,
                int viewType) {
            LayoutInflater inflater =
                    LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_user_track_view, parent, false);
            TrackViewHolder holder = new TrackViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }
}
