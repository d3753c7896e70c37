/*
 * Receives the daily timed-schedule alarm: the intent extras carry the event id and fire time, the
 * rules of that event run through BGService.checkRules with the id, and prepareDayAlarm then arms
 * the next one.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The one-shot alarm of a timed-schedule event (armed by BGService.prepareDayAlarm): runs the
 * rules of that event id, then arms the alarm again for the same time on the next day.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 marks a missing extra; without all three values the rules still run, but no alarm is
		// armed again.
		int eventId = intent.getIntExtra("eventId", -1);
		int hour = intent.getIntExtra("hour", -1);
		int minute = intent.getIntExtra("minute", -1);
		Log.d("autotask", "start Alarm " + eventId + " " + hour + ":" + minute);

		try {
			// The process may have been started just for this alarm.
			PrefsUtil.getDefault(context);

			BGService.checkRules(context, false, "EVENT_TIMED_SCHEDULE", eventId, "");
		} catch (Exception e) {
			// A failing rule run is only logged, so the re-arm below still happens.
			e.printStackTrace();
		}

		// The fire time has just passed, so prepareDayAlarm moves it to tomorrow.
		if (eventId != -1 && hour >= 0 && minute >= 0)
			BGService.prepareDayAlarm(context, eventId, hour, minute);
	}
}
