/*
 * Shared helpers for the online UI tests, run under Robolectric against a local backend that is
 * started before and stopped after every test. Tests launch activities through `main` and `open`,
 * then use `waitFor` to redraw and poll until a screen has loaded. Expected data comes straight
 * from the backend through `get`, `search` and `AppHost.backend`, and is turned into titles to
 * compare with `rowTitles`. Once `listen` has registered the instance with the default EventBus,
 * `onCommand` records every posted `PlayerCommand` in order into `commands`, and `lastCommand`
 * reads the newest.
 */
package com.gartadex.app.djmix.vip.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.AppHost;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** This package's shared steps: the backend's lifetime, waiting, reading lists off the screen, asking the backend. */
public abstract class OnlineBase {
    /**
     * Stays empty until `listen` is called, then grows for the rest of the test in posting order.
     */
    protected final List<PlayerCommand> commands = new ArrayList<>();

    @Before
    public void startBackend() {
        BackendServer.start();
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
        AppHost.resetSingletons();
    }

    /** MainActivity as the launcher leaves it, on the given tab. */
    static MainActivity main(int tab) {
        // `setup()` takes the activity through create, start, resume and visible, so its tab
        // layout exists before a tab is selected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        layout(main);
        return main;
    }

    /**
     * Tests pass the intent a click started, so the activity receives exactly the extras the app
     * put there.
     */
    static RankDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
    }

    static RankDetailActivity open(PlaylistOnline playlist) {
        return open(new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class)
                .putExtra("EXTRA_PLAYLIST_INFO", playlist));
    }

    /** Lays out and draws the activity (Ion starts image loads when drawn) and runs the main looper. */
    static void layout(Activity activity) {
        // 720×1280 pixels is the 360×640dp test screen at xhdpi's density of 2.
        AppHost.draw(activity.getWindow().getDecorView(), 720, 1280);
        // With a condition that is always true and a limit of 0, this makes a single pass and
        // never waits.
        AppHost.idleUntil(() -> true, 0);
    }

    static void waitFor(Activity activity, Callable<Boolean> condition) {
        // The decor view is redrawn before each check, so newly filled views are laid out and
        // their image loads begin. The test fails with "timed out" if the condition is still false
        // when the 30000 limit runs out.
        assertTrue("timed out", AppHost.idleUntil(() -> {
            AppHost.draw(activity.getWindow().getDecorView(), 720, 1280);
            return condition.call();
        }, 30000));
    }

    static JsonArray get(String path) {
        // Only for endpoints that answer with a JSON array, because Gson's `getAsJsonArray` throws
        // on anything else; tests call `AppHost.backend` directly for endpoints that return
        // objects.
        return AppHost.backend("GET", path, null).getAsJsonArray();
    }

    static JsonArray search(String query, int limit, int skip) {
        // For example, `search("nonstop", 30, 0)` posts `{"limit":30,"skip":0,"query":"nonstop"}`.
        JsonObject body = new JsonObject();
        body.addProperty("limit", limit);
        body.addProperty("skip", skip);
        body.addProperty("query", query);
        return AppHost.backend("POST", "/api/tracks/search", body.toString()).getAsJsonArray();
    }

    static String str(JsonElement object, String key) {
        // Gson's `get` returns null for a missing key, so an absent key makes this throw.
        return object.getAsJsonObject().get(key).getAsString();
    }

    static List<String> titles(JsonArray tracks, int n) {
        List<String> titles = new ArrayList<>();
        // Returns at most n titles, or fewer if the array is shorter: two tracks with n = 4 give
        // two titles.
        for (int i = 0; i < Math.min(n, tracks.size()); i++) titles.add(str(tracks.get(i), "title"));
        return titles;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    static int count(RecyclerView list) {
        // This counts the adapter's items, including rows that are off screen and any row that is
        // not a track.
        return list.getAdapter().getItemCount();
    }

    /** The view of MainActivity's tab that holds a fragment of that class. */
    static View tab(MainActivity main, Class<?> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Returns the view of the first match; that view is null if the fragment's view has
            // been destroyed.
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    static View row(RecyclerView list, int position) {
        // Only rows that are laid out have a holder, so an off-screen position throws here;
        // `rowTitles` scrolls before calling this.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The tvTitle texts of the list's rows in order, up to n, scrolling (without a scroll offset) to reach them. */
    static List<String> rowTitles(RecyclerView list, int n) {
        List<String> titles = new ArrayList<>();
        for (int p = 0; p < count(list) && titles.size() < n; p++) {
            // The list scrolls and is laid out again only when the row has no holder yet; rows
            // already on screen are read as they are.
            if (list.findViewHolderForAdapterPosition(p) == null) {
                list.scrollToPosition(p);
                layout((Activity) list.getContext());
            }
            assertNotNull("row " + p, list.findViewHolderForAdapterPosition(p));
            TextView title = row(list, p).findViewById(R.id.tvTitle);
            // A row without `tvTitle` is skipped. On a list whose position 0 is a header, n = 3
            // returns the titles at positions 1 to 3.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Scrolls the list down as a finger would, step by step, until the condition holds. */
    static void scrollUntil(RecyclerView list, Callable<Boolean> condition) {
        // Jumping to ten rows from the end leaves only a few 40-pixel steps to reach the load
        // point; with 31 items the jump is to position 21.
        list.scrollToPosition(count(list) - 10);
        assertTrue("timed out", AppHost.idleUntil(() -> {
            list.scrollBy(0, 40);
            return condition.call();
        }, 30000));
    }

    /** What a pull gesture ends in: the layout's refresh listener. */
    static void pullToRefresh(RecyclerView list) throws ReflectiveOperationException {
        // The listener sits in `SwipeRefreshLayout`'s private field `mListener`. The list's parent
        // must be that layout, or the cast fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    /** True once Ion has put a loaded bitmap (not its placeholder) into the view's drawable. */
    static boolean hasBitmap(android.widget.ImageView view) throws ReflectiveOperationException {
        Object drawable = view.getDrawable();
        // Any drawable that is not an `IonDrawable` counts as not loaded.
        if (drawable == null || !drawable.getClass().getName().endsWith("IonDrawable")) return false;
        java.lang.reflect.Method info = drawable.getClass().getMethod("getBitmapInfo");
        info.setAccessible(true);
        com.koushikdutta.ion.bitmap.BitmapInfo bitmap = (com.koushikdutta.ion.bitmap.BitmapInfo) info.invoke(drawable);
        // An `IonDrawable` that is still loading, or whose load failed, has no bitmap or has an
        // exception.
        return bitmap != null && bitmap.bitmap != null && bitmap.exception == null;
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online sets a connected Wi-Fi network as the active one. Offline sets null, which is
        // what `ConnectivityManager` reports when there is no connection.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The TextView under view with that text, or null. */
    static TextView findText(View view, String text) {
        // The search is depth first, checking the view itself before its children in child order,
        // and returns the first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Starts collecting the PlayerCommands posted on the default EventBus. */
    protected void listen() {
        // Call this once per test, since EventBus throws if the same subscriber is registered
        // twice.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onCommand(PlayerCommand command) {
        commands.add(command);
    }

    PlayerCommand lastCommand() {
        // An empty list fails with a clear message instead of an index exception.
        assertTrue("no command posted", commands.size() > 0);
        return commands.get(commands.size() - 1);
    }
}
