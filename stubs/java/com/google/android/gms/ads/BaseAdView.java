// Stand-in for the ads SDK (not served): an empty container that keeps its listener, and whose
// loadAd fills nothing and calls nothing back.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private AdListener adListener;

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // No ad network here: the request is dropped, no ad is shown and the listener is not
        // called.
    }

    public void pause() {
    }

    public void resume() {
    }
}
