/*
 * Checks how conditions gate a rule. rule builds a rule's XML with one event, the given conditions
 * and a 77-second screen-timeout action. fires stores that XML in a single row, first added and
 * then updated, resets the timeout to 0, runs BGService.checkRules and reports whether the timeout
 * became 77000 ms. The device state each condition reads is set up through Robolectric shadows
 * before firing. The facing case instead sends the shutdown broadcast while a helper thread feeds
 * accelerometer readings, then checks that the sensor listener and the detector thread are both
 * gone.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Conditions gate rules: each condition type reads the device state live when an event runs
 * BGService.checkRules, and a rule runs its actions only when its condition sets hold.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineConditionsTest {

	/**
	 * The event of every rule that rule() builds, and the one fires passes to checkRules.
	 */
	static final String EVENT = Intent.ACTION_POWER_CONNECTED;

	/**
	 * The one stored row that fires reuses. JUnit makes a new instance for each test, so each test
	 * adds the row on its first call and updates it afterwards.
	 */
	private DataProfile saved;

	@Test
	public void setsAreFoldedWithinAndCombinedBetween() {
		Application app = RuntimeEnvironment.getApplication();
		StartApp.launch();
		// Airplane mode is on, so flightMode "=" "yes" holds and "=" "no" fails.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		String t = "flightMode", ne = BGService.notEqual;

		// set 1 is AND of true and false (false), set 2 is OR of false and true (true)
		String[][] sets = {{t, "=", "yes", "1", "and"}, {t, "=", "no", "1", "and"},
				{t, "=", "no", "2", "or"}, {t, ne, "no", "2", "or"}};
		// The two set results are joined by the main satisfy: AND of false and true gives false,
		// and OR gives true.
		assertEquals(false, fires(app, rule(app, "and", sets)));
		assertEquals(true, fires(app, rule(app, "or", sets)));
		// One OR set: "= no" is false and "not-equal yes" is false, so the set is false and the
		// rule does not run.
		assertEquals(false, fires(app, rule(app, "or", new String[] {t, "=", "no", "1", "or"}, new String[] {t, ne, "yes", "1", "or"})));
		// One AND set: "= yes" and "not-equal no" are both true, so the rule runs.
		assertEquals(true, fires(app, rule(app, "and", new String[] {t, "=", "yes", "1", "and"}, new String[] {t, ne, "no", "1", "and"})));
		// a disabled condition is left out, and with every condition disabled the rule runs as if it had none
		assertEquals(true, fires(app, rule(app, "and", new String[] {t, "=", "yes"}, new String[] {t, "=", "no", "1", "and", "off"})));
		assertEquals(true, fires(app, rule(app, "and", new String[] {t, "=", "no", "1", "and", "off"})));
		assertEquals(true, fires(app, rule(app, "and")));
	}

	@Test
	public void facingIsMeasuredWithTheContextOfTheEvent() throws Exception {
		// the service is not running: the shutdown broadcast reaches ShutdownReceiver from the manifest
		Application app = RuntimeEnvironment.getApplication();
		final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered so the facing detector has a sensor to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		Profile shutdown = new Profile(app);
		// The rule's XML is parsed back into a Profile so its event can be changed to
		// ACTION_SHUTDOWN; its only condition is screenFacing "=" "2" in set 1.
		shutdown.fromXmlString(rule(app, "and", new String[] {"screenFacing", "=", "2"}));
		shutdown.eventList.get(0).eventName = Intent.ACTION_SHUTDOWN;
		DBHelperProfile db = new DBHelperProfile(app);
		DataProfile dp = new DataProfile();
		dp.enablenum = 1;
		dp.xml = shutdown.toXmlString();
		// The row is stored directly. Only enablenum and xml matter for the check, so it has no
		// name or order number.
		db.addProfileRecord(dp);
		db.close();

		// the phone lies face down
		shutDownWith(app, sensors, accelerometer, -9.7f, 3);
		// prevCheckScreenFacing holds the facing the check measured; it matches the condition, so
		// the 77 s action ran.
		assertEquals(2, BGService.prevCheckScreenFacing);
		assertEquals(77000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
		// No listeners are left, so the detector unregistered from the sensor once it had a
		// verdict.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse("detector thread ended", detectorThreadAlive());

		// held at an angle: no verdict within 50 readings; the sensor and the thread are let go too
		shutDownWith(app, sensors, accelerometer, 4f, 50);
		// Without a verdict the recorded facing is 0, and cleanup happens just the same.
		assertEquals(0, BGService.prevCheckScreenFacing);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse("detector thread ended", detectorThreadAlive());
	}

	/** The phone is shut down while the accelerometer reads z for count readings. */
	static void shutDownWith(Application app, final SensorManager sensors, final Sensor accelerometer, final float z, final int count) throws Exception {
		// The feeder waits up to 500 × 10 ms for a listener, because the detector registers only
		// after the broadcast arrives. It then sends count events to every listener, and returns
		// quietly if interrupted.
		Thread lying = new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < 500 && shadowOf(sensors).getListeners().isEmpty(); i++)
					try { Thread.sleep(10); } catch (InterruptedException e) { return; }
				for (int i = 0; i < count; i++)
					shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, z}).build());
			}
		});
		lying.start();
		// The broadcast goes to the manifest receiver; idling the main looper delivers it on this
		// thread while the feeder runs alongside.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		// Joining makes sure every reading has been sent before the caller asserts.
		lying.join();
	}

	/** Whether a MotionDetector thread still runs, a second after detection. */
	static boolean detectorThreadAlive() throws InterruptedException {
		// Scans every live thread's stack for a frame whose class name starts with
		// MotionDetector's, so nested classes count too. It checks up to 100 times, 10 ms apart,
		// and returns false at the first scan that finds none; it returns true only if such a
		// frame is still present after about a second.
		for (int i = 0; i < 100; i++) {
			boolean alive = false;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement frame : stack)
					alive |= frame.getClassName().startsWith(MotionDetector.class.getName());
			if (!alive)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	/**
	 * A rule's XML as the editor builds it: the event, the conditions {name, op, value[, setId,
	 * setSatisfy[, "off"]]} made by Condition.prepareCondition, and a 77 s screen-timeout action.
	 */
	static String rule(Context c, String mainSatisfy, String[]... conditions) {
		Profile p = new Profile(c);
		Event e = new Event();
		e.eventName = EVENT;
		p.addEvent(e);
		for (String[] cs : conditions) {
			Condition cond = new Condition();
			cond.prepareCondition(cs[0], true);
			cond.op = cs[1];
			cond.value = cs[2];
			// Defaults are set 1 and "and". A sixth element of any value disables the condition,
			// not only "off".
			cond.setId = cs.length > 3 ? Integer.parseInt(cs[3]) : 1;
			cond.setSatisfy = cs.length > 4 ? cs[4] : "and";
			cond.bEnable = cs.length <= 5;
			p.addCondition(cond);
		}
		// Any main satisfy other than "or" joins the sets with AND.
		p.setConditionListMainSatisfyAnd(!"or".equals(mainSatisfy));
		Action a = new Action();
		a.prepareAction(Action.ACTION_SCREEN_TIMEOUT, true);
		// 77 seconds, which fires detects as 77000 ms.
		a.value = "77";
		p.addAction(a);
		return p.toXmlString();
	}

	@Test
	public void eachConditionTypeReadsTheLiveReading() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A US SIM country makes the batteryTempC cases compare against the Fahrenheit figure
		// given below; it is set before the app starts.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		StartApp.launch();
		String ne = BGService.notEqual;

		// battery: 40 %, 4.1 V, 31.5 °C (87 °F for a US user), charging, good, on USB
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
		// The broadcast is sticky, so the engine can read the battery state whenever it later
		// checks a condition.
		app.sendStickyBroadcast(battery);
		// network: operator, Wi-Fi "HomeNet" connected, Bluetooth, NFC, GPS on, flight mode on
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Sunrise");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(((NfcManager) app.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		// The VPN expectation comes from the host's real interfaces, so both vpnConnected cases
		// follow whether tun0 exists where the tests run.
		boolean vpn = NetworkInterface.getByName("tun0") != null;
		// system: ringer at full volume, storage 75 % used, 30 % RAM free, up 5 h, 2 more apps, unlocked, landscape
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The ring stream at its maximum makes globalVolume read 100.
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
		// 100 blocks with 25 free and 25 available leave 75 used, so storagePercent "=" "75"
		// holds.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 25, 25);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// 30 of 100 available is 30 %, so "< 50" holds and "> 30" fails.
		mem.availMem = 30;
		mem.totalMem = 100;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
		// Five hours of uptime: "> 4" holds and "> 5" fails, since the comparison is strict.
		ShadowSystemClock.advanceBy(Duration.ofHours(5));
		// The count is taken before the two packages are installed, plus 2 for them.
		int apps = app.getPackageManager().getInstalledApplications(0).size() + 2;
		for (String pkg : new String[] {"com.example.one", "com.example.two"}) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = pkg;
			pi.applicationInfo = new android.content.pm.ApplicationInfo();
			pi.applicationInfo.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(pi);
		}
		// Not in restricted input mode: the phone reads as unlocked.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		RuntimeEnvironment.setQualifiers("land");
		// The service is told of the new landscape configuration, and idling lets it handle that
		// before any condition is read.
		BGService.service.onConfigurationChanged(app.getResources().getConfiguration());
		ShadowLooper.idleMainLooper();

		// The expected time values come from the current clock. The false time case moves the hour
		// 12 ahead (20 → 8). The false weekday case takes the next day, with 7 % 7 + 1 wrapping
		// back to 1.
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
		String day = "" + now.get(Calendar.DAY_OF_MONTH), weekday = "" + now.get(Calendar.DAY_OF_WEEK);
		String month = "" + (now.get(Calendar.MONTH) + 1);
		// Daytime runs from 06:00 through exactly 18:00: 17:59 and 18:00 count, 18:01 does not.
		boolean daytime = hour >= 6 && hour < 18 || hour == 18 && minute == 0;
		// Uses the first address, or "none" when there is none; then the equality case is expected
		// to fail.
		String ip = Util.getIPAddress(true).isEmpty() ? "none" : Util.getIPAddress(true).get(0);

		Object[][] cases = {
				{"batteryPercent", "<", "50", true}, {"batteryPercent", ">", "40", false},
				{"batteryVoltage", ">", "4", true}, {"batteryVoltage", "<", "4", false},
				{"batteryTempC", "=", "87", true}, {"batteryTempC", "=", "31", false},
				{"batteryStatus", "=", "" + BatteryManager.BATTERY_STATUS_CHARGING, true}, {"batteryStatus", "=", "" + BatteryManager.BATTERY_STATUS_FULL, false},
				{"batteryHealth", "=", "" + BatteryManager.BATTERY_HEALTH_GOOD, true}, {"batteryHealth", ne, "" + BatteryManager.BATTERY_HEALTH_GOOD, false},
				{"batteryPlug", "=", "" + BatteryManager.BATTERY_PLUGGED_USB, true}, {"batteryPlug", "=", "" + BatteryManager.BATTERY_PLUGGED_AC, false},
				{"ip", "=", ip, !ip.equals("none")}, {"ip", "=", "203.0.113.77", false},
				{"operator", "=", "sunrise ", true}, {"operator", "=", "Salt", false},
				{"wifiName", "=", "homenet", true}, {"wifiName", "=", "Office", false},
				{"wifiNameNotEq", "=", "Office", true}, {"wifiNameNotEq", "=", "HomeNet", false},
				{"wifiConnection", "=", "yes", true}, {"mobileConnection", "=", "yes", false}, {"mobileConnection", ne, "yes", true},
				{"btEnabled", "=", "yes", true}, {"btEnabled", "=", "no", false},
				{"nfcEnabled", "=", "yes", true}, {"nfcEnabled", ne, "yes", false},
				{"gpsEnabled", "=", "yes", true}, {"gpsEnabled", "=", "no", false},
				{"vpnConnected", "=", "yes", vpn}, {"vpnConnected", "=", "no", !vpn},
				{"flightMode", "=", "yes", true}, {"flightMode", "=", "no", false},
				{"time", "=", hour + ":" + minute, true}, {"time", "=", ((hour + 12) % 24) + ":" + minute, false},
				{"dayOfMonth", "=", day, true}, {"dayOfMonth", ne, day, false},
				{"dayOfWeek", "=", weekday, true}, {"dayOfWeek", "=", "" + (now.get(Calendar.DAY_OF_WEEK) % 7 + 1), false},
				{"month", "=", month, true}, {"month", ">", "12", false},
				{"dayTime", "=", "yes", daytime}, {"dayTime", "=", "no", !daytime},
				{"globalVolume", "=", "100", true}, {"globalVolume", "<", "100", false},
				{"storagePercent", "=", "75", true}, {"storagePercent", "<", "50", false},
				{"availableRamPercent", "<", "50", true}, {"availableRamPercent", ">", "30", false},
				{"uptime", ">", "4", true}, {"uptime", ">", "5", false},
				{"deepSleepPercent", "<", "1", true}, {"deepSleepPercent", ">", "0", false},
				{"installAppNum", "=", "" + apps, true}, {"installAppNum", ">", "" + apps, false},
				{"phoneUnlockState", "=", "yes", true}, {"phoneUnlockState", "=", "no", false},
				{"phoneOrientation", "=", "2", true}, {"phoneOrientation", "=", "1", false},
		};
		// Every misjudged case is collected as "name op value", for example "batteryPercent < 50".
		// The expectations also show that text conditions ignore letter case and a trailing space:
		// "sunrise " matches Sunrise and "homenet" matches HomeNet.
		List<String> wrong = new ArrayList<String>();
		for (Object[] k : cases)
			if (fires(app, rule(app, "and", new String[] {(String) k[0], (String) k[1], (String) k[2]})) != (Boolean) k[3])
				wrong.add(k[0] + " " + k[1] + " " + k[2]);
		assertEquals("conditions judged wrongly", "[]", wrong.toString());
	}

	/** Saves the rule as the editor does (add once, then update), fires its event, tells whether its action ran. */
	boolean fires(Context c, String xml) {
		DBHelperProfile db = new DBHelperProfile(c);
		// The first call in a test adds the row; later calls overwrite its XML, so only one rule
		// is ever stored.
		if (saved == null) {
			saved = new DataProfile();
			saved.name = "rule";
			saved.enablenum = 1;
			saved.xml = xml;
			saved.ordernum = db.getNextOrderNum();
			saved.idpk = (int) db.addProfileRecord(saved);
		} else {
			saved.xml = xml;
			db.updateProfileRecord(saved);
		}
		db.close();
		// The timeout is reset to 0 so that only this check's action can produce 77000.
		Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		BGService.checkRules(c, false, EVENT, -1, "");
		// The rule's action sets 77 s, stored as 77000 ms, so any other value means the conditions
		// blocked the rule.
		return Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) == 77000;
	}
}
