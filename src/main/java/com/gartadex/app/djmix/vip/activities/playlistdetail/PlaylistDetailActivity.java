package com.gartadex.app.djmix.vip.activities.playlistdetail;

import android.os.Bundle;
import android.view.Menu;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.playlistdetail.PlaylistDetailFragment;

/**
 * Tracks of one local playlist, opened from the playlist screen with the extras
 * "PLAYLIST_NAME_KEY" (title), "PLAYLIST_ID_KEY" (local row id) and "PLAYLIST_SYNC_ID" (server id,
 * null until synced). The list is the PlaylistDetailFragment placed in activity_playlist_detail.
 */
public class PlaylistDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);

        setupTitleToolbar(getIntent().getStringExtra("PLAYLIST_NAME_KEY"));

        // A fragment placed in the layout has its view once setContentView returns, and
        // loadPlaylist needs its list.
        PlaylistDetailFragment fragment = (PlaylistDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.loadPlaylist(getIntent().getIntExtra("PLAYLIST_ID_KEY", 0),
                getIntent().getStringExtra("PLAYLIST_SYNC_ID"));

        // The playlist screen reloads on RESULT_OK, so its track counts follow what changed here.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
