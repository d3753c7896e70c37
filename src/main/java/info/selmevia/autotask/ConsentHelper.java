/*
 * Decides, through the consent SDK, whether ads may load, and keeps the result in shared static
 * state. handleConsent asks the SDK for the user's status and copies it into
 * MainActivity.consentStatus. It then sets bEEAOrUnknownLocation, and either runs the caller's
 * action or loads the consent form, whose close callback stores the status the user picked.
 * IsAdTypeNotSelected, canSkipAd and processAdRequestBuilder only read that state, so their
 * answers depend on whether the asynchronous update has finished yet.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentHelper {
    /**
     * Starts true, so until the first update arrives every reader treats the device as in the EEA
     * or of unknown location.
     */
    public static boolean bEEAOrUnknownLocation = true;

    /**
     * Refreshes consent, then runs onAdsAllowed when ads may be shown or onAdFreeChosen when the
     * user picks ad-free in the form. Both run from callbacks. A null context returns at once and
     * runs neither.
     */
    public static void handleConsent(final Context context, final String formUrl, final Runnable onAdsAllowed, final Runnable onAdFreeChosen) {
        if(context == null) {
            return;
        }
        try {
            final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            String publisherId = "pub-0000000000000000";
            // The request is asynchronous: handleConsent returns before either listener method
            // runs.
            consentInformation.requestConsentInfoUpdate(new String[]{publisherId}, new ConsentInfoUpdateListener() {
                // The listener holds the form so that the load callback, built before the form
                // exists, can reach it and show it.
                ConsentForm consentForm = null;

                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Stored first so that IsAdTypeNotSelected, called just below, and later
                    // processAdRequestBuilder see the fresh status.
                    MainActivity.consentStatus = consentStatus;
                    Log.d("autotask", "*** adProviders: " + ConsentInformation.getInstance(context).getAdProviders().size());
                    if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                        bEEAOrUnknownLocation = true;
                        Log.d("autotask", "*** IN EEA / UNKNOWN LOCATION");
                        Log.d("autotask", "*** onConsentInfoUpdated: " + consentStatus.toString());
                        // The form appears only while no choice is stored; otherwise onAdsAllowed
                        // runs straight away.
                        if (IsAdTypeNotSelected()) {
                            showConsentDialog(context);
                        }
                        else {
                            if(onAdsAllowed != null) {
                                onAdsAllowed.run();
                            }
                        }
                    } else {
                        bEEAOrUnknownLocation = false;
                        Log.d("autotask", "*** NOT IN EEA");
                        if(onAdsAllowed != null) {
                            onAdsAllowed.run();
                        }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String s) {
                    Log.d("autotask", "*** onFailedToUpdateConsentInfo: " + s);
                }

                private void showConsentDialog(Context context) {
                    Log.d("autotask", "*** showConentDialog... ");
                    URL privacyUrl = null;
                    // A malformed formUrl is printed, and privacyUrl stays null when it is handed
                    // to the builder.
                    try {
                        privacyUrl = new URL(formUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    // The form offers personalized, non-personalized and ad-free choices; load()
                    // fetches it, and onConsentFormLoaded shows it once it is ready.
                    consentForm = new ConsentForm.Builder(context, privacyUrl)
                            .withListener(new ConsentFormListener() {
                                @Override
                                public void onConsentFormLoaded() {
                                    Log.d("autotask", "*** onConsentFormLoaded");
                                    try {
                                        if(consentForm != null) {
                                            consentForm.show();
                                        }
                                    }
                                    catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onConsentFormOpened() {
                                    Log.d("autotask", "*** onConsentFormOpened");
                                }

                                @Override
                                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                    // The picked status replaces the stored one before any action
                                    // runs.
                                    MainActivity.consentStatus = consentStatus;
                                    Log.d("autotask", "*** onConsentFormClosed");
                                    // Ad-free overrides the status: only onAdFreeChosen runs.
                                    if (userPrefersAdFree) {
                                        if(onAdFreeChosen != null) {
                                            onAdFreeChosen.run();
                                        }
                                    } else {
                                        // Both personalized and non-personalized run onAdsAllowed,
                                        // and processAdRequestBuilder sets npa later. Any other
                                        // status runs neither action.
                                        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
                                            if(onAdsAllowed != null) {
                                                onAdsAllowed.run();
                                            }
                                        } else if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                                            if(onAdsAllowed != null) {
                                                onAdsAllowed.run();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onConsentFormError(String s) {
                                    Log.d("autotask", "*** onConsentFormError: " + s);
                                }
                            })
                            .withPersonalizedAdsOption()
                            .withNonPersonalizedAdsOption()
                            .withAdFreeOption()
                            .build();
                    consentForm.load();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when no choice is stored, meaning the status is UNKNOWN or still null; equals on null
     * throws, and the catch returns true. Before handleConsent's callback runs this gives true;
     * after NON_PERSONALIZED is picked it gives false.
     */
    public static boolean IsAdTypeNotSelected() {
        boolean bNotSelect = false;
        try {
            if(MainActivity.consentStatus.equals(ConsentStatus.UNKNOWN)) {
                    bNotSelect = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bNotSelect = true;
        }
        return bNotSelect;
    }

    /**
     * True when MainActivity.bShowAd is false, or when Util.IsAndroid44OrAbove() holds, the device
     * counts as EEA or unknown, and no choice is stored. With bShowAd true, the flag true and
     * status UNKNOWN it gives true; the same with PERSONALIZED gives false. Any exception gives
     * false.
     */
    public static boolean canSkipAd(Context context)
    {
        boolean res = false;
        try {
            if (MainActivity.bShowAd == false) {
                res = true;
            }
            else if (Util.IsAndroid44OrAbove()) {
                if (bEEAOrUnknownLocation && IsAdTypeNotSelected()) {
                    res = true;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * With a null context or builder, or no status yet, the request is left unchanged.
     */
    public static void processAdRequestBuilder(Context context, AdRequest.Builder builder) {

        if(context == null || builder == null) {
            return;
        }

        if(MainActivity.consentStatus == null) {
            return;
        }

        // Outside the EEA, or inside it with no choice stored, nothing is added. Inside it with
        // NON_PERSONALIZED stored, a bundle with npa set to 1 is attached under AdMobAdapter; with
        // PERSONALIZED stored, nothing is added.
        if(bEEAOrUnknownLocation) {
            if(!IsAdTypeNotSelected()) {
                Bundle extras = null;
                if (MainActivity.consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
                    extras = new Bundle();
                    extras.putString("npa", "1");
                }

                if (extras != null) {
                    // NPA - Non-personalized Ads
                    Log.d("autotask", "*** NPA");
                    builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                else {
                    Log.d("autotask", "*** PA");
                }
            }
        }

    }
}
