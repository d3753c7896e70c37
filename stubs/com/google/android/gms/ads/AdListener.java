// Stand-in for Google Mobile Ads' AdListener: hooks for what happens to an AdView's ad; each does
// nothing until overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
