// Stand-in for the Google ads consent library's ConsentInformation: answers as for a user outside
// the EEA, who is never asked: the update reports UNKNOWN (no choice stored) on the main thread,
// with no ad providers, and the location is not in the EEA.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public final class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Ignores the publisher IDs and never calls onFailedToUpdateConsentInfo. The real library
     * calls it when the request to its server fails.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }

    /** The ad technology providers the user would be told about; none outside the EEA. */
    public List<Object> getAdProviders() {
        return Collections.emptyList();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
