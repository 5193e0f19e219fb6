/*
 * Shows one ranked song as a thumbnail, a title and a category, and starts playback when the
 * thumbnail or the play button is tapped. Each constructor inflates include_rank_song and sets
 * this view as the click listener of both targets. bindTrack then builds the Track model from JSON
 * and fills the views. A tap sends a play request through the default EventBus instead of calling
 * a player directly, so whatever subscribes to PlayerCommand does the playback.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class RankSongItem extends RelativeLayout implements View.OnClickListener {
    private ImageView thumbImage, playButton;
    private TextView titleText, categoryText;
    private Track track;

    public RankSongItem(Context context) {
        super(context);
        inflateLayout();
    }

    public RankSongItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public RankSongItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_rank_song, this, true);
        findViews();
    }

    /**
     * Each call replaces the track, so a reused view plays whichever track was bound last. Ion
     * shows demo_rank_song_bg while loading and keeps it if the load fails.
     */
    public void bindTrack(JsonObject jsonData) {
        track = new Track(jsonData);
        Ion.with(thumbImage)
                .centerCrop()
                .error(R.mipmap.demo_rank_song_bg)
                .placeholder(R.mipmap.demo_rank_song_bg)
                .fadeIn(true)
                .load(track.thumbnail);
        titleText.setText(track.title);
        // The category label is looked up from the track's categoryId through AppUtils, using this
        // view's context.
        categoryText.setText(AppUtils.getCategoryName(getContext(), track.categoryId));
    }

    protected void findViews() {
        thumbImage = (ImageView) findViewById(R.id.imgThumb);
        playButton = (ImageView) findViewById(R.id.imgPlay);
        titleText = (TextView) findViewById(R.id.tvTitle);
        categoryText = (TextView) findViewById(R.id.tvCategory);
        thumbImage.setOnClickListener(this);
        playButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The queue holds only this track, so the player gets a one-item playlist with nothing
        // after it to move on to.
        ArrayList<Track> playlist = new ArrayList<Track>();
        playlist.add(track);
        PlayerCommand playerCommand = new PlayerCommand(track, PlayerCommand.CommandType.CHOOSE_START_PLAY);
        playerCommand.queue = playlist;
        EventBus.getDefault().post(playerCommand);
    }
}
