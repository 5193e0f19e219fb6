package com.gartadex.app.djmix.vip.activities.playlist;

import android.os.Bundle;
import android.view.Menu;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.models.Track;

/**
 * Screen for adding a track to a playlist. The track comes from the "PARAM_TRACK" extra.
 */
public class AddToPlaylistActivity extends BaseActivity {
    public Track track;


    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // This title is a literal string, not a resource, so it doesn't follow the chosen app
        // language.
        showBackTitle("Thêm vào playlist");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_to_playlist);

        setupToolbar();

        // track is null when the extra is absent.
        track = (Track) getIntent().getParcelableExtra("PARAM_TRACK");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
