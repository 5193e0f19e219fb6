/*
 * Screen for adding a track to a playlist. It inflates its layout and puts a custom title view
 * with a fixed literal title and a back arrow in the action bar. It stores the Parcelable track
 * passed under PARAM_TRACK in the public track field.
 */
package com.gartadex.app.djmix.vip.activities.playlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.models.Track;

public class AddToPlaylistActivity extends BaseActivity {
    /**
     * Public so other code can read the chosen track; null when the intent carries no PARAM_TRACK
     * extra.
     */
    public Track track;


    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater)  this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView titleTv = (TextView) v.findViewById(R.id.tvActionBar);
        titleTv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        titleTv.setText("Thêm vào playlist");
        ab.setCustomView(v);
        ab.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_to_playlist);

        setupToolbar();

        // Read after the toolbar is built; nothing in this class validates it.
        track = getIntent().getParcelableExtra("PARAM_TRACK");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
