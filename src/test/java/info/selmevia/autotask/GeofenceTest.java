/*
 * Tests place rules end to end. Each test stores places and toast rules in the app's databases and
 * starts the app so its service watches the places. It then feeds in location fixes, either as
 * geofence transitions or through the periodic location alarm, and checks the toasts, the alert
 * log and the place state. transition and periodicCheck drive these two paths as the host would,
 * but run the service work on the test thread. Both paths share two statics: the place state in
 * GeofenceTransitionsIntentService.geofenceStateHash and the last report time in BGService.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

	/**
	 * Event names stored in a rule: ENTER fires on entering the place, EXIT on leaving it.
	 */
	static final String ENTER = "EVENT_LOCATION_PROXIMITY_ALERT";
	static final String EXIT = "EVENT_LOCATION_PROXIMITY_ALERT_EXIT";

	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// JobIntentService keeps each service's JobScheduler in a static map; a new process
		// starts without it, so an earlier test's scheduler is dropped here.
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		// The field is private and static, so it is opened by reflection and read with a null
		// instance.
		enqueuers.setAccessible(true);
		((Map<?, ?>) enqueuers.get(null)).clear();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Both values outlive a test. A report time of 0 lies far in the past, so the 10 s repeat
		// window never blocks a test's first alert.
		GeofenceTransitionsIntentService.geofenceStateHash.clear();
		BGService.lastReportRealUserLocationAlertTime = 0;
	}

	/**
	 * Stores a place centred at lat/lng with a radius in metres and a random UUID tag, which rules
	 * use to refer to it. The constructor is given longitude before latitude, both as strings.
	 */
	static DataPlace place(String name, double lat, double lng, int radius) {
		DataPlace p = new DataPlace(0, name, "", String.valueOf(lng), String.valueOf(lat), radius, "", UUID.randomUUID().toString(), 0, null, null);
		new DBHelperPlace(RuntimeEnvironment.getApplication()).addPlaceRecord(p);
		return p;
	}

	/** A rule: on this place event, show a toast. */
	static void rule(String eventName, DataPlace place, String toast) {
		rule(eventName, place, toast, true);
	}

	/**
	 * Saves one enabled profile. Its only event is eventName on the place's tag, and its only
	 * action toasts the text, switched off when actionEnabled is false. The toast text is also the
	 * profile name.
	 */
	static void rule(String eventName, DataPlace place, String toast, boolean actionEnabled) {
		Application app = RuntimeEnvironment.getApplication();
		Profile p = new Profile(app);
		Event e = new Event();
		e.eventName = eventName;
		e.placeUUID = place.tag;
		p.addEvent(e);
		Action a = new Action();
		a.name = Action.ACTION_TOAST_MESSAGE;
		a.value = toast;
		a.bEnable = actionEnabled;
		p.addAction(a);
		DataProfile dp = new DataProfile();
		dp.enablenum = 1;
		dp.typenum = 1;
		dp.name = toast;
		dp.xml = p.toXmlString();
		new DBHelperProfile(app).addProfileRecord(dp);
	}

	/**
	 * Builds a GPS fix whose time is ageMs before now. 0 gives a fresh fix, and 4 * 60 * 1000
	 * gives one four minutes old.
	 */
	static Location fix(double lat, double lng, float accuracy, long ageMs) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() - ageMs);
		return l;
	}

	/** The host sends the transition; the receiver enqueues the job, which the host then runs. */
	void transition(Location at, int type) {
		// sendTransition returns how many watched fences got the transition, so 1 proves the place
		// is watched.
		assertEquals(1, GeofencingApi.sendTransition(app, at, type));
		ShadowLooper.idleMainLooper();
		assertNotNull(shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(11003));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The queued job is not run for the test, so the last broadcast intent is handed to a new
		// service instance directly.
		Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get().onHandleWork(sent.get(sent.size() - 1));
		// Lets toasts and other work the service posted to the main thread run before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	/** The location alarm goes off: the host starts the service that it names. */
	PeriodicLocationUpdateIntentService periodicCheck() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Picks the alarm whose PendingIntent starts PeriodicLocationUpdateIntentService; if
		// several match, the last one wins.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("PeriodicLocationUpdateIntentService"))
				alarm = a;
		assertNotNull("location alarm set", alarm);
		shadowOf(am).fireAlarm(alarm);
		// This takes the oldest started service not yet read. Callers therefore clear started
		// services first, as periodicCheckUsesLastFixOrAsksForAFreshOne does.
		Intent started = shadowOf(app).getNextStartedService();
		PeriodicLocationUpdateIntentService service = Robolectric.buildService(PeriodicLocationUpdateIntentService.class, started).create().get();
		service.onHandleIntent(started);
		ShadowLooper.idleMainLooper();
		return service;
	}

	static void startAndConnect() {
		StartApp.launch();
		// Advances the main looper by 15 s, so work that startup posted with a delay has run
		// before the test goes on.
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
	}

	@Test
	public void connectedServiceWatchesPlacesOfEnabledRulesOnly() {
		DataPlace home = place("Home", 46.1, 7.1, 200);
		place("Unused", 46.2, 7.2, 200);
		// a first place rule whose action is off leaves the watch to the next one
		rule(ENTER, place("Off", 46.4, 7.4, 200), "off", false);
		rule(ENTER, home, "home");
		startAndConnect();

		assertEquals(1, GeofencingApi.sendTransition(app, fix(46.1, 7.1, 10, 0), Geofence.GEOFENCE_TRANSITION_ENTER));
		assertEquals(0, GeofencingApi.sendTransition(app, fix(46.2, 7.2, 10, 0), Geofence.GEOFENCE_TRANSITION_ENTER));

		new DBHelperProfile(app).clearAllRecords();
		// With no rules left, refreshing the monitoring drops the home fence, so the same fix
		// reaches nothing.
		BGService.tickOffGeofenceMonitoringAndLocationUpdate(app, false);
		assertEquals(0, GeofencingApi.sendTransition(app, fix(46.1, 7.1, 10, 0), Geofence.GEOFENCE_TRANSITION_ENTER));
	}

	@Test
	public void transitionRunsEnterAndExitRulesAndLogsThem() {
		DataPlace work = place("Work", 46.3, 7.3, 100);
		rule(ENTER, work, "at work");
		rule(EXIT, work, "left work");
		startAndConnect();

		// 250 m east: inside the 300 m fence, well outside the 100 m place; the first fix only
		// sets the state
		Location outside = fix(46.3, 7.30325, 10, 0);
		transition(outside, Geofence.GEOFENCE_TRANSITION_DWELL);
		ShadowToast.reset();
		transition(fix(46.3, 7.3, 10, 0), Geofence.GEOFENCE_TRANSITION_ENTER);
		assertEquals("at work", ShadowToast.getTextOfLatestToast());

		// Moves the last report 11 s back, so this exit is not dropped as coming within 10 s of
		// the enter.
		BGService.lastReportRealUserLocationAlertTime -= 11000;
		transition(outside, Geofence.GEOFENCE_TRANSITION_EXIT);
		assertEquals("left work", ShadowToast.getTextOfLatestToast());

		assertEquals(Integer.valueOf(Geofence.GEOFENCE_TRANSITION_EXIT), GeofenceTransitionsIntentService.geofenceStateHash.get(work.tag));
		List<DataAlert> log = new DBHelperAlert(app).getAllAlert();
		// Two entries, not three, because the first DWELL only set the state. Each name is the
		// place name, a colon and the direction.
		assertEquals(2, log.size());
		assertEquals("Work: Enter", log.get(0).getName());
		assertEquals("Work: Exit", log.get(1).getName());
		assertEquals(work.tag, log.get(1).getPlaceuuid());
	}

	@Test
	public void periodicCheckUsesLastFixOrAsksForAFreshOne() {
		DataPlace shop = place("Shop", 46.5, 7.5, 100);
		rule(ENTER, shop, "in shop");
		rule(EXIT, shop, "left shop");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// 0.003 degrees east is about 230 m here, outside the 100 m shop, so the first check only
		// sets the state to outside.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.5, 7.503, 10, 0));
		startAndConnect();
		shadowOf(app).clearStartedServices();

		periodicCheck();
		ShadowToast.reset();
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.5, 7.5, 10, 0));
		periodicCheck();
		assertEquals("in shop", ShadowToast.getTextOfLatestToast());

		// a stale last fix: a fresh one is asked for, and it reports the exit
		BGService.lastReportRealUserLocationAlertTime -= 11000;
		// 240 s old, past the age limit that LocationRulesTest places between 170 s and 190 s.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.5, 7.5, 10, 4 * 60 * 1000));
		periodicCheck();
		shadowOf(lm).simulateLocation(fix(46.5, 7.503, 10, 0));
		// Delivers the requested update to its listener on the main thread.
		ShadowLooper.idleMainLooper();
		assertEquals("left shop", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDeferredTransitionHoldsUpNoOtherTask() throws Exception {
		// The AsyncTask below must still run within 5 s while the deferral is pending.
		BGService.deferGeofenceEvent(ENTER, "place", Geofence.GEOFENCE_TRANSITION_ENTER);
		final CountDownLatch ran = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ran.countDown();
				return null;
			}
		}.execute();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// Ends the deferral so it does not reach into later tests.
		BGService.stopDeferGeoEventAsyncTask();
	}

	@Test
	public void pingAndLocationBroadcastLogTheFix() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		startAndConnect();
		// the host stops the ping service, and so removes its request, once its work returns
		final GPSPingService ping = Robolectric.buildService(GPSPingService.class).create().get();
		// onHandleIntent waits for a fix, so it runs on its own thread. The posted onDestroy does
		// what the host does when that work returns.
		Thread work = new Thread(() -> {
			ping.onHandleIntent(new Intent());
			new Handler(Looper.getMainLooper()).post(ping::onDestroy);
		});
		work.start();
		// Waits until the worker sits in its timed wait, or has finished, before the fix is
		// simulated.
		while (work.getState() != Thread.State.TIMED_WAITING && work.getState() != Thread.State.TERMINATED)
			Thread.sleep(10);
		shadowOf(lm).simulateLocation(fix(46.9, 7.9, 10, 0));
		ShadowLooper.idleMainLooper();
		work.join(5000);
		// Runs the onDestroy that the worker posted.
		ShadowLooper.idleMainLooper();
		assertTrue(logged("@pingService"));

		// a location broadcast without extras logs nothing
		new LocationUpdateReceiver().onReceive(app, new Intent());
		new LocationUpdateReceiver().onReceive(app, new Intent().putExtra("location", fix(46.8, 7.8, 10, 0)));
		assertTrue(logged("LocationUpdateReceiver: 46.8, 7.8"));
	}

	/**
	 * True when any log line under the tag autotask contains the text.
	 */
	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("autotask"))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	/** Stale fixes and inaccurate ones whose circle touches a place are dropped. */
	@Test
	public void transitionDropsStaleAndAmbiguousFixes() {
		// At 46.7 degrees one degree of longitude is about 76 340 m, so 0.00367° is about 280 m
		// and 0.00131° about 100 m from this 50 m place.
		DataPlace park = place("Park", 46.7, 7.7, 50);
		rule(ENTER, park, "in park");
		rule(EXIT, park, "left park");
		startAndConnect();
		// 280 m east: inside the 300 m fence, clear of the 50 m place even with 200 m accuracy
		transition(fix(46.7, 7.70367, 10, 0), Geofence.GEOFENCE_TRANSITION_EXIT);
		// The first fix only set the state to outside, so this enter is the first one reported.
		transition(fix(46.7, 7.7, 10, 0), Geofence.GEOFENCE_TRANSITION_ENTER);
		BGService.lastReportRealUserLocationAlertTime -= 11000;

		ShadowToast.reset();
		transition(fix(46.7, 7.70367, 10, 4 * 60 * 1000), Geofence.GEOFENCE_TRANSITION_EXIT);
		// A fix about 100 m away with 200 m accuracy reaches past the centre and covers the place,
		// so it is ambiguous and dropped.
		transition(fix(46.7, 7.70131, 200, 0), Geofence.GEOFENCE_TRANSITION_EXIT);
		assertEquals(0, ShadowToast.shownToastCount());

		// At 280 m with the same 200 m accuracy, the nearest edge is 80 m from the centre, clear
		// of the 50 m radius, so the exit is reported.
		transition(fix(46.7, 7.70367, 200, 0), Geofence.GEOFENCE_TRANSITION_EXIT);
		assertEquals("left park", ShadowToast.getTextOfLatestToast());
	}
}
