// Stand-in for the ads SDK (not served): the ad view's listener. The stand-in views never call it,
// because no ad is ever loaded or refused.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
