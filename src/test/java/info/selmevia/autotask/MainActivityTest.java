package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(Notification.FLAG_FOREGROUND_SERVICE, ongoing.flags & Notification.FLAG_FOREGROUND_SERVICE);
	}

	@Test
	public void idleCloseWaitsTwoMinutes() {
		Activity activity = StartApp.launch();

		MainActivity.lastMainActivityLoadTime = System.currentTimeMillis() - 100 * 1000;
		MainActivity.closeMainActivityAfter2MinuteIdle();
		assertFalse(activity.isFinishing());

		MainActivity.lastMainActivityLoadTime = System.currentTimeMillis() - 130 * 1000;
		MainActivity.closeMainActivityAfter2MinuteIdle();
		assertTrue(activity.isFinishing());
	}
}
