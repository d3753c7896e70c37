/*
 * Handles geofence transition events delivered through JobIntentService. startWork queues the
 * intent, and onHandleWork passes it to onHandleIntent. That method drops error events and fixes
 * that are too inaccurate or stale. It then sorts each triggering place into entered, exited or
 * still inside by testing the triggering location against the stored place. Exits are reported
 * before entries, and each report writes an alert record and asks BGService to check rules. The
 * static geofenceStateHash keeps the last handled transition per geofence id across jobs in the
 * process, so IsEventDuplicated can suppress repeats. A wake lock check is held around the
 * processing and released in a finally block.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition.
 */
public class GeofenceTransitionsIntentService extends JobIntentService {

    /**
     * Choices for inaccurateHandlingMethod, which sets what onHandleIntent does with a fix that is
     * too inaccurate, too old, or whose circles are not all separated: DELAY defers the event
     * through BGService, RESTART restarts monitoring after a wait, and IGNORE drops it.
     */
    public static final int INACCURATE_HANDLING_DELAY = 0;
    public static final int INACCURATE_HANDLING_RESTART = 1;
    public static final int INACCURATE_HANDLING_IGNORE = 2;
    /**
     * Process-wide mutable setting, read on each event; any value other than the three constants
     * lets an inaccurate event fall through to normal processing.
     */
    public static int inaccurateHandlingMethod = INACCURATE_HANDLING_IGNORE;

    /**
     * Radius in metres; a fix above it counts as bad only when the location reports an accuracy,
     * and a bad fix triggers the circle separation check.
     */
    public static final float ACCEPTABLE_ACCURACY = 100f; //100m
    /**
     * Above this many metres the handling method runs even when all circles are separated.
     * Example: a fresh 180 m fix with separated circles is processed normally, while a 300 m fix
     * goes to the handling method.
     */
    public static final float VERY_BAD_ACCURACY = 250f;

    /**
     * Last transition handled per geofence request id, shared by all jobs in the process.
     * IsEventDuplicated seeds missing ids with EXIT, and the processing loops overwrite an id with
     * every exit or entry they handle, whether it was reported or suppressed.
     */
    public static Hashtable<String, Integer> geofenceStateHash = new Hashtable<String, Integer>();

    private Context serviceContext = this;

