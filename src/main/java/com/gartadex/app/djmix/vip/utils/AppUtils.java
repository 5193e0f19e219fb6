/*
 * Collects static helpers used across the app: a local timestamp string, compact number
 * formatting, toasts and snackbars, store links, applying the saved language, a connectivity
 * check, category labels and a listen/download report. The only shared state is the SUFFIXES table
 * that formatCount reads; the language and report helpers delegate to PreferencesManager and
 * WebServiceUrls.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.models.Track;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class AppUtils {
    /**
     * Maps each power of a thousand to its suffix; formatCount takes the floorEntry, the largest
     * threshold not above the value, so 999,999 picks k and 1,000,000 picks M.
     */
    private static final NavigableMap<Long, String> SUFFIXES = new TreeMap<>();

    static {
        SUFFIXES.put(1_000L, "k");
        SUFFIXES.put(1_000_000L, "M");
        SUFFIXES.put(1_000_000_000L, "G");
        SUFFIXES.put(1_000_000_000_000L, "T");
        SUFFIXES.put(1_000_000_000_000_000L, "P");
        SUFFIXES.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Builds local time as year-month-day hour:minute with month, day, hour and minute padded to
     * two digits and no seconds; month 3 and minute 7 become 03 and 07.
     */
    public static String getCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        StringBuilder sbb = new StringBuilder();
        sbb.append(year);
        sbb.append("-");
        sbb.append(twoDigits(month));
        sbb.append("-");
        sbb.append(twoDigits(day));
        sbb.append(" ");
        sbb.append(twoDigits(hour));
        sbb.append(":");
        sbb.append(twoDigits(minute));
        return sbb.toString();
    }

    /**
     * Adds one leading zero to values 0 to 9; callers pass only calendar fields, which are never
     * negative.
     */
    private static String twoDigits(int n) {
        return (n>=10) ? String.valueOf(n) : "0"+n;
    }

    /**
     * Divides by a tenth of the chosen threshold so the integer part is ten times the shown
     * number, then keeps one decimal only when that part is below 10 and the decimal is non-zero:
     * 1234 gives 12 and 1.2k, 2000 gives 20 and 2k, 15000 gives 150 and 15k, and -1500 gives -1.5k
     * through the sign branch. Digits are cut, not rounded, so 1999 gives 1.9k.
     */
    public static String formatCount(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatCount(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = SUFFIXES.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    public static void showToast(Context context, int msgId) {
        if(context!=null)
            Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports only tracks whose playUrl starts with http, and tracks with any other playUrl send
     * nothing; attr is placed into the update URL by WebServiceUrls.sendListenDownloadUpdate.
     */
    public static final void updateTrackAttribute(Context context, Track track, String attr) {
        if (context != null && track != null && track.playUrl.startsWith("http")) {
            WebServiceUrls.sendListenDownloadUpdate(context, attr, track.id);
        }
    }

    /**
     * Opens the store app through the market scheme; when no activity handles that intent, the
     * same listing opens as a web page instead.
     */
    public static void openInMarket(Context context, String appId) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            context.startActivity(intent);
        }
    }

    /**
     * Sets the JVM default locale and the app resources' configuration from the saved language,
     * which affects resource lookups made after this call.
     */
    public static void applyLocale(AppCompatActivity context) {
        String lang = PreferencesManager.getLanguage();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void showSnackbar(View view, int contentLabelId, int duration) {
        Snackbar snackbar = Snackbar.make(view, contentLabelId, duration).setAction(R.string.lbl_btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the action only dismisses the snackbar
            }
        });
        snackbar.show();
    }

    /**
     * Returns true only for a connected active network that is not roaming, so a connected roaming
     * device counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return !activeNetworkInfo.isRoaming();
        }
        return false;
    }

    /**
     * Maps category ids 1 to 7 to localized labels; any other id yields an empty string.
     */
    public static String getCategoryName(Context context, int cateId) {
        String strCateName = "";
        switch (cateId) {
            case 1:
                strCateName = context.getResources().getString(R.string.lbl_cate_nonstop);
                break;
            case 2:
                strCateName = context.getResources().getString(R.string.lbl_cate_nonstop_viet_mix);
                break;
            case 3:
                strCateName = context.getResources().getString(R.string.lbl_cate_house);
                break;
            case 4:
                strCateName = context.getResources().getString(R.string.lbl_cate_china_mix);
                break;
            case 5:
                strCateName = context.getResources().getString(R.string.lbl_cate_dace_trance);
                break;
            case 6:
                strCateName = context.getResources().getString(R.string.lbl_cate_producer);
                break;
            case 7:
                strCateName = context.getResources().getString(R.string.lbl_cate_dubstep);
                break;
        }
        return strCateName;
    }

    /**
     * Same fallback as openInMarket, applied to this app's own package name.
     */
    public static void openAppInStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
