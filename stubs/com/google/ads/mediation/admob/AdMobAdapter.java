// Stand-in for the AdMob mediation adapter: the app only names its class, as the key of the
// network extras it adds to an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
