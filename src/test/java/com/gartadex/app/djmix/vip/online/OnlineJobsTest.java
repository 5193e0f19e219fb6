/*
 * Runs end-to-end UI checks of the Trending, Chart and Recent tabs, the online list screen and the
 * search screen. Each test opens `MainActivity` on a tab, fetches the same data from the backend,
 * waits until the screen has filled, and compares titles, counts and labels. Clicks are then
 * checked through the intent they start, read for its playlist `categoryId`, or through the last
 * `PlayerCommand` posted on EventBus. The 360×640dp xhdpi configuration matches the 720×1280
 * pixels that `layout` and `waitFor` draw at.
 */
package com.gartadex.app.djmix.vip.online;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.AppHost;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.fragments.chart.RecentFragment;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.views.RankMonthItem;
import com.gartadex.app.djmix.vip.views.RankMonthsContainer;
import com.gartadex.app.djmix.vip.views.TopThreeTitleItem;
import com.gartadex.app.djmix.vip.views.TrendDoubleRow;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From MainActivity, against the backend replacement: the Trending, Chart and Recent
 * tabs, the online list screen they open, and the search screen from the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineJobsTest extends OnlineBase {

    @Test
    public void trendingTabShowsSixTilesAndATileOpensItsPlaylist() throws Exception {
        MainActivity main = main(0);
        TrendDoubleRow first = main.findViewById(R.id.trendRow1);
        // Text on the first tile shows that the trends have arrived and been bound.
        waitFor(main, () -> first.titleText.getText().length() > 0);
        JsonArray trends = get("/api/trends");
        int[] rows = {R.id.trendRow1, R.id.trendRow2, R.id.trendRow3, R.id.trendRow4, R.id.trendRow5, R.id.trendRow6};
        // The six tiles match the first six trends in order. A trend whose count is 12 must read
        // "12 tracks".
        for (int i = 0; i < 6; i++) {
            View row = main.findViewById(rows[i]);
            assertEquals(str(trends.get(i), "title"), text(row, R.id.tvTitle));
            assertEquals(str(trends.get(i), "count") + " tracks", text(row, R.id.tvTrackCount));
        }
        // The banner is the playlist's image from the server, once the tile is drawn.
        waitFor(main, () -> hasBitmap(first.bannerImage));

        main.findViewById(R.id.trendRow2).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The second tile opens a playlist with `categoryId` 14.
        assertEquals(14, ((PlaylistOnline) next.getParcelableExtra("EXTRA_PLAYLIST_INFO")).categoryId);
        RankDetailActivity detail = open(next);
        // The song list comes from the second trend's own `_id`, the same trend whose tile was
        // clicked.
        JsonArray songs = AppHost.backend("GET", "/api/trends/" + str(trends.get(1), "_id"), null)
                .getAsJsonObject().getAsJsonArray("song_ids");
        // The adapter holds one row besides the songs, so 20 songs mean waiting for 21 items. That
        // row adds no title, so the first four titles match the first four songs.
        waitFor(detail, () -> count(list(detail)) == songs.size() + 1);
        assertEquals(titles(songs, 4), rowTitles(list(detail), 4));
    }

    @Test
    public void chartTabShowsTheRanksAndItsTilesOpenTheirLists() {
        MainActivity main = main(1);
        View song = main.findViewById(R.id.rankSong);
        // A filled title on the song card shows that the ranks response has been bound.
        waitFor(main, () -> text(song, R.id.tvTitle).length() > 0);
        JsonObject ranks = AppHost.backend("GET", "/api/ranks", null).getAsJsonObject();
        assertEquals(str(ranks.get("song"), "title"), text(song, R.id.tvTitle));
        RankMonthsContainer months = main.findViewById(R.id.rankMonthContainer);
        // The list's order sets each index: 0 is Play, 1 is Download, and 2 to 13 are months 1 to
        // 12.
        List<View> tiles = new ArrayList<>(Arrays.<View>asList(main.findViewById(R.id.rankPlay), main.findViewById(R.id.rankDownload),
                months.month1Item, months.month2Item, months.month3Item, months.month4Item, months.month5Item, months.month6Item,
                months.month7Item, months.month8Item, months.month9Item, months.month10Item, months.month11Item, months.month12Item));
        assertEquals(View.VISIBLE, tiles.get(1).getVisibility());   // isApplicationStatus
        for (int i = 0; i < tiles.size(); i++) {
            // For month tiles the key is two digits: i = 2 gives "01" and i = 13 gives "12". The
            // values for i = 0 and 1 are not used.
            String month = String.format("%02d", i - 1);
            JsonArray top = i == 0 ? ranks.getAsJsonArray("play") : i == 1 ? ranks.getAsJsonArray("download")
                    : ranks.getAsJsonObject("months").getAsJsonArray(month);
            TopThreeTitleItem tile = (TopThreeTitleItem) tiles.get(i);
            assertEquals(titles(top, 3), Arrays.asList(tile.top1Title.getText().toString(),
                    tile.top2Title.getText().toString(), tile.top3Title.getText().toString()));
            // Each month tile's title shows its key, so `month3Item` (i = 4) reads "03".
            if (i > 1) assertEquals(month, ((RankMonthItem) tile).title.getText().toString());
            // Play, Download and the months open the list screen for categories 1, 0 and 2..13.
            tile.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(i == 0 ? 1 : i == 1 ? 0 : i, ((PlaylistOnline) next.getParcelableExtra("EXTRA_PLAYLIST_INFO")).categoryId);
            // Only the Download tile's list is opened and checked against the backend.
            if (i == 1) {
                RankDetailActivity detail = open(next);
                JsonArray list = get("/api/ranks/0/-downloadTime");
                waitFor(detail, () -> count(list(detail)) == list.size() + 1);
                assertEquals(titles(list, 4), rowTitles(list(detail), 4));
            }
        }

        // Listening starts only here, so no command from before this point is recorded.
        listen();
        song.findViewById(R.id.imgPlay).performClick();
        assertEquals(PlayerCommand.CommandType.CHOOSE_START_PLAY, lastCommand().type);
        assertEquals(str(ranks.get("song"), "_id"), lastCommand().track.id);
        // Playing the single rank song sends a queue of one track.
        assertEquals(1, lastCommand().queue.size());
    }

    @Test
    public void recentTabPagesRefreshesAndFiltersByCategory() throws Exception {
        MainActivity main = main(2);
        RecyclerView list = tab(main, RecentFragment.class).findViewById(R.id.recyclerview);
        // 31 is the first page of 30 tracks plus row 0, the header that holds the category
        // chooser.
        waitFor(main, () -> count(list) == 31);
        // Asking for 40 gets the first page and the next ten in one backend call.
        JsonArray all = get("/api/tracks/recent/all/40/0");
        assertEquals(titles(all, 3), rowTitles(list, 3));

        // Scrolling down to three rows from the end loads the next ten.
        scrollUntil(list, () -> count(list) == 41);
        List<String> shown = rowTitles(list, 40);
        // Only positions 30 to 39 are compared, the ten rows the scroll appended.
        assertEquals(titles(all, 40).subList(30, 40), shown.subList(30, 40));

        // Pull to refresh starts again at the first page.
        list.scrollToPosition(0);
        pullToRefresh(list);
        // The count dropping from 41 back to 31 shows the first page replaced the longer list.
        waitFor(main, () -> count(list) == 31);

        // A scroll load that found no connection leaves no append behind: a pull once online
        // shows the first page alone.
        setOnline(false);
        // An offline scroll load ends with the list hidden.
        scrollUntil(list, () -> list.getVisibility() == View.GONE);
        setOnline(true);
        pullToRefresh(list);
        // The refresh counts as finished once the `SwipeRefreshLayout` is enabled again.
        waitFor(main, ((View) list.getParent())::isEnabled);
        // Still 31, so the offline attempt left nothing appended after the fresh first page.
        assertEquals(31, count(list));

        // The header's chooser reloads the list with one category, then with all again.
        JsonArray house = get("/api/tracks/recent/3/30/0");
        for (int choice : new int[]{3, 0}) {
            list.scrollToPosition(0);
            // The list is laid out after scrolling so that row 0 has a holder before it is
            // clicked.
            layout(main);
            row(list, 0).findViewById(R.id.tvCategorySelect).performClick();
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The chooser offers eight entries; position 3 reads "House" and position 0 reads "All
            // categories".
            assertEquals(8, items.getCount());
            assertEquals(choice == 3 ? "House" : "All categories", items.getItemAtPosition(choice));
            // The position is passed as the id too, so choosing 3 reloads with category 3, the
            // same one the `house` request fetched.
            items.performItemClick(items.getChildAt(choice), choice, choice);
            JsonArray expected = choice == 3 ? house : all;
            // The list holds the header plus at most 30 tracks: a category with 12 tracks means
            // waiting for 13 items.
            waitFor(main, () -> count(list) == Math.min(30, expected.size()) + 1);
            assertEquals(titles(expected, 6), rowTitles(list, 6));
            // The header label then shows the chosen entry's text.
            assertEquals(items.getItemAtPosition(choice), text(row(list, 0), R.id.tvCategoryLabel));
        }

        // Back from Trending, whose selection drops this tab's view, the list shows the first page again.
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Both switches are immediate, not animated, so the Recent tab's view is dropped and built
        // again at once.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        RecyclerView again = tab(main, RecentFragment.class).findViewById(R.id.recyclerview);
        // A different `RecyclerView` instance shows the view was rebuilt; the wait lasts until it
        // is visible again.
        waitFor(main, () -> again != list && again.getVisibility() == View.VISIBLE);
        assertEquals(31, count(again));
        assertEquals(titles(all, 6), rowTitles(again, 6));
    }

    @Test
    public void onlineListShowsRankedRowsAndPlaysFromTheFabOrARow() {
        MainActivity main = main(1);
        main.findViewById(R.id.rankPlay).performClick();
        RankDetailActivity detail = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Most played", text(detail.getWindow().getDecorView(), R.id.tvPlaylistType));
        assertEquals("Chart", text(detail.getWindow().getDecorView(), R.id.tvPlaylistName));
        JsonArray tracks = get("/api/ranks/0/-playTime");
        RecyclerView list = list(detail);
        // As with the other lists, there is one extra row at position 0 besides the tracks.
        waitFor(detail, () -> count(list) == tracks.size() + 1);
        int[] badges = {R.mipmap.mix_ic_rank_detail_1, R.mipmap.mix_ic_rank_detail_2, R.mipmap.mix_ic_rank_detail_3};
        // Positions 1 to 4 show their rank number. The top three show their badge; the fourth
        // keeps the badge `INVISIBLE`, hidden but still taking its space.
        for (int position = 1; position <= 4; position++) {
            assertEquals(String.valueOf(position), text(row(list, position), R.id.tvOrder));
            ImageView badge = row(list, position).findViewById(R.id.imgOrder);
            assertEquals(position <= 3 ? View.VISIBLE : View.INVISIBLE, badge.getVisibility());
            // Robolectric's shadow reports which resource the drawable was created from.
            if (position <= 3) assertEquals(badges[position - 1], shadowOf(badge.getDrawable()).getCreatedFromResId());
        }

        listen();
        detail.findViewById(R.id.fab).performClick();
        // The FAB starts playback from the first track with every track queued.
        PlayerCommand all = lastCommand();
        assertEquals(PlayerCommand.CommandType.CHOOSE_START_PLAY, all.type);
        assertEquals(str(tracks.get(0), "_id"), all.track.id);
        assertEquals(tracks.size(), all.queue.size());
        // Adapter position 3 is backend index 2, because of the extra row at 0.
        row(list, 3).performClick();
        assertEquals(str(tracks.get(2), "_id"), lastCommand().track.id);
        // A row click reuses the very queue list the FAB sent.
        assertSame(all.queue, lastCommand().queue);
    }

    @Test
    public void searchFromTheToolbarFindsPlaysAndClears() {
        MainActivity main = main(0);
        // `clickMenuItem` returns true only if the activity handled the search item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        SearchActivity search = org.robolectric.Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        RecyclerView list = list(search);
        EditText field = search.findViewById(R.id.edtSearch);
        layout(search);
        // Before any search the list is empty.
        assertEquals(0, count(list));

        field.setText("nonstop");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The backend is queried with limit 30 and skip 0. This list has no extra row, so the wait
        // below expects exactly `found.size()` items.
        JsonArray found = search("nonstop", 30, 0);
        // At least two results are needed for row 1 to exist.
        assertTrue(found.size() > 1);
        waitFor(search, () -> count(list) == found.size());
        assertEquals(titles(found, 3), rowTitles(list, 3));

        listen();
        // With no header in this list, row 1 is `found` index 1.
        row(list, 1).performClick();
        assertEquals(str(found.get(1), "_id"), lastCommand().track.id);
        assertEquals(found.size(), lastCommand().queue.size());

        // The clear button empties the field; searching for nothing loads nothing and blanks the list.
        search.findViewById(R.id.imgSearchRemoveText).performClick();
        assertEquals("", field.getText().toString());
        // Searching with the emptied field should load nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        layout(search);
        assertEquals(0, count(list));
        // Both checks are needed: the adapter holds no rows, and no row views remain attached.
        assertEquals(0, list.getChildCount());
        assertEquals(View.GONE, search.findViewById(R.id.prgLoading).getVisibility());
    }
}
