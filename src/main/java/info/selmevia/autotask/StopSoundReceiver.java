/*
 * A broadcast receiver that calls Player.stopPlayback for every broadcast it receives.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopSoundReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		 Player.stopPlayback(context); 
	}
}
