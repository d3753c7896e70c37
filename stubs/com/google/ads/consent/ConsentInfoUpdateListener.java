// Stand-in for the Google ads consent library's ConsentInfoUpdateListener: the answer to
// ConsentInformation.requestConsentInfoUpdate.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
