/*
 * Shows local tracks read from a subclass-supplied cursor in a RecyclerView and runs a
 * multi-select mode driven by each Track's selectionState and the DynamicAddButtonHeader. Tracks
 * load in onCreate; subclasses set header and recyclerView, with a TrackAdapter, before any
 * selection or delete action runs. A row tap plays the track or, in selection mode, toggles it; a
 * long press enters selection mode with that row selected. The row's option icon opens a popup
 * whose actions post PlayerCommand events on the default EventBus or go through the delete
 * confirmation.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;
import com.github.lzyzsd.circleprogress.CircleProgress;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Base for lists of local tracks built from a cursor. Each track's selectionState field must stay
 * in step with the header's selected count.
 */
public abstract class TrackListFragment extends Fragment {

    /**
     * True between entering selection mode (long press or enterSelectionMode) and
     * exitSelectionMode; row taps read it to choose between toggling and playing.
     */
    protected boolean selectionMode;
    /**
     * Created once in onCreate and refilled in place by loadTracks, so the adapter and any queue
     * given this list see the same object.
     */
    protected ArrayList<Track> tracks;
    protected DynamicAddButtonHeader header;
    protected RecyclerView recyclerView;

    /**
     * Clears the list, adds one Track per cursor row from first to last, and closes the cursor. It
     * then sets the header title to the count followed by the tracks label; a null cursor gives an
     * empty list and a count of 0.
     */
    protected ArrayList<Track> loadTracks() {
        tracks.clear();
        Cursor cursor = queryCursor();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Track track = new Track(cursor);
                    tracks.add(track);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        setHeaderTitle(tracks.size() + getResources().getString(R.string.common_tracks));
        return tracks;
    }

    protected abstract Cursor queryCursor();

    /**
     * header can still be null on the first load from onCreate, so the title is only set once it
     * exists.
     */
    protected void setHeaderTitle(String title) {
        if (header != null)
            header.titleView.setText(title);
    }

    /**
     * On, the selected count replaces the title, the normal-mode view hides and the header
     * container shows; off reverses that and resets the stored count to 0. header must be set.
     */
    protected void setSelectionUi(boolean isSelectionOn) {
        if (isSelectionOn) {
            header.titleView.setVisibility(View.GONE);
            header.selectedCountView.setVisibility(View.VISIBLE);
            header.normalModeView.setVisibility(View.GONE);
            header.setContainerVisible(View.VISIBLE);
        } else {
            header.titleView.setVisibility(View.VISIBLE);
            header.selectedCountView.setVisibility(View.GONE);
            header.normalModeView.setVisibility(View.VISIBLE);
            header.setContainerVisible(View.GONE);
            header.setSelectedCount(0);
        }
    }

