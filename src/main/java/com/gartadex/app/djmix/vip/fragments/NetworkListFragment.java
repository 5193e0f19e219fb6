/*
 * Base for list fragments whose rows come from the network: it switches the screen between the
 * list and a shared error layout (layoutError, imgError, tvError) by connectivity or an empty
 * result. In both error states, a tap on the error image calls the subclass's reload. Subclasses
 * assign progressBar, recyclerView and, when refreshable, swipeRefresh; progressBar must be set
 * before updateConnectionState runs offline.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.utils.AppUtils;

public abstract class NetworkListFragment extends Fragment {

    protected ProgressBar progressBar;
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;

    /**
     * Returns whether the network is available. When offline it hides the list, stops any running
     * swipe spinner and the progress bar, and shows the disconnect image and message with the
     * image as a retry button. getView() must be non-null here.
     */
    protected boolean updateConnectionState() {
        boolean isConnected = AppUtils.isNetworkAvailable(getContext());
        if (isConnected) {
            getView().findViewById(R.id.layoutError).setVisibility(View.GONE);
            if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
        } else {
            if (recyclerView != null) recyclerView.setVisibility(View.GONE);
            if (isRefreshable() && swipeRefresh != null && swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            getView().findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
            ((ImageView) getView().findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_disconnect);
            ((TextView) getView().findViewById(R.id.tvError)).setText(R.string.msg_error_no_connection);
            getView().findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        }
        return isConnected;
    }

    /**
     * Does nothing once the view is gone; otherwise reuses the error layout with the empty-data
     * image and message, leaving the list's visibility unchanged.
     */
    protected void showEmptyState() {
        if (getView() != null) {
            getView().findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
            ((ImageView) getView().findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_empty_data);
            ((TextView) getView().findViewById(R.id.tvError)).setText(R.string.msg_empty_result);
            getView().findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        }
    }

    protected abstract void reload();

    /**
     * A subclass without a swipe container returns false here, and callers then skip every
     * swipeRefresh call.
     */
    protected boolean isRefreshable() {
        return true;
    }
}
