package com.gartadex.app.djmix.vip.activities.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Search screen opened by the toolbar's search action; the field and the results are the
 * SearchFragment placed in activity_search. It has no options menu, since its only item would be
 * search itself.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView titleTv = (TextView) v.findViewById(R.id.tvActionBar);
        titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        titleTv.setText(R.string.title_activity_search);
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
        setContentView(R.layout.activity_search);

        setupToolbar();
    }
}
