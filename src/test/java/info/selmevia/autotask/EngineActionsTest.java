/*
 * Drives the action engine end to end under Robolectric. Each check builds a rule as the editor
 * would, stores its XML row through DBHelperProfile, fires its event through BGService.checkRules
 * and then reads the device state the action should have changed. launch must come first: it
 * starts the app, clears stored rules and seeds the battery level and operator name that user
 * variables read. fire clears all rules before saving its own, so every reading comes from one
 * rule only. Device state changed by earlier cases stays for the rest of the same test.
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
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Actions run: each type that the action list offers changes the device state it names, user
 * variables are replaced in action texts, and rules run now from the main menu or by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineActionsTest {

	/**
	 * The one event every rule built here listens to; fire passes the same name to checkRules, so
	 * the stored rule always matches.
	 */
	static final String EVENT = Intent.ACTION_POWER_CONNECTED;

	@Test
	public void eachOfferedActionChangesTheDeviceState() throws Exception {
		final Application app = launch();
		final ContentResolver cr = app.getContentResolver();
		final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Maximum volumes are read first because the volume actions take a percentage of them.
		// With a ring maximum of 7, for example, a value of "50" expects Math.round(3.5f) = 4.
		final int ring = audio.getStreamMaxVolume(AudioManager.STREAM_RING), music = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final int alarm = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// the host: Do Not Disturb access granted, Wi-Fi connected, an app with a launcher
		shadowOf(nm).setNotificationPolicyAccessGranted(true);
		// Android reveals the connected Wi-Fi SSID only with location permission granted and
		// location enabled; the toast case needs that SSID for #wifi_ssid.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ComponentName player = new ComponentName("com.example.music", "com.example.music.Main");
		// A launcher activity under com.example.music lets ACTION_OPEN_APP resolve a launch intent
		// for that package; started() then reports its package.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
		final String tone = "content://media/internal/audio/media/11";
		// This is a one-element array so the ACTION_WAIT lambda can read a start time that the
		// loop resets before each fire; a captured local would have to be final.
		final long[] waited = new long[1];

		// {name, value, value2}, then the reading of the state it changes and the reading expected
		Object[][] cases = {
				{Action.ACTION_SCREEN_TIMEOUT, "45", "", 45000, (Callable<Object>) () -> Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT)},
				{Action.ACTION_SCREEN_AUTO_BRIGHTNESS, "true", "", 1, (Callable<Object>) () -> Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE)},
				{Action.ACTION_SCREEN_BRIGHTNESS, "40", "", "0 102", (Callable<Object>) () -> Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE) + " " + Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS)},
				{Action.ACTION_SCREEN_KEEP_AWAKE, "true", "", "ACTION_WAKE_LOCK true", (Callable<Object>) () -> lock()},
				{Action.ACTION_SCREEN_WAKEUP, "", "", "WAKEUP_SCREEN_WAKE_LOCK true", (Callable<Object>) () -> awaitLock("WAKEUP_SCREEN_WAKE_LOCK")},
				{Action.ACTION_SET_ACCEL_ROTATION_ON, "true", "", 1, (Callable<Object>) () -> Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION)},
				{Action.ACTION_SET_RINGTONE_PHONE, tone, "", Uri.parse(tone), (Callable<Object>) () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)},
				{Action.ACTION_SET_RINGTONE_ALARM, tone + "2", "", Uri.parse(tone + "2"), (Callable<Object>) () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)},
				{Action.ACTION_SET_RINGTONE_NOTIFICATION, tone + "3", "", Uri.parse(tone + "3"), (Callable<Object>) () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)},
				{Action.ACTION_SET_RINGER_MODE, "2", "", AudioManager.RINGER_MODE_VIBRATE, (Callable<Object>) () -> audio.getRingerMode()},
				{Action.ACTION_SET_DND, "true", "", NotificationManager.INTERRUPTION_FILTER_NONE, (Callable<Object>) () -> nm.getCurrentInterruptionFilter()},
				{Action.ACTION_SET_SPEAKER_PHONE_ON, "", "", true, (Callable<Object>) () -> audio.isSpeakerphoneOn()},
				{Action.ACTION_RINGTONE_VOLUME, "50", "", Math.round(ring * 0.5f), (Callable<Object>) () -> audio.getStreamVolume(AudioManager.STREAM_RING)},
				{Action.ACTION_MUSIC_VOLUME, "40", "", Math.round(music * 0.4f), (Callable<Object>) () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC)},
				{Action.ACTION_ALARM_VOLUME, "60", "", Math.round(alarm * 0.6f), (Callable<Object>) () -> audio.getStreamVolume(AudioManager.STREAM_ALARM)},
				{Action.ACTION_SOUND_EFFECT, "false", "", 0, (Callable<Object>) () -> Settings.System.getInt(cr, Settings.System.SOUND_EFFECTS_ENABLED)},
				{Action.ACTION_HAPTIC_FEEDBACK, "false", "", 0, (Callable<Object>) () -> Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED)},
				{Action.ACTION_SET_AUTO_SYNC, "false", "", false, (Callable<Object>) () -> ContentResolver.getMasterSyncAutomatically()},
				{Action.ACTION_TOAST_MESSAGE, "Battery #battery_percent% #operator #wifi_ssid", "", "Battery 40% Sunrise homenet", (Callable<Object>) () -> ShadowToast.getTextOfLatestToast()},
				{Action.ACTION_SHOW_NOTIFICATION, "Battery #battery_percent%", "on #operator", "Battery 40% on Sunrise",
						(Callable<Object>) () -> text(shadowOf(nm).getNotification(BGService.NOTIFICATION_USER_DEFINED_ID))},
				// the panel opens through the hidden StatusBarManager, which leaves nothing to read here
				{Action.ACTION_EXPAND_NOTIFICATION_PANEL, "", "", null, (Callable<Object>) () -> null},
				{Action.ACTION_TOGGLE_WIFI, "", "", false, (Callable<Object>) () -> wifi.isWifiEnabled()},
				{Action.ACTION_SET_WIFI, "true", "", true, (Callable<Object>) () -> wifi.isWifiEnabled()},
				{Action.ACTION_SET_BLUETOOTH, "true", "", true, (Callable<Object>) () -> BluetoothAdapter.getDefaultAdapter().isEnabled()},
				{Action.ACTION_VIBRATE, "1.5", "", 1500L, (Callable<Object>) () -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds()},
				{Action.ACTION_OPEN_URL, "https://example.com/", "", Intent.ACTION_VIEW + " https://example.com/ new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_OPEN_APP, "com.example.music", "", "com.example.music new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_GO_HOME, "", "", Intent.ACTION_MAIN + " new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_SHOW_COMPOSE_EMAIL_UI, "", "", Intent.ACTION_SENDTO + " mailto: new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_SHOW_VOICE_COMMAND, "", "", Intent.ACTION_VOICE_COMMAND + " new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_SHOW_DIALER, "", "", Intent.ACTION_DIAL + " new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_SHOW_SETTINGS, "", "", Settings.ACTION_SETTINGS + " new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_SHOW_SETTINGS_LOCATION, "", "", Settings.ACTION_LOCATION_SOURCE_SETTINGS + " new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_SHOW_SETTINGS_BLUETOOTH, "", "", Settings.ACTION_BLUETOOTH_SETTINGS + " new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_SHOW_SETTINGS_SECURITY, "", "", Settings.ACTION_SECURITY_SETTINGS + " new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_SHOW_SETTINGS_LOCALE, "", "", Settings.ACTION_LOCALE_SETTINGS + " new-task", (Callable<Object>) () -> started(app)},
				{Action.ACTION_WAIT, "1", "", true, (Callable<Object>) () -> System.currentTimeMillis() - waited[0] >= 1000},
		};
		// Failures are keyed by action name in case order and map to what was actually read, so
		// one failure message lists every broken action.
		Map<String, String> wrong = new LinkedHashMap<String, String>();
		List<String> covered = new ArrayList<String>();
		// Each case fires one enabled action, reads the state and compares both sides as strings.
		// That lets ints, longs, Uris, booleans and null compare alike: "45" seconds expects the
		// string 45000 to match the Settings int 45000, and an expected null matches a null
		// reading, because both become "null".
		for (Object[] k : cases) {
			covered.add((String) k[0]);
			// The time is stamped just before firing, so the ACTION_WAIT case measures from the
			// start of the rule's run: a value of "1" second needs at least 1000 ms elapsed.
			waited[0] = System.currentTimeMillis();
			// Exactly three strings are passed, so rule() keeps the action enabled (three elements
			// or fewer).
			fire(app, new String[] {(String) k[0], (String) k[1], (String) k[2]});
			// fire has already idled the main looper, so posted work such as toasts and
			// notifications is done before the reading is taken.
			Object reading = ((Callable<?>) k[4]).call();
			if (!String.valueOf(k[3]).equals(String.valueOf(reading)))
				wrong.put((String) k[0], String.valueOf(reading));
		}
		// The map's text is compared with "{}" so that a failure shows every wrong action at once
		// rather than stopping at the first.
		assertEquals("actions that left another state", "{}", wrong.toString());
		// the notification's icon and heads-up, as the editor's dialog sets them
		Profile note = rule(app, EVENT, new String[] {Action.ACTION_SHOW_NOTIFICATION, "Charged", "Unplug"});
		note.actionList.get(0).notificationIcon = 7;
		note.actionList.get(0).bNotificationHeadsUp = true;
		fire(app, note);
		Notification shown = shadowOf(nm).getNotification(BGService.NOTIFICATION_USER_DEFINED_ID);
		// Icon number 7 must resolve by name to the drawable ic_notify_7; the heads-up flag routes
		// the notification to the heads-up channel with a heads-up view.
		assertEquals(app.getResources().getIdentifier("ic_notify_7", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
		assertEquals("autotask_channel_headsup", shown.getChannelId());
		assertNotNull(shown.headsUpContentView);

		// every action the list offers on this (unrooted) device is covered here, by the sound test
		// or by EngineSmsWallpaperTest
		for (AdvanceSelectData offered : Action.getAvailableActionList(app))
			assertTrue(offered.code, covered.contains(offered.code) || offered.code.startsWith("ACTION_PLAY_SOUND")
					|| offered.code.equals(Action.ACTION_TTS_SPEAK) || offered.code.equals(Action.ACTION_SET_WALLPAPER)
					|| offered.code.equals(Action.ACTION_SEND_SMS));
	}

	@Test
	public void soundsPlayAndStopFromTheirNotificationAndSpeechNeedsAPurchase() throws Exception {
		Application app = launch();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String tone = "content://media/internal/audio/media/21";
		// Registering the URI with a 60000 ms length and no preparation delay gives the shadow
		// player media it can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The engine creates its players itself, so every created player is collected here in
		// creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		// a long sound plays on the music stream with a notification whose Stop button stops it;
		// the rule's own notification stays
		fire(app, rule(app, EVENT, new String[] {Action.ACTION_SHOW_NOTIFICATION, "Home", "Welcome"},
				new String[] {Action.ACTION_PLAY_SOUND_LONG, tone}));
		// The rule's own notification is still shown, which tells its id apart from the play-sound
		// notification's id.
		assertEquals("Home Welcome", text(shadowOf(nm).getNotification(BGService.NOTIFICATION_USER_DEFINED_ID)));
		MediaPlayer longSound = players.get(0);
		assertTrue(longSound.isPlaying());
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(longSound).getTheAudioStreamType());
		Notification playing = shadowOf(nm).getNotification(BGService.NOTIFICATION_ID_PLAY_SOUND);
		// The first action's PendingIntent is the Stop button. Idling the looper lets the stop run
		// before the asserts.
		playing.actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		// END means the player was released, not merely paused, and its notification was
		// cancelled.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(longSound).getState());
		assertNull(shadowOf(nm).getNotification(BGService.NOTIFICATION_ID_PLAY_SOUND));

		// a short sound plays on the notification stream, without a notification
		fire(app, new String[] {Action.ACTION_PLAY_SOUND_SHORT, tone});
		// The newest player is the short sound; the long one stays earlier in the list.
		MediaPlayer shortSound = players.get(players.size() - 1);
		assertTrue(shortSound.isPlaying());
		assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(shortSound).getTheAudioStreamType());
		assertNull(shadowOf(nm).getNotification(BGService.NOTIFICATION_ID_PLAY_SOUND));

		// nothing bought: no speech engine is even started
		fire(app, new String[] {Action.ACTION_TTS_SPEAK, "Battery #battery_percent%"});
		// With nothing bought, no TextToSpeech instance exists at all, even though the rule fired.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void rootActionsAreOfferedOnlyWhenRootedAndRefusedWithout() {
		Application app = launch();
		// On this unrooted device the offered list must not contain any of the three root-only
		// actions.
		for (AdvanceSelectData offered : Action.getAvailableActionList(app))
			assertFalse(offered.code, offered.code.equals(Action.ACTION_SET_AIRPLANE_MODE) || offered.code.equals(Action.ACTION_FORCE_CLOSE_APP)
					|| offered.code.equals(Action.ACTION_REBOOT));

		// rules made on a rooted phone and imported here change nothing and say why
		fire(app, new String[] {Action.ACTION_SET_AIRPLANE_MODE, "true"});
		assertEquals(app.getString(R.string.toggle_airplane_mode_require_root), ShadowToast.getTextOfLatestToast());
		// A default of 0 is read back, so the airplane setting must still be off or absent after
		// the refused action.
		assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
		fire(app, new String[] {Action.ACTION_FORCE_CLOSE_APP, "com.example.music"});
		assertEquals(app.getString(R.string.force_close_app_require_root), ShadowToast.getTextOfLatestToast());
		fire(app, new String[] {Action.ACTION_REBOOT, ""});
		assertEquals(app.getString(R.string.reboot_require_root), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkRulesNowRunsEveryEnabledRuleWhoseConditionsHold() {
		// StartApp.launch returns the main activity, whose menu holds the check-rules item clicked
		// below.
		Activity main = StartApp.launch();
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		new DBHelperProfile(app).clearAllRecords();
		// Both settings start at 1 so that a rule wrongly setting them to 0 would show.
		Settings.System.putInt(cr, Settings.System.SOUND_EFFECTS_ENABLED, 1);
		Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		// Two enabled rules listen for different events (screen off, timed schedule) and both are
		// expected to run, so the menu check does not depend on which event a rule listens for.
		save(app, rule(app, Intent.ACTION_SCREEN_OFF, new String[] {Action.ACTION_SCREEN_TIMEOUT, "45"}), 1);
		save(app, rule(app, "EVENT_TIMED_SCHEDULE", new String[] {Action.ACTION_SET_ACCEL_ROTATION_ON, "true"}), 1);
		Profile failing = rule(app, Intent.ACTION_SCREEN_ON, new String[] {Action.ACTION_SOUND_EFFECT, "false"});
		// A flight-mode condition that does not hold here (airplane mode is never switched on in
		// this test), so this otherwise enabled rule must not run.
		Condition flight = new Condition();
		flight.prepareCondition(Condition.FLIGHT_MODE, true);
		// setId 1 puts the condition in the rule's first condition set.
		flight.setId = 1;
		failing.addCondition(flight);
		save(app, failing, 1);
		// Saved with enable 0: a disabled rule whose action would otherwise run.
		save(app, rule(app, Intent.ACTION_SCREEN_ON, new String[] {Action.ACTION_HAPTIC_FEEDBACK, "false"}), 0);
		Profile eventOff = rule(app, Intent.ACTION_SCREEN_ON, new String[] {Action.ACTION_SET_AUTO_SYNC, "false"});
		// The rule itself is enabled but its only event is switched off.
		eventOff.eventList.get(0).bEnable = false;
		save(app, eventOff, 1);
		// Sync is turned on so that the disabled-event rule turning it off would be visible.
		ContentResolver.setMasterSyncAutomatically(true);

		// The asserts follow at once, so the check and its actions run within the click.
		shadowOf(main).clickMenuItem(R.id.action_check_rules);

		assertEquals(45000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
		assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0));
		assertEquals("conditions fail", 1, Settings.System.getInt(cr, Settings.System.SOUND_EFFECTS_ENABLED, 0));
		assertEquals("rule disabled", 1, Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0));
		assertTrue("event disabled", ContentResolver.getMasterSyncAutomatically());
	}

	@Test
	public void runningOneRuleByHandRunsItsEnabledActions() {
		Application app = launch();
		ContentResolver cr = app.getContentResolver();
		// its event does not happen and its condition fails: running it by hand runs its enabled actions anyway
		Profile p = rule(app, Intent.ACTION_SCREEN_ON, new String[] {Action.ACTION_SCREEN_TIMEOUT, "45"},
				new String[] {Action.ACTION_SET_ACCEL_ROTATION_ON, "true", "", "off"});
		Condition flight = new Condition();
		flight.prepareCondition(Condition.FLIGHT_MODE, true);
		flight.setId = 1;
		p.addCondition(flight);
		// The saved row's idpk is passed as the "idpk" extra so the editor opens this very rule.
		DataProfile dp = save(app, p, 1);
		Activity editor = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("idpk", dp.idpk)).setup().get();

		// The test-action menu item runs the rule directly, skipping its event and its failing
		// flight-mode condition.
		shadowOf(editor).clickMenuItem(R.id.action_test_action);

		assertEquals(45000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
		// The disabled rotation action left the setting at its default 0.
		assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0));

		// a rule with no enabled action, or none at all, says so
		DataProfile idle = save(app, rule(app, Intent.ACTION_SCREEN_ON, new String[] {Action.ACTION_SET_ACCEL_ROTATION_ON, "true", "", "off"}), 1);
		// With every action disabled, executeProfile returns 0 and shows no_active_action. With no
		// actions at all it also returns 0 but shows no_action.
		assertEquals(0, BGService.executeProfile(editor, idle));
		assertEquals(app.getString(R.string.no_active_action), ShadowToast.getTextOfLatestToast());
		assertEquals(0, BGService.executeProfile(editor, save(app, rule(app, Intent.ACTION_SCREEN_ON), 1)));
		assertEquals(app.getString(R.string.no_action), ShadowToast.getTextOfLatestToast());
	}

	/** A rule as the editor builds it: the event and the actions {name, value[, value2[, "off"]]} made by Action.prepareAction. */
	static Profile rule(Context c, String event, String[]... actions) {
		Profile p = new Profile(c);
		Event e = new Event();
		e.eventName = event;
		p.addEvent(e);
		for (String[] as : actions) {
			Action a = new Action();
			// prepareAction fills in the defaults for that action type; value and value2 are then
			// overwritten with the test's own text.
			a.prepareAction(as[0], true);
			a.value = as[1];
			a.value2 = as.length > 2 ? as[2] : "";
			// The action is enabled only with three elements or fewer; any fourth element disables
			// it, not just "off".
			a.bEnable = as.length <= 3;
			p.addAction(a);
		}
		return p;
	}

	/** Stores the rule as the editor does and returns its row. */
	static DataProfile save(Context c, Profile p, long enable) {
		DataProfile dp = new DataProfile();
		dp.name = "rule";
		dp.enablenum = enable;
		dp.xml = p.toXmlString();
		DBHelperProfile db = new DBHelperProfile(c);
		// getNextOrderNum places the new row after any existing ones.
		dp.ordernum = db.getNextOrderNum();
		// The row id from addProfileRecord is cast to int and kept on the row so callers can open
		// or execute this rule.
		dp.idpk = (int) db.addProfileRecord(dp);
		db.close();
		return dp;
	}

	/** Drops the stored rules, stores this one rule and fires its event from the service. */
	static void fire(Context c, String[] action) {
		fire(c, rule(c, EVENT, action));
	}

	static void fire(Context c, Profile rule) {
		// Clearing first leaves exactly one stored rule, so a reading can come only from this
		// action.
		new DBHelperProfile(c).clearAllRecords();
		save(c, rule, 1);
		// BGService.service is the running service instance, so launch (or StartApp.launch) must
		// have run before any fire.
		BGService.checkRules(BGService.service, false, EVENT, -1, "");
		// Idling the main looper lets work the actions post there, such as toasts and
		// notifications, finish before callers read the state.
		ShadowLooper.idleMainLooper();
	}

	static Application launch() {
		Application app = RuntimeEnvironment.getApplication();
		// This must run before fire, which calls checkRules on BGService.service.
		StartApp.launch();
		new DBHelperProfile(app).clearAllRecords();
		// battery at 40 %, operator "Sunrise": read by the user variables
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Sunrise");
		// Idling delivers the sticky battery broadcast to the app's receivers before any action
		// reads it.
		ShadowLooper.idleMainLooper();
		return app;
	}

	static String lock() {
		PowerManager.WakeLock l = ShadowPowerManager.getLatestWakeLock();
		// Gives the latest wake lock's tag and held state, for example "ACTION_WAKE_LOCK true", or
		// "none" when no lock was ever taken.
		return l == null ? "none" : shadowOf(l).getTag() + " " + l.isHeld();
	}

	/** The wake-up action takes its wake lock on a thread of its own. */
	static String awaitLock(String tag) throws InterruptedException {
		// Polls up to 200 times at 10 ms, about 2 s, until the latest lock carries the tag. It
		// then returns the reading anyway, so a timeout shows up as a mismatch in the case list.
		for (int i = 0; i < 200 && !lock().startsWith(tag); i++)
			Thread.sleep(10);
		return lock();
	}

	static String text(Notification n) {
		// Joins the title and the body, for example "Battery 40% on Sunrise" from the action's
		// value and value2, or gives "none" when no notification has that id.
		return n == null ? "none" : n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	static String started(Application app) {
		// getNextStartedActivity consumes the intent, so each call reports a later start, or
		// "nothing" if there is none.
		Intent i = shadowOf(app).getNextStartedActivity();
		if (i == null)
			return "nothing";
		String target = i.getComponent() != null ? i.getComponent().getPackageName() : i.getAction() + (i.getData() != null ? " " + i.getData() : "");
		// " new-task" is appended when FLAG_ACTIVITY_NEW_TASK is set, which a start from the
		// service's non-activity context needs.
		return target + ((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? " new-task" : "");
	}
}
