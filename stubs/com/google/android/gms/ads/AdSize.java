// Stand-in for Google Mobile Ads' AdSize: the banner size the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full width, automatic height. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
