/*
 * Binds a home-screen list whose row 0 is a category header and whose other rows show one track
 * each, so adapter position p shows tracks[p - 1]. Tapping a track posts a player command on the
 * default EventBus. Each row's option button opens a popup menu to favorite, download, add to a
 * playlist or append to the player. Favoriting writes a local row and, for a stored user id,
 * queues a pending sync item and starts SyncService. Every action uses the context taken from the
 * parent in onCreateViewHolder.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.TabEntry;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class HomeTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Captured lazily from the first parent view; it stays null until onCreateViewHolder has run
     * at least once.
     */
    private Context context;
    private ArrayList<Track> tracks;
    /**
     * Null, or a position of -1, makes the header show the default category label.
     */
    private TabEntry category;
    private OnCategoryClickListener headerListener;

    public HomeTrackAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public int getItemCount() {
        // One more than the track count for the header row, so an empty list still shows the
        // header.
        return tracks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 a track; onCreateViewHolder inflates a layout by these
        // values.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) context = parent.getContext();
        RecyclerView.ViewHolder vh;
        if (viewType == 1) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_track_view, parent, false);
            vh = new TrackViewHolder(itemView);
        } else {
            View headerView = LayoutInflater.from(context).inflate(R.layout.header_list_track_home, parent, false);
            vh = new HeaderViewHolder(headerView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Track rows bind only when tracks is non-empty; with the header offset, position 1 reads
        // tracks.get(0).
        if (holder instanceof TrackViewHolder && tracks.size() > 0) {
            TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
            final Track track = tracks.get(position - 1);

            // Below Honeycomb the title is upper-cased in code; from Honeycomb on it is set as
            // stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                trackViewHolder.titleView.setText(track.title);
            } else {
                trackViewHolder.titleView.setText(track.title.toUpperCase());
            }
            // Loads the thumbnail asynchronously, showing the loading image until it arrives and
            // again if the load fails.
            Ion.with(trackViewHolder.thumbView)
                    .error(R.mipmap.mix_default_image_loading)
                    .placeholder(R.mipmap.mix_default_image_loading)
                    .centerCrop()
                    .fadeIn(true)
                    .load(track.thumbnail)
            ;

            trackViewHolder.playCountView.setText(AppUtils.formatCount(track.playTime));
            trackViewHolder.favoriteCountView.setText(AppUtils.formatCount(track.loved));
            trackViewHolder.downloadCountView.setText(AppUtils.formatCount(track.downloadTime));

            trackViewHolder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The popup is built in a runnable posted to the clicked view, so it is
                    // created on the UI thread after the current click dispatch finishes.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu popup = new PopupMenu(context, v);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.menu_home_list_item, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Any item not listed returns false, so the menu treats it as
                                    // unhandled.
                                    boolean handle = true;
                                    switch (item.getItemId()) {
                                        case R.id.action_favorite:
                                            addToFavorites(track);
                                            break;
                                        case R.id.action_download:
                                            startDownload(track);
                                            break;
                                        case R.id.action_add_to_playlist:
                                            startAddToPlaylist(track);
                                            break;
                                        case R.id.action_add_to_playing:
                                            // Converts the bound adapter position to a track index
                                            // by removing the header row.
                                            addTrackToPlayer(position - 1);
                                            break;
                                        default:
                                            handle = false;
                                    }
                                    return handle;
                                }
                            });
                            popup.show();
                        }
                    });
                }
            });

            trackViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole list is passed as the queue, as the same ArrayList reference,
                    // together with the tapped track.
                    PlayerCommand playerCommand = new PlayerCommand(tracks.get(position - 1), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    playerCommand.queue = tracks;
                    EventBus.getDefault().post(playerCommand);
                }
            });

        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (headerListener != null) {
                        headerListener.onHeaderSelected();
                    }
                }
            });

            // The label is set again on every bind, so setCategory shows up once the header row is
            // rebound.
            if (category == null || category.position == -1) {
                headerViewHolder.labelView.setText(R.string.lbl_cate_default);
            } else {
                headerViewHolder.labelView.setText(category.title);
            }

        }
    }

    public void setHeaderClickListener(OnCategoryClickListener listener) {
        this.headerListener = listener;
    }

    public void setCategory(TabEntry category) {
        this.category = category;
    }

    /**
     * Takes a track index, not an adapter position, and posts an add-track command for the player.
     */
    protected void addTrackToPlayer(int position) {
        PlayerCommand playerCommand = new PlayerCommand(tracks.get(position), PlayerCommand.CommandType.CHOOSE_ADD_TRACK);
        EventBus.getDefault().post(playerCommand);
    }

    /**
     * If the track's objectId already has a row in Table_Favorites, it shows a toast and stops.
     * Otherwise it updates the track's love attribute through AppUtils, inserts the track's
     * content values, and reports success when the insert returns a positive row id. For a stored
     * user id it saves a pending create-favorite SyncItem linked to that row id, with JSON data
     * such as {"user_id":"u1","song_id":"t9"}. It starts SyncService only when that save also
     * returns a positive id.
     */
    private void addToFavorites(Track track) {
        boolean isLoved = DatabaseManager.getInstance().countRows("Table_Favorites", "objectId = ?", new String[]{track.id}) > 0;

        if (isLoved) {
            AppUtils.showToast(context, R.string.msg_track_already_in_favorite);
            return;
        }
        AppUtils.updateTrackAttribute(context, track, "love");
        ContentValues values = track.toContentValues();

        long id = DatabaseManager.getInstance().insert("Table_Favorites", values);
        if (id > 0) {
            AppUtils.showToast(context, R.string.msg_add_track_to_favorite_success);
            //Add "Create favorite" sync data
            if (!TextUtils.isEmpty(PreferencesManager.getUserId())) {
                JsonObject objectData = new JsonObject();
                objectData.addProperty("user_id", PreferencesManager.getUserId());
                objectData.addProperty("song_id", track.id);
                String data = objectData.toString();
                SyncItem syncItem = new SyncItem("sync_type_favorite", "sync_action_create", "sync_status_pending", data, "Table_Favorites", id);
                long result = syncItem.save();
                if (result > 0 && context != null) {
                    Intent serviceIntent = new Intent(context, SyncService.class);
                    context.startService(serviceIntent);
                }
            }
        } else {
            AppUtils.showToast(context, R.string.msg_add_track_to_favorite_failed);
        }
    }

    /**
     * Refuses a track whose objectId already has a row in Table_Download. Otherwise it shows the
     * start toast and hands the whole track to DownloadService through the EXTRA_TRACK extra.
     */
    private void startDownload(Track track) {
        String where = "objectId=?";
        String[] params = {track.id};
        boolean isExist = DatabaseManager.getInstance().countRows("Table_Download", where, params) > 0;
        if (isExist) {
            AppUtils.showToast(context, R.string.msg_download_exist);
        } else {
            AppUtils.showToast(context, R.string.msg_download_start);
            Intent serviceIntent = new Intent(context, DownloadService.class);
            serviceIntent.putExtra("EXTRA_TRACK", track);
            context.startService(serviceIntent);
        }
    }

    /**
     * When the adapter's context is MainActivity, the playlist screen is started for a result with
     * request code 1509, so MainActivity's result handler receives it. Any other context starts
     * the screen with no result returned.
     */
    private void startAddToPlaylist(Track track) {
        Intent intent = new Intent(context, AddToPlaylistActivity.class);
        intent.putExtra("PARAM_TRACK", track);
        if (context instanceof MainActivity) {
            MainActivity main = (MainActivity) context;
            main.startActivityForResult(intent, 1509);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Static holder that looks up every track-row view once, so later binds only set values and
     * listeners.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView thumbView;
        public TextView titleView;
        public TextView playCountView;
        public TextView downloadCountView;
        public TextView favoriteCountView;
        public ImageView optionView;

        public TrackViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            thumbView = (ImageView) rootView.findViewById(R.id.imgThumb);
            titleView = (TextView) rootView.findViewById(R.id.tvTitle);
            optionView = (ImageView) rootView.findViewById(R.id.imgOption);
            playCountView = (TextView) rootView.findViewById(R.id.tvInfoPlay);
            downloadCountView = (TextView) rootView.findViewById(R.id.tvInfoDownload);
            favoriteCountView = (TextView) rootView.findViewById(R.id.tvInfoFavorite);
        }

    }

    /**
     * Inner, non-static holder for the header row; taps on selectView go to headerListener, and
     * labelView shows the category label.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView selectView;
        public TextView labelView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            selectView = (TextView) itemView.findViewById(R.id.tvCategorySelect);
            labelView = (TextView) itemView.findViewById(R.id.tvCategoryLabel);
        }
    }

    /**
     * Called when the header's select view is tapped; nothing happens if no listener has been set.
     */
    public interface OnCategoryClickListener {
        void onHeaderSelected();
    }
}
