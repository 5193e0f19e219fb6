/*
 * Groups the current track, its latest playback event and the track list, storing the given
 * references without copying.
 */
package com.gartadex.app.djmix.vip.models.player;

import com.gartadex.app.djmix.vip.models.Track;

import java.util.ArrayList;

public class PlayerSnapshot {
    public Track track;
    public PlaybackEvent event;
    public ArrayList<Track> tracks;

    public PlayerSnapshot(Track track, PlaybackEvent event, ArrayList<Track> tracks) {
        this.track = track;
        this.event = event;
        this.tracks = tracks;
    }

}
