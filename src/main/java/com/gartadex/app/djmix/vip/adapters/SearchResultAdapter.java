/*
 * Binds search results into a flat list with one row per track and no header, so adapter position
 * equals list index. Each row shows the title, the author or a localised unknown label, and an
 * asynchronously loaded thumbnail. Tapping a row posts a start-play command on the default
 * EventBus, with the full result list as the queue.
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

import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Taken from the parent on the first view holder creation and reused for inflation and string
     * lookups.
     */
    private Context context;
    private ArrayList<Track> tracks;

    public SearchResultAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_search_view, parent, false);
        return new SearchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SearchViewHolder) {
            SearchViewHolder trackViewHolder = (SearchViewHolder) holder;
            final Track track = tracks.get(position);

            trackViewHolder.titleView.setText(track.title);
            // An empty or null author shows the common_unknown string instead.
            trackViewHolder.authorView.setText(TextUtils.isEmpty(track.author) ? context.getResources().getString(R.string.common_unknown) : track.author);
            Ion.with(trackViewHolder.thumbnailView)
                    .centerCrop()
                    .fadeIn(true)
                    .error(R.mipmap.mix_default_image_loading)
                    .placeholder(R.mipmap.mix_default_image_loading)
                    .load(track.thumbnail)
            ;

            trackViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the track again by the position captured at bind time and passes the
                    // same list reference as the queue.
                    PlayerCommand playerCommand = new PlayerCommand(tracks.get(position), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    playerCommand.queue = tracks;
                    EventBus.getDefault().post(playerCommand);
                }
            });
        }
    }

    /**
     * Looks up the row views once per inflated row, so repeated binds only set text, images and
     * the click listener.
     */
    class SearchViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView authorView;

        public SearchViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) rootView.findViewById(R.id.tvTitle);
            authorView = (TextView) rootView.findViewById(R.id.tvAuthor);
            thumbnailView = (ImageView) rootView.findViewById(R.id.imgThumb);
        }

    }
}
