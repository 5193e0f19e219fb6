package com.gartadex.app.djmix.vip.activities.rank;

import com.gartadex.app.djmix.vip.activities.BaseOnlinePlaylistDetailActivity;

/**
 * Online list screen opened from the chart and trending tabs. The PlaylistOnline under
 * "EXTRA_PLAYLIST_INFO" picks the list: category 0 (downloads) and 1 (plays) are the all-time
 * charts, 2 to 13 the months January to December, 14 a trend playlist by its id. The base class
 * does the header, the loading and the playing.
 */
public class RankDetailActivity extends BaseOnlinePlaylistDetailActivity {
}
