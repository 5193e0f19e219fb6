/*
 * Shows the trend tab: it fetches one JSON document whose result array lists playlists, and binds
 * the first six onto two double rows and four single rows inside a scroll view, alongside a banner
 * ad. onViewCreated runs bindViews, which finds the views, starts the ad and makes each row open
 * RankDetailActivity with the playlist it currently holds, and then reload. reload shows the
 * progress bar and hides the content until the Ion callback either binds the rows or shows the
 * empty state.
 */
package com.gartadex.app.djmix.vip.fragments.chart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.gartadex.app.djmix.vip.fragments.NetworkListFragment;
import com.gartadex.app.djmix.vip.views.TrendDoubleRow;
import com.gartadex.app.djmix.vip.views.TrendSingleRow;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class TrendFragment extends NetworkListFragment {
    /**
     * Wraps the six rows; it is shown when at least one playlist arrives, and hidden together with
     * a call to showEmptyState otherwise.
     */
    private View contentContainer;
    private TrendDoubleRow trendRow1;
    private TrendDoubleRow trendRow2;
    private TrendSingleRow trendRow3;
    private TrendSingleRow trendRow4;
    private TrendSingleRow trendRow5;
    private TrendSingleRow trendRow6;
    private ScrollView scrollView;
    private AdView adView;

    private void bindViews(View view) {
        contentContainer = view.findViewById(R.id.contentContainer);
        adView = (AdView) view.findViewById(R.id.adView);
        // The first request goes out before the listener is attached; from then on the listener
        // hides the view and requests again on failure, and shows the view on success.
        loadAd();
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

        trendRow1 = (TrendDoubleRow) view.findViewById(R.id.trendRow1);
        trendRow2 = (TrendDoubleRow) view.findViewById(R.id.trendRow2);
        trendRow3 = (TrendSingleRow) view.findViewById(R.id.trendRow3);
        trendRow4 = (TrendSingleRow) view.findViewById(R.id.trendRow4);
        trendRow5 = (TrendSingleRow) view.findViewById(R.id.trendRow5);
        trendRow6 = (TrendSingleRow) view.findViewById(R.id.trendRow6);

        progressBar = (ProgressBar) view.findViewById(R.id.prgLoading);
        scrollView = (ScrollView) view.findViewById(R.id.scrView);

        // Each row passes its own playlist field, read at click time, so the detail screen gets
        // whatever the last bindPlaylist call stored in that row.
        trendRow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", trendRow1.playlist);
                getContext().startActivity(intent);
            }
        });

        trendRow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", trendRow2.playlist);
                getContext().startActivity(intent);
            }
        });

        trendRow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", trendRow3.playlist);
                getContext().startActivity(intent);
            }
        });

        trendRow4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", trendRow4.playlist);
                getContext().startActivity(intent);
            }
        });

        trendRow5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", trendRow5.playlist);
                getContext().startActivity(intent);
            }
        });

        trendRow6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_INFO", trendRow6.playlist);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Builds a new default request for the first load and for each retry after a failure.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void reload() {
        // Content stays hidden from here until the callback runs; when the connection check fails
        // or there is no activity, no request is sent at all.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        if (updateConnectionState() && getActivity() != null) {
            Context baseContext = getActivity().getBaseContext();
            if (baseContext != null) {
                Ion.with(baseContext)
                        .load(WebServiceUrls.getTrendUrl(baseContext))
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject jsonElements) {
                                // Progress and scroll view are switched first on every outcome, so
                                // only contentContainer decides whether the rows or the empty
                                // state are visible.
                                progressBar.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);

                                if (e == null && jsonElements != null) {
                                    // Gson's getAsJsonArray gives null when the key is absent, and
                                    // the check below treats that the same as an empty array.
                                    JsonArray results = jsonElements.getAsJsonArray("result");
                                    if (results != null && results.size() > 0) {
                                        contentContainer.setVisibility(View.VISIBLE);
                                        // Only the first six playlists have a row to show them
                                        for (int i = 0; i < results.size(); i++) {
                                            // Indices 0 and 1 go to the double rows and 2 to 5 to
                                            // the single rows. With only four results, for
                                            // example, trendRow5 and trendRow6 are not bound in
                                            // this pass and keep what they held before.
                                            switch (i) {
                                                case 0:
                                                    trendRow1.bindPlaylist(results.get(i).getAsJsonObject());
                                                    break;
                                                case 1:
                                                    trendRow2.bindPlaylist(results.get(i).getAsJsonObject());
                                                    break;
                                                case 2:
                                                    trendRow3.bindPlaylist(results.get(i).getAsJsonObject());
                                                    break;
                                                case 3:
                                                    trendRow4.bindPlaylist(results.get(i).getAsJsonObject());
                                                    break;
                                                case 4:
                                                    trendRow5.bindPlaylist(results.get(i).getAsJsonObject());
                                                    break;
                                                case 5:
                                                    trendRow6.bindPlaylist(results.get(i).getAsJsonObject());
                                                    break;
                                            }
                                        }
                                    } else {
                                        contentContainer.setVisibility(View.GONE);
                                        showEmptyState();
                                    }
                                } else {
                                    contentContainer.setVisibility(View.GONE);
                                    showEmptyState();
                                }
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
        return inflater.inflate(R.layout.fragment_trend, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must come first because reload uses progressBar, scrollView and
        // contentContainer, which are assigned there.
        bindViews(view);
        reload();
    }

    @Override
    public void onDestroyView() {
        // Ends the ad view and its failed-load retries with the view they belong to.
        adView.destroy();
        super.onDestroyView();
    }
}
