package com.gartadex.app.djmix.vip.activities;

import com.gartadex.app.djmix.vip.AppApplication;

import org.greenrobot.eventbus.EventBus;

/**
 * Base for screens that take part in playback: they receive EventBus events while started, and
 * while one of them is resumed the player service counts the app as visible.
 */
public class BasePlaybackActivity extends BaseActivity {

    /**
     * Runs right after the screen finishes through goBack; subclasses set their transition here.
     */
    protected void applyExitAnimation() {
    }

    @Override
    protected void goBack() {
        super.goBack();
        applyExitAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every subclass has @Subscribe methods (NavigationActivity, PlayerActivity), which
        // register requires.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppApplication.activityVisible = true;
    }

    @Override
    protected void onPause() {
        AppApplication.activityVisible = false;
        super.onPause();
    }
}
