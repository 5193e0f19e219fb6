package com.gartadex.app.djmix.vip.models.player;

/**
 * Player state change sent to listeners. Only the fields that apply to that state carry meaning.
 */
public class PlaybackEvent {
    public enum PlaybackState {
        START_PREPARE, PREPARE_SUCCESS, PREPARE_ERROR, START_PLAY, BUFF, PAUSE, RESUME, DESTROY, REPEAT, PLAYING_INFO
    }
    //play back state
    public PlaybackState state;

    /**
     * Fields left unset keep their defaults: false, null or 0.
     */
    public boolean playing = false;

    //duration text and elapsed seconds
    public String durationText = null;
    public int positionSeconds = 0;

    //buffered seconds
    public int bufferedSeconds = 0;

    //information about the current track
    public int duration = 0;
    public String positionText = null;

    //duration in milliseconds
    public int durationMs = 0;

    public PlaybackEvent(PlaybackState state) {
        this.state = state;
    }
}
