// Stand-in for Google Mobile Ads' AdView: an empty View. There is no ad server, so every load fails
// with ERROR_CODE_NO_FILL, reported to the listener on the main thread; nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** No ad is requested from anywhere, so the unit is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Nothing is drawn, so the size is not kept. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads even when no ad unit ID or size has been set. The real AdView throws
     * IllegalStateException unless both are set before loadAd.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Nothing loads, so there is nothing to pause. */
    public void pause() {
    }

    /** Nothing loads, so there is nothing to resume. */
    public void resume() {
    }

    /** Drops the listener, so a pending report no longer reaches it. */
    public void destroy() {
        adListener = null;
    }
}
