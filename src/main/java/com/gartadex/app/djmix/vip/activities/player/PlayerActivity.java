/*
 * Player screen that hosts a PlayerFragment and shows the current track's title in the toolbar
 * over a blurred thumbnail. The track comes from the sticky PlayerSnapshot on the default
 * EventBus, read in onCreate and again in onResume, and from PlayerCommand events received by
 * onEvent. Back is handed to the fragment along with the fromList flag from the launch intent. The
 * download item is shown only when the preference status is on. Tapping it starts DownloadService
 * for the current track unless Table_Download already holds a row with that track's id.
 */
package com.gartadex.app.djmix.vip.activities.player;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.BasePlaybackActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.player.PlayerFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.player.PlayerCommand;
import com.gartadex.app.djmix.vip.models.player.PlayerSnapshot;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PreferencesManager;
import com.wingjay.blurimageviewlib.BlurImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayerActivity extends BasePlaybackActivity {
    /**
     * Intent extra key for the boolean read into fromList; prefixed with the package name.
     */
    public static final String EXTRA_PARAM = AppApplication.packageName + ".EXTRA_PARAM";

    /**
     * Defaults to true when the extra is absent; passed to the fragment when back is pressed.
     */
    private boolean fromList;
    private PlayerFragment playerFragment;
    private BlurImageView blurImageView;

    /**
     * A null track leaves the screen unchanged; a track with an empty thumbnail updates the title
     * but keeps the previous background.
     */
    private void bindTrack(Track item) {
        if (item != null) {
            getSupportActionBar().setTitle(item.title);

            String thumbnailUrl = item.thumbnail;
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                blurImageView.setBlurImageByUrl(thumbnailUrl);
                blurImageView.setBlurFactor(4);
            }
        }
    }

    @Override
    protected void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();

        ab.setHomeAsUpIndicator(R.mipmap.mix_ic_player_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the toolbar gets top padding from getStatusBarOffset; older
            // versions keep their default padding.
            mToolbar.setPadding(0, getStatusBarOffset(mToolbar), 0, 0);
        }
    }

    @Override
    protected void applyExitAnimation() {
        super.applyExitAnimation();
        overridePendingTransition(R.anim.layout7, R.anim.layout2);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish here; the fragment decides how to leave, given fromList.
        playerFragment.leavePlayer(fromList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        setupTransparentStatusBar();

        if (getIntent() != null) {
            fromList = getIntent().getBooleanExtra(EXTRA_PARAM, true);
        }

        // The blur view must be found before bindTrack runs, later in onCreate and in onResume.
        blurImageView = (BlurImageView) findViewById(R.id.imgAuthor);

        // setup toolbar
        setupToolbar();

        // Looked up from the layout; onBackPressed relies on this reference.
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (EventBus.getDefault() != null) {
            // The sticky snapshot holds the latest player state, so a new screen shows the current
            // track without waiting for an event.
            PlayerSnapshot snapshot = EventBus.getDefault().getStickyEvent(PlayerSnapshot.class);
            if (snapshot != null) {
                bindTrack(snapshot.track);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        if(PreferencesManager.isApplicationStatus()) {
            menu.findItem(R.id.action_download).setVisible(true);
        }else{
            menu.findItem(R.id.action_download).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe
    public void onEvent(PlayerCommand command) {
        // Each command rebinds the title and background to its track; a null track changes
        // nothing.
        bindTrack(command.track);
    }

    /**
     * Handle options selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;

        int itemId = item.getItemId();
        if (itemId == R.id.action_download) {
            PlayerSnapshot snapshot = EventBus.getDefault().getStickyEvent(PlayerSnapshot.class);
            if (snapshot != null && snapshot.track != null) {
                // query to DB
                String[] whereArgs = new String[]{snapshot.track.id};
                // Counts download rows whose objectId equals the track id; any match only shows
                // the already-exists toast and starts nothing.
                int downloadItemCount = DatabaseManager.getInstance().countRows(
                        "Table_Download", "objectId=?", whereArgs);

                if (downloadItemCount > 0) {
                    AppUtils.showToast(this, R.string.msg_download_exist);
                } else {
                    AppUtils.showToast(this, R.string.msg_download_start);

                    // start service
                    Intent downloadIntent = new Intent(this, DownloadService.class);
                    // The whole track object is passed to the service under EXTRA_TRACK.
                    downloadIntent.putExtra("EXTRA_TRACK", snapshot.track);

                    startService(downloadIntent);
                }

                bRet = true;
            } else {
                // With no snapshot or no track, the item falls through to the base class.
                bRet = super.onOptionsItemSelected(item);
            }
        } else if (itemId == R.id.action_share) {
            // Share only shows a message, yet is reported as handled.
            AppUtils.showToast(getBaseContext(), R.string.msg_building_function);

            bRet = true;
        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (EventBus.getDefault() != null) {
            // Rebinding on resume picks up a track that may have changed while the screen was not
            // visible.
            PlayerSnapshot snapshot = EventBus.getDefault().getStickyEvent(PlayerSnapshot.class);
            if (snapshot != null) {
                bindTrack(snapshot.track);
            }
        }
    }
}
