/*
 * Runs a stored rule from a launcher shortcut and manages those shortcuts. createShortcut builds a
 * shortcut whose intent targets this activity with the rule id under "idpk". When it is tapped,
 * onCreate loads that row and hands it to BGService.executeProfile, then finishes at once.
 * deleteShortcut uses the same id scheme, "rule_" plus the rule id, to disable the pinned shortcut
 * on Android 8 and later. On older releases it sends an uninstall broadcast carrying the same
 * intent and name that created the shortcut.
 */
package info.selmevia.autotask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Home-screen shortcut that runs one rule. The shortcut opens this activity with the rule's id;
 * it runs the rule's enabled actions and finishes without showing anything.
 */
public class ActionShortcut extends Activity {
	/**
	 * The same extra key ActionActivity reads, so one rule id works for both screens.
	 */
	public static final String EXTRA_PROFILE_ID = "idpk";

	private static final String UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 when the shortcut intent carries no id; the lookup is then skipped and the not-found
		// toast is shown.
		int profileId = getIntent().getIntExtra(EXTRA_PROFILE_ID, -1);
		Log.d("autotask", "ActionShortcut: rule " + profileId);

		DataProfile dp = null;
		if (profileId != -1) {
			DBHelperProfile dbHelper = new DBHelperProfile(this);
			dp = dbHelper.getProfile(profileId);
			dbHelper.close();
		}

		if (dp == null) {
			Toast.makeText(this, getString(R.string.support_rule_not_found), Toast.LENGTH_SHORT).show();
		} else {
			// The process may have been started just for this shortcut.
			PrefsUtil.getDefault(this);
			BGService.executeProfile(this, dp);
		}

		// Always finishes, whether the rule ran or was missing, so the activity never stays on
		// screen.
		finish();
	}

	private static String getShortcutId(int profileId) {
		// For example, rule 12 gives "rule_12". create and delete must build the same id for
		// disableShortcuts to find the shortcut.
		return "rule_" + profileId;
	}

	private static Intent getShortcutIntent(Context context, int profileId) {
		Intent intent = new Intent(context, ActionShortcut.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra(EXTRA_PROFILE_ID, profileId);
		return intent;
	}

	/**
	 * Asks the launcher to pin a shortcut named name that runs rule profileId: a pinned shortcut
	 * on Android 8+, the INSTALL_SHORTCUT broadcast before.
	 */
	public static void createShortcut(Context context, String name, int profileId) {
		if (context == null)
			return;

		// Falls back to a bundled drawable when the application info reports no icon.
		int iconResId = context.getApplicationInfo().icon;
		if (iconResId == 0)
			iconResId = R.drawable.ic_stat_launcher;

		ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, getShortcutId(profileId))
				.setShortLabel(name)
				.setIcon(IconCompat.createWithResource(context, iconResId))
				.setIntent(getShortcutIntent(context, profileId))
				.build();

		boolean bRequested = false;
		try {
			// requestPinShortcut is only called when pinning is supported. Any exception counts as
			// not requested, so the user still gets the toast.
			bRequested = ShortcutManagerCompat.isRequestPinShortcutSupported(context)
					&& ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!bRequested)
			Toast.makeText(context, context.getString(R.string.support_shortcut_not_supported), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Removes the shortcut of rule profileId: the UNINSTALL_SHORTCUT broadcast for launchers that
	 * took the old INSTALL_SHORTCUT (it matches by name and intent), and on Android 8+ the pinned
	 * shortcut is disabled, since apps cannot remove pinned shortcuts.
	 */
	public static void deleteShortcut(Context context, String name, int profileId) {
		if (context == null)
			return;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				if (shortcutManager != null)
					shortcutManager.disableShortcuts(Arrays.asList(getShortcutId(profileId)));
			} else {
				Intent intent = new Intent(UNINSTALL_SHORTCUT);
				// The launcher matches the shortcut by this intent and name, so both must equal
				// what was used when it was installed.
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent(context, profileId));
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
