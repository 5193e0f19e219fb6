/*
 * A bottom-sheet view that inflates the playing-list layout and shows the current queue of tracks
 * through a PlayingQueueAdapter in a vertical RecyclerView. The host feeds it state through the
 * public methods (tracks, selected track, loop mode) and receives close, delete-all and loop taps
 * through a PlayingListCallback, so the view itself changes no playback state. Each constructor
 * calls initViews, so the views and adapter exist as soon as the object does.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.adapters.PlayingQueueAdapter;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.models.Track;

import java.util.ArrayList;

public class BottomSheetPlayingList extends CoordinatorLayout implements View.OnClickListener {
    /**
     * Public so the host can reach the sheet's inner container view directly.
     */
    public View container;
    private TextView closeButton, titleView;
    private ImageView loopButton, deleteAllButton;
    private RecyclerView recyclerView;
    private PlayingListCallback callback;
    private PlayingQueueAdapter adapter;

    public BottomSheetPlayingList(Context context) {
        super(context);
        initViews();
    }

    public BottomSheetPlayingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BottomSheetPlayingList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Called from every constructor; the lookups below depend on the inflate having attached the
     * layout to this view.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_playing_list, this, true);
        container = findViewById(R.id.container);
        closeButton = (TextView) findViewById(R.id.tvCloseSheet);
        titleView = (TextView) findViewById(R.id.tvPlayingTitle);
        deleteAllButton = (ImageView) findViewById(R.id.imgDeleteAll);
        loopButton = (ImageView) findViewById(R.id.imgLoop);

        deleteAllButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new ScrollingLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false, 1000));
        // adapter has no initializer and initViews runs once per construction, so this always
        // creates a new, empty adapter.
        if (adapter == null) {
            adapter = new PlayingQueueAdapter(new ArrayList<Track>());
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null track is ignored instead of being handed to the adapter.
     */
    public void addTrack(Track track) {
        if (track != null) {
            adapter.addTrack(track);
        }
    }

    /**
     * Either argument can be skipped: a null track keeps the current selection and title, and a
     * null or empty list keeps the current rows, so this method cannot empty the list.
     */
    public void updateTracks(Track selectedTrack, ArrayList<Track> playingList) {
        if (selectedTrack != null) {
            adapter.selectedTrack = selectedTrack;
            titleView.setText(selectedTrack.title);
        }

        if (playingList != null && playingList.size() > 0) {
            adapter.replaceTracks(playingList);
        }
    }

    /**
     * Tags other than the three known values leave the current icon in place.
     */
    public void updateLoopIcon(String loopTag) {
        if (PreferencesManager.VALUE_SHUFFLE_RANDOM.equals(loopTag)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_shuffle);
        } else if (PreferencesManager.VALUE_SHUFFLE_REPEAT_ALL.equals(loopTag)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_all);
        } else if (PreferencesManager.VALUE_SHUFFLE_REPEAT_ONE.equals(loopTag)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_one);
        }
    }

    public void clearTracks() {
        adapter.keepSelectedTrackOnly();
    }

    /**
     * Matches by id rather than object identity and scrolls to the first match; e.g. if the
     * selected id sits at index 3 the list smooth-scrolls to position 3. With no selection or no
     * match nothing moves.
     */
    public void scrollToPlaying() {
        if (adapter.selectedTrack != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Track track = adapter.getTrack(i);
                if (adapter.selectedTrack.id.equals(track.id)) {
                    recyclerView.smoothScrollToPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Redraws every row, for example after updateTracks changed only the selected track, since
     * assigning selectedTrack by itself notifies nothing.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Taps are only forwarded; with no callback set they are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCloseSheet:
                if (callback != null) {
                    callback.onCloseClick();
                }
                break;
            case R.id.imgDeleteAll:
                if (callback != null) {
                    callback.onDeleteAllClick();
                }
                break;
            case R.id.imgLoop:
                if (callback != null) {
                    callback.onLoopClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any previous callback; passing null makes the three buttons do nothing.
     */
    public void setCallBack(PlayingListCallback callBack) {
        this.callback = callBack;
    }

    /**
     * Implemented by the host to react to the three header buttons.
     */
    public interface PlayingListCallback {
        void onDeleteAllClick();

        void onLoopClick();

        void onCloseClick();
    }
}
