/*
 * RecyclerView adapter that lists online tracks below a single ad row. Position 0 is always the ad
 * banner, and each later position p shows tracks.get(p - 1). The list is the caller's instance and
 * is read at bind time, so the owner must call notifyDataSetChanged after changing it. Tapping a
 * row posts a CHOOSE_START_PLAY PlayerCommand on the EventBus with that track and the whole list
 * as the queue.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class OnlineTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Track> tracks;
    /**
     * Taken from the first parent in onCreateViewHolder and reused for inflation and string
     * lookups afterwards.
     */
    private Context context;
    /**
     * One ad request built up front and reused for every bind of the ad row.
     */
    private AdRequest adRequest;

    public OnlineTrackAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
        adRequest = new AdRequest.Builder().build();
    }

    @Override
    public int getItemCount() {
        // Adds a slot for the ad row at position 0; an empty list still gives a count of 1.
        return tracks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE.VIEW_AD : VIEW_TYPE.VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // context stays null until the first holder is created; onBindViewHolder relies on it
        // being set by then.
        if (context == null) {
            context = parent.getContext();
        }

        if (viewType == VIEW_TYPE.VIEW_AD) {
            View rowView = LayoutInflater.from(context).inflate(R.layout.ad_native_banner, parent, false);
            viewHolder = new AdViewHolder(rowView);
        } else {
            View rowView = LayoutInflater.from(context).inflate(R.layout.row_online_playlist_tracks_adapter, parent, false);
            viewHolder = new TrackViewHolder(rowView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Special View holder for AD
        if (h instanceof AdViewHolder) {
            // The ad row is hidden while there are no tracks, so an empty list shows no banner.
            if (tracks.size() <= 0) {
                h.itemView.setVisibility(View.GONE);
            } else {
                h.itemView.setVisibility(View.VISIBLE);
            }
            AdViewHolder holder = (AdViewHolder) h;
            // A new ad load is requested on every bind of the ad row.
            holder.adView.loadAd(adRequest);
        }

        // Real track song list
        if (h instanceof TrackViewHolder) {
            // Skips the ad row: adapter position 3 shows tracks.get(2) and displays rank 3.
            final int finalPosition = position - 1;
            TrackViewHolder holder = (TrackViewHolder) h;
            Track entry = tracks.get(finalPosition);
            holder.titleView.setText(entry.title);
            String author = entry.author;
            // A null or empty author shows the localized unknown label.
            if (TextUtils.isEmpty(entry.author)) {
                author = context.getResources().getString(R.string.common_unknown);
            }
            holder.authorView.setText(author);
            holder.orderView.setText(String.valueOf(finalPosition + 1));
            // The first three ranks get their own rank image; other rows make the image INVISIBLE
            // rather than GONE, so the row layout keeps its space.
            if (finalPosition == 0) {
                holder.orderImageView.setVisibility(View.VISIBLE);
                holder.orderImageView.setImageResource(R.mipmap.mix_ic_rank_detail_1);
            } else if (finalPosition == 1) {
                holder.orderImageView.setVisibility(View.VISIBLE);
                holder.orderImageView.setImageResource(R.mipmap.mix_ic_rank_detail_2);
            } else if (finalPosition == 2) {
                holder.orderImageView.setVisibility(View.VISIBLE);
                holder.orderImageView.setImageResource(R.mipmap.mix_ic_rank_detail_3);
            } else {
                holder.orderImageView.setVisibility(View.INVISIBLE);
            }

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finalPosition, captured at bind time, indexes the list when the tap happens.
                    PlayerCommand event = new PlayerCommand(tracks.get(finalPosition), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    event.queue = tracks;
                    EventBus.getDefault().post(event);
                }
            });
        }
    }

    /**
     * Values returned by getItemViewType and checked in onCreateViewHolder.
     */
    class VIEW_TYPE {
        public static final int VIEW_ITEM = 1;
        public static final int VIEW_AD = 2;
    }

    /**
     * View Holder for a single song list row
     */
    class TrackViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView titleView;
        public TextView authorView;
        public ImageView orderImageView;
        public TextView orderView;

        public TrackViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.titleView = (TextView) this.rowView.findViewById(R.id.tvTitle);
            this.authorView = (TextView) this.rowView.findViewById(R.id.tvAuthor);
            this.orderImageView = (ImageView) this.rowView.findViewById(R.id.imgOrder);
            this.orderView = (TextView) this.rowView.findViewById(R.id.tvOrder);
        }
    }

    /**
     * View Holder for ADs
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        public AdView adView;

        public AdViewHolder(View rowView) {
            super(rowView);
            adView = (AdView) rowView.findViewById(R.id.adView);
        }
    }
}
