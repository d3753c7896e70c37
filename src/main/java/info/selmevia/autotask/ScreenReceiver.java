/*
 * Turns screen-on and screen-off broadcasts into rule checks through BGService.checkRules, passing
 * the broadcast action as the event name. An intent with any other action, or with no action, is
 * ignored.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen on/off broadcasts, which only reach receivers registered at runtime (BGService). The
 * rules are checked only when some enabled rule has that event; a count of -1 means not counted
 * yet, so the rules are checked.
 */
public class ScreenReceiver extends BroadcastReceiver {
    public ScreenReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            // A count of zero means no enabled rule uses screen on, so the check is skipped. The
            // trailing -1 and "" are the same for both screen events.
            if (BGService.activeScreenOnCount != 0)
                BGService.checkRules(context, false, Intent.ACTION_SCREEN_ON, -1, "");
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // The same gate for screen off, using its own count.
            if (BGService.activeScreenOffCount != 0)
                BGService.checkRules(context, false, Intent.ACTION_SCREEN_OFF, -1, "");
        }
    }
}
