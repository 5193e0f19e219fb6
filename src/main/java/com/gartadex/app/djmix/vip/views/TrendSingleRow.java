/*
 * Renders one playlist as a row with a banner, a title and a track count from the
 * include_trend_single_row layout. Construction inflates the layout and finds the views, so
 * bindPlaylist works immediately afterwards. Each bindPlaylist call builds a fresh PlaylistOnline
 * from the JSON and this view's context, stores it in the public playlist field and fills the
 * views from it.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.google.gson.JsonObject;

public class TrendSingleRow extends RelativeLayout {
    public PlaylistOnline playlist;
    public TextView titleText, trackCountText;
    /**
     * No listener is attached to playIcon here; outside code reaches it through this public field.
     */
    public ImageView bannerImage, playIcon;

    public TrendSingleRow(Context context) {
        super(context);
        inflateLayout();
    }

    public TrendSingleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public TrendSingleRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_trend_single_row, this, true);
        findViews();
    }

    public void bindPlaylist(JsonObject jsonPlaylist) {
        playlist = new PlaylistOnline(jsonPlaylist, getContext());
        titleText.setText(playlist.title);

        // The number and the common_tracks text are concatenated directly. A count of 5 becomes
        // "5" immediately followed by the resource text, so any spacing has to come from that
        // string.
        trackCountText.setText(String.valueOf(playlist.count) + getContext().getString(R.string.common_tracks));

        // The banner shows mix_cover_default_empty as a placeholder and keeps it when the
        // thumbnail load fails.
        Ion.with(bannerImage)
                .centerCrop()
                .fadeIn(true)
                .error(R.mipmap.mix_cover_default_empty).placeholder(R.mipmap.mix_cover_default_empty)
                .load(playlist.thumbnail);
    }

    protected void findViews() {
        bannerImage = (ImageView) findViewById(R.id.imgBanner);
        playIcon = (ImageView) findViewById(R.id.imgPlay);
        titleText = (TextView) findViewById(R.id.tvTitle);
        trackCountText = (TextView) findViewById(R.id.tvTrackCount);
    }
}
