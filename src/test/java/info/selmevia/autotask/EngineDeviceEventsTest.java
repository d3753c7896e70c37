/*
 * Runs device events through the rule engine under Robolectric and checks that each one runs
 * exactly the rules saved for it. Every test first stores rules as profile records and grants
 * permissions. It then brings BGService up, either through the boot broadcast or through
 * StartApp.launch, and waits out the service's start-up window with settle. After that it sends
 * broadcasts or changes shadow state inside expect, which clears the toasts, drains the main
 * looper and demands an exact toast count. Call state and the last cell reading carry over from
 * one step to the next, so the order of steps in a test matters.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Device events reach the rule engine: each broadcast (or listener callback) runs the rules
 * naming its event once. A rule "ran" when its toast action shows its text.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineDeviceEventsTest {

	/**
	 * Sender the SMS rule filters on; the "sms" step only matches because this equals the
	 * originating address inside SMS_PDU, while a rule on "+999" stays silent.
	 */
	static final String SMS_SENDER = "+31641600986";
	// An SMS-DELIVER PDU from SMS_SENDER ("How are you?").
	static final String SMS_PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

	/**
	 * Shared application that every broadcast goes through and whose permissions and shadow
	 * services the tests change.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each test is a new process: the service object a previous test left in the statics (the
	 * sandbox keeps them) must not be re-registered by the new MainActivity.
	 */
	@Before
	public void freshProcess() {
		StartApp.freshProcess();
	}

	/** Saves a rule "event -> toast" the way the rule editor does (Profile XML into DBHelperProfile). */
	static void saveRule(Event e, String toast, boolean actionEnabled) {
		Context app = RuntimeEnvironment.getApplication();
		Profile p = new Profile(app);
		p.addEvent(e);
		Action a = new Action();
		a.name = Action.ACTION_TOAST_MESSAGE;
		a.value = toast;
		a.bEnable = actionEnabled;
		p.addAction(a);
		DataProfile dp = new DataProfile();
		// Marks the profile as switched on; typenum is filled as the editor fills it.
		dp.enablenum = 1;
		dp.typenum = 1;
		// The record takes the toast text as its name, so each rule's name is the text it shows.
		dp.name = toast;
		// The whole profile, its event and its toast action, is stored as one XML string in the
		// record.
		dp.xml = p.toXmlString();
		new DBHelperProfile(app).addProfileRecord(dp);
	}

	/** param is the event's phone number or Bluetooth device name. */
	static void saveRule(String eventName, String param, String toast, boolean actionEnabled) {
		Event e = new Event();
		e.eventName = eventName;
		// Both filter fields get the same value, so this one overload serves call, SMS and
		// Bluetooth rules.
		e.phoneNumber = param;
		e.btDeviceName = param;
		saveRule(e, toast, actionEnabled);
	}

	static void saveRule(String eventName) {
		// The toast is the event name itself, so expect can name the event it awaits; an empty
		// param means no number or device filter, and the "any rings" rule shows that this matches
		// every caller.
		saveRule(eventName, "", eventName, true);
	}

	/** Lets the service's start-up window (3 s, and 2 s after registering receivers) pass. */
	static void settle() throws InterruptedException {
		// Example: a start at T and a registration at T+1500 give max(T+3000, T+3500) = T+3500.
		// The sleep is then that moment minus now plus a 100 ms margin, and max(0, …) keeps it
		// from going negative once the window has already passed.
		long ready = Math.max(BGService.serviceStartTimeLong + 3000, BGService.lastRegisterReceivers4SchedulerTime + 2000);
		Thread.sleep(Math.max(0, ready - System.currentTimeMillis() + 100));
	}

	/** Runs the host's step and checks that exactly the expected rules ran, once each. */
	static void expect(Runnable host, String... toasts) {
		// Cleared first so that toasts from earlier steps are not counted against this one.
		ShadowToast.reset();
		host.run();
		// Broadcasts and toasts are queued on the main looper; without draining it, the count
		// would see nothing.
		shadowOf(Looper.getMainLooper()).idle();
		// The count must match exactly, so an extra rule running fails the test, and calling with
		// no toasts asserts that nothing ran; the message names the last toast to show which rule
		// did run.
		assertEquals(String.join(",", toasts) + " (last toast " + ShadowToast.getTextOfLatestToast() + ")", toasts.length, ShadowToast.shownToastCount());
		for (String t : toasts)
			assertTrue(t, ShadowToast.showedToast(t));
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action));
	}

	void send(Intent intent) {
		app.sendBroadcast(intent);
	}

	Intent phoneState(String state, String number) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	Intent sms() {
		// Two hex characters per byte; for example "A5" parses to 165 and the cast stores it as
		// -91.
		byte[] pdu = new byte[SMS_PDU.length() / 2];
		for (int i = 0; i != pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(SMS_PDU.substring(2 * i, 2 * i + 2), 16);
		// One PDU in the "pdus" array, tagged with the 3gpp format.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
	}

	@Test
	public void eachDeviceEventRunsItsRulesOnce() throws Exception {
		// Events with no filter; each gets a rule whose toast is its own name, and a "#OFF" suffix
		// names the off side of a two-state event.
		String[] plain = { Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_POWER_CONNECTED,
				Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_BATTERY_LOW, "EVENT_ACTION_BATTERY_CHARGING_FULL",
				"android.intent.action.HEADSET_PLUG", "android.intent.action.HEADSET_PLUG#OFF",
				"android.intent.action.AIRPLANE_MODE", "android.intent.action.AIRPLANE_MODE#OFF",
				BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.ACTION_STATE_CHANGED + "#OFF",
				ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.CONNECTIVITY_ACTION + "#OFF",
				LocationManager.PROVIDERS_CHANGED_ACTION, LocationManager.PROVIDERS_CHANGED_ACTION + "#OFF",
				Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_INPUT_METHOD_CHANGED,
				Intent.ACTION_DREAMING_STARTED, Intent.ACTION_DREAMING_STOPPED, Intent.ACTION_SHUTDOWN,
				Intent.ACTION_BOOT_COMPLETED, "KF_EVENT_INCOMING_CALL_ANSWERED", "KF_EVENT_INCOMING_CALL_ENDED",
				"EVENT_INCOMING_CALL_MISSED", "KF_EVENT_OUTGOING_CALL_STARTED", "KF_EVENT_OUTGOING_CALL_ENDED",
				"KF_EVENT_CELL_ID_CHANGED" };
		for (String e : plain)
			saveRule(e);
		saveRule("KF_EVENT_INCOMING_CALL_RECEIVED", "555", "call from 555", true);
		saveRule("android.provider.Telephony.SMS_RECEIVED", SMS_SENDER, "sms", true);
		saveRule(BluetoothDevice.ACTION_ACL_CONNECTED, "Car", "car connected", true);
		saveRule(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Car", "car gone", true);
		// Granted before the service starts, so that it can register the phone, location, SMS and
		// Bluetooth watchers.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.BLUETOOTH_CONNECT);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers start off, so turning GPS on later is a real change.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Boot: the boot receiver starts BGService with "boot" (the host creates it), which runs
		// the boot rules; the service then watches the other events.
		expect(() -> {
			send(Intent.ACTION_BOOT_COMPLETED);
			// Delivers the boot broadcast so that its receiver has asked for the service before
			// the request is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent start = shadowOf(app).getNextStartedService();
			// Robolectric only records the start request, so the test creates the service itself
			// with that intent.
			Robolectric.buildService(BGService.class, start).create().startCommand(0, 1);
		}, Intent.ACTION_BOOT_COMPLETED);
		// Without this wait the following broadcasts would fall inside the start-up window and be
		// dropped.
		settle();

		for (String e : new String[] { Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_POWER_CONNECTED,
				Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_BATTERY_LOW, Intent.ACTION_INPUT_METHOD_CHANGED,
				Intent.ACTION_DREAMING_STARTED, Intent.ACTION_DREAMING_STOPPED, Intent.ACTION_SHUTDOWN })
			expect(() -> send(e), e);
		// A full battery with a full-status broadcast gives the charging-full event;
		// ACTION_BATTERY_CHANGED has no rule of its own.
		expect(() -> send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)),
				"EVENT_ACTION_BATTERY_CHARGING_FULL");
		// A state of 1 is plugged in and 0 is unplugged, which maps to the "#OFF" rule.
		expect(() -> send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)), "android.intent.action.HEADSET_PLUG");
		expect(() -> send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)), "android.intent.action.HEADSET_PLUG#OFF");
		for (int on = 1; on >= 0; on--) {
			final int v = on;
			expect(() -> {
				// The setting and the extra always agree, so the step holds whichever of them the
				// engine reads.
				Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, v);
				send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", v == 1));
			}, v == 1 ? "android.intent.action.AIRPLANE_MODE" : "android.intent.action.AIRPLANE_MODE#OFF");
		}
		// The adapter reports turning on, then on (and turning off, then off).
		expect(() -> {
			// Only one toast is allowed, so the TURNING_ON broadcast must run nothing and only
			// STATE_ON runs the rule.
			send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
			send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		}, BluetoothAdapter.ACTION_STATE_CHANGED);
		expect(() -> {
			send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
			send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		}, BluetoothAdapter.ACTION_STATE_CHANGED + "#OFF");
		// The address has no meaning of its own; the name "Car" is what the rules' device filter
		// compares.
		BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(car).setName("Car");
		expect(() -> send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car)), "car connected");
		expect(() -> send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car)), "car gone");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		expect(() -> {
			// A connected Wi-Fi network counts as on, and a null active network on the next step
			// counts as off.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			send(ConnectivityManager.CONNECTIVITY_ACTION);
		}, ConnectivityManager.CONNECTIVITY_ACTION);
		expect(() -> {
			shadowOf(cm).setActiveNetworkInfo(null);
			send(ConnectivityManager.CONNECTIVITY_ACTION);
		}, ConnectivityManager.CONNECTIVITY_ACTION + "#OFF");
		// Setting a provider sends PROVIDERS_CHANGED (the host's part); both start off.
		expect(() -> shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true), LocationManager.PROVIDERS_CHANGED_ACTION);
		expect(() -> shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false), LocationManager.PROVIDERS_CHANGED_ACTION + "#OFF");
		// The package broadcasts carry a package: URI as their data.
		expect(() -> send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"))), Intent.ACTION_PACKAGE_ADDED);
		expect(() -> send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game"))), Intent.ACTION_PACKAGE_REMOVED);
		expect(() -> send(sms()), "sms");
		// An answered and a missed incoming call, then an outgoing call.
		expect(() -> send(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555")), "call from 555");
		expect(() -> send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "555")), "KF_EVENT_INCOMING_CALL_ANSWERED");
		expect(() -> send(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "555")), "KF_EVENT_INCOMING_CALL_ENDED");
		expect(() -> send(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555")), "call from 555");
		expect(() -> send(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "555")), "EVENT_INCOMING_CALL_MISSED");
		expect(() -> {
			// The new-outgoing-call broadcast followed by OFFHOOK with no incoming ring gives
			// exactly one toast, "outgoing started".
			send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "777"));
			send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, ""));
		}, "KF_EVENT_OUTGOING_CALL_STARTED");
		expect(() -> send(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "")), "KF_EVENT_OUTGOING_CALL_ENDED");
		// The cell listener: the first reading only records the cell.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1, 1001);
		// This first reading is outside expect; it only primes the stored cell, here CID 1001.
		shadowOf(tm).setCellLocation(cell);
		GsmCellLocation next = new GsmCellLocation();
		next.setLacAndCid(1, 1002);
		// Moving from CID 1001 to 1002 must run the cell rule exactly once.
		expect(() -> shadowOf(tm).setCellLocation(next), "KF_EVENT_CELL_ID_CHANGED");
	}

	@Test
	public void reRegisteringKeepsOneCellListener() throws Exception {
		saveRule("KF_EVENT_CELL_ID_CHANGED");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = (MainActivity) StartApp.launch();
		// Each answer to a permission request re-registers the service's receivers.
		for (int i = 0; i != 3; i++)
			main.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					new int[] { PackageManager.PERMISSION_GRANTED });
		// The shadow keeps its listener query private, so it is reached through reflection.
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		int count = 0;
		for (Object l : (Iterable<?>) listeners.invoke(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)),
				PhoneStateListener.LISTEN_CELL_LOCATION))
			count++;
		// Three re-registrations leaving one cell-location listener means each one replaced the
		// earlier listener instead of adding to it.
		assertEquals(1, count);
	}
	@Test
	public void numbersAndDeviceNamesPickTheirRules() throws Exception {
		saveRule("KF_EVENT_INCOMING_CALL_RECEIVED", "555", "555 rings", true);
		saveRule("KF_EVENT_INCOMING_CALL_RECEIVED", "111, 777", "111 or 777 rings", true);
		saveRule("KF_EVENT_INCOMING_CALL_RECEIVED", "", "any rings", true);
		saveRule("android.provider.Telephony.SMS_RECEIVED", "+999", "sms from 999", true);
		saveRule(BluetoothDevice.ACTION_ACL_CONNECTED, "Car", "car", true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.BLUETOOTH_CONNECT);
		StartApp.launch();
		settle();

		// "777" matches the "111, 777" list and the empty filter but not "555", so exactly two
		// rules run.
		expect(() -> send(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "777")), "111 or 777 rings", "any rings");
		// Returns the phone to idle outside expect, so the steps that follow see no call in
		// progress.
		send(phoneState(TelephonyManager.EXTRA_STATE_IDLE, ""));
		// SMS_SENDER is not "+999", so no rule may run.
		expect(() -> send(sms()));
		BluetoothDevice phones = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(phones).setName("Headphones");
		// "Headphones" is not "Car", so no rule may run.
		expect(() -> send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phones)));
	}

	@Test
	public void everyActiveRuleGetsItsReceiver() throws Exception {
		// A rule whose actions are all off comes first; the next rule on the same event must run.
		saveRule("android.intent.action.HEADSET_PLUG", "", "off headset", false);
		saveRule("android.intent.action.HEADSET_PLUG", "", "headset", true);
		saveRule("android.intent.action.AIRPLANE_MODE", "", "off airplane", false);
		saveRule("android.intent.action.AIRPLANE_MODE", "", "airplane", true);
		// Bluetooth off is the only Bluetooth rule.
		saveRule(BluetoothAdapter.ACTION_STATE_CHANGED + "#OFF", "", "bluetooth off", true);
		MainActivity main = (MainActivity) StartApp.launch();
		settle();
		// Broadcasts within 2 s of (re-)registering the receivers (sticky ones arrive then) are dropped.
		main.onRequestPermissionsResult(1, new String[0], new int[0]);
		expect(() -> send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)));
		settle();

		// Only the enabled rule shows a toast; the disabled rule before it on the same event must
		// not stop it from running.
		expect(() -> send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)), "headset");
		expect(() -> {
			Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
			send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		}, "airplane");
		// A bare STATE_OFF, with no TURNING_OFF before it, is enough to run the only Bluetooth
		// rule.
		expect(() -> send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF)), "bluetooth off");
	}
}
