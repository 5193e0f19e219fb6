/*
 * Runs the launcher intent on SplashActivity and moves the main looper's clock by hand, so the
 * move to MainActivity is pinned to a window between 1900 and 2100 ms. MainActivity is then built
 * from the intent the splash started, and the test checks its three tabs and the player service it
 * starts. A second test reads the language that the device locale gives. After each test, tearDown
 * clears the shared singletons.
 */
package com.gartadex.app.djmix.vip;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.SplashActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.service.PlayMusicService;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher intent on SplashActivity up to MainActivity and its player service. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() {
        // Without this, the next test would get the EventBus and DatabaseManager instances this
        // test created instead of new ones.
        AppHost.resetSingletons();
    }

    /** A device in French (not in language_key) gets "en"; the splash moves on at 2000 ms. */
    @Test
    @Config(qualifiers = "fr")
    public void launcherOpensMainScreenAfterSplash() {
        // This is read before any activity starts, so the value comes from the device locale set
        // by the qualifier, not from anything the splash stores.
        assertEquals("en", PreferencesManager.getLanguage());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // idleFor runs only the delayed posts due within 1900 ms of virtual time, so the splash's
        // move must still be pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());

        // This brings the clock to 2100 ms in all, past the splash delay, so the start must happen
        // within these 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Unlike peek above, get removes the intent from the queue.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building from the splash's own intent gives MainActivity the same extras and component
        // it would get on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Trending", tabs.getTabAt(0).getText().toString());
        assertEquals("Chart", tabs.getTabAt(1).getText().toString());
        assertEquals("Recent", tabs.getTabAt(2).getText().toString());
        // The first service recorded as started on the application during MainActivity's setup
        // must be the player service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(PlayMusicService.class.getName(), service.getComponent().getClassName());
    }

    /** A device language listed in language_key is kept. */
    @Test
    @Config(qualifiers = "vi")
    public void listedDeviceLanguageIsKept() {
        // The qualifier makes "vi" the device language, and it is returned unchanged.
        assertEquals("vi", PreferencesManager.getLanguage());
    }
}
