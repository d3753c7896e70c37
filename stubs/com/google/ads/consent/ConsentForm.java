// Stand-in for the Google ads consent library's ConsentForm: there is no consent server to load the
// form from, so load() and show() report an error to the listener on the main thread and nothing is
// shown. (The stand-in ConsentInformation places the user outside the EEA, so the app never builds
// one.)
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        reportError("The consent form could not be loaded.");
    }

    public void show() {
        reportError("The consent form is not ready to be shown.");
    }

    private void reportError(final String reason) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormError(reason);
            }
        });
    }

    /** The form is never shown, so its privacy page and options change nothing. */
    public static final class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
