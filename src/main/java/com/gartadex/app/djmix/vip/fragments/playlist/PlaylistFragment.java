/*
 * Shows every playlist stored in SQLite, newest first. The user can play, rename or delete one,
 * open its detail screen, create a new one, or select several for a bulk delete. The playlists
 * list is filled by loadPlaylists and shared by the adapter, the header buttons and the row
 * holders, which change each Playlist's selectionState and then refresh the adapter. The inherited
 * selectionMode, header and recyclerView tie the rows to the selection header: the select button
 * or a long press enters selection and hides the create layout, while Cancel, All and Delete
 * reset, fill or remove the selection. Deletes and the one-time download of the user's server
 * playlists write to SQLite, deletes also queue sync items and start SyncService, and an OK result
 * from any started activity reloads the list.
 */
package com.gartadex.app.djmix.vip.fragments.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlistdetail.PlaylistDetailActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Lists the user's playlists with a selection mode for bulk delete; Playlist.selectionState holds
 * the row state: 0 normal, 1 selectable, 2 selected.
 */
public class PlaylistFragment extends TrackListFragment {

    /**
     * Hidden while selection mode is on, by setSelectionUi. It is assigned in onViewCreated, so
     * setSelectionUi must not run before the view exists.
     */
    private RelativeLayout createPlaylistLayout;
    private TextView createPlaylistButton;
    /**
     * Created in onCreate and refilled in place. Positions in this list are the adapter positions
     * that the holders and the popup menu index into.
     */
    private ArrayList<Playlist> playlists;

    // Load danh sách Playlist
    private ArrayList<Playlist> loadPlaylists() {

        // Get item from SQLite
        playlists.clear();
        // A null or empty cursor leaves the list empty. The header title is still set to "0" plus
        // the common_playlist text.
        Cursor cursor = queryCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Playlist playlist = new Playlist(cursor);
                playlists.add(playlist);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // Update Header Text
        setHeaderTitle(playlists.size() + getResources().getString(R.string.common_playlist));

        return playlists;
    }

    // *** BEGIN SELECT PLAYLIST TO DELETE
    private void confirmDeletePlaylists(final int position) {

        // Deletes every playlist whose selectionState is 2, not only the one at position. Position
        // matters only on Cancel, where a value of 0 or more puts that single row back to state 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_dialog_are_you_sure);
        builder.setMessage(R.string.msg_dialog_delete_confirm);

        builder.setCancelable(true);

        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Example: deleting row 4 from its menu marks it 2 and passes 4, so cancelling
                // puts it back to 0. The Delete header button passes -1, so its rows stay
                // selected.
                if (position >= 0) {
                    playlists.get(position).selectionState = 0;
                }

                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                // Delete selected playlist
                for (int i = 0; i < playlists.size(); i++) {

                    if (playlists.get(i).selectionState == 2) {

                        Playlist playlist = playlists.get(i);

                        String[] params = new String[]{String.valueOf(playlist.id)};
                        // The playlist row and its detail rows are both removed by the local _id,
                        // so no track entries remain for the deleted playlist.
                        DatabaseManager.getInstance().delete("Table_Playlist", "_id = ?", params);
                        DatabaseManager.getInstance().delete("Table_Playlist_Detail", "playlistId = ?", params);

                        // Add sync item
                        if (!TextUtils.isEmpty(playlist.syncId)) {
                            // A server delete is queued only for playlists that carry a syncId. A
                            // playlist that never reached the server is removed locally only.
                            JsonObject Json = new JsonObject();
                            Json.addProperty("user_id", PreferencesManager.getUserId());
                            Json.addProperty("playlist_objectId", playlist.syncId);
                            String cloudCode = Json.toString();

                            SyncItem syncItem = new SyncItem("sync_type_playlist", "sync_action_delete", "sync_status_pending", cloudCode);
                            syncItem.save();
                        }
                    }
                }

                // Sync with server
                if (getActivity() != null) {
                    // The service is started after the loop even when no sync item was queued, as
                    // long as the fragment is attached.
                    Intent intent = new Intent(getActivity(), SyncService.class);
                    getActivity().startService(intent);
                }


                // Load lai list
                loadPlaylists();

                // SET mac dinh = 0
                header.selectedCountView.setText("0");
                header.refreshState();

                // Change View
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        builder.show();
    }

