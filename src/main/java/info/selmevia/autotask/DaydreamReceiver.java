/*
 * Broadcast receiver whose onReceive is empty, so every intent delivered to it is ignored.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DaydreamReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
