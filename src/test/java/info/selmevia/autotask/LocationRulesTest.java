/*
 * Checks the static geometry helpers of PeriodicLocationUpdateIntentService and the per-place
 * state in GeofenceTransitionsIntentService.geofenceStateHash directly, without the services.
 * Fixes are circles a given number of metres north of one centre, so distances along the meridian
 * are exact. checkLocationAlert and setPlaceInitialState read the places and rules stored through
 * GeofenceTest's helpers. setUp empties the shared state and sets the last report time to 0, so
 * each test starts with no known place and no open 10 s window.
 */
package info.selmevia.autotask;

import static info.selmevia.autotask.PeriodicLocationUpdateIntentService.IsEnteredPlace;
import static info.selmevia.autotask.PeriodicLocationUpdateIntentService.IsExitedPlace;
import static info.selmevia.autotask.PeriodicLocationUpdateIntentService.getInteresectionRatio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The enter/exit geometry and the place state that the geofence and periodic checks share. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

	static final double LAT = 46.0, LNG = 7.0;
	/** Metres to degrees of latitude, near enough for these distances. */
	static final double M = 1 / 111150.0;

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the service's own static Hashtable, so clearing it here resets the real state.
	 */
	Hashtable<String, Integer> state = GeofenceTransitionsIntentService.geofenceStateHash;

	@Before
	public void setUp() {
		state.clear();
		BGService.lastReportRealUserLocationAlertTime = 0;
	}

	/** A circle north of the place centre, as a fix of this accuracy. */
	static Location at(double metresNorth, float radius) {
		return GeofenceTest.fix(LAT + metresNorth * M, LNG, radius, 0);
	}

	static DataPlace circle(float radius) {
		// A place of the given radius at the common centre with tag p. It is never stored, so only
		// the pure helpers see it.
		return new DataPlace(0, "P", "", String.valueOf(LNG), String.valueOf(LAT), (long) radius, "", "p", 0, null, null);
	}

	@Test
	public void intersectionRatioIsTheShareOfTheFixInsideThePlace() {
		Location place = at(0, 100);
		// Two 100 m circles 100 m apart overlap by 2·100²·acos(0.5) − 50·√30000 ≈ 20944 − 8660 =
		// 12284 m². That is 0.39 of the fix's 31416 m².
		assertEquals(0.39, getInteresectionRatio(at(100, 100), place), 0.01);
		assertEquals(0, getInteresectionRatio(at(201, 100), place), 0);
		assertEquals("fix inside the place", 1, getInteresectionRatio(at(20, 50), place), 0);
		assertEquals("same circle", 1, getInteresectionRatio(at(0, 100), place), 0.001);
		// The share is taken of the fix's area, and the 100 m place fills a quarter of a 200 m
		// fix.
		assertEquals("place inside the fix", 0.25, getInteresectionRatio(at(0, 200), place), 0.001);

		// entered from 75 %, exited up to 15 %, neither between
		assertTrue(IsEnteredPlace(at(0, 10), circle(100)));
		assertTrue(IsExitedPlace(at(250, 10), circle(100)));
		Location edge = at(100, 100);
		// At a ratio of 0.39 the fix is neither in nor out, so no transition is reported.
		assertFalse(IsEnteredPlace(edge, circle(100)) || IsExitedPlace(edge, circle(100)));
		// Its ratio of 0.25 is above the 15 % exit limit.
		assertFalse("a fix over a small place is not an exit", IsExitedPlace(at(0, 200), circle(100)));
	}

	@Test
	public void separatedCircles() {
		// Circles are separated when their centres lie further apart than the two radii added: 201
		// > 200 but 199 < 200.
		assertTrue(PeriodicLocationUpdateIntentService.IsCircleSeparated(at(201, 100), at(0, 100)));
		assertFalse("touching", PeriodicLocationUpdateIntentService.IsCircleSeparated(at(199, 100), at(0, 100)));
		// 300 m clears 100 + 150 = 250 m; 200 m does not.
		assertTrue(PeriodicLocationUpdateIntentService.IsAllCircleSeparated(Arrays.asList(circle(100)), at(300, 150)));
		assertFalse(PeriodicLocationUpdateIntentService.IsAllCircleSeparated(Arrays.asList(circle(100)), at(200, 150)));
		assertTrue(PeriodicLocationUpdateIntentService.IsCompletelyInside(Arrays.asList(circle(1000)), at(0, 150)));
		// 900 + 150 = 1050 m reaches past the 1000 m place.
		assertFalse(PeriodicLocationUpdateIntentService.IsCompletelyInside(Arrays.asList(circle(1000)), at(900, 150)));
		assertFalse("touches nothing", PeriodicLocationUpdateIntentService.IsCompletelyInside(Arrays.asList(circle(100)), at(900, 150)));
	}

	@Test
	public void tooOldAndTooInaccurateFixes() {
		assertFalse(PeriodicLocationUpdateIntentService.IsLocationTooOld(GeofenceTest.fix(LAT, LNG, 10, 170 * 1000)));
		assertTrue(PeriodicLocationUpdateIntentService.IsLocationTooOld(GeofenceTest.fix(LAT, LNG, 10, 190 * 1000)));
		assertFalse(PeriodicLocationUpdateIntentService.IsAccuracyTooBad(at(0, 100)));
		// Accuracy of up to 100 m passes; 101 m fails.
		assertTrue(PeriodicLocationUpdateIntentService.IsAccuracyTooBad(at(0, 101)));
	}

	/** checkLocationAlert on a used 1 km place: which fixes it takes, and the state it keeps. */
	@Test
	public void periodicCheckDropsVeryBadAmbiguousAndTooFrequentFixes() {
		DataPlace home = GeofenceTest.place("Home", LAT, LNG, 1000);
		GeofenceTest.rule(GeofenceTest.ENTER, home, "home");

		// A fix with 300 m accuracy is dropped outright.
		PeriodicLocationUpdateIntentService.checkLocationAlert(app, at(0, 300));
		assertTrue("over 250 m", state.isEmpty());
		// Centred on the 1000 m border, the 150 m circle lies both in and out, so it is dropped.
		PeriodicLocationUpdateIntentService.checkLocationAlert(app, at(1000, 150));
		assertTrue("150 m across the border", state.isEmpty());

		// Accepted although 150 m fails IsAccuracyTooBad, because the whole circle is inside. This
		// first alert is also logged.
		PeriodicLocationUpdateIntentService.checkLocationAlert(app, at(0, 150));
		assertEquals("150 m wholly inside", Integer.valueOf(Geofence.GEOFENCE_TRANSITION_ENTER), state.get(home.tag));
		assertEquals(1, new DBHelperAlert(app).getAllAlert().size());

		// 3 km north is clearly outside, but the fix comes within 10 s of the enter's report and
		// is dropped.
		PeriodicLocationUpdateIntentService.checkLocationAlert(app, at(3000, 10));
		assertEquals("within 10 s of the last report", Integer.valueOf(Geofence.GEOFENCE_TRANSITION_ENTER), state.get(home.tag));
		BGService.lastReportRealUserLocationAlertTime -= 11000;
		PeriodicLocationUpdateIntentService.checkLocationAlert(app, at(3000, 10));
		assertEquals(Integer.valueOf(Geofence.GEOFENCE_TRANSITION_EXIT), state.get(home.tag));
		assertEquals("Home: Exit", new DBHelperAlert(app).getAllAlert().get(1).getName());
	}

	/** The first good fix only sets the state of used places; later fixes report changes. */
	@Test
	public void placeStateStartsFromTheFirstFixAndDropsRepeats() {
		DataPlace home = GeofenceTest.place("Home", LAT, LNG, 1000);
		DataPlace unused = GeofenceTest.place("Unused", LAT + 0.1, LNG, 1000);
		GeofenceTest.rule(GeofenceTest.ENTER, home, "home");

		// 150 m accuracy fails IsAccuracyTooBad, so nothing is set.
		PeriodicLocationUpdateIntentService.setPlaceInitialState(app, at(0, 150));
		assertTrue("inaccurate fix sets nothing", state.isEmpty());
		PeriodicLocationUpdateIntentService.setPlaceInitialState(app, at(0, 10));
		assertEquals(Integer.valueOf(Geofence.GEOFENCE_TRANSITION_ENTER), state.get(home.tag));
		// Only places used by a rule get a state.
		assertNull(state.get(unused.tag));
		PeriodicLocationUpdateIntentService.setPlaceInitialState(app, at(3000, 10));
		assertEquals("set once", Integer.valueOf(Geofence.GEOFENCE_TRANSITION_ENTER), state.get(home.tag));

		// With the state at enter, a dwell counts as a repeat and an exit does not.
		assertTrue(GeofenceTransitionsIntentService.IsEventDuplicated(home.tag, Geofence.GEOFENCE_TRANSITION_DWELL));
		assertFalse(GeofenceTransitionsIntentService.IsEventDuplicated(home.tag, Geofence.GEOFENCE_TRANSITION_EXIT));
		// a place never seen counts as left: its first exit is a repeat, its first enter is not
		assertTrue(GeofenceTransitionsIntentService.IsEventDuplicated("new", Geofence.GEOFENCE_TRANSITION_EXIT));
		assertFalse(GeofenceTransitionsIntentService.IsEventDuplicated("new", Geofence.GEOFENCE_TRANSITION_ENTER));
	}
}
