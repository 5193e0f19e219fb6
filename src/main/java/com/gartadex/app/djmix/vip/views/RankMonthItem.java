package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.google.gson.JsonArray;

/**
 * One month tile of the chart, laid out by item_rank_month: the month title over a coloured
 * banner, then the month's top three titles. RankMonthsContainer sets the title text and colours.
 */
public class RankMonthItem extends TopThreeTitleItem {
    public TextView title;
    public View backgroundView;

    public RankMonthItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from the superclass constructor; the fields here have no initialisers, so the views
     * found are kept.
     */
    @Override
    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_rank_month, this, true);
        findViews();
    }

    @Override
    protected void findViews() {
        super.findViews();
        title = (TextView) findViewById(R.id.tvMonth);
        backgroundView = findViewById(R.id.viewMonthBanner);
    }

    /**
     * Shows the first three tracks' titles of the month's chart.
     */
    public void bindData(JsonArray tracks) {
        bindItems(tracks);
    }
}
