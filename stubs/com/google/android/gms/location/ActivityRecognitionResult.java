// Stand-in for Google Play services' ActivityRecognitionResult: the activity carried by an
// activity-recognition update intent. No stand-in sends such updates (the app requests none), so
// an intent has a result only if it carries the stand-in's extra, the activity type.
package com.google.android.gms.location;

import android.content.Intent;

public final class ActivityRecognitionResult {
    private static final String EXTRA_ACTIVITY_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    /** Null when the intent has no result. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(
                new DetectedActivity(intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
