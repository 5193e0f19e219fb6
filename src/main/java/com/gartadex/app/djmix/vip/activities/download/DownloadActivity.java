package com.gartadex.app.djmix.vip.activities.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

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
    protected void setupToolbar() {
        super.setupToolbar();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView titleTv = (TextView) v.findViewById(R.id.tvActionBar);
        titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        titleTv.setText(R.string.lbl_left_menu_downloads);
        ab.setCustomView(v);
        ab.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        setupToolbar();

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
