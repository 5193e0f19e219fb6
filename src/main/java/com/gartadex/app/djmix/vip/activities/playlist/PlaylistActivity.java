package com.gartadex.app.djmix.vip.activities.playlist;

import android.os.Bundle;
import android.view.Menu;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Screen showing the playlist title in the toolbar. Its content comes from the activity_playlist
 * layout.
 */
public class PlaylistActivity extends BaseActivity {

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        showBackTitle(getText(R.string.title_activity_playlist));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        // Called after setContentView, the same order as the other screens.
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // No onOptionsItemSelected override here, so selections from menu_main go to BaseActivity.
        return super.onCreateOptionsMenu(menu);
    }

}
