/*
 * RecyclerView adapter for the play queue sheet, one row per track in the caller's list. It
 * highlights the row whose id matches selectedTrack and hides that row's delete button. It posts
 * PlayerCommand events on the EventBus: tapping a row starts that track with the whole list as the
 * queue, and deleting sends the row's index. Mutators edit the shared list in place; addTrack and
 * replaceTracks leave notifying to the caller, while removeTrack and keepSelectedTrackOnly notify
 * themselves.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PlayingQueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Track> tracks;
    private Context context;
    /**
     * Set by the owner; rows compare ids against it, and keepSelectedTrackOnly needs it to be
     * non-null.
     */
    public Track selectedTrack;

    public PlayingQueueAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        View rowView = LayoutInflater.from(context).inflate(R.layout.row_playing_sheet, parent, false);
        return new QueueViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        if (h instanceof QueueViewHolder) {
            QueueViewHolder holder = (QueueViewHolder) h;
            final int finalPosition = position;
            Track track = tracks.get(position);
            holder.titleView.setText(track.title);

            // Rows are matched by id, so another entry with the current track's id is highlighted
            // too.
            if (selectedTrack != null && selectedTrack.id.equals(tracks.get(position).id)) {
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.tv_cate_selected));
                holder.deleteButton.setVisibility(View.INVISIBLE);
            } else {
                holder.titleView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            // Posts the removal index to the player first, then removes the same index locally, so
            // both lists shift the same way.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerCommand event = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_REMOVE_ONE_TRACK);
                    event.index = finalPosition;
                    EventBus.getDefault().post(event);
                    removeTrack(finalPosition);
                }
            });
            // The first row hides its divider so no line appears above the list.
            if (position == 0) {
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerCommand event = new PlayerCommand(tracks.get(finalPosition), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    event.queue = tracks;
                    EventBus.getDefault().post(event);

                    // Rebinds every row; the highlight follows whatever selectedTrack holds at
                    // that moment.
                    PlayingQueueAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    class QueueViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView titleView;
        public ImageView deleteButton;
        public View divider;

        public QueueViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.titleView = (TextView) this.rowView.findViewById(R.id.tvTitle);
            this.deleteButton = (ImageView) this.rowView.findViewById(R.id.btnDeleteOne);
            this.divider = this.rowView.findViewById(R.id.divider);
        }
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }

    /**
     * Clears and refills the same list instance, so other holders of the reference see the change;
     * the caller must notify the adapter.
     */
    public void replaceTracks(ArrayList<Track> freshTracks) {
        tracks.clear();
        tracks.addAll(freshTracks);
    }

    /**
     * Positions at or beyond the current size are ignored.
     */
    public void removeTrack(int position) {
        if (position < tracks.size()) {
            tracks.remove(position);
            this.notifyDataSetChanged();
        }
    }

    public Track getTrack(int position) {
        return tracks.get(position);
    }

    /**
     * Collects every track whose id differs from selectedTrack, then removes them in one step so
     * the list is not changed while it is iterated; e.g. a queue A, B, C with B selected ends as
     * B.
     */
    public void keepSelectedTrackOnly() {
        ArrayList<Track> unwantedList = new ArrayList<>();
        for (Track track : tracks) {
            if (!track.id.equals(selectedTrack.id)) {
                unwantedList.add(track);
            }
        }
        tracks.removeAll(unwantedList);
        this.notifyDataSetChanged();
    }
}
