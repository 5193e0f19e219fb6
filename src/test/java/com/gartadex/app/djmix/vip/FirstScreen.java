package com.gartadex.app.djmix.vip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.SplashActivity;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as a device would run it: the launcher intent on SplashActivity, the 2000 ms
 * splash, then MainActivity until its first tab has loaded. Prints the screen's texts and writes
 * a screenshot. Run by Launch (its name keeps surefire from running it as a test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstScreen {
    @Test
    public void start() throws Exception {
        AppHost.installMediaDecoder();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (!splash.isFinishing() || next == null) throw new AssertionError("the splash did not move on");
        final Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final View root = main.getWindow().getDecorView();
        // The Trending tab has loaded when its first tile shows a title from the server.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AppHost.draw(root, 720, 1280);
                View title = root.findViewById(R.id.trendRow1);
                List<String> texts = new ArrayList<>();
                if (title != null) AppHost.visibleTexts(title, texts);
                return texts.size() > 1;
            }
        }, 15000);
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, 1500);
        Bitmap shot = AppHost.draw(root, 720, 1280);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(root, texts);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        for (String text : texts) System.out.println("  " + text);
        String path = System.getProperty("screenshot", "target/first-screen.png");
        AppHost.writePng(shot, path);
        System.out.println("Screenshot: " + path);
    }
}