    /**
     * Queues the intent under a fixed job id; JobIntentService runs queued work one item at a time
     * on a background thread.
     */
    static void startWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, GeofenceTransitionsIntentService.class, 11003, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        onHandleIntent(intent);

    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services.
     */
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An event with an error code is logged with its readable message and dropped before the
        // wake lock check is turned on.
        if (event.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this, event.getErrorCode());
            Log.e("autotask", errorMessage);
            return;
        }

        int transition = event.getGeofenceTransition();
        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

        boolean isEnter = transition == Geofence.GEOFENCE_TRANSITION_ENTER;
        boolean isExit = transition == Geofence.GEOFENCE_TRANSITION_EXIT;
        boolean isDwell = transition == Geofence.GEOFENCE_TRANSITION_DWELL;

        // May be null; a null location is only logged further down, and nothing is reported.
        Location location = event.getTriggeringLocation();

        ignoreLocation(isEnter, isExit, isDwell, location);

        // Test that the reported transition was of interest.
        if (isEnter || isExit || isDwell) {

            try {

                // Paired with keepCheckingWakeLockOff in the finally block, which also runs on
                // every early return below (ignore, delay, restart, too frequent) and after any
                // caught exception.
                BGService.keepCheckingWakeLockOn(serviceContext);

                if (location != null) {
                    // Keyed by place tag, so a triggering geofence is classified only when its
                    // request id equals a stored place's tag.
                    Hashtable<String, DataPlace> placeHash = getPlaceHashFromDB(serviceContext);

                    float accuracy = location.getAccuracy();
                    boolean bHasAccuracy = location.hasAccuracy();
                    String addr = FusedLocationHelper.getAddress(serviceContext, location.getLatitude(), location.getLongitude());
                    String geofenceTransitionDetails = buildGeofenceSummary(this, transition, triggeringGeofences);
                    // An accuracy of exactly -999 is shown as a dash; otherwise 42.5 becomes
                    // "[42.5M] ".
                    String locationAccuracyText = accuracy == -999f ? "[ - M] " : "[" + accuracy + "M] ";
                    // A location without an accuracy never counts as bad here, but the very-bad
                    // test on the next line does not check hasAccuracy.
                    boolean bLocationAccuracyBad = bHasAccuracy && accuracy > ACCEPTABLE_ACCURACY;
                    boolean bLocationAccuracyVeryBad = accuracy > VERY_BAD_ACCURACY;
                    boolean bLocationTooOld = PeriodicLocationUpdateIntentService.IsLocationTooOld(location);

                    // The separation check runs only for a bad or stale fix; a fresh fix with no
                    // accuracy, or one within 100 m, goes straight to processing.
                    if (bLocationAccuracyBad || bLocationTooOld) {
                        boolean allCirclesSeparated = PeriodicLocationUpdateIntentService.IsAllCircleSeparated(triggeringGeofences, location, placeHash);
                        // The handling method applies when the fix is stale, very bad, or bad with
                        // circles not all separated; a fresh fix between 100 m and 250 m whose
                        // circles are all separated continues normally.
                        if (bLocationAccuracyVeryBad || !allCirclesSeparated || bLocationTooOld) {

                            if (inaccurateHandlingMethod == INACCURATE_HANDLING_IGNORE) {

                                logAccuracyTooBad("ignore", isEnter, isDwell, isExit, accuracy, triggeringGeofences, location, geofenceTransitionDetails, locationAccuracyText, addr);

                                return;

                            } else if (inaccurateHandlingMethod == INACCURATE_HANDLING_DELAY) {

                                logAccuracyTooBad("delay", isEnter, isDwell, isExit, accuracy, triggeringGeofences, location, geofenceTransitionDetails, locationAccuracyText, addr);

                                // Defers each triggering geofence on its own; a DWELL event defers
                                // nothing because sendDeferEventUpdate acts only on enter and
                                // exit.
                                for (Geofence geofence : triggeringGeofences) {
                                    sendDeferEventUpdate(isEnter, isExit, geofence.getRequestId());
                                }

                                return;
                            } else if (inaccurateHandlingMethod == INACCURATE_HANDLING_RESTART) {

                                logAccuracyTooBad("restart", isEnter, isDwell, isExit, accuracy, triggeringGeofences, location, geofenceTransitionDetails, locationAccuracyText, addr);

                                // Returns at once after asking BGService to restart monitoring
                                // after the given wait of 15.
                                BGService.waitForSometimesAndRestartGeofenceMonitoring(15);

                                return;
                            }
                        }
                    }

                    Log.d("autotask", "GeofenceTransitionsIntentService: getFusedLocation accuracy: " + accuracy + "m");
                    // Runs before the frequency check below, so the place state is set even when
                    // reporting is then skipped.
                    PeriodicLocationUpdateIntentService.setPlaceInitialState(serviceContext, location);

                    logTransition(isEnter, isDwell, isExit, accuracy, triggeringGeofences, location, geofenceTransitionDetails, locationAccuracyText, addr);

                    List<String> list_placeStillInsideIDs = new ArrayList<String>();
                    List<String> list_placeEnteredIDs = new ArrayList<String>();
                    List<String> list_placeExitedIDs = new ArrayList<String>();

                    // Returning here still releases the wake lock through the finally block.
                    if (PeriodicLocationUpdateIntentService.IsReportedTooFrequent()) return;

                    // Get the IDs of each Geofence that was triggered within the Geofencing Event.
                    for (Geofence gf : triggeringGeofences) {
                        // Classification tests the triggering location against each stored place
                        // rather than using the transition type from Location Services; ids with
                        // no stored place are skipped.
                        String id = gf.getRequestId();
                        DataPlace place = placeHash.get(id);

                        if (place != null) {
                            if (PeriodicLocationUpdateIntentService.IsEnteredPlace(location, place)) {
                                list_placeEnteredIDs.add(id);
                            } else if (PeriodicLocationUpdateIntentService.IsExitedPlace(location, place)) {
                                list_placeExitedIDs.add(id);
                            } else {
                                list_placeStillInsideIDs.add(id);
                            }
                        }
                    }

                    boolean locationReported = false;

                    // process exited geofence areas
                    for (int i = 0; i != list_placeExitedIDs.size(); i++) {
                        String id = list_placeExitedIDs.get(i);
                        // A duplicate is neither logged nor passed to rule checking, but its
                        // deferred event is still stopped and its state refreshed below.
                        if (!IsEventDuplicated(id, Geofence.GEOFENCE_TRANSITION_EXIT)) {
                            DataPlace place = placeHash.get(id);
                            writeFinalLocationUpdateLog(serviceContext, location, place, Geofence.GEOFENCE_TRANSITION_EXIT);
                            BGService.checkRules(serviceContext, false, "EVENT_LOCATION_PROXIMITY_ALERT_EXIT", -1, id);
                            locationReported = true;
                        }

                        BGService.stopDeferGeoEventAsyncTask(id);

                        // Records EXIT even when the report was suppressed, so the next ENTER for
                        // this id counts as new.
                        if (geofenceStateHash != null && id != null && !id.equals("")) {
                            geofenceStateHash.put(id, Geofence.GEOFENCE_TRANSITION_EXIT);
                        }
                    }

                    // process entered geofence areas
                    for (int i = 0; i != list_placeEnteredIDs.size(); i++) {
                        String id = list_placeEnteredIDs.get(i);
                        if (!IsEventDuplicated(id, Geofence.GEOFENCE_TRANSITION_ENTER)) {
                            DataPlace place = placeHash.get(id);
                            writeFinalLocationUpdateLog(serviceContext, location, place, Geofence.GEOFENCE_TRANSITION_ENTER);
                            BGService.checkRules(serviceContext, false, "EVENT_LOCATION_PROXIMITY_ALERT", -1, id);
                            locationReported = true;
                        }

                        BGService.stopDeferGeoEventAsyncTask(id);

                        if (geofenceStateHash != null && id != null && !id.equals("")) {
                            geofenceStateHash.put(id, Geofence.GEOFENCE_TRANSITION_ENTER);
                        }
                    }

                    // The timestamp advances only when at least one exit or entry was actually
                    // reported, not when all of them were duplicates.
                    if (locationReported) {
                        BGService.lastReportRealUserLocationAlertTime = Calendar.getInstance().getTimeInMillis();
                    }
                } else {
                    Log.d("autotask", "GeofenceTransitionsIntentService: getFusedLocation is NULL!");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                BGService.keepCheckingWakeLockOff(serviceContext);
            }

        } else {
            // Transition codes other than enter, exit and dwell are only logged.
            Log.e("autotask", "Invalid geofence transition: " + transition);
        }
    }

    @NonNull
    public static Hashtable<String, DataPlace> getPlaceHashFromDB(Context serviceContext) {
        Hashtable<String, DataPlace> placeHash = new Hashtable<String, DataPlace>();
        if (serviceContext != null) {
            DBHelperPlace dbHelperPlace = new DBHelperPlace(serviceContext);
            List<DataPlace> placeList = dbHelperPlace.getAllPlace();
            dbHelperPlace.close();
            for (int i = 0; i != placeList.size(); i++) {
                placeHash.put(placeList.get(i).tag, placeList.get(i));
            }
        }
        return placeHash;
    }

    /**
     * Writes one alert record for a reported transition; a null context, location or place writes
     * nothing. The name is the trimmed place name plus the state, so place " Home " on exit gives
     * "Home: Exit", and an unknown transition leaves the state empty ("Home: "). Coordinates are
     * stored as strings and accuracy is truncated to whole metres, so 42.9 is stored as 42.
     */
    public static void writeFinalLocationUpdateLog(Context serviceContext, Location locationFinal, DataPlace place, int transition) {
        if (serviceContext == null) return;
        if (locationFinal == null) return;
        if (place == null) return;

        String state = "";
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            state = "Exit";
        } else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            state = "Enter";
        } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            state = "Dwell";
        }

        DBHelperAlert dbHelperAlert = new DBHelperAlert(serviceContext);
        String name = place.name.trim() + ": " + state;
        String content = FusedLocationHelper.getAddress(serviceContext, locationFinal.getLatitude(), locationFinal.getLongitude());
        String longitude = locationFinal.getLongitude() + "";
        String latitude = locationFinal.getLatitude() + "";
        String placename = place.name;
        String placeuuid = place.tag;

        long accuracynum = (long) locationFinal.getAccuracy();
        long locationtimenum = locationFinal.getTime();

        DataAlert dataAlert = new DataAlert();
        dataAlert.setName(name);
        dataAlert.setContent(content);
        dataAlert.setLongitude(longitude);
        dataAlert.setLatitude(latitude);
        dataAlert.setPlacename(placename);
        dataAlert.setPlaceuuid(placeuuid);
        dataAlert.setState(state);
        dataAlert.setAccuracynum(accuracynum);
        dataAlert.setLocationtimenum(locationtimenum);
        // Passes the SQLite expression text itself, not a computed timestamp.
        dataAlert.setModifydate("DATETIME('now','localtime')");

        dbHelperAlert.addAlertRecord(dataAlert);
        dbHelperAlert.close();
    }

    private void ignoreLocation(boolean isEnter, boolean isExit, boolean isDwell, Location triggeringLocation) {
    }

    /**
     * Writes one debug line naming the action taken (ignore, delay or restart), the accuracy and
     * the transition kind.
     */
    private void logAccuracyTooBad(String reason, boolean isEnter, boolean isDwell, boolean isExit, float accuracy, List<Geofence> triggeringGeofences, Location location, String geofenceTransitionDetails, String locationAccuracyText, String addr) {
        if (isEnter) {
            Log.d("autotask", "accuracy too bad => " + accuracy + "m, " + reason + " this ENTER");
        } else if (isDwell) {
            Log.d("autotask", "accuracy too bad => " + accuracy + "m, " + reason + " this DWELL");
        } else if (isExit) {
            Log.d("autotask", "accuracy too bad => " + accuracy + "m, " + reason + " this EXIT");
        }
    }

    /**
     * Debug line for an accepted transition with accuracy, geocoded address and provider; the
     * location must be non-null because getProvider is called on it.
     */
    private void logTransition(boolean isEnter, boolean isDwell, boolean isExit, float accuracy, List<Geofence> triggeringGeofences, Location location, String geofenceTransitionDetails, String locationAccuracyText, String addr) {
        if (isEnter) {
            Log.d("autotask", "ENTER => " + accuracy + "m, " + addr + " / " + location.getProvider());
        } else if (isDwell) {
            Log.d("autotask", "DWELL => " + accuracy + "m, " + addr + " / " + location.getProvider());
        } else if (isExit) {
            Log.d("autotask", "EXIT => " + accuracy + "m, " + addr + " / " + location.getProvider());
        }
    }

    /**
     * Tells whether a transition for this id repeats the last recorded one. An unseen id is first
     * recorded as EXIT, so its first ENTER is reported and a first EXIT is suppressed. ENTER and
     * DWELL count as the same state: after ENTER a DWELL is a duplicate and the reverse also
     * holds, while EXIT after either is reported. A null or empty id is never a duplicate and
     * leaves the table unchanged. Example: last ENTER with event ENTER gives true, and event EXIT
     * gives false.
     */
    public static boolean IsEventDuplicated(String id, int eventToReportInt) {
        if (geofenceStateHash != null && id != null && !id.equals("")) {
            boolean bDataExist = geofenceStateHash.containsKey(id);
            if (!bDataExist) {
                geofenceStateHash.put(id, Geofence.GEOFENCE_TRANSITION_EXIT);   // init as EXIT state, so we can report the first ENTER of the Geofence
                bDataExist = true;
            }

            if (bDataExist) {
                int lastEventInt = geofenceStateHash.get(id);

                if (lastEventInt == eventToReportInt) {
                    return true;   // If current event transition is the same as previous event, then we've already reported it, so don't do it again
                } else if (lastEventInt == Geofence.GEOFENCE_TRANSITION_ENTER && (eventToReportInt == Geofence.GEOFENCE_TRANSITION_DWELL)) {
                    return true;
                } else if (lastEventInt == Geofence.GEOFENCE_TRANSITION_DWELL && (eventToReportInt == Geofence.GEOFENCE_TRANSITION_ENTER)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each flag is checked on its own; with neither set, as for a dwell, or with a null or empty
     * id, nothing is deferred.
     */
    public static void sendDeferEventUpdate(boolean isEnter, boolean isExit, String id) {
        if (id != null && !id.equals("")) {
            if (isEnter) {
                BGService.deferGeofenceEvent("EVENT_LOCATION_PROXIMITY_ALERT", id, Geofence.GEOFENCE_TRANSITION_ENTER);
            }

            if (isExit) {
                BGService.deferGeofenceEvent("EVENT_LOCATION_PROXIMITY_ALERT_EXIT", id, Geofence.GEOFENCE_TRANSITION_EXIT);
            }
        }
    }

    /**
     * Gets transition details and returns them as a formatted string.
     *
     * @param context               The app context.
     * @param geofenceTransition    The ID of the geofence transition.
     * @param triggeringGeofences   The geofence(s) triggered.
     * @return                      The transition details formatted as String.
     */
    private String buildGeofenceSummary(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {

        // The result is the transition label, a colon, then the request ids joined by ", "; ids a
        // and b give "<label>: a, b".
        String geofenceTransitionString = getTransitionText(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {

            triggeringGeofencesIdsList.add(geofence.getRequestId());

            String id = geofence.getRequestId();
            // Ids that contain a hyphen are also written to the debug log with the transition
            // label.
            if (id.contains("-")) {
                Log.d("autotask", "Geofence.getRequestId(): " + id);
                Log.d("autotask", "Geofence: " + geofenceTransitionString);
            }
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }

    /**
     * Maps a transition code to the label held in BGService; any other code gets the unknown
     * label.
     */
    private String getTransitionText(int geofenceTransition) {
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return BGService.geoFenceEnteredText;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return BGService.geoFenceExitedText;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return BGService.geoFenceDwellingText;
            default:
                return BGService.geoFenceUnknownText;
        }
    }
}
