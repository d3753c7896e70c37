/*
 * Defines the string keys that name event triggers; event names are compared against them, as
 * EventFragment does for the SMS row. Keys ending in "#OFF" are an existing broadcast action with
 * that suffix appended, giving a distinct name for the off side of a state change. The other keys
 * either reuse a platform action unchanged or are plain literals. Because events are matched by
 * string equality, each value must stay unique.
 */
package info.selmevia.autotask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Telephony;

public class FakeIntent {
    /**
     * The Bluetooth, headset, provider and connectivity keys below are built the same way, as an
     * action followed by "#OFF"; this one spells the airplane-mode action out literally.
     */
    public static final String ACTION_AIRPLANE_MODE_CHANGED_OFF = "android.intent.action.AIRPLANE_MODE#OFF";
    public static final String ACTION_STATE_CHANGED_OFF = BluetoothAdapter.ACTION_STATE_CHANGED + "#OFF";
    public static final String ACTION_HEADSET_PLUG_OFF = Intent.ACTION_HEADSET_PLUG + "#OFF";

    public static final String PROVIDERS_CHANGED_OFF = LocationManager.PROVIDERS_CHANGED_ACTION + "#OFF";

    public static final String CONNECTIVITY_CHANGE_OFF = "android.net.conn.CONNECTIVITY_CHANGE" + "#OFF";

    public static final String EVENT_INCOMING_CALL_RECEIVED = "KF_EVENT_INCOMING_CALL_RECEIVED";
    public static final String EVENT_INCOMING_CALL_ANSWERED = "KF_EVENT_INCOMING_CALL_ANSWERED";
    public static final String EVENT_INCOMING_CALL_MISSED = "EVENT_INCOMING_CALL_MISSED";
    public static final String EVENT_INCOMING_CALL_ENDED = "KF_EVENT_INCOMING_CALL_ENDED";

    public static final String EVENT_OUTGOING_CALL_STARTED = "KF_EVENT_OUTGOING_CALL_STARTED";
    public static final String EVENT_OUTGOING_CALL_ENDED = "KF_EVENT_OUTGOING_CALL_ENDED";

    /**
     * Equal to the system's SMS-received action, so a received SMS broadcast's action matches this
     * event name directly.
     */
    public static final String EVENT_INCOMING_SMS = Telephony.Sms.Intents.SMS_RECEIVED_ACTION;

    public static final String EVENT_REPETITIVE_TASK = "EVENT_REPETITIVE_TASK";

    public static final String EVENT_TIMED_SCHEDULE = "EVENT_TIMED_SCHEDULE";
    public static final String EVENT_LOCATION_PROXIMITY_ALERT = "EVENT_LOCATION_PROXIMITY_ALERT";
    public static final String EVENT_LOCATION_PROXIMITY_ALERT_EXIT = "EVENT_LOCATION_PROXIMITY_ALERT_EXIT";

    public static final String EVENT_ACTION_BATTERY_CHARGING_FULL = "EVENT_ACTION_BATTERY_CHARGING_FULL";

    /**
     * These two reuse the Bluetooth connect and disconnect actions unchanged, without any suffix.
     */
    public static final String EVENT_ACTION_ACL_CONNECTED = BluetoothDevice.ACTION_ACL_CONNECTED;
    public static final String EVENT_ACTION_ACL_DISCONNECTED = BluetoothDevice.ACTION_ACL_DISCONNECTED;

    public static final String EVENT_CELL_ID_CHANGED = "KF_EVENT_CELL_ID_CHANGED";

    /**
     * Holds only static constants; an instance carries no state.
     */
    public FakeIntent() {
    }

}