    protected void exitSelectionMode() {
        selectionMode = false;
        setSelectionUi(false);
        for (int i = 0; i < tracks.size(); i++) {
            // State 0 puts every row back into normal mode, which also restores its option menu
            // listener on rebind.
            tracks.get(i).selectionState = 0;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Position -1 plays the selection: the queue holds every state-2 track in list order and
     * starts at the first of them, then selection mode ends. Any other position plays that track
     * with the whole list as its queue.
     */
    protected void play(int position) {
        if (position == -1) {
            ArrayList<Track> playingQueue = new ArrayList<>();
            Track firstSelection = null;
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).selectionState == 2) {
                    if (firstSelection == null) firstSelection = tracks.get(i);
                    playingQueue.add(tracks.get(i));
                }
            }
            // With nothing selected, firstSelection stays null and the queue is empty.
            PlayerCommand command = new PlayerCommand(firstSelection, PlayerCommand.CommandType.CHOOSE_START_PLAY);
            command.queue = playingQueue;
            EventBus.getDefault().post(command);
            exitSelectionMode();
        } else {
            PlayerCommand command = new PlayerCommand(tracks.get(position), PlayerCommand.CommandType.CHOOSE_START_PLAY);
            // The queue is this fragment's tracks list object itself, not a copy made here.
            command.queue = tracks;
            EventBus.getDefault().post(command);
        }

    }

    /**
     * Empty here and can be overridden; the download menu item calls it.
     */
    protected void download(int position) {
    }

    protected void addToPlaying(int position) {
        // Carries only this track, with no queue set on the command.
        PlayerCommand command = new PlayerCommand(tracks.get(position), PlayerCommand.CommandType.CHOOSE_ADD_TRACK);
        EventBus.getDefault().post(command);
    }

    /**
     * Empty here and can be overridden; the add-to-playlist menu item calls it.
     */
    protected void addToPlaylist(int position) {
    }

    /**
     * Menu inflated for each row's option popup; bindTrack matches its item ids.
     */
    protected abstract int getMenuResource();

    /**
     * The delete menu item marks its row as selected (state 2) before calling this, so OK deletes
     * every selected row and Cancel clears that single row's mark.
     */
    protected void confirmDelete(final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.title_dialog_are_you_sure);
        dialogBuilder.setMessage(R.string.msg_dialog_delete_confirm);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears only that row's mark, for a non-negative position; other rows keep
                // whatever state they had.
                if (position >= 0) tracks.get(position).selectionState = 0;
                dialog.dismiss();
            }
        });
        // Deletes every row in state 2, not just the one at position, then rebuilds the list from
        // the cursor, zeroes the count text and leaves selection mode.
        dialogBuilder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The indexes refer to the list as loaded; it is rebuilt only after this loop, by
                // loadTracks.
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.get(i).selectionState == 2) {
                        deleteTrack(i);
                    }
                }
                loadTracks();
                TrackListFragment.this.header.selectedCountView.setText("0");
                recyclerView.getAdapter().notifyDataSetChanged();
                // Also runs when the dialog came from a normal-mode row, where it just resets the
                // header and sets every state to 0.
                exitSelectionMode();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Called once per selected index by the OK button; empty here and can be overridden.
     */
    protected void deleteTrack(int position) {
    }

    /**
     * The text is set to the full size; refreshState takes the header's stored count from it.
     */
    protected void selectAll() {
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).selectionState = 2;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        header.selectedCountView.setText(String.valueOf(tracks.size()));
        header.refreshState();
    }

    /**
     * State 1 shows every row as selectable but unselected.
     */
    protected void enterSelectionMode() {
        selectionMode = true;
        setSelectionUi(true);
        header.selectedCountView.setText("0");
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).selectionState = 1;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        header.refreshState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1509 with RESULT_OK shows the add-to-playlist success snackbar; every
        // result still goes to the superclass.
        if (requestCode == 1509) {
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.showSnackbar(getView(), R.string.msg_add_track_to_playlist_success, Snackbar.LENGTH_SHORT);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // tracks was filled in onCreate, so an empty cursor result shows a long snackbar on the
        // activity content once the view exists.
        if (tracks.size() == 0) {
            Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                    R.string.msg_empty_result, Snackbar.LENGTH_LONG).
                    setAction(R.string.lbl_btn_ok, null).
                    show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before loadTracks clears it.
        tracks = new ArrayList<>();
        loadTracks();
    }

    /**
     * Adapter over the enclosing fragment's tracks list, so its item count always follows
     * tracks.size(); row creation and binding go through the two public methods.
     */
    public class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder> {

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTrackViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position) {
            bindTrack(holder, position);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        public TrackViewHolder createTrackViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_track_view, parent, false);
            TrackViewHolder viewHolder = new TrackViewHolder(view);
            // The row view's tag holds its holder; the click handlers read it back to find the row
            // position.
            view.setTag(viewHolder);
            return viewHolder;
        }

        /**
         * Sets the option icon by selection state, the thumbnail, the title and the author or
         * unknown label. It records position in the holder for the click handlers.
         */
        public void bindTrack(TrackViewHolder holder, final int position) {
            final Track track = tracks.get(position);
            holder.track = track;

            // selectionState: 0 = normal row, 1 = selectable but unselected, 2 = selected
            if (track.selectionState == 1) {
                holder.optionView.setImageResource(R.mipmap.mix_ic_category_unselected);
            } else if (track.selectionState == 2) {
                holder.optionView.setImageResource(R.mipmap.mix_ic_category_selected);
            } else {
                holder.optionView.setImageResource(R.mipmap.mix_ic_list_item_option);
            }
            // Loads track.thumbnail cropped to fill, showing the default image while loading and
            // on error.
            Ion.with(holder.thumbView).centerCrop().fadeIn(true).error(R.mipmap.mix_default_image_loading).placeholder(R.mipmap.mix_default_image_loading).load(track.thumbnail);
            holder.position = position;
            holder.titleView.setText(track.title);
            if (TextUtils.isEmpty(track.author)) {
                holder.infoView.setText(R.string.common_unknown);
            } else {
                holder.infoView.setText(track.author);
            }

            // Only normal rows get the popup; other states remove the listener, so the option icon
            // opens no menu during selection.
            if (track.selectionState == 0) {
                holder.optionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Building the popup is posted to the icon's queue, so it runs after the
                        // current click has been handled.
                        v.post(new Runnable() {

                            @Override
                            public void run() {
                                PopupMenu popup = new PopupMenu(getContext(), v);
                                popup.getMenuInflater().inflate(getMenuResource(), popup.getMenu());
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        boolean result = false;
                                        switch (item.getItemId()) {
                                            // position is the one captured when this row was
                                            // bound.
                                            case R.id.action_play:
                                                TrackListFragment.this.play(position);
                                                result = true;
                                                break;
                                            case R.id.action_download:
                                                TrackListFragment.this.download(position);
                                                result = true;
                                                break;
                                            case R.id.action_add_to_playing:
                                                TrackListFragment.this.addToPlaying(position);
                                                result = true;
                                                break;
                                            case R.id.action_add_to_playlist:
                                                TrackListFragment.this.addToPlaylist(position);
                                                result = true;
                                                break;
                                            // Marks the row selected first, because
                                            // confirmDelete's OK button deletes by state 2, not by
                                            // position.
                                            case R.id.action_delete:
                                                TrackListFragment.this.tracks.get(position).selectionState = 2;
                                                TrackListFragment.this.confirmDelete(position);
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
            } else {
                // A reused holder would otherwise keep the listener from an earlier normal-mode
                // bind.
                holder.optionView.setOnClickListener(null);
            }
        }
    }

    /**
     * Holds one row's views plus its bound position and track, and acts as the whole row's click
     * and long-click listener.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public CircleProgress downloadProgress;
        public TextView titleView;
        public TextView infoView;
        public ImageView optionView;
        public ImageView thumbView;
        /**
         * Set on every bind; the tap handlers use it to play or toggle the right track.
         */
        public int position;
        public Track track;

        public TrackViewHolder(View view) {
            super(view);
            optionView = (ImageView) view.findViewById(R.id.imgOption);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            infoView = (TextView) view.findViewById(R.id.tvInfo);
            thumbView = (ImageView) view.findViewById(R.id.imgThumb);
            downloadProgress = (CircleProgress) view.findViewById(R.id.download_progress);
            view.setOnClickListener(this);
            view.setLongClickable(true);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tapped row flips between 1 and 2, and the header count moves by one, e.g. 3
            // becomes 4 on select and 2 on deselect.
            if (TrackListFragment.this.selectionMode) {
                // The tag is this same holder, set in createTrackViewHolder.
                TrackViewHolder viewHolder = (TrackViewHolder) v.getTag();
                for (int i = 0; i < tracks.size(); i++) {
                    if (i == viewHolder.position) {
                        tracks.get(i).selectionState = (tracks.get(i).selectionState == 2) ? 1 : 2;
                        if (tracks.get(i).selectionState == 2) {
                            int selectionCount = TrackListFragment.this.header.getSelectedCount() + 1;
                            TrackListFragment.this.header.selectedCountView.setText(String.valueOf(selectionCount));
                            TrackListFragment.this.header.setSelectedCount(selectionCount);
                        } else {
                            int selectionCount = TrackListFragment.this.header.getSelectedCount() - 1;
                            TrackListFragment.this.header.selectedCountView.setText(String.valueOf(selectionCount));
                            TrackListFragment.this.header.setSelectedCount(selectionCount);
                        }
                        TrackListFragment.this.header.refreshState();
                        break;
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // Plays this row's track with the full list as the queue.
                TrackListFragment.this.play(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Acts only outside selection mode, but always returns true, so the press is consumed
            // and no click follows it.
            if (!TrackListFragment.this.selectionMode) {
                TrackListFragment.this.selectionMode = true;
                setSelectionUi(true);
                // The long-pressed row starts out selected, so the header shows 1; refreshState
                // below takes the stored count from it.
                TrackListFragment.this.header.selectedCountView.setText("1");
                TrackViewHolder viewHolder = (TrackViewHolder) v.getTag();
                // Every other row becomes selectable but unselected, state 1.
                for (int i = 0; i < tracks.size(); i++) {
                    if (i == viewHolder.position) {
                        tracks.get(i).selectionState = 2;
                    } else {
                        tracks.get(i).selectionState = 1;
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                TrackListFragment.this.header.refreshState();
            }
            return true;
        }
    }
}
