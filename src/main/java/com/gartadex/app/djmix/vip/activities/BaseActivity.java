/*
 * Base screen behavior for the app's activities. It wraps the context with Calligraphy, applies
 * the saved locale at creation, and recreates the screen on resume when the stored language has
 * changed since then. Subclasses call setupToolbar or setupTitleToolbar after setting their
 * layout, because both look up R.id.toolbar in it. The options handler sends the home arrow to
 * goBack and the search item to openSearch, and passes other items to the framework.
 */
package com.gartadex.app.djmix.vip.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    /**
     * Language read from PreferencesManager in onCreate; onResume compares the current value
     * against it to decide whether to recreate.
     */
    protected String savedLanguage;

    /**
     * Sets or clears the given flag bits with OR or AND-NOT and writes the attributes back, so
     * other window flags stay as they were.
     */
    protected void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Returns the status bar height minus the toolbar's top padding, or 0 when the platform
     * dimension is not found; e.g. a 72px bar with 24px padding gives 48. Used as a top margin
     * that moves the toolbar below a transparent status bar.
     */
    public int getStatusBarOffset(Toolbar toolbar) {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId) - toolbar.getPaddingTop();
        }
        return result;
    }

    /**
     * Must run after setContentView, since the toolbar is looked up in the inflated layout.
     */
    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Toolbar of a screen opened from another one: the title in view_custom_action_bar_logo and a
     * back arrow.
     */
    protected void setupTitleToolbar(CharSequence title) {
        setupToolbar();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        View v = LayoutInflater.from(this).inflate(R.layout.view_custom_action_bar_logo, null);
        TextView titleTv = (TextView) v.findViewById(R.id.tvActionBar);
        // Clears any drawables on the title view so only the text shows.
        titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        titleTv.setText(title);
        ab.setCustomView(v);
        ab.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        // The custom view replaces the default title, and the up arrow is routed by
        // onOptionsItemSelected to goBack.
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    protected void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    protected void goBack() {
        finish();
    }

    /**
     * On Lollipop and later, lays content out behind the status bar, clears translucent status and
     * paints the bar transparent; earlier versions keep the default bar.
     */
    protected void setupTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied here so layouts inflated after super.onCreate use the chosen language.
        AppUtils.applyLocale(this);
        savedLanguage = PreferencesManager.getLanguage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goBack();
            handled = true;
        } else if (id == R.id.action_search) {
            openSearch();
            handled = true;
        }

        // Items not handled above fall through to the framework's handling.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreating reruns onCreate, which reapplies the locale and stores the new language.
        if (!PreferencesManager.getLanguage().equals(savedLanguage)) {
            recreate();
        }
    }
}
