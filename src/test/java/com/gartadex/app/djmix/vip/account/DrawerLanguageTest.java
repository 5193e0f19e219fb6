/*
 * Tests the left drawer by opening it in code and drawing the decor view so its list rows are laid
 * out, then clicking rows by list position and reading the activity each click starts. Position 0
 * is the header, so entries are counted from 1, and they shift when Downloads is hidden. The
 * language test walks from the home screen to settings to the language screen, picks Vietnamese,
 * and checks that both stopped screens come back recreated in it. The backend replacement runs for
 * the whole class, and each test restores the default locale and clears singletons.
 */
package com.gartadex.app.djmix.vip.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.AppHost;
import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.language.LanguageActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The left drawer menu and the language screen, and the drawer's positions they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerLanguageTest {
    /**
     * The data of the view intent that the Rate entry must start.
     */
    private static final String MARKET = "market://details?id=com.bteam.app.mixmusic.vip";
    /**
     * The Invite entry shows this text: as a toast when Downloads is listed, and as a snackbar
     * without it.
     */
    private static final String BUILDING = "This feature is coming soon";
    private Locale locale;

    @BeforeClass
    public static void startBackend() {
        // Started once for the class, so every screen built here can reach it on localhost.
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void setUp() {
        // Saved so that tearDown can put back whatever a language change leaves as the JVM
        // default.
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        AppHost.resetSingletons();
        Locale.setDefault(locale);
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        // setup runs create, start and resume, and the absent intent means no extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("[History, Playlists, Favorites, Downloads, Settings, Rate the app, Invite friends]", labels(main).toString());
        // The entries begin at position 1 because the header takes position 0.
        assertEquals(HistoryActivity.class.getName(), tap(main, 1).getComponent().getClassName());
        assertEquals(PlaylistActivity.class.getName(), tap(main, 2).getComponent().getClassName());
        assertEquals(FavoriteActivity.class.getName(), tap(main, 3).getComponent().getClassName());
        assertEquals(DownloadActivity.class.getName(), tap(main, 4).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), tap(main, 5).getComponent().getClassName());
        Intent rate = tap(main, 6);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(MARKET, rate.getDataString());
        // Invite starts no activity and only shows its text.
        assertNull(tap(main, 7));
        assertEquals(BUILDING, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutDownloadsEntryLaterPositionsShiftUp() {
        // Committed synchronously before MainActivity is built, so its drawer is made without the
        // Downloads entry.
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferencesManager.PREFS_NAME, 0).edit()
                .putBoolean(PreferencesManager.KEY_APPLICATION_STATUS, false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("[History, Playlists, Favorites, Settings, Rate the app, Invite friends]", labels(main).toString());
        assertEquals(HistoryActivity.class.getName(), tap(main, 1).getComponent().getClassName());
        // Favorites stays at 3. Settings moves from 5 to 4 and Rate from 6 to 5, because Downloads
        // was at 4.
        assertEquals(FavoriteActivity.class.getName(), tap(main, 3).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), tap(main, 4).getComponent().getClassName());
        assertEquals(MARKET, tap(main, 5).getDataString());
        // Invite is the last entry here too, told by a snackbar instead of a toast.
        assertNull(tap(main, 6));
        assertNull(ShadowToast.getLatestToast());
        // The snackbar text shows only after the looper has run, so this idles for up to 3 s,
        // redrawing on each round.
        AppHost.idleUntil(() -> texts(main).contains(BUILDING), 3000);
        assertTrue(texts(main).contains(BUILDING));
    }

    @Test
    public void choosingAnotherLanguageRecreatesScreensInIt() {
        // The controller is kept so this same activity can be restarted after the language change.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        Intent settingIntent = tap(mainController.get(), 5);
        // Paused and stopped as it would be when Settings covers it, so a later restart goes
        // through the stopped path.
        mainController.pause().stop();
        ActivityController<SettingActivity> settingController = Robolectric.buildActivity(SettingActivity.class, settingIntent).setup();
        SettingActivity setting = settingController.get();
        assertEquals("English", ((TextView) setting.findViewById(R.id.tvCurrentLanguage)).getText().toString());
        setting.findViewById(R.id.layoutLanguage).performClick();
        Intent languageIntent = shadowOf(setting).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), languageIntent.getComponent().getClassName());
        settingController.pause().stop();

        // Built from the intent Settings started.
        ActivityController<LanguageActivity> languageController = Robolectric.buildActivity(LanguageActivity.class, languageIntent).setup();
        RecyclerView rows = languageController.get().findViewById(R.id.recyclerview);
        assertEquals("[English: selected, Tiếng Việt: unselected]", languageRows(rows));
        // Tapping the row that is already selected leaves "en" stored.
        rows.getChildAt(0).performClick();
        assertEquals("en", PreferencesManager.getLanguage());
        // The choice is stored at the click itself, before the screen is left.
        rows.getChildAt(1).performClick();
        assertEquals("vi", PreferencesManager.getLanguage());
        assertEquals("[English: unselected, Tiếng Việt: selected]", languageRows(rows));
        languageController.get().onBackPressed();
        assertTrue(languageController.get().isFinishing());

        // Back on the settings screen, then on the home screen: each comes back in Vietnamese.
        settingController.restart().resume();
        // Recreation happens after restart and resume, so this waits up to 3 s for the controller
        // to hold a new instance.
        AppHost.idleUntil(() -> settingController.get() != setting, 3000);
        SettingActivity recreated = settingController.get();
        assertNotSame(setting, recreated);
        assertEquals("Tiếng Việt", ((TextView) recreated.findViewById(R.id.tvCurrentLanguage)).getText().toString());
        // These labels come from the Vietnamese resources, showing that the whole screen was
        // rebuilt, not only the current-language field.
        assertTrue(texts(recreated).contains("Cài đặt"));
        assertTrue(texts(recreated).contains("Ngôn ngữ"));
        // The old instance is kept so the wait below can tell when the controller holds a
        // recreated one.
        MainActivity main = mainController.get();
        mainController.restart().resume();
        AppHost.idleUntil(() -> mainController.get() != main, 3000);
        // Downloads is still listed here, so there are seven entries, now in Vietnamese.
        assertEquals("[Lịch sử, Playlist, Yêu thích, Đã tải về, Cài đặt, Đánh giá ứng dụng, Mời bạn bè]",
                labels(mainController.get()).toString());
    }

    // ---- helpers

    /** Opens the left drawer and taps the row at the list position (0 is the header); the started activity, if any. */
    private static Intent tap(MainActivity main, int position) {
        ListView drawer = openDrawer(main);
        // Child indexes count from the first visible row. With nothing scrolled,
        // getFirstVisiblePosition is 0 and position 3 is child 3.
        View row = drawer.getChildAt(position - drawer.getFirstVisiblePosition());
        // This calls the list's item click listener with the position and id, as a real tap would.
        drawer.performItemClick(row, position, drawer.getItemIdAtPosition(position));
        // The intent is taken off the queue, so each tap sees only what it started itself, or
        // null.
        return shadowOf(main).getNextStartedActivity();
    }

    private static ListView openDrawer(MainActivity main) {
        main.setDrawerOpen(true);
        // Drawing measures and lays out the list. Without it, the list has no child views and
        // getChildAt returns null.
        AppHost.draw(main.getWindow().getDecorView(), 720, 1280);
        return main.findViewById(R.id.left_drawer);
    }

    private static List<String> labels(MainActivity main) {
        ListView drawer = openDrawer(main);
        List<String> labels = new ArrayList<>();
        // Starting at the header count skips the header. Only laid-out children are read, so all
        // entries must fit within the 1280 px height.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getChildCount(); i++) {
            labels.add(((TextView) drawer.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return labels;
    }

    private static List<String> texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Drawing first brings layout and visibility up to date before the shown texts are
        // collected.
        AppHost.draw(root, 720, 1280);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(root, texts);
        return texts;
    }

    /** Each language row's name and whether its tick shows the selected icon. */
    private static String languageRows(RecyclerView rows) {
        // Drawing the root makes the RecyclerView bind and lay out its rows before they are read.
        AppHost.draw(rows.getRootView(), 720, 1280);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            ImageView tick = row.findViewById(R.id.imgChoice);
            // The resource the tick's drawable was created from shows its state. A drawable from
            // neither icon is reported as "?".
            int icon = shadowOf(tick.getDrawable()).getCreatedFromResId();
            out.add(((TextView) row.findViewById(R.id.tvLanguage)).getText() + ": "
                    + (icon == R.mipmap.mix_ic_category_selected ? "selected" : icon == R.mipmap.mix_ic_category_unselected ? "unselected" : "?"));
        }
        return out.toString();
    }
}
