/*
 * Pages remote track results into the tracks list and shows them in the RecyclerView. reload
 * checks connectivity and sends one request at a time, using the method, URL and body that
 * subclasses supply. A non-empty result array either replaces the list or, for a scroll-triggered
 * load, is appended to it and advances page. setupViews wires pull-to-refresh to refresh and the
 * scroll listener to appending loads; recyclerView and layoutManager must be assigned before it
 * runs.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.Track;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Loads tracks page by page from the network into its own tracks list. appending marks a load
 * that scrolling started and that adds to the list; loading blocks overlapping requests.
 */
public abstract class RemoteTrackListFragment extends NetworkListFragment {

    protected LinearLayoutManager layoutManager;
    /**
     * Number of pages already loaded; only a non-empty response advances it, and refresh sets it
     * back to 0.
     */
    protected int page = 0;
    /**
     * reload sets offset and pageSize from page before calling getRequestUrl and getRequestParams,
     * so subclasses can read them there.
     */
    protected int offset = 0;
    protected int pageSize = 30;
    protected boolean appending = false;
    /**
     * Set from request start until its callback; a reload made meanwhile sends nothing.
     */
    protected boolean loading = false;
    protected ArrayList<Track> tracks;

    @Override
    public void reload() {
        // Offline, updateConnectionState has already shown the error layout, so nothing is
        // requested.
        if (updateConnectionState()) {
            if (getActivity() == null) return;
            Context context = getActivity().getBaseContext();
            if (context == null) return;
            if (isRefreshable()) {
                // Swipe refresh stays disabled until a callback re-enables it, even when the
                // loading check below turns this call away.
                swipeRefresh.setEnabled(false);
            }
            if (!loading) {
                loading = true;
                // A fresh load hides the list behind the progress bar and scrolls to the top; an
                // appending load leaves the visible rows alone.
                if (!appending) {
                    progressBar.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    recyclerView.scrollToPosition(0);
                }
                // The first page holds 30 items, every following page 10
                if (page == 0) {
                    offset = 0;
                    pageSize = 30;
                } else {
                    pageSize = 10;
                    // Example: page 3 gives pageSize 10 and offset 30 + 2 * 10 = 50, just past the
                    // 30 + 10 + 10 items already loaded.
                    offset = 30 + (page - 1) * 10;
                }
                Ion.with(context).load(getHttpMethod(), getRequestUrl()).
                        setStringBody(getRequestParams()).
                        asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject response) {
                            if (isRefreshable()) {
                                swipeRefresh.setRefreshing(false);
                            }
                            if (isRefreshable()) {
                                swipeRefresh.setEnabled(true);
                            }
                            if (e == null && response != null) {
                                com.google.gson.JsonArray results = response.getAsJsonArray("result");
                                if (results != null && results.size() > 0) {
                                    // A missing or empty array leaves page unchanged, so the next
                                    // trigger asks for the same offset again.
                                    page++;
                                    // Clearing only after data arrives keeps the old rows when a
                                    // fresh request fails.
                                    if (!appending) tracks.clear();
                                    for (int i = 0; i < results.size(); i++) {
                                        JsonObject jsonObject = results.get(i).getAsJsonObject();
                                        Track track = new Track(jsonObject);
                                        tracks.add(track);
                                    }
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                } else {
                                    // An empty append just means no more pages, so only a fresh
                                    // load shows the empty state.
                                    if (!appending) showEmptyState();
                                }
                            } else if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getDecorView() != null) {
                                // appending is reset at the end of this callback, so its value is
                                // copied for the retry action to restore.
                                final boolean append = appending;
                                Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                                        R.string.msg_get_list_track_error, Snackbar.LENGTH_LONG).
                                        setAction(R.string.lbl_btn_try_again, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                appending = append;
                                                reload();
                                            }
                                        }).
                                        show();
                            }
                            // Runs after success, empty result and failure alike, freeing the next
                            // load and showing the list again.
                            loading = false;
                            appending = false;
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                );
            }
        }
    }

    /**
     * swipeRefresh is looked up only when isRefreshable() is true.
     */
    protected void setupViews(View rootView) {
        if (isRefreshable()) {
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // Fires when exactly three items remain after the last visible one while scrolling
                // down, e.g. 30 items with item 27 visible.
                if (totalItemCount - lastVisibleItem == 3 && dy > 0) {
                    appending = true;
                    reload();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        progressBar = (ProgressBar) rootView.findViewById(R.id.prgLoading);
    }

    public void refresh() {
        // Starts again from the first page of 30; appending is cleared (a scroll load that found
        // no connection leaves it set), so the list is replaced when results arrive.
        page = 0;
        appending = false;
        reload();
    }

    protected String getHttpMethod() {
        return "GET";
    }

    protected String getRequestParams() {
        return "";
    }

    protected abstract String getRequestUrl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any request and kept across reloads; loads clear or append to it in
        // place.
        tracks = new ArrayList<>();
    }
}
