package com.gartadex.app.djmix.vip.activities.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.fragments.download.DownloadFragment;

/**
 * Downloads screen; the list is the DownloadFragment placed in activity_download. While the screen
 * is resumed, DownloadService's progress broadcasts are handed to the list.
 */
public class DownloadActivity extends BaseActivity {
    private DownloadFragment downloadFragment;

    /**
     * Receives "ACTION_PERCENT" with the track's objectId and EXTRA_PERCENT.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadFragment.updateProgress(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        setupTitleToolbar(getString(R.string.lbl_left_menu_downloads));

        downloadFragment = (DownloadFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(progressReceiver, new IntentFilter("ACTION_PERCENT"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(progressReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
