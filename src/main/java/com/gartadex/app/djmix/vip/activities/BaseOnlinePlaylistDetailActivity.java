/*
 * Shows one online playlist's tracks under a collapsing header. onCreate reads the PlaylistOnline
 * from the "EXTRA_PLAYLIST_INFO" extra, builds the header, list and adapter, then calls
 * loadTracks. loadTracks checks connectivity, takes a URL from getTracksUrl based on categoryId,
 * fetches JSON with Ion, and appends parsed Tracks to the list it shares with OnlineTrackAdapter.
 * Category 14 is the trend case: its cover comes from the playlist thumbnail and its tracks sit
 * under result.song_ids, while other categories use the first track's cover. The error image and
 * the snackbar action retry by calling loadTracks again.
 */
package com.gartadex.app.djmix.vip.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.adapters.OnlineTrackAdapter;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class BaseOnlinePlaylistDetailActivity extends BaseActivity {

    protected CollapsingToolbarLayout collapsingToolbar;
    protected TextView typeView;
    protected TextView nameView;
    protected ImageView coverView;
    protected ImageView logoView;
    protected FloatingActionButton fab;
    protected View loadingView;
    protected RecyclerView recyclerView;
    /**
     * The same list is held by the adapter and posted as the play queue; the load callback appends
     * to it.
     */
    protected ArrayList<Track> tracks;
    protected OnlineTrackAdapter adapter;
    protected PlaylistOnline playlist;

    /**
     * Returns whether the network is available. Online, it hides the error layout and shows the
     * spinner. Offline, it hides the list and spinner, shows the disconnect error, and makes a tap
     * on the error image retry loadTracks.
     */
    protected boolean checkConnection() {
        boolean isOnline = AppUtils.isNetworkAvailable(this);

        if (isOnline) {
            findViewById(R.id.layoutError).setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            loadingView.setVisibility(View.GONE);
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_disconnect);
            ((TextView) findViewById(R.id.tvError)).setText(R.string.msg_error_no_connection);
            findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadTracks();
                }
            });
        }

        return isOnline;
    }

    /**
     * Reuses the error layout with the empty-data image and message when the server returns no
     * tracks.
     */
    protected void showEmptyState() {
        findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_empty_data);
        ((TextView) findViewById(R.id.tvError)).setText(R.string.msg_empty_result);
    }

    /**
     * Shows a long snackbar on the content view with a try-again action that reruns loadTracks.
     */
    protected void showLoadError() {
        if (getWindow().getDecorView() != null) {
            Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                    R.string.msg_get_list_track_error,
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.lbl_btn_try_again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadTracks();
                        }
                    }).show();
        }
    }

    /**
     * Maps categoryId to a request URL. Id 0 passes 0 sorted by download time. Ids 1 to 13 pass
     * categoryId minus one sorted by play time, so 5 passes 4. Id 14 builds a trend URL from the
     * playlist id. Any other id returns the empty string.
     */
    protected String getTracksUrl() {
        String query = "";
        switch (playlist.categoryId) {
            case 0:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 0, "-downloadTime");
                break;
            case 1:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 0, "-playTime");
                break;
            case 2:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 1, "-playTime");
                break;
            case 3:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 2, "-playTime");
                break;
            case 4:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 3, "-playTime");
                break;
            case 5:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 4, "-playTime");
                break;
            case 6:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 5, "-playTime");
                break;
            case 7:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 6, "-playTime");
                break;
            case 8:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 7, "-playTime");
                break;
            case 9:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 8, "-playTime");
                break;
            case 10:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 9, "-playTime");
                break;
            case 11:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 10, "-playTime");
                break;
            case 12:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 11, "-playTime");
                break;
            case 13:
                query = WebServiceUrls.getRankDetailUrl(getBaseContext(), 12, "-playTime");
                break;
            case 14:
                query = WebServiceUrls.getTrendDetailUrl(getBaseContext(), playlist.id);
                break;
        }
        return query;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content will lay out behind the status bar; the toolbar margin set below makes up for
        // that.
        setupTransparentStatusBar();
        setContentView(R.layout.rank_detail_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_common_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // On Lollipop and later the status bar is transparent over the content, so the toolbar
        // gets a top margin of getStatusBarOffset to sit below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarParams.setMargins(0, getStatusBarOffset(toolbar), 0, 0);
            toolbar.setLayoutParams(toolbarParams);
        }

        // Setup Collapsing Toolbar
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        // The expanded title is transparent so only the header text views show while expanded; the
        // title becomes visible as the bar collapses.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        collapsingToolbar.setLayoutParams(layoutParams);

        typeView = (TextView) findViewById(R.id.tvPlaylistType);
        nameView = (TextView) findViewById(R.id.tvPlaylistName);
        logoView = (ImageView) findViewById(R.id.imgLogo);
        coverView = (ImageView) findViewById(R.id.imgCover);

        // Throws if the intent has no extras. A null playlist leaves the header blank, and
        // loadTracks then returns early.
        playlist = this.getIntent().getExtras().getParcelable("EXTRA_PLAYLIST_INFO");
        if (playlist != null) {
            typeView.setText(playlist.title);
            nameView.setText(playlist.subtitle);
            collapsingToolbar.setTitle(playlist.title);
            // Trend playlists carry their own thumbnail, so the cover loads here; other categories
            // set the cover from the first loaded track.
            if (playlist.categoryId == 14) {
                nameView.setBackgroundResource(0);

                Ion.with(coverView)
                        .placeholder(R.mipmap.mix_cover_default_empty)
                        .error(R.mipmap.mix_cover_default_empty)
                        .centerCrop()
                        .fadeIn(true)
                        .load(playlist.thumbnail);
            }
        }

        loadingView = findViewById(R.id.prgLoading);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Starts empty; the adapter keeps this same instance, so later additions show after
        // notifyDataSetChanged.
        tracks = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new OnlineTrackAdapter(tracks);
        recyclerView.setAdapter(adapter);
        // Stays hidden until checkConnection or a non-empty result makes it visible.
        recyclerView.setVisibility(View.GONE);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        assert appBarLayout != null;
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // titleHidden records whether the header texts are hidden. totalScrollRange is read
            // once on the first callback, with -1 meaning not yet read.
            boolean titleHidden = false;
            int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }

                // The offset is zero when expanded and minus the range when collapsed, e.g. range
                // 400 with an offset of -400 sums to 0.
                if (totalScrollRange + verticalOffset == 0) {
                    typeView.setVisibility(View.INVISIBLE);
                    nameView.setVisibility(View.INVISIBLE);
                    logoView.setVisibility(View.INVISIBLE);
                    titleHidden = true;
                } else if (titleHidden) {
                    // Leaving full collapse restores only the name and logo; typeView returns only
                    // at offset 0, when fully expanded.
                    nameView.setVisibility(View.VISIBLE);
                    logoView.setVisibility(View.VISIBLE);
                    titleHidden = false;
                }

                if (verticalOffset == 0) {
                    typeView.setVisibility(View.VISIBLE);
                }
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until tracks have loaded; otherwise starts playback at the first track
                // with the whole list as the queue.
                if (tracks.size() > 0) {
                    PlayerCommand event = new PlayerCommand(tracks.get(0), PlayerCommand.CommandType.CHOOSE_START_PLAY);
                    event.queue = tracks;
                    EventBus.getDefault().post(event);
                }
            }
        });

        this.loadTracks();
    }

    /**
     * Returns early when offline, since checkConnection has already shown the error, or when there
     * is no playlist.
     */
    protected void loadTracks() {
        if (!checkConnection())
            return;

        if (playlist == null)
            return;

        String url = getTracksUrl();
        Ion.with(BaseOnlinePlaylistDetailActivity.this)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The spinner hides on every completion, success or failure.
                        loadingView.setVisibility(View.GONE);
                        if (e == null && result != null) {
                            com.google.gson.JsonArray array;

                            // Trend responses nest the tracks under result.song_ids; other
                            // responses put the array directly under result.
                            if (playlist.categoryId == 14) {
                                array = result.getAsJsonObject("result").getAsJsonArray("song_ids");
                            } else {
                                array = result.getAsJsonArray("result");
                            }
                            if (array.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                for (int i = 0; i < array.size(); i++) {
                                    JsonObject item = array.get(i).getAsJsonObject();
                                    Track track = new Track(item);
                                    // For non-trend playlists the header cover is taken from the
                                    // first track.
                                    if (i == 0 && playlist.categoryId != 14) {
                                        Ion.with(coverView)
                                                .placeholder(R.mipmap.mix_cover_default_empty)
                                                .error(R.mipmap.mix_cover_default_empty)
                                                .centerCrop()
                                                .fadeIn(true)
                                                .load(track.thumbnail);
                                    }
                                    // Appended to the list the adapter reads; the single
                                    // notifyDataSetChanged after the loop redraws them all.
                                    tracks.add(track);
                                }
                                recyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                showEmptyState();
                            }
                        } else {
                            // Handles both a request exception and a null result.
                            showLoadError();
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is shown only for non-trend playlists whose id is neither 0 nor 1; the id must
        // parse as an integer or this throws. Without a playlist there is no menu.
        if (playlist != null && playlist.categoryId != 14 &&
                Integer.parseInt(playlist.id) != 0 &&
                Integer.parseInt(playlist.id) != 1) {
            getMenuInflater().inflate(R.menu.menu_playlist_view, menu);
        }
        return true;
    }

    /**
     * Delegates to BaseActivity, which handles the home arrow and the search item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
