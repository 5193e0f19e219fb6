/*
 * A base card that shows the titles of the first three items of a JSON array. Its inflateLayout
 * hook is empty, so on its own it inflates nothing and never calls findViews. The title fields are
 * set only when a subclass's inflateLayout inflates a layout with the three title ids and calls
 * findViews.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.google.gson.JsonObject;

public class TopThreeTitleItem extends RelativeLayout {
    public TextView top1Title, top2Title, top3Title;

    public TopThreeTitleItem(Context context) {
        super(context);
        inflateLayout();
    }

    public TopThreeTitleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public TopThreeTitleItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    protected void inflateLayout() {
    }

    public void bindItems(com.google.gson.JsonArray jsonArray) {
        // Items after the third are skipped. With fewer than three items, the remaining titles
        // keep their old text. Each item must be a JSON object with a "title" value, or the get
        // chain throws.
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject itemObject = jsonArray.get(i).getAsJsonObject();
            if (i == 0) {
                top1Title.setText(itemObject.get("title").getAsString());
            } else if (i == 1) {
                top2Title.setText(itemObject.get("title").getAsString());
            } else if (i == 2) {
                top3Title.setText(itemObject.get("title").getAsString());
            }
        }
    }

    protected void findViews() {
        top1Title = (TextView) findViewById(R.id.tvTop1Title);
        top2Title = (TextView) findViewById(R.id.tvTop2Title);
        top3Title = (TextView) findViewById(R.id.tvTop3Title);
    }
}
