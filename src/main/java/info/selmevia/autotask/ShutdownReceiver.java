/*
 * On the shutdown broadcast, runs BGService.checkRules with the shutdown action as the event, -1
 * and an empty string.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
    public ShutdownReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BGService.checkRules(context, false, Intent.ACTION_SHUTDOWN, -1, "");
    }
}
