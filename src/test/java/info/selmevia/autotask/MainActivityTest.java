/*
 * Launches the app through StartApp and checks the main screen. The rule list fragment is shown
 * and BGService runs in the foreground. The screen closes itself only after two idle minutes. A
 * preference decides whether the ongoing notification opens NotificationActionActivity or
 * MainActivity. On NotificationActionActivity, a switch turns all rules off and changes the
 * notification text.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithRuleListAndRunningService() {
		Activity activity = StartApp.launch();

		assertTrue(activity instanceof MainActivity);
		ProfileListFragment list = null;
		for (android.support.v4.app.Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
			if (f instanceof ProfileListFragment)
				list = (ProfileListFragment) f;
		assertNotNull("rule list shown", list);
		assertTrue(list.isVisible());

		assertNotNull("BGService running", BGService.service);
		Notification ongoing = shadowOf(BGService.service).getLastForegroundNotification();
		assertNotNull("ongoing notification posted", ongoing);
		// Masking with the flag checks that the foreground bit is set, whatever other flags are
		// present.
		assertEquals(Notification.FLAG_FOREGROUND_SERVICE, ongoing.flags & Notification.FLAG_FOREGROUND_SERVICE);
	}

	@Test
	public void idleCloseWaitsTwoMinutes() {
		Activity activity = StartApp.launch();

		// 100 s since the load is under two minutes, so the screen stays open.
		MainActivity.lastMainActivityLoadTime = System.currentTimeMillis() - 100 * 1000;
		MainActivity.closeMainActivityAfter2MinuteIdle();
		assertFalse(activity.isFinishing());

		// 130 s is past 120 s, so the screen finishes.
		MainActivity.lastMainActivityLoadTime = System.currentTimeMillis() - 130 * 1000;
		MainActivity.closeMainActivityAfter2MinuteIdle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Returns the short class name the notification opens, a space and the notification text, so
	 * tests can check either end.
	 */
	static String target(Context c) {
		Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(BGService.NOTIFICATION_ID);
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + " " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void notificationOpensItsScreenWhoseSwitchTurnsTheRulesOff() {
		StartApp.freshProcess();
		EngineDeviceEventsTest.saveRule(android.content.Intent.ACTION_POWER_CONNECTED);
		Activity main = StartApp.launch();
		assertTrue(target(main).startsWith(".NotificationActionActivity "));
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(PrefsUtil.KEY_NOTIFICATION_GO_MAIN_PAGE, true).commit();
		// PrefsUtil holds its values in memory, so they are reloaded before the notification is
		// rebuilt.
		PrefsUtil.getDefault(main).reloadAll();
		BGService.prepareGeneralNotification(main, false, true);
		assertTrue(target(main).startsWith(".MainActivity "));

		ShadowToast.reset();
		NotificationActionActivity screen = Robolectric.buildActivity(NotificationActionActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		int rules = new DBHelperProfile(main).getAllProfile().size();
		// Every saved rule is enabled, so the summary counts all of them out of the total.
		assertEquals(screen.getString(R.string.rules_enabled_summary_desc) + " (" + rules + "/" + rules + ")",
				((TextView) screen.findViewById(R.id.tvDescription)).getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(PrefsUtil.bIndicator);

		((SwitchCompat) screen.findViewById(R.id.switchIndicator)).performClick();
		ShadowLooper.idleMainLooper();
		// Turning the switch off clears the flag, shows the disabled toast and changes the
		// notification text.
		assertFalse(PrefsUtil.bIndicator);
		assertEquals(screen.getString(R.string.app_disabled), ShadowToast.getTextOfLatestToast());
		assertTrue(target(main).endsWith(" " + screen.getString(R.string.app_disabled_short)));
	}
}
