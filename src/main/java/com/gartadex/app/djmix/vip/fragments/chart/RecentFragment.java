/*
 * Shows a paged list of recent tracks in a vertical RecyclerView, filtered by an optional TabEntry
 * category. onCreate builds the HomeTrackAdapter over the inherited tracks list, onCreateView
 * attaches it, and onViewCreated calls setupViews and refresh. getRequestUrl supplies the URL
 * built from the category, page size and offset.
 */
package com.gartadex.app.djmix.vip.fragments.chart;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.adapters.HomeTrackAdapter;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.gartadex.app.djmix.vip.fragments.RemoteTrackListFragment;
import com.gartadex.app.djmix.vip.models.TabEntry;

public class RecentFragment extends RemoteTrackListFragment {
    /**
     * Passed to the adapter only in onCreate, so setListener must be called before onCreate for
     * header clicks to reach it.
     */
    public HomeTrackAdapter.OnCategoryClickListener listener;
    private HomeTrackAdapter adapter;
    private TabEntry category;

    public void setListener(HomeTrackAdapter.OnCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter created in onCreate, so it must not be called earlier; it then calls
     * refresh so the list is loaded again for the new category.
     */
    public void setCategory(TabEntry category) {
        this.category = category;
        adapter.setCategory(category);
        refresh();
    }

    @Override
    protected String getRequestUrl() {
        String sortKey;

        // A null category and position -1 both mean all tracks; any other position is sent as is,
        // so position 3 gives the sort key "3".
        if(this.category == null || this.category.position == -1) {
            sortKey = "all";
        } else {
            sortKey = String.valueOf(this.category.position);
        }

        return WebServiceUrls.getRecentTracksUrl(getActivity(), sortKey, pageSize, offset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new HomeTrackAdapter(tracks);
        adapter.setHeaderClickListener(this.listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        recyclerView.setHasFixedSize(true);

        // Setup layout manager for items with orientation
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
        refresh();
    }
}
