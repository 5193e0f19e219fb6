/*
 * Initialises process-wide services once at startup: crash reporting, a default font, static
 * copies of the context and package name, the database singleton, and a default event bus that
 * neither logs nor posts an event when nothing subscribes. On first run it stores a language: the
 * device language if it is listed in language_key, otherwise "en".
 */
package com.gartadex.app.djmix.vip;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bteam.app.mixmusic.vip.R;
import com.crashlytics.android.Crashlytics;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppApplication extends Application {
    /**
     * Set in onCreate and static afterwards, so code that reads it before onCreate runs sees null.
     */
    public static Context appContext;
    public static String packageName;
    public static boolean isTestBuild = false;
    public static boolean activityVisible;


    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        appContext = this;
        packageName = this.getPackageName();
        DatabaseManager.getInstance();
        EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus();
        //Check app language
        if (TextUtils.isEmpty(PreferencesManager.getLanguage())) {
            // This runs only while no language is saved; once a value is stored, later starts skip
            // the block.
            List<String> languages = Arrays.asList(getResources().getStringArray(R.array.language_key));
            String language = Locale.getDefault().getLanguage();
            if (languages.contains(language)) {
                PreferencesManager.setLanguage(language);
            } else {
                PreferencesManager.setLanguage("en");
            }
        }
    }
}
