/*
 * Drives the place screens through Robolectric as a user would: the place list, the location
 * picker, the map and path screens, the alert, geolog and georeport logs, and the user-variable
 * list. Each test seeds the database or the last known GPS location, launches the app, and follows
 * every screen it starts with next(). The result of a finished screen goes back to its caller
 * through finish(), so a screen exists only once its start intent has been taken off the caller's
 * queue. Helpers walk view trees to reach dialog fields and pop-up menu lists. idle() then runs
 * posted work before each assertion.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	/**
	 * Set again before each test; setFix writes the last known location into the shadow of lm.
	 */
	Application app;
	LocationManager lm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Location permissions are granted up front so screens reach their map and location code
		// without a prompt; the map-item test denies one afterwards to exercise the prompt.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the shadow hands out the location that setFix stored for this
		// provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// geofenceStateHash is static and outlives a single test, so clearing it keeps one test's
		// enter or exit state out of another's place list, map text or state screen.
		GeofenceTransitionsIntentService.geofenceStateHash.clear();
	}

	void setFix(double lat, double lng) {
		// Only the GPS provider gets a last known location; the last two arguments go to
		// GeofenceTest.fix as they stand.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, GeofenceTest.fix(lat, lng, 20, 0));
	}

	/** Starts the app and lets the user past the intro that a first start shows. */
	static Activity launch() {
		Activity main = StartApp.launch();
		// A first start queues the intro screen; dropping it lets the next next() call see the
		// screen that the test itself opens.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	static void idle() {
		// Runs every main-looper task due within one second of the paused clock, which covers the
		// app's short postDelayed waits.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** The screen that `from` started last, brought up as the system does. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the oldest queued start off the caller and fails with "<name> started" when
		// nothing was started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Builds the screen from the very intent that was started, so extras such as eventId or
		// idpk reach it; setup() takes it through create, start and resume.
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	/** Hands a finished screen's result back to the screen that started it for one. */
	static void finish(Activity caller, Activity callee) {
		assertTrue(callee.isFinishing());
		// The shadow matches callee's intent against the caller's earlier start for a result to
		// find the request code, then delivers the result code and result intent to the caller.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	static GoogleMap mapOf(android.support.v4.app.FragmentActivity activity) {
		// A one-element array lets the anonymous callback hand the map out.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		// The map arrives through a posted callback; without this idle, map[0] would still be null
		// and callers would fail on getMarkers().
		idle();
		return map[0];
	}

	/** Save in the picker and give the place this name. */
	static void save(LocationPickerActivity picker, String name) {
		// The save item raises a naming dialog; the first EditText found in its window gets the
		// name, and OK confirms it.
		shadowOf(picker).clickMenuItem(R.id.action_save);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String text(View v) {
		// Depth-first, every TextView adds its text and a space; a row with "#last_location" and
		// "[8.95, 47.95]" yields "#last_location [8.95, 47.95] ".
		String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static View find(View v, Class<?> cls) {
		// Depth-first search that counts v itself; it returns the first match or null when the
		// tree has none.
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Taps a row, then the item of the menu that pops up. */
	static void rowMenu(ListView list, int row, int itemId) {
		// The clicked row is a freshly built adapter view, not one on screen, which is enough to
		// fire the list's click listener.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The pop-up menu lays out its items in a ListView whose adapter items are MenuItems, so
		// the item is found by id rather than by position.
		ListView lv = (ListView) find(window.getContentView(), ListView.class);
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (((MenuItem) adapter.getItem(i)).getItemId() == itemId)
				lv.performItemClick(null, i, adapter.getItemId(i));
		idle();
	}

	static String rowName(ListView list, int row) {
		// Rows are built from the adapter, so this works whether or not the list has been laid
		// out.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvName)).getText().toString();
	}

	@Test
	public void placeListAddsEditsShowsAndDeletesPlaces() {
		Activity main = launch();
		// The picker opens at the current location, so the new place lands at latitude 47.1.
		setFix(47.1, 8.1);
		shadowOf(main).clickMenuItem(R.id.action_show_location);
		LocationShowActivity places = next(main, LocationShowActivity.class);
		ListView list = places.findViewById(R.id.lvPlace);

		places.findViewById(R.id.addPlaceLayout).performClick();
		idle();
		LocationPickerActivity picker = next(places, LocationPickerActivity.class);
		save(picker, "Home");
		finish(places, picker);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Home", rowName(list, 0));
		// The tag is kept so that after the edit the test can check that the same record was
		// updated rather than replaced.
		String tag = new DBHelperPlace(app).getAllPlace().get(0).tag;

		rowMenu(list, 0, R.id.action_edit);
		picker = next(places, LocationPickerActivity.class);
		// Editing reopens the picker with its marker on the stored place.
		assertEquals(47.1, mapOf(picker).getMarkers().get(0).getPosition().latitude, 1e-9);
		save(picker, "Home 2");
		finish(places, picker);
		DataPlace edited = new DBHelperPlace(app).getAllPlace().get(0);
		assertEquals("Home 2", rowName(list, 0));
		assertEquals(tag, edited.tag);

		// The map item opens MapsActivity, whose marker for the place carries the new name.
		rowMenu(list, 0, R.id.action_map);
		MapsActivity map = next(places, MapsActivity.class);
		assertEquals("Home 2", mapOf(map).getMarkers().get(0).getTitle());

		rowMenu(list, 0, R.id.action_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Opens a drawer item as the user taps it; the drawer waits a moment on a worker first. */
	static void drawer(Activity main, int itemId) {
		android.support.design.widget.NavigationView nav = main.findViewById(R.id.nav_view);
		// The navigation item is triggered through its menu; the drawer starts its screen only
		// after work on another thread.
		nav.getMenu().performIdentifierAction(itemId, 0);
		// Polls up to 20 times with a real 100 ms sleep and an idle each time, about two seconds
		// in all. The real sleep gives the worker time, and the idle runs what it posted; the loop
		// stops as soon as a start is queued.
		for (int i = 0; i < 20 && shadowOf(main).peekNextStartedActivity() == null; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	@Test
	public void withoutTheFullAppAThirdPlaceIsRefusedWithTheUpgradeOffer() {
		// Two stored places reach the free limit of two, so adding a third must be refused.
		GeofenceTest.place("A", 47.0, 8.0, 100);
		GeofenceTest.place("B", 47.1, 8.1, 100);
		Activity main = launch();
		drawer(main, R.id.nav_place);
		LocationShowActivity places = next(main, LocationShowActivity.class);

		places.findViewById(R.id.addPlaceLayout).performClick();
		idle();
		// No picker is started; instead a dialog offers the upgrade.
		assertNull(shadowOf(places).getNextStartedActivity());
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is formatted with the limit, 2.
		assertEquals(app.getString(R.string.max_place_upgrade, 2), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(UpgradeActivity.class.getName(), shadowOf(places).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickerFollowsFixRadiusAndMapAndReturnsThePlace() {
		launch();
		setFix(47.2, 8.2);
		// eventId 5 must come back unchanged in the result intent, as checked below.
		Intent start = new Intent(app, LocationPickerActivity.class).putExtra("eventId", 5);
		LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, start).setup().get();
		GoogleMap map = mapOf(picker);
		Marker marker = map.getMarkers().get(0);
		assertEquals(47.2, marker.getPosition().latitude, 1e-9);
		// A new picker starts with a 1000 m circle; spinner position 0 below sets 100 m.
		assertEquals(1000, map.getCircles().get(0).getRadius(), 0);

		((Spinner) picker.findViewById(R.id.spinnerRadius)).setSelection(0);
		idle();
		assertEquals(100, map.getCircles().get(0).getRadius(), 0);

		// Dragging the map moves both the marker and the circle centre.
		map.dragTo(new LatLng(47.25, 8.25));
		idle();
		assertEquals(47.25, marker.getPosition().latitude, 1e-9);
		assertEquals(47.25, map.getCircles().get(0).getCenter().latitude, 1e-9);

		setFix(47.3, 8.3);
		// Refresh reads the last known location again, which setFix has just moved to 47.3.
		shadowOf(picker).clickMenuItem(R.id.action_refresh);
		idle();
		assertEquals(47.3, map.getMarkers().get(0).getPosition().latitude, 1e-9);

		save(picker, "Shop");
		// save() finishes the picker with RESULT_OK and the place's name, coordinates, radius and
		// the eventId it was started with.
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("Shop", result.getStringExtra("name"));
		assertEquals(47.3, result.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(8.3, result.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals(100, result.getIntExtra("radius", 0));
		assertEquals(5, result.getIntExtra("eventId", 0));

		// A second picker built from the same intent checks cancel: it finishes with
		// RESULT_CANCELED and no result intent.
		picker = Robolectric.buildActivity(LocationPickerActivity.class, start).setup().get();
		idle();
		shadowOf(picker).clickMenuItem(R.id.action_cancel);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertNull(shadowOf(picker).getResultIntent());
	}

	@Test
	public void placeAddedFromAnEventPickerIsSetOnTheEvent() {
		// A stored rule with one location-entry event; its record id goes to EventActivity as
		// idpk.
		Profile p = new Profile(app);
		Event e = new Event();
		e.eventName = GeofenceTest.ENTER;
		p.addEvent(e);
		DataProfile dp = new DataProfile();
		dp.enablenum = 1;
		dp.name = "rule";
		dp.xml = p.toXmlString();
		int id = (int) new DBHelperProfile(app).addProfileRecord(dp);
		launch();
		setFix(47.4, 8.4);

		EventActivity events = Robolectric.buildActivity(EventActivity.class, new Intent(app, EventActivity.class).putExtra("idpk", id)).setup().get();
		idle();
		// Editing an event opens the picker at once, since no place is stored yet.
		rowMenu((ListView) events.findViewById(R.id.lvEvent), 0, R.id.action_edit);
		LocationPickerActivity picker = next(events, LocationPickerActivity.class);
		save(picker, "Gym");
		finish(events, picker);

		DataPlace gym = new DBHelperPlace(app).getAllPlace().get(0);
		assertEquals("Gym", gym.name);
		Profile saved = new Profile(app);
		saved.fromXmlString(new DBHelperProfile(app).getProfile(id).xml);
		// The place saved from the picker is linked to the event by its tag, stored in the rule's
		// XML as placeUUID.
		assertEquals(gym.tag, saved.eventList.get(0).placeUUID);
	}

	@Test
	public void mapItemAsksForLocationThenShowsPlacesAndCurrentFix() {
		GeofenceTest.place("Home", 47.5, 8.5, 100);
		Activity main = launch();
		setFix(47.6, 8.6);
		// The permission is denied after launch, so the map menu item asks for it instead of
		// opening the map.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		shadowOf(main).clickMenuItem(R.id.action_map);
		// The app asks with request code 9; the same code is used to hand back the grant below.
		assertEquals(9, shadowOf(main).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Only after a granted result does the main screen start MapsActivity.
		main.onRequestPermissionsResult(9, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		MapsActivity maps = next(main, MapsActivity.class);

		List<Marker> markers = mapOf(maps).getMarkers();
		// Stored places get their markers first; the current location comes after them, titled
		// with the current_location string.
		assertEquals("Home", markers.get(0).getTitle());
		assertEquals(app.getString(R.string.current_location), markers.get(1).getTitle());
		assertEquals(47.6, markers.get(1).getPosition().latitude, 1e-9);
	}

	@Test
	public void refreshTappedBeforeTheMapLoadsWaitsForIt() {
		GeofenceTest.place("Home", 47.5, 8.5, 100);
		launch();
		// Both screens share a fabRefresh button and a map fragment with id map.
		for (Class<? extends android.support.v4.app.FragmentActivity> screen : new Class[] {MapsActivity.class, PathActivity.class}) {
			// create() alone leaves the screen unstarted, so refresh is tapped before the map has
			// been handed out.
			android.support.v4.app.FragmentActivity shown = Robolectric.buildActivity(screen).create().get();
			shown.findViewById(R.id.fabRefresh).performClick();
			idle();
			// Circles for the stored place must appear once the map arrives, so the earlier
			// refresh is not lost.
			assertFalse(screen.getSimpleName(), mapOf(shown).getCircles().isEmpty());
		}
	}

	@Test
	public void alertLogListsNewestFirstOpensTheMapOnARowAndClears() {
		DataPlace home = GeofenceTest.place("Home", 47.7, 8.7, 100);
		GeofenceTest.rule(GeofenceTest.ENTER, home, "home");
		// Two log entries are written before launch.
		GeofenceTransitionsIntentService.writeFinalLocationUpdateLog(app, GeofenceTest.fix(47.71, 8.7, 10, 0), home, 2);
		GeofenceTransitionsIntentService.writeFinalLocationUpdateLog(app, GeofenceTest.fix(47.7, 8.7, 10, 0), home, 1);
		Activity main = launch();
		// State 1 shows as location_enter in the map's state text below; the state screen test
		// uses 2 for exited.
		GeofenceTransitionsIntentService.geofenceStateHash.put(home.tag, 1);
		drawer(main, R.id.nav_location_alert_log);
		UserAlertLogActivity log = next(main, UserAlertLogActivity.class);
		ListView list = log.findViewById(R.id.lvGeolog);
		// Clearing leaves one row with no alerts stored, so the list holds one row beyond the
		// stored entries.
		assertEquals(3, list.getAdapter().getCount());

		View row = list.getAdapter().getView(1, null, list);
		assertEquals(app.getString(R.string.location_enter), ((TextView) row.findViewById(R.id.tvEventDesc)).getText().toString());
		list.performItemClick(row, 1, 1);
		MapsActivity maps = next(log, MapsActivity.class);
		assertEquals(3, mapOf(maps).getCircles().size());
		assertTrue(((TextView) maps.findViewById(R.id.tvDebug)).getText().toString().contains("Home: 100%"));
		// The state text lists each place with its current state from geofenceStateHash.
		assertEquals("Current Status\nHome: " + app.getString(R.string.location_enter),
				((TextView) maps.findViewById(R.id.tvState)).getText().toString().trim());

		// Clear asks first; the positive button empties the alert table.
		shadowOf(log).clickMenuItem(R.id.action_clear);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, new DBHelperAlert(app).getAllAlert().size());
	}

	@Test
	public void placeStateAndLocationLogScreensListTheirTables() {
		DataPlace home = GeofenceTest.place("Home", 47.8, 8.8, 100);
		GeofenceTest.place("Work", 47.9, 8.9, 100);
		new DBHelperGeolog(app).addGeologRecord(new DataGeolog(0, "Enter", "Home", "8.8", "47.8", 20, "gps", 1000, "Street 1", "", "", "", null, null));
		new DBHelperGeoreport(app).addGeoreportRecord(new DataGeoreport(0, "PLast", "8.8", "47.8", 20, "gps", 1000, "Street 1", "", 0, null, null));
		new DBHelperAlert(app).addAlertRecord(new DataAlert(0, "Home: Enter", "", "8.8", "47.8", "Home", home.tag, "Enter", 20, 1000, null, null));
		new DBHelperAlert(app).addAlertRecord(new DataAlert(0, "Home: Exit", "", "8.9", "47.9", "Home", home.tag, "Exit", 20, 2000, null, null));
		Activity main = launch();
		// State 2 shows as exited on the place state screen; Work has no entry and shows as
		// unknown.
		GeofenceTransitionsIntentService.geofenceStateHash.put(home.tag, 2);
		Menu menu = ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		// These debug screens are hidden from the toolbar menu, so the tests below build them
		// directly.
		for (int id : new int[] {R.id.action_place_state, R.id.action_show_geolog, R.id.action_show_georeport, R.id.action_show_path})
			assertFalse(menu.findItem(id).isVisible());

		PlaceStateActivity state = Robolectric.buildActivity(PlaceStateActivity.class).setup().get();
		ListView places = state.findViewById(R.id.lvPlaceState);
		assertEquals(app.getString(R.string.geofence_transition_exited), ((TextView) places.getAdapter().getView(0, null, places).findViewById(R.id.tvState)).getText());
		assertEquals(app.getString(R.string.geofence_transition_unknown), ((TextView) places.getAdapter().getView(1, null, places).findViewById(R.id.tvState)).getText());

		ListView geolog = Robolectric.buildActivity(GeologActivity.class).setup().get().findViewById(R.id.lvGeolog);
		// Both lists may carry header rows, so those are subtracted before counting the one stored
		// record.
		assertEquals(1, geolog.getAdapter().getCount() - geolog.getHeaderViewsCount());
		ListView georeport = Robolectric.buildActivity(GeoreportActivity.class).setup().get().findViewById(R.id.lvGeoreport);
		assertEquals(1, georeport.getAdapter().getCount() - georeport.getHeaderViewsCount());
		PathActivity path = Robolectric.buildActivity(PathActivity.class).setup().get();
		idle();
		// The path screen draws one polyline, here with two points.
		assertEquals(2, mapOf(path).getPolylines().get(0).getPoints().size());
	}

	@Test
	public void lastLocationVariableGivesTheAddressOfTheLastFix() {
		launch();
		// The variable screen reads this location for #last_location.
		setFix(47.95, 8.95);
		UserVariableActivity variables = Robolectric.buildActivity(UserVariableActivity.class).setup().get();
		ListView list = variables.findViewById(R.id.lvUservariable);
		String shown = "";
		// Joins every row's text so the check does not depend on where the variable sits in the
		// list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown += text(row);
		}
		// the Geocoder stand-in knows no address, so getAddress gives the fix's "[lng, lat]"
		assertTrue(shown, shown.contains("#last_location [8.95, 47.95]"));
	}
}
