/*
 * Robolectric tests of the rule list. Each test stores rules straight into the profile database,
 * launches the app through StartApp, and drives the list the way a user would: synthetic touches,
 * drags, the row popup menu, dialogs and the master switch. They then check the stored rows, the
 * drawn row texts and icons, and the alarms, shortcuts, toasts and ongoing notification that
 * follow. The helpers split into writers and readers of the database, view helpers that wait for
 * layout before touching rows, and readers of Robolectric shadows. Every test stores its rules
 * before calling StartApp.launch, so the first drawing of the list already shows them.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rule list of MainActivity (ProfileListFragment): its rows, the row menu and the master
 * switch, run from the launched app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RuleListTest {

	/**
	 * A daily 07:30 event with id 11; dayAlarmSet(11) later finds its alarm by this id used as the
	 * request code.
	 */
	private static final String TIME_EVENT = "<event eventName=\"EVENT_TIMED_SCHEDULE\" enable=\"1\" hour=\"7\" minute=\"30\" id=\"11\"/>";

	/** Each test is a new process: the sandbox keeps the statics that hold the last test's services. */
	@Before
	public void freshProcess() {
		StartApp.freshProcess();
		// In the app the service has listed the events (the rows' icons) long before the rule
		// list is drawn; StartApp brings the service up only after a first, slow start has drawn it.
		BGService.prepareAvailableEvent(app());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores a rule as the app does and returns its id. */
	private static int addRule(String name, String events, String conditions, String actions, int enable) {
		// Rules added to an empty table get ordernum 10, 20, 30, 40 in turn, because the number is
		// ten times the count after this insert; the drag test's expected 31 depends on that
		// spacing.
		DBHelperProfile db = new DBHelperProfile(app());
		DataProfile dp = new DataProfile();
		dp.name = name;
		dp.enablenum = enable;
		dp.ordernum = 10 * (db.getProfileCount() + 1);
		dp.uuid = UUID.randomUUID().toString();
		// The fragments are pasted in unescaped, so callers must pass well-formed XML; empty
		// strings give empty events, conditions or actions sections.
		dp.xml = "<profile type=\"event\" version=\"1\"><events>" + events + "</events><conditions satisfy=\"and\">"
				+ conditions + "</conditions><actions>" + actions + "</actions></profile>";
		int id = (int) db.addProfileRecord(dp);
		db.close();
		return id;
	}

	/**
	 * Builds an enabled, self-closing event element; attrs is inserted raw, so an empty string
	 * leaves only a trailing space.
	 */
	private static String event(String name, String attrs) {
		return "<event eventName=\"" + name + "\" enable=\"1\" " + attrs + "/>";
	}

	/**
	 * An enabled toast action; tests disable it by replacing enable="1" with enable="0".
	 */
	private static String toast(String msg) {
		return "<action name=\"ACTION_TOAST_MESSAGE\" value=\"" + msg + "\" enable=\"1\"/>";
	}

	/**
	 * Tests treat the order of this list as the list's on-screen order, so names() after a drag
	 * reads the new order.
	 */
	private static List<DataProfile> stored() {
		DBHelperProfile db = new DBHelperProfile(app());
		List<DataProfile> all = db.getAllProfile();
		db.close();
		return all;
	}

	/**
	 * Disabled rules are marked (off), and an unnamed rule gives an empty entry: "" enabled plus
	 * "Morning" enabled gives ";Morning;".
	 */
	private static String names() {
		StringBuilder sb = new StringBuilder();
		for (DataProfile dp : stored())
			sb.append(dp.name).append(dp.enablenum == 1 ? "" : "(off)").append(';');
		return sb.toString();
	}

	/**
	 * Returns the first attached ProfileListFragment, or null when MainActivity shows none.
	 */
	private static ProfileListFragment list(MainActivity activity) {
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof ProfileListFragment)
				return (ProfileListFragment) f;
		return null;
	}

	/** The shown row of rule position i, after the list has been laid out again. */
	private static View row(ProfileListFragment list, int i) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// Maps a rule position to a child index: with one header and the first visible position 0,
		// rule 1 is child 2; rows scrolled out of view are not children.
		return list.lvProfile.getChildAt(i + list.lvProfile.getHeaderViewsCount() - list.lvProfile.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		TextView tv = (TextView) row.findViewById(id);
		// A hidden field counts as empty, so an assertion against "" passes whether the view is
		// hidden or shows no text.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	private static int iconOf(View row) {
		// The resource id the icon drawable was inflated from, comparable with R.drawable
		// constants.
		return shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
	}

	/** A finger tap on view, through the activity as the screen delivers it. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre of the view in window coordinates, where the activity expects touch
		// positions.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		android.app.Activity activity = (android.app.Activity) view.getContext();
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Dispatching through the activity sends the touch through the whole view tree, so
		// hit-testing and the list's own click handling run, unlike performClick.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A second of main-looper time lets the click's posted work, such as starting an activity,
		// finish before assertions.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Drags rule from by its handle onto the row of rule to and lets go, as a finger does. */
	private static void drag(ProfileListFragment list, int from, int to) {
		View handle = row(list, from).findViewById(R.id.ivSort), target = row(list, to);
		int[] h = new int[2], r = new int[2];
		handle.getLocationOnScreen(h);
		target.getLocationOnScreen(r);
		float x = h[0] + handle.getWidth() / 2f, y = h[1] + handle.getHeight() / 2f;
		// The drop point lies 80% down the target row when moving down and 20% down when moving
		// up, so it is well past that row's midpoint either way.
		float ty = r[1] + target.getHeight() * (to > from ? 0.8f : 0.2f);
		View root = list.getActivity().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten MOVE events 20 ms apart carry the finger in equal steps along a straight vertical
		// line, and the UP follows at 220 ms on the target.
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (ty - y) * i / 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, ty, 0));
		// The drop animation reposts itself until its time is up, so the clock moves on between steps.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs tasks only while one is already due; each 10 ms sleep advances the paused clock so
		// the next animation frame comes due. The loop stops after 100 rounds.
		for (int i = 0; i < 100 && main.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
			SystemClock.sleep(10);
			main.runOneTask();
		}
		ShadowLooper.idleMainLooper();
	}

	/** Opens the ⋮ menu of row i and picks item id; false when the item is disabled. */
	private static boolean menu(ProfileListFragment list, int i, int id) {
		row(list, i).findViewById(R.id.ivMore).performClick();
		// The fragment keeps the popup it just showed in its popupMenu field, read here by
		// reflection.
		PopupMenu popup = ReflectionHelpers.getField(list, "popupMenu");
		boolean picked = popup.getMenu().performIdentifierAction(id, 0);
		ShadowLooper.idleMainLooper();
		return picked;
	}

	private static AlertDialog dialog() {
		// The newest dialog shown by any activity, which is the one the last menu pick opened.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dialog) {
		// Idling after the click lets the dialog's handler and the list refresh finish before the
		// next check.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Whether the day alarm (AlarmReceiver) of event eventId is set. */
	private static boolean dayAlarmSet(int eventId) {
		return alarmSet(AlarmReceiver.class, eventId);
	}

	/** Whether an alarm to receiver with request code eventId is set. */
	private static boolean alarmSet(Class<?> receiver, int eventId) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms set without a PendingIntent are skipped. A match needs both the request code
			// and the receiver class, because time and periodic events use different receivers.
			if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == eventId
					&& receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return true;
		}
		return false;
	}

	/** The latest app screen that activity opened (newest first), skipping permission requests. */
	private static ShadowActivity.IntentForResult opened(android.app.Activity activity) {
		ShadowActivity.IntentForResult next, latest = null;
		// Drains the whole queue of started activities, so a second call returns null until
		// something new starts; tests use this to clear earlier starts. Only intents with an
		// explicit component are kept.
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
			if (latest == null && next.intent.getComponent() != null)
				latest = next;
		return latest;
	}

	private static EditText editText(View view) {
		// A depth-first search for the first EditText, used on the rename dialog whose field has
		// no known id; it returns null when there is none.
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The title of the ongoing notification: "On" or "Off". */
	private static String ongoingTitle() {
		NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(BGService.NOTIFICATION_ID);
		// Null when nothing has been posted under BGService.NOTIFICATION_ID.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/**
	 * The host plugs a headset in, once the receivers' start-up window (real time: 3 s after the
	 * service starts, 2 s after receivers are registered) has passed; true when the rule's toast showed.
	 */
	private static boolean plugFires() throws InterruptedException {
		// Both start-up times are wall-clock milliseconds, so the wait uses Thread.sleep and real
		// time rather than the looper clock. A 100 ms margin is added after the later of the two
		// limits.
		long ready = Math.max(BGService.serviceStartTimeLong + 3000, BGService.lastRegisterReceivers4SchedulerTime + 2000);
		Thread.sleep(Math.max(0, ready - System.currentTimeMillis() + 100));
		// Resetting first keeps a toast from an earlier run of the rule from counting as this one.
		ShadowToast.reset();
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return "plugged".equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsShowRulesTapOpensEditorDragReorders() {
		int morning = addRule("Morning", TIME_EVENT, "", toast("hi"), 1);
		addRule("", event(FakeIntent.EVENT_INCOMING_CALL_RECEIVED, "phoneNumber=\"555\""), "", "", 1);
		// Launched only after both rules are stored, so the first drawing lists them.
		MainActivity activity = (MainActivity) StartApp.launch();
		ProfileListFragment list = list(activity);

		// Moving Morning below the unnamed call rule makes the call rule row 0 and Morning row 1
		// in everything that follows.
		drag(list, 0, 1);
		assertEquals(";Morning;", names());

		View call = row(list, 0), time = row(list, 1);
		assertEquals("Morning", text(time, R.id.tvProfileName));
		assertEquals("Time = 07:30", text(time, R.id.tvEventName));
		assertEquals(R.drawable.ic_event_group_time, iconOf(time));
		assertEquals("", text(time, R.id.tvActionDesc) + text(time, R.id.tvPermission));
		assertEquals("", text(call, R.id.tvProfileName));
		assertEquals("Incoming call ringing = 555", text(call, R.id.tvEventName));
		assertEquals(R.drawable.ic_event_group_phone_call, iconOf(call));
		assertEquals("No action defined", text(call, R.id.tvActionDesc));
		assertEquals("Permission required: Phone", text(call, R.id.tvPermission));

		tap(time);
		ShadowActivity.IntentForResult editor = opened(activity);
		assertEquals(ProfileActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(morning, editor.intent.getIntExtra("idpk", -1));
		assertEquals(MainActivity.REQUEST_EDIT_EVENT_TASK, editor.requestCode);
		// The editor saves a new name and returns: the list shows it.
		DBHelperProfile db = new DBHelperProfile(app());
		DataProfile edited = db.getProfile(morning);
		edited.name = "Evening";
		db.updateProfileRecord(edited);
		db.close();
		shadowOf(activity).receiveResult(editor.intent, android.app.Activity.RESULT_OK, null);
		assertEquals("Evening", text(row(list, 1), R.id.tvProfileName));
	}

	@Test
	public void rowMenuEditsRenamesTogglesRunsChecksDuplicatesShortcutsAndDeletes() {
		// A battery level above 101 can never hold, so the condition check must report a failure.
		int id = addRule("Morning", TIME_EVENT,
				"<condition name=\"batteryPercent\" value=\"101\" op=\"&gt;\" setId=\"1\" setSatisfy=\"and\" enable=\"1\"/>", toast("hi"), 1);
		MainActivity activity = (MainActivity) StartApp.launch();
		ProfileListFragment list = list(activity);

		assertTrue(menu(list, 0, R.id.action_edit));
		assertEquals(id, opened(activity).intent.getIntExtra("idpk", -1));

		menu(list, 0, R.id.action_rename);
		editText(dialog().getWindow().getDecorView()).setText("Wake");
		ok(dialog());
		assertEquals("Wake;", names());
		assertEquals("Wake", text(row(list, 0), R.id.tvProfileName));

		assertTrue(dayAlarmSet(11));
		// Turning the rule off must cancel its 07:30 alarm, and turning it on again must set it
		// anew.
		menu(list, 0, R.id.action_toggle);
		assertEquals("Wake(off);", names());
		assertFalse(dayAlarmSet(11));
		menu(list, 0, R.id.action_toggle);
		assertEquals("Wake;", names());
		assertTrue(dayAlarmSet(11));

		menu(list, 0, R.id.action_execute);
		assertEquals("hi", ShadowToast.getTextOfLatestToast());

		menu(list, 0, R.id.action_check_condition);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(BGService.symFail));

		assertTrue(menu(list, 0, R.id.action_duplicate_rule));
		assertEquals("Wake;Wake;", names());
		// The two copies share a name, so the original is found by its stored id, and its index is
		// used below to delete it.
		int original = stored().get(0).idpk == id ? 0 : 1; // the copy keeps the original's place
		Profile copy = new Profile(app());
		copy.fromXmlString(stored().get(1 - original).xml);
		// The copy receives a new event id, so deleting the original later must clear only alarm
		// 11.
		assertNotEquals(11, copy.eventList.get(0).id);
		assertEquals("hi", copy.actionList.get(0).value);
		assertNotEquals(stored().get(0).uuid, stored().get(1).uuid);

		menu(list, 0, R.id.action_add_shortcut);
		ok(dialog());
		List<ShortcutInfo> pinned = app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("Wake", pinned.get(0).getShortLabel().toString());
		ShadowToast.reset();
		// Starting ActionShortcut with the pinned shortcut's intent must run the rule's actions,
		// shown by its toast.
		Robolectric.buildActivity(ActionShortcut.class, pinned.get(0).getIntent()).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("hi", ShadowToast.getTextOfLatestToast());

		menu(list, 0, R.id.action_remove_shortcut);
		// ShadowShortcutManager keeps pinned shortcuts in a static map, read directly to confirm
		// the removal emptied it.
		java.util.Map<?, ?> active = ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowShortcutManager.class, "activePinnedShortcuts");
		assertTrue(active.isEmpty());

		menu(list, original, R.id.action_delete);
		ok(dialog());
		assertEquals("Wake;", names());
		// Alarm 11 belonged only to the original; the remaining copy's event has a different id.
		assertFalse(dayAlarmSet(11));
		assertNotEquals(id, stored().get(0).idpk);
	}

	@Test
	public void masterSwitchTurnsTheRuleBotOffAndOn() throws Exception {
		addRule("Morning", TIME_EVENT, "", toast("hi"), 1);
		addRule("Plug", event(Intent.ACTION_HEADSET_PLUG, ""), "", toast("plugged"), 1);
		MainActivity activity = (MainActivity) StartApp.launch();
		// Five seconds of looper time let the service finish starting and set its alarms before
		// the first checks.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		View master = activity.findViewById(R.id.switchIndicator);
		TextView indicator = (TextView) activity.findViewById(R.id.tvIndicator);
		assertTrue(dayAlarmSet(11));
		assertTrue(plugFires());

		// Switching off must clear the preference, hide the add menu, retitle the notification,
		// cancel alarms and stop event receivers, all checked below.
		tap(master);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(PrefsUtil.bIndicator);
		assertEquals("Disable", indicator.getText().toString());
		assertEquals(View.GONE, activity.fabMenu.getVisibility());
		assertEquals("Off", ongoingTitle());
		assertFalse(dayAlarmSet(11));
		assertFalse(plugFires());

		tap(master);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(PrefsUtil.bIndicator);
		// Both stored rules are enabled, so the count reads 2 of 2 once the switch is back on.
		assertEquals("Enable (2/2)", indicator.getText().toString());
		assertEquals(View.VISIBLE, activity.fabMenu.getVisibility());
		assertEquals("On", ongoingTitle());
		assertTrue(dayAlarmSet(11));
		assertTrue(plugFires());
	}

	/**
	 * True when a span of the given kind covers the whole first occurrence of part; a colour span
	 * counts only with the 0xFFF44336 colour.
	 */
	private static boolean hasSpan(View row, String part, Class<?> kind) {
		android.text.Spanned text = (android.text.Spanned) ((TextView) row.findViewById(R.id.tvEventName)).getText();
		int at = text.toString().indexOf(part);
		for (Object span : text.getSpans(at, at + part.length(), kind))
			if (text.getSpanStart(span) <= at && text.getSpanEnd(span) >= at + part.length()
					&& (!(span instanceof android.text.style.ForegroundColorSpan)
							|| ((android.text.style.ForegroundColorSpan) span).getForegroundColor() == 0xFFF44336))
				return true;
		return false;
	}

	@Test
	public void rowsMarkWhatARuleLacks() {
		addRule("Empty", "", "", "", 0);
		// The place event has an empty placeUUID, and the second event is the time event switched
		// off, which is drawn struck through.
		addRule("Place", event(FakeIntent.EVENT_LOCATION_PROXIMITY_ALERT, "placeUUID=\"\"") + TIME_EVENT.replace("enable=\"1\"", "enable=\"0\""), "", toast("x"), 1);
		// Every element of this rule is missing a required value, so the event, condition and
		// action lines each show their missing-value text.
		addRule("Bt", event(FakeIntent.EVENT_ACTION_ACL_CONNECTED, "btDeviceName=\"\"") + event("EVENT_REPETITIVE_TASK", "periodicMinuteNum=\"15\" id=\"12\""),
				"<condition name=\"wifiName\" value=\"\" op=\"=\" setId=\"1\" setSatisfy=\"and\" enable=\"1\"/>",
				"<action name=\"ACTION_SEND_SMS\" value=\"0000000000\" enable=\"1\"/><action name=\"ACTION_SET_DND\" value=\"1\" enable=\"1\"/>", 1);
		ProfileListFragment list = list((MainActivity) StartApp.launch());

		View empty = row(list, 0), place = row(list, 1), bt = row(list, 2);
		assertEquals("Arriving at a place = No place selected\nTime", text(place, R.id.tvEventName));
		assertTrue(hasSpan(place, "No place selected", android.text.style.ForegroundColorSpan.class));
		assertTrue(hasSpan(place, "Time", android.text.style.StrikethroughSpan.class));
		assertEquals(R.drawable.ic_event_group_location, iconOf(place));
		assertEquals("Permission required: Location in the background", text(place, R.id.tvPermission));
		assertEquals("Place detection needs location services and a network connection.", text(place, R.id.tvGeoDesc));
		// The place-detection note appears only on rows with a place event.
		assertEquals("", text(bt, R.id.tvGeoDesc));

		assertEquals("Bluetooth device connected = No device name entered\nRepeat = Every 15 minutes", text(bt, R.id.tvEventName));
		assertTrue(hasSpan(bt, "No device name entered", android.text.style.ForegroundColorSpan.class));
		assertEquals("No Wi-Fi name set", text(bt, R.id.tvConditionDesc));
		assertEquals("No phone number entered", text(bt, R.id.tvActionDesc));
		assertEquals("Permission required: Do Not Disturb access", text(bt, R.id.tvPermission));

		assertEquals("No event defined", text(empty, R.id.tvEventName));
		assertEquals("No action defined", text(empty, R.id.tvActionDesc));
		assertEquals(R.drawable.ic_event_group_unknown, iconOf(empty));
		// A disabled rule's row uses BGService.disableRowColor, while an enabled one stays
		// transparent.
		assertEquals(BGService.disableRowColor, ((android.graphics.drawable.ColorDrawable) empty.findViewById(R.id.mainRowHolder).getBackground()).getColor());
		assertEquals(android.graphics.Color.TRANSPARENT, ((android.graphics.drawable.ColorDrawable) bt.findViewById(R.id.mainRowHolder).getBackground()).getColor());
	}

	@Test
	public void draggingUpOrDownRenumbersOnlyWhatItMust() {
		for (String name : new String[] { "A", "B", "C", "D" })
			addRule(name, TIME_EVENT, "", toast(name), 1);
		ProfileListFragment list = list((MainActivity) StartApp.launch());

		// A starts at 10 and lands between C at 30 and D at 40, so it takes 31 and no other row
		// changes.
		drag(list, 0, 2); // down into the gap between C (30) and D (40)
		assertEquals("B;C;A;D;", names());
		assertEquals(31, stored().get(2).ordernum);
		drag(list, 3, 0); // up: D takes B's number and the rest move one on
		assertEquals("D;B;C;A;", names());
		// B and D are now next to each other with no free number between them, so moving down must
		// renumber the rows below.
		drag(list, 0, 1); // down with no gap after B: the rows below are renumbered
		assertEquals("B;D;C;A;", names());
		// The drawn row must follow the new order as well as the database.
		assertEquals("B", ((TextView) row(list, 0).findViewById(R.id.tvProfileName)).getText().toString());
	}

	@Test
	public void rowMenuOffersOnlyWhatTheRuleAllowsAndNothingWhileTheBotIsOff() {
		// Rule Two has two events and no action; for it, every item checked below must refuse the
		// pick.
		addRule("Two", TIME_EVENT + event("EVENT_REPETITIVE_TASK", "periodicMinuteNum=\"15\" id=\"12\""), "", "", 1);
		addRule("Plug", event(Intent.ACTION_HEADSET_PLUG, ""), "", toast("x"), 1);
		addRule("Repeat", event("EVENT_REPETITIVE_TASK", "periodicMinuteNum=\"15\" id=\"13\""), "", toast("x"), 1);
		MainActivity activity = (MainActivity) StartApp.launch();
		ProfileListFragment list = list(activity);

		for (int id : new int[] { R.id.action_duplicate_rule, R.id.action_execute, R.id.action_add_shortcut, R.id.action_check_condition })
			assertFalse(menu(list, 0, id));
		assertFalse(menu(list, 1, R.id.action_duplicate_rule));
		assertTrue(menu(list, 2, R.id.action_duplicate_rule));
		// Only the Repeat rule was duplicated, giving three stored rules plus its copy.
		assertEquals(4, stored().size());

		tap(activity.findViewById(R.id.switchIndicator));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// With the bot off, the row's menu icon is hidden though it keeps its space.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.ivMore).getVisibility());
		// Clears the queue of started activities so the check below sees only what the row tap
		// starts.
		opened(activity);
		tap(row(list, 0));
		assertEquals(null, opened(activity));
	}

	@Test
	public void runNowAndTheShortcutSayWhenThereIsNothingToRun() {
		// The only action is disabled, so running the rule has nothing to do.
		int id = addRule("Quiet", TIME_EVENT, "", toast("x").replace("enable=\"1\"", "enable=\"0\""), 1);
		ProfileListFragment list = list((MainActivity) StartApp.launch());

		menu(list, 0, R.id.action_execute);
		assertEquals("No enabled action", ShadowToast.getTextOfLatestToast());

		menu(list, 0, R.id.action_add_shortcut);
		ok(dialog());
		// The shortcut's intent is kept in hand so it can be launched after its rule is deleted.
		Intent shortcut = app().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
		menu(list, 0, R.id.action_delete);
		ok(dialog());
		Robolectric.buildActivity(ActionShortcut.class, shortcut).setup();
		assertEquals("This rule no longer exists.", ShadowToast.getTextOfLatestToast());
		// The intent still carries the deleted rule's id, which is why ActionShortcut reports that
		// the rule is gone.
		assertEquals(id, shortcut.getIntExtra("idpk", -1));
	}

	@Test
	public void deletingARepeatingRuleStopsItsAlarm() {
		addRule("Repeat", event("EVENT_REPETITIVE_TASK", "periodicMinuteNum=\"15\" id=\"13\""), "", toast("x"), 1);
		ProfileListFragment list = list((MainActivity) StartApp.launch());
		// The periodic alarm uses the event id 13 as its request code and goes to
		// PeriodicAlarmReceiver, not AlarmReceiver.
		assertTrue(alarmSet(PeriodicAlarmReceiver.class, 13));

		menu(list, 0, R.id.action_delete);
		ok(dialog());
		assertEquals("", names());
		assertFalse(alarmSet(PeriodicAlarmReceiver.class, 13));
	}
}
