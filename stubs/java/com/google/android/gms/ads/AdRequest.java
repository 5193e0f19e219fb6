// Stand-in for the ads SDK (not served): a request object with nothing in it, since no ad is ever
// fetched.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
