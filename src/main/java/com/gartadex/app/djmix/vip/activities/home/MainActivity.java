package com.gartadex.app.djmix.vip.activities.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.NavigationActivity;
import com.gartadex.app.djmix.vip.adapters.HomeTrackAdapter;
import com.gartadex.app.djmix.vip.fragments.chart.RankFragment;
import com.gartadex.app.djmix.vip.fragments.chart.RecentFragment;
import com.gartadex.app.djmix.vip.fragments.chart.TrendFragment;
import com.gartadex.app.djmix.vip.models.TabEntry;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.AppUtils;

/**
 * Home screen: the trending, chart and recent tabs, the menu drawer on the left and the mini
 * player drawer on the right. It starts the player service.
 */
public class MainActivity extends NavigationActivity implements HomeTrackAdapter.OnCategoryClickListener {
    /**
     * Labels of the recent list's category chooser. The first (all categories) is position -1,
     * the others are the category ids 1 to 7, in AppUtils.getCategoryName's order.
     */
    private static final int[] CATEGORY_LABELS = {
            R.string.lbl_cate_default,
            R.string.lbl_cate_nonstop,
            R.string.lbl_cate_nonstop_viet_mix,
            R.string.lbl_cate_house,
            R.string.lbl_cate_china_mix,
            R.string.lbl_cate_dace_trance,
            R.string.lbl_cate_producer,
            R.string.lbl_cate_dubstep
    };

    private RecentFragment recentFragment;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.view_custom_action_bar_logo, null);
        TextView titleTv = (TextView) v.findViewById(R.id.tvActionBar);
        titleTv.setText(R.string.app_name);
        ab.setCustomView(v);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // The toolbar's navigation button opens and closes the left drawer, so setupDrawer must
        // have run first.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.lbl_drawer_open, R.string.lbl_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupDrawer();
        setupFacebookCallback();
        setupToolbar();

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        startService(new Intent(this, PlayMusicService.class));
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Attach comes before the fragment's onCreate, where the recent list hands its listener to
        // its adapter; this also covers a fragment the pager restores after a recreate.
        if (fragment instanceof RecentFragment) {
            recentFragment = (RecentFragment) fragment;
            recentFragment.setListener(this);
        }
    }

    /**
     * The recent list's header was tapped: the chosen category reloads the list filtered.
     */
    @Override
    public void onHeaderSelected() {
        final TabEntry[] categories = new TabEntry[CATEGORY_LABELS.length];
        String[] names = new String[CATEGORY_LABELS.length];
        for (int i = 0; i < CATEGORY_LABELS.length; i++) {
            categories[i] = new TabEntry(this, CATEGORY_LABELS[i], i == 0 ? -1 : i);
            names[i] = categories[i].title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_dialog_choose_category);
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recentFragment.setCategory(categories[which]);
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; back leaves the screen only when both are closed.
        if (!closeDrawers()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1509 is the add-to-playlist screen started from a recent-track row (HomeTrackAdapter).
        if (requestCode == 1509 && resultCode == RESULT_OK) {
            AppUtils.showSnackbar(findViewById(android.R.id.content),
                    R.string.msg_add_track_to_playlist_success, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search item is handled by BaseActivity.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The three home tabs. The pager asks for a fragment only when it holds none for that tab.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {
        private TabEntry[] tabs;

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
            tabs = new TabEntry[]{
                    new TabEntry(MainActivity.this, R.string.lbl_main_tab_trending, 0),
                    new TabEntry(MainActivity.this, R.string.lbl_main_tab_chart, 1),
                    new TabEntry(MainActivity.this, R.string.lbl_main_tab_recent, 2)
            };
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new TrendFragment();
                    break;
                case 1:
                    fragment = new RankFragment();
                    break;
                default:
                    fragment = new RecentFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }
    }
}
