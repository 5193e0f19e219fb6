/*
 * Drives the player screen without touching the player itself. User actions are posted as
 * PlayerCommand events on the default EventBus, and the @Subscribe handlers turn incoming
 * PlaybackEvent and PlayerCommand events into updates of the seek bar, time labels, spinner,
 * play/pause icon, artwork and the bottom-sheet playing list. onResume reads the sticky
 * PlayerSnapshot to rebind the current track, replay its last playback event and fill the list.
 * Favorites are inserted into "Table_Favorites" and, when a user id is stored, queued as a
 * SyncItem before SyncService is started. All view fields are assigned in onViewCreated, and the
 * event handlers dereference them without null checks.
 */
package com.gartadex.app.djmix.vip.fragments.player;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.BaseFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.SyncItem;
import com.gartadex.app.djmix.vip.models.player.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.models.player.PlayerSnapshot;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.views.BottomSheetPlayingList;
import com.google.gson.JsonObject;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayerFragment extends BaseFragment implements View.OnClickListener, BottomSheetPlayingList.PlayingListCallback {

    private BottomSheetPlayingList playingListView;
    private TextView durationPlayedText;
    private TextView durationTotalText;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView favoriteButton;
    private SeekBar durationSeekBar;
    private ProgressBar loadingProgress;
    private ImageView authorImage;
    private TextView authorText;
    private boolean[] choiceFlags;
    private ImageView addToPlaylistButton;
    private ImageView loopButton;

    private BottomSheetBehavior sheetBehavior;
    private ImageView viewPlaylistButton;
    /**
     * Becomes true after the first delayed scroll-to-playing started from the playlist button.
     * Later opens therefore skip the one-second delay and rely on the sheet callback's scroll
     * instead.
     */
    private boolean playingListShown = false;

    /**
     * Loaded lazily on the first artwork load and reused for every later track.
     */
    private Animation rotateAnimation;
    private Track currentTrack;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Random random;

    /**
     * A null track is ignored. Otherwise the thumbnail is loaded into authorImage with the same
     * image as placeholder and error. The completion callback runs for both success and failure,
     * so the rotation starts either way, but only while the fragment still has a context. The
     * favorite icon is then refreshed from the database, and an empty author falls back to the
     * "unknown" string.
     */
    private void bindTrack(Track track) {
        if (track != null) {

            String avatar = track.thumbnail;

            Ion.with(authorImage)
                    .centerCrop()
                    .fadeIn(true)
                    .error(R.mipmap.mix_default_image_loading)
                    .placeholder(R.mipmap.mix_default_image_loading)
                    .load(avatar)
                    .setCallback(new FutureCallback<ImageView>() {
                        @Override
                        public void onCompleted(Exception e, ImageView imageView) {
                            if (getContext() != null && authorImage != null) {
                                if (rotateAnimation == null)
                                    rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_around_center_point);
                                authorImage.startAnimation(rotateAnimation);
                            }
                        }
                    });

            updateFavoriteState(track);
            authorText.setText(TextUtils.isEmpty(track.author) ? getResources().getString(R.string.common_unknown) : track.author);

        }
    }

    private void updatePlaybackState(PlaybackEvent event) {
        // The max is set before the progress because SeekBar clamps progress to the current max.
        // For example, with an old max of 100 and an event with duration 300 and position 250,
        // setting the progress first would pin it at 100.
        durationSeekBar.setMax(event.duration);
        durationSeekBar.setSecondaryProgress(event.bufferedSeconds);
        durationTotalText.setText(event.durationText);
        durationPlayedText.setText(event.positionText);
        durationSeekBar.setProgress(event.positionSeconds);
        // The loop icon is re-applied from the stored mode on every state update, so it keeps pace
        // with mode changes made elsewhere.
        applyRepeatMode(PreferencesManager.getShuffleMode());
    }

    /**
     * Updates both the playing-list icon and loopButton. A mode matching none of the three
     * constants leaves loopButton's image unchanged.
     */
    private void applyRepeatMode(String mode) {
        playingListView.updateLoopIcon(mode);
        if (PreferencesManager.VALUE_SHUFFLE_RANDOM.equals(mode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_shuffle);
        } else if (PreferencesManager.VALUE_SHUFFLE_REPEAT_ALL.equals(mode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_all);
        } else if (PreferencesManager.VALUE_SHUFFLE_REPEAT_ONE.equals(mode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_one);
        }
    }

    /**
     * The selected state mirrors whether a row with this objectId exists in Table_Favorites.
     * onClick reads it back to decide between "already in favorite" and inserting.
     */
    private void updateFavoriteState(Track track) {
        String id = track.id;

        String whereClause = "objectId = ?";
        String[] selectionArgs = {id};

        int existingFavCount = DatabaseManager.getInstance().countRows("Table_Favorites", whereClause, selectionArgs);

        boolean isInFavorite = existingFavCount > 0;

        favoriteButton.setSelected(isInFavorite);
    }

    private void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingProgress.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the spinner gives up its layout space while hidden.
            loadingProgress.setVisibility(View.GONE);
        }
    }

    private void setPlayButtonVisible(boolean visible) {
        if (visible) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    private void resetProgress() {
        if (durationSeekBar != null) {
            // Both resets are posted to the seek bar's message queue, so they run after the
            // current UI-thread work, in posting order.
            durationSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    durationSeekBar.setProgress(0);
                }
            });
            durationSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    durationSeekBar.setSecondaryProgress(0);
                }
            });
        }
    }

    /**
     * Does nothing when there is no sticky snapshot or it has no track.
     */
    private void addCurrentTrackToFavorites() {
        PlayerSnapshot snapshot = EventBus.getDefault().getStickyEvent(PlayerSnapshot.class);
        if (snapshot != null && snapshot.track != null) {
            AppUtils.updateTrackAttribute(getContext(), snapshot.track, "love");
            ContentValues trackValues = snapshot.track.toContentValues();
            long favId = DatabaseManager.getInstance().insert("Table_Favorites", trackValues);
            // A non-positive id from insert counts as failure and shows the failure snackbar. A
            // positive id is kept as the local row id of the SyncItem.
            if (favId > 0) {
                favoriteButton.setSelected(true);
                AppUtils.showSnackbar(getView(), R.string.msg_add_track_to_favorite_success, Snackbar.LENGTH_SHORT);

                String user_id = PreferencesManager.getUserId();
                // Sync is queued only for a stored, non-empty user id. The payload JSON carries
                // user_id and song_id.
                if (!TextUtils.isEmpty(user_id)) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("user_id", PreferencesManager.getUserId());
                    obj.addProperty("song_id", snapshot.track.id);

                    String payload = obj.toString();

                    SyncItem item = new SyncItem(
                            "sync_type_favorite",
                            "sync_action_create",
                            "sync_status_pending",
                            payload,
                            "Table_Favorites",
                            favId);

                    long syncId = item.save();
                    // SyncService starts only when the sync row was saved with a positive id and
                    // the fragment is still attached to an activity.
                    if (syncId > 0 && getActivity() != null) {
                        Intent intent = new Intent(getActivity(), SyncService.class);
                        getActivity().startService(intent);
                    }
                }
            } else {
                AppUtils.showSnackbar(getView(), R.string.msg_add_track_to_favorite_failed, Snackbar.LENGTH_SHORT);
            }
        }
    }

    private void initNotification() {
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(getActivity());
        notificationBuilder
                .setContentTitle(getResources().getString(R.string.msg_download_track))
                .setContentText(getResources().getString(R.string.msg_download_in_process))
                .setSmallIcon(R.mipmap.ic_notification_download);

        // On platforms below Honeycomb, the builder gets a content PendingIntent wrapping an empty
        // Intent.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            Intent intent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
            notificationBuilder.setContentIntent(contentIntent);
        }
    }

    private void closeWithTransition() {
        // overridePendingTransition is called right after finish() so the close uses these two
        // animations instead of the default ones.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.layout7, R.anim.layout2);
    }

    @Override
    public void onDeleteAllClick() {
        // The local list is cleared at once, before the service acts on CHOOSE_REMOVE_ALL_TRACK,
        // so the sheet empties without waiting for a reply.
        playingListView.clearTracks();
        PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_REMOVE_ALL_TRACK);
        EventBus.getDefault().post(command);
    }

    public void leavePlayer(boolean needOpenMain) {
        // When true, MainActivity is started before this activity finishes. Otherwise the activity
        // only finishes.
        if (needOpenMain) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);

            closeWithTransition();
        } else {
            closeWithTransition();
        }
    }

    @Override
    public void onLoopClick() {
        // toggleShuffleMode returns the mode after switching, and that value drives both icons
        // right away.
        String mode = PreferencesManager.toggleShuffleMode();
        applyRepeatMode(mode);
    }

    @Override
    public void onCloseClick() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1509 matches the request code used for AddToPlaylistActivity in onClick. Only RESULT_OK
        // shows the success snackbar, and a cancel shows nothing.
        if (requestCode == 1509) {
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.showSnackbar(getView(), R.string.msg_add_track_to_playlist_success, Snackbar.LENGTH_SHORT);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Play, next and prev only post commands. The visible state changes later, when the
        // matching PlaybackEvent or PlayerCommand comes back through onEvent.
        switch (v.getId()) {
            case R.id.btnPlay:
                EventBus.getDefault().post(new PlayerCommand(PlayerCommand.CommandType.CHOOSE_PAUSE_OR_RESUME));
                break;
            case R.id.btnNext:
                EventBus.getDefault().post(new PlayerCommand(PlayerCommand.CommandType.CHOOSE_NEXT));
                break;
            case R.id.btnPrev:
                EventBus.getDefault().post(new PlayerCommand(PlayerCommand.CommandType.CHOOSE_PREV));
                break;
            case R.id.btnLoop:
                String mode = PreferencesManager.toggleShuffleMode();
                applyRepeatMode(mode);
                break;
            case R.id.btnFavorite:
                boolean isSelected = favoriteButton.isSelected();
                // The button's selected state, set by updateFavoriteState or by a successful
                // insert, is the only duplicate check before inserting.
                if (isSelected) {
                    AppUtils.showSnackbar(getView(), R.string.msg_track_already_in_favorite, Snackbar.LENGTH_SHORT);
                } else {
                    //update database
                    addCurrentTrackToFavorites();
                }
                break;
            case R.id.btnAddToPlaylist:
                // The track is taken from the sticky snapshot rather than from currentTrack. With
                // no snapshot or track, the tap does nothing.
                PlayerSnapshot snapshot = EventBus.getDefault().getStickyEvent(PlayerSnapshot.class);
                if (snapshot != null && snapshot.track != null) {
                    Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
                    intent.putExtra("PARAM_TRACK", snapshot.track);
                    startActivityForResult(intent, 1509);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        choiceFlags = new boolean[]{false, false, true, false};
        random = new Random();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Subscribe
    public void onEvent(PlaybackEvent event) {
        // The null check also covers onResume, which passes snapshot.event without checking it.
        if (event != null) {
            switch (event.state) {
                // Preparing a new track resets the seek bar, both time labels to "00:00", and
                // shows the spinner in place of the play button.
                case START_PREPARE:
                    setLoadingVisible(true);
                    setPlayButtonVisible(false);
                    resetProgress();
                    applyRepeatMode(PreferencesManager.getShuffleMode());
                    durationPlayedText.setText("00:00");
                    durationTotalText.setText("00:00");
                    break;
                case PREPARE_SUCCESS:
                    // Only the max and total label are set here. The position arrives later with
                    // PAUSE, PLAYING_INFO or BUFF events.
                    durationSeekBar.setMax(event.duration);
                    durationTotalText.setText(event.durationText);
                    break;
                case START_PLAY:
                    setLoadingVisible(false);
                    setPlayButtonVisible(true);
                    playButton.setImageResource(R.mipmap.mix_ic_player_pause);
                    break;
                case PAUSE:
                    setLoadingVisible(false);
                    setPlayButtonVisible(true);
                    updatePlaybackState(event);
                    playButton.setImageResource(R.mipmap.mix_ic_player_play);
                    break;
                case RESUME:
                    setLoadingVisible(false);
                    setPlayButtonVisible(true);
                    playButton.setImageResource(R.mipmap.mix_ic_player_pause);
                    break;
                case BUFF:
                    // While the track is playing, only the buffer bar moves and the position and
                    // labels are left alone.
                    if (!event.playing) updatePlaybackState(event);
                    durationSeekBar.setSecondaryProgress(event.bufferedSeconds);
                    break;
                case PLAYING_INFO:
                    setLoadingVisible(false);
                    setPlayButtonVisible(true);
                    updatePlaybackState(event);
                    playButton.setImageResource(R.mipmap.mix_ic_player_pause);
                    break;
                // Both states show the error snackbar. The OK action has an empty listener, so
                // tapping it only dismisses the snackbar.
                case DESTROY:
                case PREPARE_ERROR:
                    setLoadingVisible(false);
                    setPlayButtonVisible(true);
                    playButton.setImageResource(R.mipmap.mix_ic_player_play);
                    Snackbar.make(getView(), R.string.msg_get_track_information_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.lbl_btn_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                            .show();
                default:
                    break;
            }

        }
    }

    @Subscribe
    public void onEvent(PlayerCommand command) {
        // For next, prev and start-play commands, the artwork, author and favorite state are
        // rebound to command.track, which bindTrack ignores when null. The playing list gets null
        // in place of a list, whereas onResume passes the snapshot's full list.
        if (PlayerCommand.CommandType.CHOOSE_NEXT.equals(command.type)
                || PlayerCommand.CommandType.CHOOSE_PREV.equals(command.type)
                || PlayerCommand.CommandType.CHOOSE_START_PLAY.equals(command.type)) {
            bindTrack(command.track);
            playingListView.updateTracks(command.track, null);

        } else if (PlayerCommand.CommandType.CHOOSE_ADD_TRACK.equals(command.type)) {
            playingListView.addTrack(command.track);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (EventBus.getDefault() != null) {
            // The sticky snapshot lets the screen restore its state on return. The track is bound,
            // the last playback event is replayed through onEvent, and the list is filled. Nothing
            // changes when no snapshot was posted.
            PlayerSnapshot snapshot = EventBus.getDefault().getStickyEvent(PlayerSnapshot.class);
            if (snapshot != null) {
                currentTrack = snapshot.track;
                bindTrack(snapshot.track);
                onEvent(snapshot.event);
                playingListView.updateTracks(snapshot.track, snapshot.tracks);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before any view is looked up because it depends only on the activity.
        initNotification();

        durationSeekBar = view.findViewById(R.id.skbDuration);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user post a seek. Programmatic setProgress calls from
                // updatePlaybackState and resetProgress also reach this listener, and without this
                // check they would send seek commands back to the player.
                if (fromUser) {
                    PlayerCommand command = new PlayerCommand(PlayerCommand.CommandType.CHOOSE_SEEK_TO);
                    command.seekPosition = progress;
                    EventBus.getDefault().post(command);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addToPlaylistButton = view.findViewById(R.id.btnAddToPlaylist);
        favoriteButton = view.findViewById(R.id.btnFavorite);
        nextButton = view.findViewById(R.id.btnNext);
        playButton = view.findViewById(R.id.btnPlay);
        prevButton = view.findViewById(R.id.btnPrev);
        loopButton = view.findViewById(R.id.btnLoop);
        authorImage = view.findViewById(R.id.imgAuthor);

        viewPlaylistButton = view.findViewById(R.id.btnViewPlaylist);

        playingListView = view.findViewById(R.id.coordinatorLayout);

        playingListView.setCallBack(this);
        // The sheet behavior is attached to the playing list's inner container. It starts
        // expanded, and collapsing it hides the whole playing-list view.
        sheetBehavior = BottomSheetBehavior.from(playingListView.container);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        viewPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingListView.setVisibility(View.VISIBLE);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // On the first open, the scroll waits 1000 ms, presumably to let the expanding
                // sheet lay out its rows first.
                if (!playingListShown) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playingListView.scrollToPlaying();
                            playingListShown = true;
                        }
                    }, 1000);
                }
            }
        });
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsing hides the list view. Expanding refreshes its rows and scrolls to the
                // playing track, which is why the playlist button makes the view visible before
                // expanding.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    playingListView.setVisibility(View.GONE);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    playingListView.refreshList();
                    playingListView.scrollToPlaying();
                }
            }
        });


        // All six buttons share this fragment's onClick, which dispatches on the view id.
        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        addToPlaylistButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);

        // The spinner and text labels are looked up last. They must be assigned before any
        // PlaybackEvent reaches onEvent, since the handlers use them without null checks.
        loadingProgress = view.findViewById(R.id.prgLoading);
        durationPlayedText = view.findViewById(R.id.tvDurationPlayed);
        durationTotalText = view.findViewById(R.id.tvDurationTotal);
        authorText = view.findViewById(R.id.tvAuthor);
    }
}
