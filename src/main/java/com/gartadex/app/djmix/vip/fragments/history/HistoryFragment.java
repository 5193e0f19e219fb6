/*
 * Shows the play history stored in "Table_Histories" as a newest-first list, filling in the hooks
 * of TrackListFragment: the SQL query, the item menu, and the per-row download, add-to-playlist
 * and delete actions. A header "delete all" button marks every loaded track, asks for confirmation
 * in a dialog, and on OK deletes the marked rows from the database and reloads the list. Download
 * checks "Table_Download" for the track's objectId first and starts DownloadService only when no
 * matching row exists.
 */
package com.gartadex.app.djmix.vip.fragments.history;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.utils.AppUtils;

public class HistoryFragment extends TrackListFragment {

    /**
     * Builds the fixed column list "objectId,title,author,thumb,createdAt,link_play". queryCursor
     * pastes it verbatim after SELECT, so any column added here must exist in Table_Histories.
     */
    private String getQueryColumns() {
        StringBuilder builder = new StringBuilder();
        builder.append("objectId").append(",")
                .append("title").append(",")
                .append("author").append(",")
                .append("thumb").append(",")
                .append("createdAt").append(",")
                .append("link_play");

        return builder.toString();
    }

    @Override
    protected void download(int position) {
        Track track = tracks.get(position);

        String whereCause = "objectId=?";
        String[] whereArgs = {track.id};
        // A count above zero means the track is already recorded as downloaded, so only a toast is
        // shown and no service is started.
        int trackIdExistCount = DatabaseManager.getInstance().countRows("Table_Download", whereCause, whereArgs);
        if (trackIdExistCount > 0) {
            AppUtils.showToast(getContext(), R.string.msg_download_exist);
        } else {
            AppUtils.showToast(getContext(), R.string.msg_download_start);
            Intent intent = new Intent(getContext(), DownloadService.class);
            // The whole Track goes into the intent, so Track must be a type putExtra accepts
            // (Parcelable or Serializable). DownloadService reads it under "EXTRA_TRACK".
            intent.putExtra("EXTRA_TRACK", track);

            getContext().startService(intent);
        }
    }

    @Override
    protected void addToPlaylist(int position) {
        Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
        intent.putExtra("PARAM_TRACK", tracks.get(position));
        // Request code 1509 is also the value PlayerFragment.onActivityResult checks for the
        // add-to-playlist result.
        startActivityForResult(intent, 1509);
    }

    @Override
    protected Cursor queryCursor() {
        // Only fixed literals are formatted into the template, so the query needs no selection
        // arguments and null is passed. ORDER BY createdAt DESC puts the most recently added
        // history row first.
        String queryTemplate = "SELECT " + getQueryColumns() + " FROM %s ORDER BY %s DESC";
        String query = String.format(queryTemplate,
                "Table_Histories",
                "createdAt");
        return DatabaseManager.getInstance().rawQuery(query, null);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_history_item;
    }

    @Override
    protected void deleteTrack(int position) {
        // Removes only the database row. The in-memory tracks list is left unchanged, so callers
        // must reload it afterwards, as the delete-all confirm handler does with loadTracks().
        String objectId = String.valueOf(tracks.get(position).id);
        String whereClause = "objectId = ?";
        String[] selectionArgs = {objectId};
        DatabaseManager.getInstance().delete("Table_Histories", whereClause, selectionArgs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerview);
        // Fixed size tells the RecyclerView that item changes do not resize the list view itself,
        // so it can skip a relayout of the parent.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        TrackAdapter adapter = new TrackAdapter();
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = view.findViewById(R.id.dynamicHeader);
        header.actionButton.setText(R.string.common_delete_all);
        header.actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks every current track with state 2 before asking. Only tracks carrying that
                // mark are deleted on confirm, so tracks added while the dialog is open are left
                // alone.
                int i = 0;
                while (i < tracks.size()) {
                    tracks.get(i).selectionState = 2;
                    i++;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(R.string.title_dialog_are_you_sure);
                dialogBuilder.setMessage(R.string.msg_dialog_delete_confirm);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the marks back to 0, so a later delete-all starts with no
                        // stale marks.
                        int i = 0;
                        while (i < tracks.size()) {
                            tracks.get(i).selectionState = 0;
                            i++;
                        }
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int i = 0;
                        // Indexing by position stays valid during the loop because deleteTrack
                        // changes only the database and never removes entries from tracks.
                        while (i < tracks.size()) {
                            if (tracks.get(i).selectionState == 2) {
                                deleteTrack(i);
                            }
                            i++;
                        }
                        // The list is rebuilt from the database after all deletes have run, and
                        // the header's selected counter is reset to "0".
                        loadTracks();
                        header.selectedCountView.setText("0");
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
                dialogBuilder.show();
            }
        });
        // The title is computed once here from the current list size. For example, 12 loaded
        // tracks give "12" followed by the tracks string. Nothing in this file updates it after
        // delete-all.
        setHeaderTitle(tracks.size() + getResources().getString(R.string.common_tracks));
    }
}
