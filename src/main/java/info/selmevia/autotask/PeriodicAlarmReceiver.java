/*
 * Handles periodic alarm broadcasts by running the rule check for the intent's eventId as
 * EVENT_REPETITIVE_TASK. The static alarmTimeHash maps each eventId to the last handled time in
 * milliseconds, and a second alarm for the same event within 2 seconds is skipped. A missing extra
 * gives -1, which is processed like any other id.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;

public class PeriodicAlarmReceiver extends BroadcastReceiver {
	public static Hashtable<Integer, Long> alarmTimeHash = new Hashtable<Integer, Long>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("autotask", "start Periodic Alarm");
		try {
			int eventId = intent.getIntExtra("eventId", -1);
			
			// Skip if this event already fired within the last 2 seconds
			boolean isfrequent = alarmTimeHash.containsKey(eventId) && Util.IsABWithinCSecondLong(alarmTimeHash.get(eventId), System.currentTimeMillis(), 2);
			if (isfrequent == false) {
				BGService.checkRules(context, false, "EVENT_REPETITIVE_TASK", eventId, "");
				
				// The time is recorded only after checkRules returns, so if it throws, the next
				// alarm for this event is not throttled.
				alarmTimeHash.put(eventId, System.currentTimeMillis());
			} else {
				Log.d("autotask", "Event " + eventId + " periodic alarm too frequent!");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
