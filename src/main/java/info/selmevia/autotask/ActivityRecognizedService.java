/*
 * Keeps the most probable activity type from each recognition result in a static field that other
 * code reads. Intents without a result, or results without a most probable activity, leave the
 * previous value untouched.
 */
package info.selmevia.autotask;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity-recognition updates and keeps the most probable activity for the
 * phoneActivityRecongition condition. Nothing requests updates while
 * BGService.bActivityRecognitionRequired is false, so the value stays unknown.
 */
public class ActivityRecognizedService extends IntentService {
    /**
     * A DetectedActivity type: 0 in vehicle, 1 on bicycle, 2 on foot, 3 still, 4 unknown,
     * 5 tilting.
     */
    public static int lastBestActivity = DetectedActivity.UNKNOWN;

    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored.
        if (intent == null || !ActivityRecognitionResult.hasResult(intent))
            return;

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null || result.getMostProbableActivity() == null)
            return;

        // Only the latest type is kept, in memory; after a process restart it starts from UNKNOWN
        // again.
        lastBestActivity = result.getMostProbableActivity().getType();
        Log.d("autotask", "ActivityRecognizedService: " + lastBestActivity);
    }
}
