/*
 * Shows the splash layout, then after a 2000 ms delay opens MainActivity and finishes itself.
 * onDestroy removes the pending runnable, so leaving early does not launch MainActivity later.
 */
package com.gartadex.app.djmix.vip.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;

public class SplashActivity extends Activity {
    private Handler handler;
    private Runnable navigateRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handler = new Handler();
        navigateRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing removes the splash from the back stack, so pressing back from the main
                // screen does not return here.
                finish();
            }
        };
        handler.postDelayed(navigateRunnable, 2000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(navigateRunnable);
        super.onDestroy();
    }
}
