// Stand-in for the ads SDK (not served): an empty container whose loadAd fills nothing and calls no
// listener back.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        // No ad is ever loaded or refused, so the listener is never called and not kept.
    }

    public void loadAd(AdRequest adRequest) {
        // No ad network here: the request is dropped and no ad is shown.
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
