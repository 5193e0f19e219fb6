/*
 * Message describing a player request: its type plus an optional track, queue, seek position and
 * index.
 */
package com.gartadex.app.djmix.vip.models.player;

import com.gartadex.app.djmix.vip.models.Track;

import java.util.ArrayList;

public class PlayerCommand {
    public enum CommandType {
        CHOOSE_START_PLAY, CHOOSE_DESTROY_ACTIVITY, CHOOSE_PAUSE_OR_RESUME, CHOOSE_REPEAT,
        CHOOSE_SEEK_TO, TRACK_PLAY_ALMOST_END, CHOOSE_NEXT, CHOOSE_PREV,
        CHOOSE_SHUFF, CHOOSE_REMOVE_ALL_TRACK, CHOOSE_REMOVE_ONE_TRACK, CHOOSE_CHANGE_SCHEDULE,
        CHOOSE_ADD_TRACK
    }

    public Track track;
    public ArrayList<Track> queue;
    public int seekPosition;
    public int index;
    public CommandType type;

    /**
     * Only this constructor sets the track; queue, seekPosition and index stay null or 0 until
     * assigned directly.
     */
    public PlayerCommand(Track track, CommandType type) {
        this(type);
        this.track = track;
    }

    public PlayerCommand(CommandType type) {
        this.type = type;
    }
}
