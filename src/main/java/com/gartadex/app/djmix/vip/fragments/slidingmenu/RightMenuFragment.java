/*
 * Mini player panel showing the current track's picture, title and author with play/pause and next
 * buttons. Taps are sent as PlayerCommand events on the default EventBus; PlayerCommand and
 * PlaybackEvent objects delivered to onEvent update the track info and the button state. On resume
 * the last sticky PlayerSnapshot is applied so the panel matches the player without waiting for a
 * new event. A tap on the panel itself opens PlayerActivity, but only once such a snapshot exists.
 */
package com.gartadex.app.djmix.vip.fragments.slidingmenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.fragments.BaseFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.models.player.PlayerSnapshot;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * All views are looked up in onViewCreated, so the update methods must not run before it.
 */
public class RightMenuFragment extends BaseFragment implements View.OnClickListener {
    /*UI*/
    private ImageView imgAuthor; //author
    private ImageView btnPlay; //play
    private ImageView btnNext; //next
    private TextView tvTitle, tvAuthor;
    private ProgressBar progressBar;

    /**
     * A null track leaves the previous title, author and image on screen.
     */
    private void updateTrackInfo(Track track) {
        if (track != null) {
            //Reload playing track image
            String image = track.thumbnail;
            // The default image shows while loading and also replaces a thumbnail that fails to
            // load.
            Ion.with(imgAuthor).centerCrop().fadeIn(true).error(R.mipmap.mix_default_image_loading).placeholder(R.mipmap.mix_default_image_loading).load(image);

            //Update title
            tvTitle.setText(track.title);

            if (TextUtils.isEmpty(track.author)) {
                tvAuthor.setText(R.string.common_unknown);
            } else {
                tvAuthor.setText(track.author);
            }
        }
    }

    /**
     * Called both from onEvent and from onResume with the snapshot's event.
     */
    public void updatePlaybackState(PlaybackEvent event) {
        switch (event.state) {
            // The spinner takes the play button's place until a later state brings the button
            // back.
            case START_PREPARE:
                //Show progress loading
                btnPlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            // Both states restore the play icon and show the error message; the message's OK
            // action has no effect beyond closing it.
            case DESTROY:
            case PREPARE_ERROR:
                //Hide progress loading
                progressBar.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                //Show play button
                btnPlay.setBackgroundResource(R.mipmap.mix_ic_player_play);
                Snackbar.make(getView(), R.string.msg_get_track_information_error, Snackbar.LENGTH_LONG).setAction(R.string.lbl_btn_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //no-op
                    }
                }).show();
                break;
            // Every other state shows the button, with its icon chosen only by event.playing.
            default:

                //Hide progress loading
                progressBar.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                // While playing, the pause icon shows, otherwise the play icon.
                if (event.playing) {
                    btnPlay.setBackgroundResource(R.drawable.bg_btn_pause_mini_player);
                } else {
                    btnPlay.setBackgroundResource(R.drawable.bg_btn_play_mini_player);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The picture and the play button do the same thing: both ask the player to toggle pause
        // and resume.
        switch (v.getId()) {
            case R.id.imgAuthor:
            case R.id.btnPlay:
                EventBus.getDefault().post(new PlayerCommand(PlayerCommand.CommandType.CHOOSE_PAUSE_OR_RESUME));
                break;
            case R.id.btnNext:
                EventBus.getDefault().post(new PlayerCommand(PlayerCommand.CommandType.CHOOSE_NEXT));
                break;
            // Reached by taps on the panel's root view, which is registered in onViewCreated.
            default:
                //Open player activity
                if (EventBus.getDefault().getStickyEvent(PlayerSnapshot.class) == null) {
                    //Do nothing
                } else {
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra(PlayerActivity.EXTRA_PARAM, false);
                    startActivity(intent);

                    getActivity().overridePendingTransition(R.anim.layout1, R.anim.layout7);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_right_menu_new, container, false);
    }

    @Subscribe
    public void onEvent(Object object) {
        if (object instanceof PlayerCommand) {
            PlayerCommand command = (PlayerCommand) object;

            // A command's track is shown right away, before any playback event for it arrives.
            updateTrackInfo(command.track);

        } else if (object instanceof PlaybackEvent) {
            PlaybackEvent event = (PlaybackEvent) object;

            updatePlaybackState(event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sticky snapshot holds the last player state posted, letting the panel catch up after
        // it was not visible.
        PlayerSnapshot snapshot = EventBus.getDefault().getStickyEvent(PlayerSnapshot.class);
        if (snapshot != null) {
            updateTrackInfo(snapshot.track);

            updatePlaybackState(snapshot.event);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        //Fetching UI component
        imgAuthor = (ImageView) view.findViewById(R.id.imgAuthor);
        imgAuthor.setOnClickListener(this);

        btnPlay = (ImageView) view.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
        progressBar = (ProgressBar) view.findViewById(R.id.prgLoading);

        btnNext = (ImageView) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        // Registering the root view sends taps outside the buttons to the default branch of
        // onClick.
        view.setOnClickListener(this);

    }
}
