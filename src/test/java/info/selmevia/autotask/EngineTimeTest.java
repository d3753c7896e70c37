/*
 * Checks that the alarms BGService arms run their timed and repetitive rules and re-arm themselves
 * when fired. Rules are saved first and StartApp.launch schedules the alarms. alarmFor then finds
 * an alarm by its target receiver and eventId extra, and fire triggers it through
 * ShadowAlarmManager and counts the toasts that result.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * Time events: the alarms BGService arms run the timed and repetitive rules when the host fires
 * them, and the 00:50 / 06:50 alarms re-arm the day's alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTimeTest {

	static final long DAY = AlarmManager.INTERVAL_DAY;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void freshProcess() {
		StartApp.freshProcess();
	}

	void saveRule(Event e, String toast) {
		EngineDeviceEventsTest.saveRule(e, toast, true);
	}

	/** A timed event at hour:minute on the given weekdays (Calendar.SUNDAY..SATURDAY). */
	static Event timed(int id, int hour, int minute, boolean[] days) {
		Event e = new Event();
		e.eventName = "EVENT_TIMED_SCHEDULE";
		e.id = id;
		e.timeSchedule_hour = hour;
		e.timeSchedule_minute = minute;
		e.bTimeSchedule_Sunday = days[Calendar.SUNDAY];
		e.bTimeSchedule_Monday = days[Calendar.MONDAY];
		e.bTimeSchedule_Tuesday = days[Calendar.TUESDAY];
		e.bTimeSchedule_Wednesday = days[Calendar.WEDNESDAY];
		e.bTimeSchedule_Thursday = days[Calendar.THURSDAY];
		e.bTimeSchedule_Friday = days[Calendar.FRIDAY];
		e.bTimeSchedule_Saturday = days[Calendar.SATURDAY];
		return e;
	}

	/** The scheduled alarm aimed at the receiver class with this request's eventId (-1: any). */
	ScheduledAlarm alarmFor(Class<?> receiver, int eventId) {
		// Returns the first alarm aimed at the receiver class whose intent carries a matching
		// eventId, or null when none matches.
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (receiver.getName().equals(i.getComponent().getClassName())
					&& (eventId == -1 || i.getIntExtra("eventId", -1) == eventId))
				return a;
		}
		return null;
	}

	/** The host fires the alarm; returns the toasts the rules showed. */
	int fire(ScheduledAlarm alarm) {
		ShadowToast.reset();
		alarms.fireAlarm(alarm);
		// Rules run from the posted alarm broadcast, so the looper is drained before counting
		// toasts.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.shownToastCount();
	}

	@Test
	public void alarmsRunTimedAndRepetitiveRules() throws Exception {
		// The rules' time is a minute ago, so each alarm fired now arms the next day's.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, -1);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		boolean[] onlyToday = new boolean[8], otherDays = new boolean[8];
		for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++)
			otherDays[d] = !(onlyToday[d] = d == today);
		saveRule(timed(101, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), onlyToday), "today");
		saveRule(timed(102, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), otherDays), "other days");
		Event repeat = new Event();
		repeat.eventName = "EVENT_REPETITIVE_TASK";
		repeat.id = 103;
		repeat.periodicMinuteNum = 15;
		saveRule(repeat, "repeat");
		StartApp.launch();

		long now = System.currentTimeMillis();
		assertEquals(1, fire(alarmFor(AlarmReceiver.class, 101)));
		assertEquals("today", ShadowToast.getTextOfLatestToast());
		// Since the rule time has passed, the re-armed alarm must lie almost a full day ahead,
		// allowing an hour less than a day.
		assertTrue(alarmFor(AlarmReceiver.class, 101).triggerAtTime > now + DAY - 3600000);
		// Rule 102 does not include today, so firing it shows nothing, yet its alarm is still
		// rearmed.
		assertEquals(0, fire(alarmFor(AlarmReceiver.class, 102)));
		assertNotNull(alarmFor(AlarmReceiver.class, 102));

		ScheduledAlarm periodic = alarmFor(PeriodicAlarmReceiver.class, 103);
		// 15 minutes of the rule's period become an interval of 900000 ms.
		assertEquals(15 * 60000, periodic.interval);
		assertEquals(1, fire(periodic));
		assertEquals("repeat", ShadowToast.getTextOfLatestToast());
		// Waits more than 2 s before the second firing, which must also run the rule once.
		Thread.sleep(2100);
		assertEquals(1, fire(alarmFor(PeriodicAlarmReceiver.class, 103)));

		// The 00:50 and 06:50 alarms: daily, and re-arm a timed alarm the host has dropped.
		int minutes = 0;
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (AlarmAssignerReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(a.triggerAtTime);
				minutes += c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
				assertEquals(DAY, a.interval);
			}
		// 00:50 and 06:50 are 50 and 410 minutes past midnight, so the two assigner alarms must
		// sum to 460.
		assertEquals(50 + 6 * 60 + 50, minutes);
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarmFor(AlarmReceiver.class, 101).operation);
		assertNull(alarmFor(AlarmReceiver.class, 101));
		// Firing either assigner alarm must schedule the cancelled timed alarm again, in the
		// future.
		fire(alarmFor(AlarmAssignerReceiver.class, -1));
		assertTrue(alarmFor(AlarmReceiver.class, 101).triggerAtTime > now);
	}
}
