/*
 * Stores user, sync, playback, schedule and language settings in one private SharedPreferences
 * file through static getters and setters. Every setter writes with commit(), which blocks until
 * the value is written and returns whether that succeeded, and getters fall back to a default when
 * a key is absent. The file name and every key are prefixed with AppApplication.packageName as it
 * stands when this class loads, and AppApplication.appContext is read on every access.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartadex.app.djmix.vip.AppApplication;

public class PreferencesManager {
    public static final String PREFS_NAME = AppApplication.packageName + ".SHARE_PREFS";
    public static final String KEY_USER_ID = AppApplication.packageName + ".PREF_USER_ID";
    public static final String KEY_USER_AVATAR = AppApplication.packageName + ".PREF_USER_AVATAR";
    public static final String KEY_USER_NAME = AppApplication.packageName + ".PREF_USER_NAME";
    public static final String KEY_SHUFFLE = AppApplication.packageName + ".PREF_SHUFFLE_KEY";
    public static final String VALUE_SHUFFLE_RANDOM = AppApplication.packageName + ".PREF_SHUFFLE_VALUE_RANDOM";
    public static final String VALUE_SHUFFLE_REPEAT_ALL = AppApplication.packageName + ".PREF_SHUFFLE_VALUE_REPEAT_ALL";
    public static final String VALUE_SHUFFLE_REPEAT_ONE = AppApplication.packageName + ".PREF_SHUFFLE_VALUE_REPEAT_ONE";

    public static final String KEY_GET_USER_FAVORITE_STATUS = AppApplication.packageName + ".PREF_GET_USER_FAVORITE_STATUS";
    public static final String KEY_GET_USER_DOWNLOAD_STATUS = AppApplication.packageName + ".PREF_GET_USER_DOWNLOAD_STATUS";
    public static final String KEY_GET_USER_PLAYLIST_STATUS = AppApplication.packageName + ".PREF_GET_USER_PLAYLIST_STATUS";
    public static final String KEY_GET_USER_PLAYLIST_DETAIL_STATUS = AppApplication.packageName + ".PREF_GET_USER_PLAYLIST_DETAIL_STATUS";

    public static final String KEY_SCHEDULE_STATUS = AppApplication.packageName + ".PREF_SCHEDULE_STATUS";
    public static final String KEY_SCHEDULE_TIME = AppApplication.packageName + ".PREF_SCHEDULE_TIME_KEY";
    public static final String KEY_SCHEDULE_TIME_COUNTING = AppApplication.packageName + ".PREF_SCHEDULE_TIME_COUNTING_KEY";

    public static final String KEY_LANGUAGE = AppApplication.packageName + ".PREF_LANGUAGE_KEY";

    public static final String KEY_APPLICATION_STATUS = AppApplication.packageName + ".PREF_APPLICATION_STATUS";

    public static final String KEY_DATA_VERSION = AppApplication.packageName + ".1_2";

    /**
     * Fetches the file on each access; Android caches SharedPreferences per name, so repeated
     * calls share one in-memory instance and see each other's writes.
     */
    private static SharedPreferences getPreferences() {
        return AppApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getUserId(){
        // Returns the default until setUserId has run; WebServiceUrls puts this value into every
        // user-scoped URL.
        return getPreferences().getString(KEY_USER_ID, "");
    }

    public static boolean setScheduleTimeCounting(int value) {
        return getPreferences().edit().putInt(KEY_SCHEDULE_TIME_COUNTING, value).commit();
    }

    public static boolean setUserId(String id) {
        return getPreferences().edit().putString(KEY_USER_ID, id).commit();
    }

    /**
     * The favorite, download and playlist flags default to false until set, and their is* getters
     * read them back.
     */
    public static boolean setGetUserFavoriteStatus(boolean status) {
        return getPreferences().edit().putBoolean(KEY_GET_USER_FAVORITE_STATUS, status).commit();
    }

    public static String getUserAvatar() {
        return getPreferences().getString(KEY_USER_AVATAR, "");
    }

    public static boolean setUserAvatar(String avatar) {
        return getPreferences().edit().putString(KEY_USER_AVATAR, avatar).commit();
    }

    public static boolean setGetUserDownloadStatus(boolean status) {
        return getPreferences().edit().putBoolean(KEY_GET_USER_DOWNLOAD_STATUS, status).commit();
    }

    public static String getUserName() {
        return getPreferences().getString(KEY_USER_NAME, "");
    }

    public static boolean setUserName(String name) {
        return getPreferences().edit().putString(KEY_USER_NAME, name).commit();
    }

    public static boolean setGetUserPlaylistStatus(boolean status) {
        return getPreferences().edit().putBoolean(KEY_GET_USER_PLAYLIST_STATUS, status).commit();
    }

    public static boolean isGetUserFavoriteStatus() {
        return getPreferences().getBoolean(KEY_GET_USER_FAVORITE_STATUS, false);
    }

    /**
     * Prepends id and a semicolon to the stored list without checking for duplicates: starting
     * from the default, adding a then b stores "b;a;", and adding a again gives "a;b;a;".
     */
    public static boolean setPlaylistDetailStatus(String id) {
        String value = getPlaylistDetailStatus();
        StringBuilder sbb = new StringBuilder();
        sbb.append(id);
        sbb.append(";");
        sbb.append(value);
        value = sbb.toString();
        return getPreferences().edit().putString(KEY_GET_USER_PLAYLIST_DETAIL_STATUS, value).commit();
    }

    public static boolean setScheduleStatus(boolean status) {
        return getPreferences().edit().putBoolean(KEY_SCHEDULE_STATUS, status).commit();
    }

    public static boolean isGetUserDownloadStatus() {
        return getPreferences().getBoolean(KEY_GET_USER_DOWNLOAD_STATUS, false);
    }

    public static boolean setScheduleTime(String time) {
        return getPreferences().edit().putString(KEY_SCHEDULE_TIME, time).commit();
    }

    public static boolean isGetUserPlaylistStatus() {
        return getPreferences().getBoolean(KEY_GET_USER_PLAYLIST_STATUS, false);
    }

    public static boolean setLanguage(String lang) {
        return getPreferences().edit().putString(KEY_LANGUAGE, lang).commit();
    }

    /**
     * Returns the semicolon-terminated id list built by setPlaylistDetailStatus, newest first.
     */
    public static String getPlaylistDetailStatus() {
        return getPreferences().getString(KEY_GET_USER_PLAYLIST_DETAIL_STATUS, "");
    }

    /**
     * Advances the mode from REPEAT_ALL to REPEAT_ONE to RANDOM and back to REPEAT_ALL; an
     * unrecognised stored value restarts at REPEAT_ALL. The new mode is returned whatever commit
     * reports.
     */
    public static String toggleShuffleMode() {
        String shuffleMode = getShuffleMode();
        String taggleMode = VALUE_SHUFFLE_REPEAT_ALL;
        if (VALUE_SHUFFLE_RANDOM.equals(shuffleMode)) {
            taggleMode = VALUE_SHUFFLE_REPEAT_ALL;
        } else if (VALUE_SHUFFLE_REPEAT_ALL.equals(shuffleMode)) {
            taggleMode = VALUE_SHUFFLE_REPEAT_ONE;
        } else if (VALUE_SHUFFLE_REPEAT_ONE.equals(shuffleMode)) {
            taggleMode = VALUE_SHUFFLE_RANDOM;
        } else {
            taggleMode = VALUE_SHUFFLE_REPEAT_ALL;
        }
        getPreferences().edit().putString(KEY_SHUFFLE, taggleMode).commit();
        return taggleMode;
    }

    public static String getShuffleMode() {
        // REPEAT_ALL is the default, so the first toggle moves to REPEAT_ONE.
        return getPreferences().getString(KEY_SHUFFLE, VALUE_SHUFFLE_REPEAT_ALL);
    }

    public static boolean isScheduleStatus() {
        return getPreferences().getBoolean(KEY_SCHEDULE_STATUS, false);
    }

    public static String getScheduleTime() {
        // The schedule time is kept as a string, with default "30", written by setScheduleTime.
        return getPreferences().getString(KEY_SCHEDULE_TIME, "30");
    }

    public static int getScheduleTimeCounting() {
        // The counter is an int with default 0, stored under its own key apart from the schedule
        // time string.
        return getPreferences().getInt(KEY_SCHEDULE_TIME_COUNTING, 0);
    }

    public static String getLanguage() {
        return getPreferences().getString(KEY_LANGUAGE, "");
    }

    public static boolean isApplicationStatus() {
        // Unlike the other flags, this one defaults to true when it was never stored.
        return getPreferences().getBoolean(KEY_APPLICATION_STATUS, true);
    }
}
