/*
 * Call-event detector: onReceive turns each broadcast into an outgoing-call start or a telephony
 * state, and onCallStateChanged compares that state with the last one to choose the event. fire
 * passes the event and the saved number to BGService.checkRules. The static fields carry the call
 * across broadcasts and are reset when the line goes idle.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Turns the phone-state and outgoing-call broadcasts into the six call events, passing the phone
 * number to the rules. Registered by BGService for both filters. The call in progress is
 * tracked in statics: ringing -> off-hook is an answered incoming call, ringing -> idle a missed
 * one, idle -> off-hook an outgoing call.
 */
public class CallReceiver extends BroadcastReceiver {
	/**
	 * Starts idle, so the first ringing or off-hook broadcast counts as a change.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static boolean bIncoming = false;
	/**
	 * Set by the new-outgoing-call broadcast so that the following off-hook does not fire a second
	 * outgoing-call-started event.
	 */
	private static boolean bOutgoingStarted = false;
	private static String savedNumber = "";

	public CallReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null)
			return;

		String action = intent.getAction();
		if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// The dialed number is saved before firing, so fire passes it to the rules.
			savedNumber = nonNull(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			bIncoming = false;
			bOutgoingStarted = true;
			fire(context, FakeIntent.EVENT_OUTGOING_CALL_STARTED);
		} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			String stateText = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			String number = nonNull(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));

			// Any state text other than ringing or off-hook, null included, counts as idle.
			int state = TelephonyManager.CALL_STATE_IDLE;
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateText))
				state = TelephonyManager.CALL_STATE_RINGING;
			else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateText))
				state = TelephonyManager.CALL_STATE_OFFHOOK;

			onCallStateChanged(context, state, number);
		}
	}

	private void onCallStateChanged(Context context, int state, String number) {
		// The same state may be broadcast twice (with and without the number); only the number
		// is taken from the repeat.
		if (state == lastState) {
			// Example: ringing arrives once with an empty number and again with the number; the
			// second broadcast only fills savedNumber, which the later events report.
			if (savedNumber.equals("") && !number.equals(""))
				savedNumber = number;
			return;
		}

		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			bIncoming = true;
			savedNumber = number;
			fire(context, FakeIntent.EVENT_INCOMING_CALL_RECEIVED);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				fire(context, FakeIntent.EVENT_INCOMING_CALL_ANSWERED);
			} else {
				bIncoming = false;
				// Without a new-outgoing-call broadcast before it, the call starts here.
				if (!bOutgoingStarted) {
					if (!number.equals(""))
						savedNumber = number;
					fire(context, FakeIntent.EVENT_OUTGOING_CALL_STARTED);
				}
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// Example: ringing then idle fires missed; ringing, off-hook, idle fires incoming
			// ended; idle, off-hook, idle fires outgoing ended.
			if (lastState == TelephonyManager.CALL_STATE_RINGING)
				fire(context, FakeIntent.EVENT_INCOMING_CALL_MISSED);
			else if (bIncoming)
				fire(context, FakeIntent.EVENT_INCOMING_CALL_ENDED);
			else
				fire(context, FakeIntent.EVENT_OUTGOING_CALL_ENDED);

			// Cleared after firing, so the end event still carries the number and the next call
			// starts clean.
			bIncoming = false;
			bOutgoingStarted = false;
			savedNumber = "";
			break;
		}

		// Updated after the switch because every case compares against the previous state.
		lastState = state;
	}

	private static void fire(Context context, String eventName) {
		Log.d("autotask", "CallReceiver: " + eventName + " " + savedNumber);
		BGService.checkRules(context, false, eventName, -1, savedNumber);
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
