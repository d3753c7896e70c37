/*
 * Drives MainActivity's options menu, drawer and drawer header as a user would, and checks what
 * each item starts or shows. Export and import of rules and places go through external storage
 * behind the storage permission. Other tests cover the screen or intent behind every item, the
 * hidden add item, the cell check, and settings that change speech, the notification screen and
 * the editor hint. They also cover exit, which stops BGService and calls System.exit. launch,
 * navigate and okLatestDialog wrap the app start, drawer taps whose results come from a background
 * task, and dialog confirmation.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen's options menu and drawer: export/import, the screens and intents they open, settings and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Used both to grant the permission and as the list passed back with the permission result.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** PrefsUtil keeps the first test's preferences in a static; each test has its own application. */
	@Before
	public void forgetPreferencesOfEarlierTests() {
		StartApp.freshProcess();
	}

	@Test
	public void exportThenImportBringsBackRulesAndPlacesAfterTheStoragePermission() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = launch();
		Application app = RuntimeEnvironment.getApplication();
		addRule(app, "kept rule");
		DataPlace place = new DataPlace();
		place.name = "home";
		place.tag = "uuid-home";
		new DBHelperPlace(app).addPlaceRecord(place);

		shadowOf(main).clickMenuItem(R.id.action_export);
		// Export asks for storage access with request code 7. The test grants it and delivers the
		// result to the activity itself.
		assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(STORAGE);
		main.onRequestPermissionsResult(7, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		// Confirms the export dialog, after which both files exist and a toast names the folder.
		okLatestDialog();
		File dir = new File(Environment.getExternalStorageDirectory(), "autotask");
		assertTrue(new File(dir, "profile").isFile() && new File(dir, "place").isFile());
		assertEquals(app.getString(R.string.file_exported, dir.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

		// Counted before clearing, so the imported rules can be compared with it.
		int rules = new DBHelperProfile(app).getProfileCount();
		new DBHelperProfile(app).clearAllRecords();
		new DBHelperPlace(app).clearAllRecords();
		navigate(main, R.id.nav_import);
		// The first OK confirms the import; the second closes the success dialog.
		okLatestDialog();
		assertEquals(app.getString(R.string.import_data_success), latestMessage());
		okLatestDialog();
		assertEquals(rules, new DBHelperProfile(app).getProfileCount());
		assertEquals("home", new DBHelperPlace(app).getPlaceByUUID("uuid-home").name);
	}

	@Test
	public void importWithoutExportedFilesOrPermissionSaysSo() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = launch();
		Application app = RuntimeEnvironment.getApplication();

		shadowOf(main).clickMenuItem(R.id.action_import);
		// Import asks with request code 8, and a denial only shows a toast.
		main.onRequestPermissionsResult(8, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.please_enable_permission_import_export), ShadowToast.getTextOfLatestToast());

		shadowOf(app).grantPermissions(STORAGE);
		// With the permission granted, the menu goes straight to the confirm dialog. Finding no
		// exported file in the SD directory then shows a toast naming that directory.
		shadowOf(main).clickMenuItem(R.id.action_import);
		okLatestDialog();
		assertEquals(app.getString(R.string.no_export_file_found, Util.getAppSDDirectoryPath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuAndDrawerItemsOpenTheirScreensAndIntents() throws Exception {
		MainActivity main = launch();
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		// {options menu item or drawer item, what the started intent shows}
		Object[][] items = {
				{R.id.action_settings, "AppPreferenceActivity|"},
				{R.id.action_about, "AboutActivity|"},
				{R.id.action_show_location, "LocationShowActivity|"},
				{R.id.action_store, "UpgradeActivity|"},
				{R.id.action_add, "ProfileActivity|"},
				{R.id.action_show_alertlog, "UserAlertLogActivity|"},
				{R.id.action_notification_access, "|android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS|"},
				{R.id.action_share, "|android.intent.action.CHOOSER|"},
				{R.id.action_faq, "|android.intent.action.VIEW|https://faq.example/en/"},
				{R.id.nav_place, "LocationShowActivity|"},
				{R.id.nav_location_alert_log, "UserAlertLogActivity|"},
				{R.id.nav_user_variable, "UserVariableActivity|"},
				{R.id.nav_permission, "PermissionActivity|"},
				{R.id.nav_setting, "AppPreferenceActivity|"},
				{R.id.nav_upgrade, "UpgradeActivity|"},
				{R.id.nav_share, "|android.intent.action.CHOOSER|"},
				{R.id.nav_rate, "|android.intent.action.VIEW|market://details?id=" + pkg},
		};
		for (Object[] item : items) {
			int id = (Integer) item[0];
			// Drawer items go through navigate, which waits for their background task; menu items
			// start their activity at once.
			if (main.getResources().getResourceEntryName(id).startsWith("nav_"))
				navigate(main, id);
			else {
				// Cleared first, so the next started activity is this item's and not one left
				// over.
				shadowOf(app).clearNextStartedActivities();
				shadowOf(main).clickMenuItem(id);
			}
			Intent started = shadowOf(app).getNextStartedActivity();
			assertNotNull(main.getResources().getResourceEntryName(id), started);
			// Joins class, action and data as class|action|data, so each expected text can match
			// any one part.
			String shown = (started.getComponent() == null ? "" : started.getComponent().getClassName()) + "|"
					+ started.getAction() + "|" + started.getDataString();
			assertTrue(shown + " for " + main.getResources().getResourceEntryName(id), shown.contains((String) item[1]));
			if (started.getComponent() != null)
				Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class), started).setup();
		}
		// After the rate item, the app no longer asks for a rating.
		assertFalse(PrefsUtil.bAskRate);

		navigate(main, R.id.nav_location_receiver_log);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ReceiverLog:"));

		View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
		int[][] help = {{R.id.ivNavEvent, R.string.event_help}, {R.id.ivNavCondition, R.string.condition_help},
				{R.id.ivNavAction, R.string.action_help}};
		// Each help icon in the drawer header opens a dialog with its help text.
		for (int[] h : help) {
			header.findViewById(h[0]).performClick();
			assertEquals(main.getString(h[1]), latestMessage());
		}
	}

	@Test
	public void menuHasNoAddPastTheRuleLimitAndCellCheckReadsTheCell() {
		MainActivity main = launch();
		Application app = RuntimeEnvironment.getApplication();
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.action_base_station_check).isVisible());
		// The add item is hidden in the toolbar menu while the floating menu button stays visible.
		assertFalse(menu.findItem(R.id.action_add).isVisible());
		assertEquals(View.VISIBLE, main.findViewById(R.id.fabMenu).getVisibility());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GsmCellLocation cell = new GsmCellLocation();
		// Location area 12, cell 4711. The check toasts the cell id and keeps it in
		// BGService.currentCID.
		cell.setLacAndCid(12, 4711);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		shadowOf(main).clickMenuItem(R.id.action_base_station_check);
		assertEquals("##### Cell ID: 4711", ShadowToast.getTextOfLatestToast());
		assertEquals(4711, BGService.currentCID);
	}

	@Test
	public void settingsChangeSpeechNotificationScreenAndEditorHint() {
		MainActivity main = launch();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<AppPreferenceActivity> controller = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup();
		AppPreferenceActivity settings = controller.get();
		((Spinner) settings.findViewById(R.id.spTtsPlayMode)).setSelection(3);
		((CheckBox) settings.findViewById(R.id.cbNotificationGoMainPage)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbLocationNetworkConnectionMessage)).setChecked(false);
		// Leaving the screen applies the three choices: play mode 3, the main page preference on
		// and the network message off.
		settings.onBackPressed();
		controller.pause().stop().destroy();

		// Headset only, and no headset is plugged in.
		assertFalse(SpeakUtil.getTTSPlayCondition(app, "hello"));
		NotificationActionActivity actions = Robolectric.buildActivity(NotificationActionActivity.class).setup().get();
		assertEquals(View.VISIBLE, actions.findViewById(R.id.btnRule).getVisibility());
		int idpk = addRule(app, "place rule");
		ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(app, ProfileActivity.class).putExtra("idpk", idpk)).setup().get();
		// Gives the editor one second of main looper time to build its views.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// With the network message turned off, the editor shows no hint that place rules need
		// network and GPS.
		assertFalse(shows(editor.getWindow().getDecorView(), app.getString(R.string.geofence_require_network_connection_gps)));
	}

	@Test
	public void exitEndsTheServiceAndTheProcessFromMenuAndDrawer() {
		SecurityManager before = System.getSecurityManager();
		final int[] status = {0};
		// System.exit now records its status and throws instead of ending the test JVM.
		// checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			MainActivity main = launch();
			shadowOf(main).clickMenuItem(R.id.action_exit);
			// The exit runs while the dialog's OK is handled, so the SecurityException surfaces
			// here.
			try {
				okLatestDialog();
			} catch (SecurityException expected) {
			}
			// The menu exits with status -1, after setting PrefsUtil.bExit and stopping the
			// service.
			assertEquals(-1, status[0]);
			assertTrue(PrefsUtil.bExit);
			assertTrue(shadowOf(BGService.service).isStoppedBySelf());

			status[0] = 0;
			main = launch();
			try {
				navigate(main, R.id.nav_exit);
			} catch (SecurityException expected) {
			}
			assertEquals(-1, status[0]);
		} finally {
			// Restored even when an assertion fails, so later tests run with the usual manager.
			System.setSecurityManager(before);
		}
	}

	/** Opens the app as StartApp does and forgets the screens it opened on its own (the intro). */
	static MainActivity launch() {
		MainActivity main = (MainActivity) StartApp.launch();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return main;
	}

	/**
	 * Advances the main looper 50 ms and sleeps 10 ms of real time, so posted messages and
	 * background threads can both move on.
	 */
	private static void pause() {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static int addRule(Application app, String name) {
		DataProfile rule = new DataProfile();
		rule.name = name;
		rule.enablenum = 1;
		rule.uuid = name;
		// Uses the XML of the first sample rule and the name as its uuid. The returned row id is
		// what the editor takes as idpk.
		rule.xml = SampleRule.getAvailableSampleRule(app).get(0).getSampleRuleXml(app);
		return (int) new DBHelperProfile(app).addProfileRecord(rule);
	}

	/** Taps a drawer item as the NavigationView does and waits for what its background task then opens or shows. */
	private static void navigate(MainActivity main, int id) {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
		// The newest dialog and toast before the tap. A change in either, or a started activity,
		// ends the wait.
		Object dialog = ShadowDialog.getLatestDialog(), toast = ShadowToast.getLatestToast();
		// At most 50 rounds, about 2.5 s of looper time.
		for (int i = 0; i < 50 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
				&& dialog == ShadowDialog.getLatestDialog() && toast == ShadowToast.getLatestToast(); i++)
			pause();
	}

	/**
	 * Presses the newest dialog's positive button and runs what it posts.
	 */
	private static void okLatestDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String latestMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * Searches the view tree depth first for a TextView whose text contains the given text.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return true;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