    @Override
    protected void setSelectionUi(boolean selectionMode) {
        // The parent's selection UI is applied first. Only the create layout is toggled here, and
        // it is hidden while selecting so it cannot be used mid-selection.
        super.setSelectionUi(selectionMode);
        if (selectionMode) {
            createPlaylistLayout.setVisibility(View.GONE);
        } else {
            createPlaylistLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Cursor queryCursor() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM").append(" ");
        query.append("Table_Playlist").append(" ");
        query.append("ORDER BY createdAt DESC");

        return DatabaseManager.getInstance().rawQuery(query.toString(), null);
    }

    @Override
    protected int getMenuResource() {
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both branches do the same reload. Request 10 comes from create and rename, and any other
        // request code, such as 11 from the detail screen, also reloads when the result is OK. The
        // super call runs in every case.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            loadPlaylists();
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (resultCode == Activity.RESULT_OK) {
            loadPlaylists();
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlists = new ArrayList<>();
        // Loading in onCreate fills the list before onCreateView attaches the adapter and before
        // onViewCreated sets the header title from its size.
        loadPlaylists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new PlaylistAdapter());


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
                    // Request code 10 is the one onActivityResult checks first, so a created
                    // playlist triggers a reload.
                    startActivityForResult(intent, 10);
                    getActivity().overridePendingTransition(R.anim.layout1, R.anim.layout7);

                }
            }
        });

        // header is an inherited field. It must be assigned here before any of its buttons or a
        // row click in selection mode touch it.
        header = (DynamicAddButtonHeader) view.findViewById(R.id.dynamicHeader);
        header.addButton(R.string.common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel leaves selection mode and puts every row back to state 0, so the normal
                // option icon shows again.
                selectionMode = false;
                setSelectionUi(false);

                for (int i = 0; i < playlists.size(); i++) {
                    playlists.get(i).selectionState = 0;
                }

                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        header.addButton(R.string.common_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // -1 means no single row is being deleted, so Cancel keeps the
                // selection.
                confirmDeletePlaylists(-1);

            }
        }, true);

        // All marks every row as selected (state 2).
        header.addButton(R.string.common_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < playlists.size(); i++) {
                    playlists.get(i).selectionState = 2;
                }

                recyclerView.getAdapter().notifyDataSetChanged();
                // Only the visible count is set; refreshState below reads the count from it.
                header.selectedCountView.setText(String.valueOf(playlists.size()));

                header.refreshState();

            }
        });

        // Entering selection from the header starts with every row selectable (state 1) and a
        // shown count of 0.
        header.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectionMode = true;
                setSelectionUi(true);

                // Reset mac dinh = 0
                header.selectedCountView.setText("0");

                for (int i = 0; i < playlists.size(); i++) {
                    playlists.get(i).selectionState = 1;
                }

                // Change View
                recyclerView.getAdapter().notifyDataSetChanged();
                header.refreshState();

            }
        });

        setHeaderTitle(playlists.size() + getResources().getString(R.string.common_playlist));

        createPlaylistLayout = (RelativeLayout) view.findViewById(R.id.layoutCreatePlaylist);

        // The empty-result snackbar uses the list loaded in onCreate, so playlists that
        // syncPlaylists fetches later do not dismiss it.
        if (playlists.size() == 0) {
            Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), R.string.msg_empty_result, Snackbar.LENGTH_LONG).setAction(R.string.lbl_btn_ok, null);
            snackbar.show();

        }

        // Called on every view creation. It only sends a request while the stored status flag is
        // still false.
        syncPlaylists();
    }

    /**
     * Needs a stored user id, an available network and an unset status flag. The request runs
     * asynchronously through Ion, and its callback inserts each returned playlist into
     * Table_Playlist. Only after that is the flag set, so later calls skip the download.
     */
    private void syncPlaylists() {

        if (!TextUtils.isEmpty(PreferencesManager.getUserId())) {
            if (AppUtils.isNetworkAvailable(getContext())) {
                if (!PreferencesManager.isGetUserPlaylistStatus()) {

                    Ion.with(getContext())
                            .load("GET", WebServiceUrls.getUserPlaylistUrl(getContext()))
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception exception, JsonObject result) {

                                    // An exception, a null body, a false success value or a
                                    // missing result all leave the flag unset, so the download is
                                    // tried again on the next onViewCreated.
                                    if (exception == null) {
                                        if (result != null) {
                                            if (result.get("success").getAsBoolean()) {
                                                if (result.get("result") != null) {

                                                    com.google.gson.JsonArray jsonArray = result.get("result").getAsJsonArray();
                                                    for (int i = 0; i < jsonArray.size(); i++) {
                                                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                                                        // Each server playlist becomes a new local row. Its
                                                        // syncId is what the delete path checks before
                                                        // queuing a server delete.
                                                        Playlist playlist = new Playlist(jsonObject);
                                                        ContentValues values = playlist.toContentValues();
                                                        values.put("sync_id", playlist.syncId);
                                                        DatabaseManager.getInstance().insert("Table_Playlist", values);
                                                    }
                                                    PreferencesManager.setGetUserPlaylistStatus(true);

                                                    // This callback can arrive after the view is gone;
                                                    // the stored rows then show on the next visit.
                                                    if (getView() == null) return;
                                                    // Reloading re-reads the whole table, so the
                                                    // inserted server playlists appear together with the
                                                    // local ones in createdAt order.
                                                    loadPlaylists();
                                                    recyclerView.getAdapter().notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                }

            }
        }

    }


    /**
     * Binds each row from the shared playlists list. The row's option icon either opens the item
     * menu or, in selection mode, shows the selection mark.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistItemViewHolder> {

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        @Override
        public void onBindViewHolder(PlaylistItemViewHolder holder, final int position) {

            // The bound playlist is stored on the holder, which the row click uses to open the
            // detail screen.
            Playlist playlist = playlists.get(position);
            holder.playlist = playlist;

            // SetUp
            if (playlist.selectionState == 1) {
                // State 1 shows the unselected mark, state 2 shows the selected mark, and any
                // other state, such as 0, shows the normal options icon.
                holder.optionIcon.setImageResource(R.mipmap.mix_ic_category_unselected);
            } else if (playlist.selectionState == 2) {
                holder.optionIcon.setImageResource(R.mipmap.mix_ic_category_selected);
            } else {
                holder.optionIcon.setImageResource(R.mipmap.mix_ic_list_item_option);
            }
            // SetUp

            holder.position = position;

            holder.titleView.setText(playlist.name);

            // The track count comes from a COUNT over detail rows matching this playlist's local
            // id. For example, three rows for id 7 show "3" plus the common_tracks text.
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

            // The listener is set again on each bind and captures the final position, so the menu
            // actions act on playlists.get(position) at the time of the click.
            holder.optionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // The popup is built in a Runnable posted to the tapped icon and anchored to
                    // that icon.
                    view.post(new Runnable() {
                        @Override
                        public void run() {

                            PopupMenu popUp = new PopupMenu(getContext(), view);
                            popUp.getMenuInflater().inflate(R.menu.menu_playlist_item, popUp.getMenu());
                            popUp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {

                                    switch (menuItem.getItemId()) {
                                        case R.id.action_play: {
                                            ArrayList<Track> playingQueue = new ArrayList<>();
                                            // Play reads this playlist's detail rows, turns each
                                            // into a Track, and posts a command that starts the
                                            // first one with the whole list as queue. A playlist
                                            // with no tracks posts nothing.
                                            Cursor trackCursor = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Playlist_Detail WHERE playlistId = ?", new String[]{String.valueOf(playlists.get(position).id)});
                                            while (trackCursor != null && trackCursor.moveToNext()) {
                                                playingQueue.add(new Track(trackCursor));
                                            }
                                            if (trackCursor != null) trackCursor.close();
                                            if (playingQueue.size() > 0) {
                                                PlayerCommand command = new PlayerCommand(playingQueue.get(0), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                                                command.queue = playingQueue;
                                                EventBus.getDefault().post(command);
                                            }
                                            return true;
                                        }

                                        case R.id.action_delete: {
                                            // The row is marked selected first, because
                                            // confirmDeletePlaylists deletes exactly the rows in state 2.
                                            playlists.get(position).selectionState = 2;
                                            confirmDeletePlaylists(position);
                                            return true;
                                        }

                                        case R.id.action_rename: {

                                            // Rename reuses the create screen with type 1 plus the
                                            // playlist's id and name. Request code 10 makes an OK
                                            // result reload the list.
                                            Intent intent = new Intent(getActivity(), CreateNewPlaylistActivity.class);
                                            intent.putExtra("PARAM_TYPE_ACTIVITY", 1);
                                            intent.putExtra("PARAM_PLAYLIST_ID", String.valueOf(playlists.get(position).id));
                                            intent.putExtra("PARAM_PLAYLIST_NAME", playlists.get(position).name);
                                            startActivityForResult(intent, 10);
                                            getActivity().overridePendingTransition(R.anim.layout1, R.anim.layout7);

                                            return true;
                                        }

                                        default:
                                            return false;
                                    }
                                }
                            });

                            popUp.show();

                        }
                    });
                }
            });
        }

        @Override
        public PlaylistItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder is stored as the row view's tag, which the click and long-click handlers
            // read back to find the row's position.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, parent, false);
            PlaylistItemViewHolder viewHolder = new PlaylistItemViewHolder(view);
            view.setTag(viewHolder);

            return viewHolder;
        }
    }

    /**
     * Handles both taps and long presses on a playlist row, reading the inherited selectionMode to
     * decide between selecting and opening.
     */
    class PlaylistItemViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public ImageView optionIcon;
        public TextView titleView;
        public TextView infoView;

        public Playlist playlist;
        public int position;

        public PlaylistItemViewHolder(View itemView) {
            super(itemView);

            optionIcon = (ImageView) itemView.findViewById(R.id.imgOption);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            infoView = (TextView) itemView.findViewById(R.id.tvInfo);

            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // In selection mode a tap toggles the row between 1 and 2 and moves the header count
            // by one. For example, with 2 selected, tapping a selected row makes it 1 and the
            // count shows 1.
            if (selectionMode) {

                // The clicked view is the row root, whose tag holds this holder. Its position is
                // the one stored at the last bind.
                PlaylistItemViewHolder itemVH = (PlaylistItemViewHolder) v.getTag();

                for (int i = 0; i < playlists.size(); i++) {

                    if (i == itemVH.position) {
                        playlists.get(i).selectionState = (playlists.get(i).selectionState == 2) ? 1 : 2;

                        if (playlists.get(i).selectionState == 2) {
                            int numberSelected = header.getSelectedCount() + 1;
                            header.selectedCountView.setText(String.valueOf(numberSelected));
                            header.setSelectedCount(numberSelected);

                        } else {
                            int numberSelected = header.getSelectedCount() - 1;
                            header.selectedCountView.setText(String.valueOf(numberSelected));
                            header.setSelectedCount(numberSelected);
                        }

                        header.refreshState();

                        break;
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();

            } else {
                // Outside selection mode a tap opens the detail screen with request code 11. An OK
                // result from it reloads the list through the general branch of onActivityResult.
                Intent intent = new Intent(getActivity(), PlaylistDetailActivity.class);
                intent.putExtra("PLAYLIST_NAME_KEY", playlist.name);
                intent.putExtra("PLAYLIST_ID_KEY", playlist.id);
                intent.putExtra("PLAYLIST_SYNC_ID", playlist.syncId);
                startActivityForResult(intent, 11);
            }
        }

        @Override
        public boolean onLongClick(View v) {

            // A long press only enters selection when it is not already on. It still returns true,
            // so the press is consumed either way.
            if (!selectionMode) {
                selectionMode = true;
                setSelectionUi(true);

                header.selectedCountView.setText("1");

                PlaylistItemViewHolder itemVH = (PlaylistItemViewHolder) v.getTag();

                for (int i = 0; i < playlists.size(); i++) {

                    if (i == itemVH.position) {
                        // Only the pressed row is set to 2 and every other row to 1; the header
                        // takes its count from the shown "1" in refreshState below.
                        playlists.get(i).selectionState = 2;
                    } else {
                        playlists.get(i).selectionState = 1;
                    }
                }

                // Change View
                recyclerView.getAdapter().notifyDataSetChanged();
                header.refreshState();
            }

            return true;
        }
    }
}
