/*
 * Shows the chart tab: it fetches one JSON rank document and spreads it over a featured song, a
 * play-rank block, a download-rank block and a months block inside a scroll view, alongside a
 * native ad. onViewCreated runs bindViews, which finds the views, wires both rank blocks to open
 * RankDetailActivity and starts the ad, and then reload, which the swipe gesture also calls.
 * reload hides the content and shows the progress bar until the Ion callback either binds the four
 * sections or falls back to showEmptyState. The download block is shown and bound only while
 * PreferencesManager.isApplicationStatus() is true.
 */
package com.gartadex.app.djmix.vip.fragments.chart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.gartadex.app.djmix.vip.fragments.NetworkListFragment;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.views.RankMonthsContainer;
import com.gartadex.app.djmix.vip.views.RankPlayDownloadItem;
import com.gartadex.app.djmix.vip.views.RankSongItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class RankFragment extends NetworkListFragment {
    private ScrollView scrollView;

    /**
     * Each of these views is filled from one key of the response's result object: play, download,
     * months and song.
     */
    private RankPlayDownloadItem playItem;
    private RankPlayDownloadItem downloadItem;
    private RankMonthsContainer monthsContainer;
    private RankSongItem songItem;

    /**
     * Assigned in initAds; the lifecycle hooks check it for null because it stays unset until
     * bindViews has run.
     */
    private NativeExpressAdView adView;

    /**
     * Must run before reload, which uses progressBar, scrollView and swipeRefresh assigned here;
     * swipeRefresh and progressBar are fields of NetworkListFragment, not of this class.
     */
    private void bindViews(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        scrollView = (ScrollView) view.findViewById(R.id.scrView);
        progressBar = (ProgressBar) view.findViewById(R.id.prgLoading);
        playItem = (RankPlayDownloadItem) view.findViewById(R.id.rankPlay);
        downloadItem = (RankPlayDownloadItem) view.findViewById(R.id.rankDownload);

        // The block's visibility is decided once, here; the callback in reload checks the same
        // flag again before binding download data, so download data is bound only while the flag
        // is true.
        if(PreferencesManager.isApplicationStatus()) {
            downloadItem.setVisibility(View.VISIBLE);
        } else {
            downloadItem.setVisibility(View.GONE);
        }

        playItem.setTitleText(R.string.common_chart_play);
        downloadItem.setTitleText(R.string.common_chart_download);

        playItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                // Both blocks open the same detail screen with a PlaylistOnline that differs only
                // in its second argument, 1 here and 0 for download, and in its title string;
                // EXTRA_PLAYLIST_INFO is the key the playlist travels under.
                PlaylistOnline playlist = new PlaylistOnline("0", 1,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.lbl_main_tab_chart), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                startActivity(intent);
            }
        });

        downloadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline playlist = new PlaylistOnline("0", 0,
                        getResources().getString(R.string.common_chart_download),
                        getResources().getString(R.string.lbl_main_tab_chart), "");

                intent.putExtra("EXTRA_PLAYLIST_INFO", playlist);
                startActivity(intent);
            }
        });

        monthsContainer = (RankMonthsContainer) view.findViewById(R.id.rankMonthContainer);
        songItem = (RankSongItem) view.findViewById(R.id.rankSong);

        initAds(view);
    }

    /**
     * Every failed load hides the view and at once sends a new request, and a later success shows
     * it again, so the ad stays hidden until some request succeeds.
     */
    private void initAds(View view) {
        adView = (NativeExpressAdView) view.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Hide the ad view if fetching ads error
                adView.setVisibility(View.GONE);
                // Start task fetching new ad
                loadAd();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Show the ad view when get ads success
                adView.setVisibility(View.VISIBLE);
            }
        });
        loadAd();
    }

    /**
     * Builds a fresh default request each time; it serves both the first load and every retry from
     * the listener.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void reload() {
        // Swipe is disabled while a request is in flight so a second pull cannot start an
        // overlapping reload; the callback turns it back on.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        swipeRefresh.setEnabled(false);

        // Offline, updateConnectionState hides the progress bar and shows the no-connection view,
        // whose image reloads; only the callback enables swipe again.
        if (updateConnectionState() && getActivity() != null) {
            Context baseContext = getActivity().getBaseContext();
            if (baseContext != null) {
                Ion.with(baseContext)
                        .load(WebServiceUrls.getRanksUrl(baseContext))
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject jsonElements) {
                                // The scroll view and swipe are restored first on every outcome;
                                // each failure branch below hides the scroll view again, and the
                                // progress bar is hidden last on all paths.
                                scrollView.setVisibility(View.VISIBLE);
                                swipeRefresh.setRefreshing(false);
                                swipeRefresh.setEnabled(true);

                                if (e == null && jsonElements != null) {
                                    if (jsonElements.has("result")) {
                                        JsonObject obj = jsonElements.getAsJsonObject("result");

                                        // All four keys must be present. If any one is missing, no
                                        // section is bound and the empty state is shown instead: a
                                        // result with play, download and song but no months, for
                                        // example, shows nothing.
                                        if(obj.has("download") && obj.has("play") && obj.has("months") && obj.has("song")) {
                                            // Bind song
                                            JsonObject trackElement = obj.getAsJsonObject("song");
                                            songItem.bindTrack(trackElement);

                                            // Bind play items
                                            JsonArray playElements = obj.getAsJsonArray("play");
                                            playItem.bindItems(playElements);

                                            // Download data is read only under the same flag that
                                            // made the block visible in bindViews.
                                            if(PreferencesManager.isApplicationStatus()) {
                                                // Bind download items
                                                JsonArray downloadElements = obj.getAsJsonArray("download");
                                                downloadItem.bindItems(downloadElements);
                                            }

                                            // Get months data
                                            JsonObject monthDataElement = obj.getAsJsonObject("months");
                                            monthsContainer.bindMonthData(monthDataElement);
                                        } else {
                                            scrollView.setVisibility(View.GONE);
                                            showEmptyState();
                                        }
                                    } else {
                                        scrollView.setVisibility(View.GONE);
                                        showEmptyState();
                                    }
                                } else {
                                    scrollView.setVisibility(View.GONE);
                                    showEmptyState();
                                }

                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_charts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        reload();
    }

    /**
     * Pauses and resumes the ad view together with the fragment; the null check covers the time
     * before initAds assigns it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroyView() {
        // Ends the ad view and its failed-load retries with the view they belong to.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroyView();
    }
}
