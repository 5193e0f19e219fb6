/*
 * A top-three title card that adds a banner image and a rank-type label. The base class
 * constructor calls the overridden inflateLayout, which inflates include_rank_play_download and
 * finds both the inherited title views and this class's own views. bindItems fills the titles
 * first and then the banner from the first item.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;

public class RankPlayDownloadItem extends TopThreeTitleItem {
    /**
     * These are assigned from inflateLayout while the superclass constructor is still running.
     * That works only because the fields have no initializers; an initializer would run afterwards
     * and reset them.
     */
    private ImageView bannerImage;
    private TextView rankTypeText;

    public RankPlayDownloadItem(Context context) {
        super(context);
    }

    public RankPlayDownloadItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankPlayDownloadItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_rank_play_download, this, true);
        findViews();
    }

    @Override
    public void bindItems(com.google.gson.JsonArray jsonArray) {
        super.bindItems(jsonArray);
        // An empty array skips the banner load and leaves the earlier image in place. Only the
        // first item's "thumb" is ever used.
        if (jsonArray.size() > 0) {
            if (jsonArray.get(0).getAsJsonObject().has("thumb")) {
                Ion.with(bannerImage)
                        .centerCrop().fadeIn(true).error(R.mipmap.mix_cover_default_empty).placeholder(R.mipmap.mix_cover_default_empty)
                        .load(jsonArray.get(0).getAsJsonObject().get("thumb").getAsString());
            }
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        rankTypeText = (TextView) findViewById(R.id.tvRankType);
        bannerImage = (ImageView) findViewById(R.id.imgBanner);
    }

    /**
     * Takes a string resource id, not literal text, and needs the views found during construction.
     */
    public void setTitleText(int stringResource) {
        rankTypeText.setText(stringResource);
    }
}
