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
    public boolean repeating = false;

    //error information
    public String errorMessage = null;
    public int errorCode = 0;

    //buffer percent
    public int bufferPercent = 0;

    //information about the current track
    public int duration = 0;
    public String path = null;

    //position in the track
    public int position = 0;

    public PlaybackEvent(PlaybackState state) {
        this.state = state;
    }
}
