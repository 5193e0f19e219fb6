/*
 * Shows the playlist screen. onCreate inflates its layout, then sets up the action bar with a
 * custom title view showing the playlist title, no compound drawables and a back arrow. The main
 * menu is inflated into the action bar.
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

public class PlaylistActivity extends BaseActivity {

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater)  this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView titleTv = (TextView) v.findViewById(R.id.tvActionBar);
        titleTv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        titleTv.setText(R.string.title_activity_playlist);
        // The custom view takes the place of the built-in title, which is switched off below,
        // while the home-as-up arrow stays enabled.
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
        setContentView(R.layout.activity_playlist);

        // Called after setContentView, so any view the toolbar setup looks up is already in the
        // layout.
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
