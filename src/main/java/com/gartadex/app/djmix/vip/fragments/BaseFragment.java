package com.gartadex.app.djmix.vip.fragments;

import android.support.v4.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Base for fragments that follow the player: registered with the default EventBus while started.
 * Subclasses must declare at least one @Subscribe method.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
