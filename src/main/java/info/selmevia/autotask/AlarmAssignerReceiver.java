/*
 * Rebuilds the app's alarms when its broadcast arrives. It loads the default preferences, re-arms
 * all alarms through BGService, then restarts background location checking when required. Any
 * exception is caught and printed, so a failure never escapes the receiver.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The daily 00:50 and 06:50 alarms (BGService.scheduleDayNightAlarms): re-arms the timed-schedule
 * alarms for the right day and restarts the periodic location check, which takes the night
 * interval until 03:59 and the day interval after.
 */
public class AlarmAssignerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("autotask", "start Alarm Assigner");
		try {
			// Loaded before the BGService calls, since a broadcast can start the process with
			// nothing else loaded.
			PrefsUtil.getDefault(context);

			BGService.resetAllAlarms(context);
			BGService.restartBackgroundLocationServiceIfRequired(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
