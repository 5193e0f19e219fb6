package com.gartadex.app.djmix.vip.activities.search;

import android.os.Bundle;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;

/**
 * Search screen opened by the toolbar's search action; the field and the results are the
 * SearchFragment placed in activity_search. It has no options menu, since its only item would be
 * search itself.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setupTitleToolbar(getString(R.string.title_activity_search));
    }
}
