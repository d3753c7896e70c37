/*
 * Boot receiver that restarts the background service only when the stored flags allow it.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts BGService after boot with the "boot" extra, which makes it run the boot-completed rules.
 * Nothing starts when the rule bot is off or the user has exited the app.
 */
public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;

        // Called first so that bIndicator and bExit hold the stored values in a process just
        // started for this broadcast.
        PrefsUtil.getDefault(context);
        if (!PrefsUtil.bIndicator || PrefsUtil.bExit)
            return;

        Intent i = new Intent(context, BGService.class);
        i.putExtra("boot", true);
        BGService.startBGService(context, i);
    }
}
