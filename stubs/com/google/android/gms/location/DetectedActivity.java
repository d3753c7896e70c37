// Stand-in for Google Play services' DetectedActivity: one kind of activity the user may be doing.
// The constant is the real API's public value.
package com.google.android.gms.location;

public final class DetectedActivity {
    public static final int UNKNOWN = 4;

    private final int type;

    DetectedActivity(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
