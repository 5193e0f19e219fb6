/*
 * Checks the online track lists against the test backend: that each category opens its own list
 * and shows its error states. The first test works out each category's expected list straight from
 * the backend and compares the first titles on screen. The second test redirects Ion's HTTP client
 * through middleware. That middleware first points every socket at a local server that answers an
 * empty result, then refuses every connection. This covers the offline, empty and failed states on
 * the rank screen and the home tabs. Middleware is inserted and removed around each stage, so only
 * one is active at a time. The third test covers the offline state of every home tab and an empty
 * search.
 */
package com.gartadex.app.djmix.vip.online;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.AppHost;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.fragments.chart.RankFragment;
import com.gartadex.app.djmix.vip.fragments.chart.RecentFragment;
import com.gartadex.app.djmix.vip.fragments.chart.TrendFragment;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.views.TrendDoubleRow;
import com.google.gson.JsonArray;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The rules the online lists rest on: the list URL per category, and the error paths (offline,
 * empty answer, failed request).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineRulesTest extends OnlineBase {

    @Test
    public void eachCategoryOpensItsOwnList() {
        // Categories 0 to 13 are rank lists and 14 is a trend, which is why both the playlist id
        // and the expected source change at 14.
        for (int category = 0; category <= 14; category++) {
            PlaylistOnline playlist = new PlaylistOnline(category == 14 ? "trend03" : "0", category, "Most played", "Chart", "");
            // Rank index is category minus one, floored at 0, so categories 0 and 1 both read rank
            // 0: category 0 sorted by downloadTime, category 1 by playTime. Category 5, for
            // example, reads /api/ranks/4/-playTime.
            JsonArray expected = category == 14
                    ? AppHost.backend("GET", "/api/trends/trend03", null).getAsJsonObject().getAsJsonArray("song_ids")
                    : get("/api/ranks/" + Math.max(0, category - 1) + (category == 0 ? "/-downloadTime" : "/-playTime"));
            RankDetailActivity detail = open(playlist);
            // The list holds one row more than the expected tracks, so a full load is
            // expected.size() + 1 rows.
            waitFor(detail, () -> count(list(detail)) == expected.size() + 1);
            // Only the first three titles are compared, which is enough to tell the categories
            // apart.
            assertEquals("category " + category, titles(expected, 3), rowTitles(list(detail), 3));
        }
    }

    @Test
    public void onlineListShowsOfflineEmptyAndFailure() throws IOException {
        // Extras without a playlist: the screen opens with nothing to load and no menu.
        RankDetailActivity none = open(new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class).putExtra("EXTRA_OTHER", 0));
        layout(none);
        // With no playlist to load, the list holds only the one extra row seen in the first test.
        assertEquals(1, count(list(none)));

        // Offline: the no-connection view; its image retries once the network is back.
        setOnline(false);
        RankDetailActivity offline = open(new PlaylistOnline("0", 1, "Most played", "Chart", ""));
        View screen = offline.getWindow().getDecorView();
        layout(offline);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.layoutError).getVisibility());
        assertEquals("No internet connection. Tap the image to retry", text(screen, R.id.tvError));
        assertEquals(View.GONE, list(offline).getVisibility());
        setOnline(true);
        offline.findViewById(R.id.imgError).performClick();
        // 41 rows means the 40 tracks of the first page plus the extra row.
        waitFor(offline, () -> count(list(offline)) == 41);
        assertEquals(View.GONE, offline.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.VISIBLE, list(offline).getVisibility());

        // Ion's connections go to a server that answers no tracks, then to none at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers success with an empty result array, which the screen must treat as
        // nothing to show rather than as a failure.
        empty.createContext("/", exchange -> {
            byte[] body = "{\"success\":true,\"result\":[]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        AsyncHttpClient client = Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient();
        // Ignores the host Ion asked for and connects every socket to the local empty server
        // instead.
        SimpleMiddleware emptyServer = new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                return AsyncServer.getDefault().connectSocket(empty.getAddress(), data.connectCallback);
            }
        };
        // Reports a connection error at once through the callback without opening a socket, so
        // each request fails straight away.
        SimpleMiddleware refused = new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                data.connectCallback.onConnectCompleted(new IOException("connection refused"), null);
                return new SimpleCancellable();
            }
        };
        try {
            client.insertMiddleware(emptyServer);
            RankDetailActivity nothing = open(new PlaylistOnline("0", 2, "Most played", "January", ""));
            waitFor(nothing, () -> nothing.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
            assertEquals("Nothing to show", text(nothing.getWindow().getDecorView(), R.id.tvError));
            assertEquals(View.GONE, nothing.findViewById(R.id.prgLoading).getVisibility());
            // Removed before the next stage so that the refused middleware is the only one left
            // acting on sockets.
            client.getMiddleware().remove(emptyServer);

            // Failure: a snackbar whose "Try again" loads the list.
            client.insertMiddleware(refused);
            RankDetailActivity failed = open(new PlaylistOnline("0", 0, "Most downloaded", "Chart", ""));
            View failedScreen = failed.getWindow().getDecorView();
            // The snackbar's action text shows that the failure path ran; the list stays at its
            // single extra row.
            waitFor(failed, () -> findText(failedScreen, "Try again") != null);
            assertNotNull(findText(failedScreen, "Could not load the tracks"));
            assertEquals(1, count(list(failed)));
            // The middleware must be gone before the retry, or "Try again" would fail again.
            client.getMiddleware().remove(refused);
            findText(failedScreen, "Try again").performClick();
            waitFor(failed, () -> count(list(failed)) == 41);

            // The home tabs after a failed load: Trending's retry shows its tiles again, Recent's
            // "Try again" loads the first page, and after a failed scroll that page appended.
            client.insertMiddleware(refused);
            MainActivity main = main(1);
            View home = main.getWindow().getDecorView();
            View trend = tab(main, TrendFragment.class);
            RecyclerView recent = tab(main, RecentFragment.class).findViewById(R.id.recyclerview);
            // With every connection refused, both the Trending error view and Recent's snackbar
            // must be up before the retries are tested.
            waitFor(main, () -> findText(home, "Try again") != null && trend.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
            client.getMiddleware().remove(refused);
            trend.findViewById(R.id.imgError).performClick();
            findText(home, "Try again").performClick();
            TrendDoubleRow first = trend.findViewById(R.id.trendRow1);
            waitFor(main, () -> first.titleText.getText().length() > 0 && recent.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, trend.findViewById(R.id.contentContainer).getVisibility());
            // The first page as the backend serves it: 40 tracks from offset 0. Recent shows 30 of
            // them plus the extra row, which gives 31.
            JsonArray all = get("/api/tracks/recent/all/40/0");
            assertEquals(31, count(recent));
            assertEquals(titles(all, 3), rowTitles(recent, 3));
            client.insertMiddleware(refused);
            // Scroll until the refresh parent is disabled, which the test reads as a page load
            // being under way. It then waits until the parent is enabled again, once the refused
            // load has ended.
            View swipe = (View) recent.getParent();
            scrollUntil(recent, () -> !swipe.isEnabled());
            waitFor(main, swipe::isEnabled);
            client.getMiddleware().remove(refused);
            findText(home, "Try again").performClick();
            // Waiting for any change from 31 and then asserting exactly 41 shows that the retried
            // page was appended, not that the list was reloaded.
            waitFor(main, () -> count(recent) != 31);
            assertEquals(41, count(recent));
            // Rows 30 to 39 must be the last ten of the backend's first 40, the part that the
            // second load added.
            assertEquals(titles(all, 40).subList(30, 40), rowTitles(recent, 40).subList(30, 40));
        } finally {
            client.getMiddleware().remove(emptyServer);
            client.getMiddleware().remove(refused);
            empty.stop(0);
        }
    }

    @Test
    public void listTabsShowOfflineAndEmptyStates() {
        setOnline(false);
        MainActivity main = main(1);
        // Every tab shows the no-connection view instead of its content.
        for (Class<?> type : new Class<?>[]{TrendFragment.class, RankFragment.class, RecentFragment.class}) {
            View error = tab(main, type).findViewById(R.id.layoutError);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals("No internet connection. Tap the image to retry", text(error, R.id.tvError));
        }
        // Back online, tapping the Trending tab's image loads its tiles.
        setOnline(true);
        View trendError = tab(main, TrendFragment.class).findViewById(R.id.layoutError);
        trendError.findViewById(R.id.imgError).performClick();
        TrendDoubleRow first = main.findViewById(R.id.trendRow1);
        waitFor(main, () -> first.titleText.getText().length() > 0);
        assertEquals(View.GONE, trendError.getVisibility());

        // A search without results shows the empty view.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText field = search.findViewById(R.id.edtSearch);
        field.setText("no such mix");
        // Firing the IME search action is how the query is submitted; typing alone is not enough.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(search, () -> search.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        assertEquals("Nothing to show", text(search.getWindow().getDecorView(), R.id.tvError));
        // The search list has no extra row, so empty here means zero rows.
        assertEquals(0, count(list(search)));
    }
}
