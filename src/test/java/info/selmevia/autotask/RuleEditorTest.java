/*
 * Each screen of the editor reads its rule from the database by the idpk extra, so stored() checks
 * what was persisted, not what a screen shows. child() takes the next start-for-result off the
 * parent's queue, skipping others, and keeps the ActivityController so that back() can pause the
 * child before the parent gets RESULT_CANCELED. lastChild keeps the intent the main screen started
 * the editor with, so its result can be returned. Dialogs and pop-up menus are reached as the
 * latest shown, and idle() moves the paused clock 600 ms so the app's half-second delays fire.
 * Alarms are found by receiver class after resetAlarmManager clears BGService's cached manager.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The rule editor as the user runs it: from the main screen's add button through ProfileActivity
 * and the event, condition and action screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleEditorTest {

	@Test
	public void newRuleIsNamedToggledSavedListedAndRemoved() throws Exception {
		MainActivity main = (MainActivity) StartApp.launch();
		ProfileActivity editor = newRule(main);
		// The intent is kept before other screens start, so the main screen can get the editor's
		// result later.
		Intent opened = lastChild;

		shadowOf(editor).clickMenuItem(R.id.action_rename);
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("Morning");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(editor).clickMenuItem(R.id.action_toggle_enable);
		// While disabled, the title adds the disable string in brackets; the second toggle turns
		// the rule back on before saving.
		assertEquals("Morning (" + editor.getString(R.string.disable) + ")", editor.getTitle().toString());
		shadowOf(editor).clickMenuItem(R.id.action_toggle_enable);
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertTrue(editor.isFinishing());
		// Handing back the result makes the main screen reload its list, which now shows the saved
		// name.
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertTrue(listTexts(main).contains("Morning"));

		// Open it again from the list, give it a timed event, then remove it from its menu.
		ListView lv = (ListView) main.findViewById(R.id.lvProfile);
		// The list ends with one extra row, so the only rule sits at count - 2.
		lv.performItemClick(null, lv.getAdapter().getCount() - 2, 0);
		editor = child(main, ProfileActivity.class);
		opened = lastChild;
		EventActivity events = openEvents(editor);
		addEvent(events, "EVENT_TIMED_SCHEDULE");
		// The timed event's dialog is accepted with its defaults, which is enough to schedule an
		// alarm for AlarmReceiver.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNotNull(alarm(AlarmReceiver.class));
		back(editor, events);

		// Removing the rule also cancels its alarm, checked once the main screen has its result.
		shadowOf(editor).clickMenuItem(R.id.action_remove);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertFalse(listTexts(main).contains("Morning"));
		assertNull(alarm(AlarmReceiver.class));
	}

	@Test
	public void eventsTakeTheirParametersThroughTheirDialogs() throws Exception {
		EventActivity events = openEvents(newRule((MainActivity) StartApp.launch()));
		DragSortListView lv = (DragSortListView) events.findViewById(R.id.lvEvent);

		addEvent(events, "EVENT_REPETITIVE_TASK");
		((Spinner) find(dialog().getWindow().getDecorView(), Spinner.class)).setSelection(3);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(30 * 60 * 1000L, alarm(PeriodicAlarmReceiver.class).interval);
		addEvent(events, "EVENT_REPETITIVE_TASK");
		// A second event of the same type is refused with the duplicate message, and the list
		// keeps one.
		assertEquals(events.getString(R.string.event_duplicated), shadowOf(dialog()).getMessage().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		addEvent(events, "KF_EVENT_INCOMING_CALL_RECEIVED");
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("555 123");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The call event sits at index 1, after the repetitive event at index 0.
		assertEquals("555 123", stored(events).eventList.get(1).phoneNumber);
		tapRow(lv, 1);
		popup(R.id.action_edit);
		// Cancelling the edit dialog leaves the stored number empty, not "555 123".
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", stored(events).eventList.get(1).phoneNumber);

		tapRow(lv, 1);
		// select_event changes the type of the existing event in place; the Bluetooth dialog then
		// asks for a device name.
		popup(R.id.action_select_event);
		pick(Util.getEventText(events, "android.bluetooth.device.action.ACL_CONNECTED"));
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("Car");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Car", stored(events).eventList.get(1).btDeviceName);

		// With no place stored the picker opens at once; its result adds the place to the event.
		tapRow(lv, 1);
		popup(R.id.action_edit);
		pick(Util.getEventText(events, "EVENT_LOCATION_PROXIMITY_ALERT"));
		String home = placeFromPicker(events, "Home");
		assertEquals(home, stored(events).eventList.get(1).placeUUID);
		tapRow(lv, 1);
		popup(R.id.action_edit);
		// With a place now stored, edit shows a choice dialog; its negative button opens the
		// picker for a new place.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		String work = placeFromPicker(events, "Work");
		assertEquals(work, stored(events).eventList.get(1).placeUUID);
		tapRow(lv, 1);
		popup(R.id.action_edit);
		// The neutral button opens the place list screen for a result instead of the picker.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(LocationShowActivity.class.getName(), shadowOf(events).getNextStartedActivityForResult().intent.getComponent().getClassName());
		tapRow(lv, 1);
		popup(R.id.action_edit);
		// The first entry of the choice list is the first stored place, Home.
		dialog().getListView().performItemClick(null, 0, 0);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(home, stored(events).eventList.get(1).placeUUID);

		tapRow(lv, 1);
		popup(R.id.action_select_event);
		pick(Util.getEventText(events, "EVENT_TIMED_SCHEDULE"));
		TimePicker time = (TimePicker) find(dialog().getWindow().getDecorView(), TimePicker.class);
		// 7:30 with Monday set; the stored time is checked in minutes, 7 * 60 + 30 = 450.
		time.setHour(7);
		time.setMinute(30);
		((CheckBox) dialog().findViewById(R.id.cbMonday)).setChecked(true);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		Event timed = stored(events).eventList.get(1);
		assertEquals(7 * 60 + 30, timed.timeSchedule_hour * 60 + timed.timeSchedule_minute);
		assertTrue(timed.bTimeSchedule_Monday && !timed.bTimeSchedule_Sunday);
		Calendar at = Calendar.getInstance();
		// The next alarm for AlarmReceiver falls at 7:30 local time on some day.
		at.setTimeInMillis(alarm(AlarmReceiver.class).triggerAtTime);
		assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
	}

	@Test
	public void eventListSwitchesReordersDeletesAndHoldsTheFreeLimit() throws Exception {
		EventActivity events = openEvents(newRule((MainActivity) StartApp.launch()));
		DragSortListView lv = (DragSortListView) events.findViewById(R.id.lvEvent);
		addEvent(events, Intent.ACTION_SCREEN_ON);
		addEvent(events, Intent.ACTION_SCREEN_OFF);
		// Two events reach the free limit, so a third add shows the upgrade message with 2.
		events.findViewById(R.id.addEventlayout).performClick();
		idle();
		assertEquals(events.getString(R.string.max_multi_event_upgrade, 2), shadowOf(dialog()).getMessage().toString());

		// Moving row 0 below row 1 is saved at once, so SCREEN_ON is stored at index 1.
		lv.moveItem(0, 1);
		assertEquals(Intent.ACTION_SCREEN_ON, stored(events).eventList.get(1).eventName);
		// The list must lay out again before getChildAt(0) returns the moved row.
		idle();
		// Row 0 is now SCREEN_OFF; its switch disables it without a dialog.
		lv.getChildAt(0).findViewById(R.id.switchEnable).performClick();
		assertFalse(stored(events).eventList.get(0).bEnable);
		tapRow(lv, 0);
		popup(R.id.action_delete);
		// Delete asks first; after it only SCREEN_ON is left.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, stored(events).eventList.size());
		assertEquals(Intent.ACTION_SCREEN_ON, stored(events).eventList.get(0).eventName);
	}

	@Test
	public void conditionsAreAddedEditedGroupedTestedAndDeleted() throws Exception {
		ProfileActivity editor = newRule((MainActivity) StartApp.launch());
		// Editor row 1 is the condition row; a tap opens ConditionActivity.
		row(editor, 1).performClick();
		idle();
		ConditionActivity conditions = child(editor, ConditionActivity.class);
		ListView lv = (ListView) conditions.findViewById(R.id.lvCondition);

		// One condition of each kind of value, all added at once into one set. Each gets the last
		// operator and the last choice its dialog offers, or the typed value.
		String[][] cases = {
				{Condition.BATTERY_TEMP_C, ">", "45"}, {Condition.BATTERY_PERCENT, ">", "80"},
				{Condition.BATTERY_VOLTAGE, ">", "4.2"}, {Condition.BT_ENABLED, "!=", "no"},
				{Condition.OPERATOR, "!=", "Telco"}, {Condition.TIME, ">", "7:30"},
				{Condition.DAY_OF_WEEK, "=", "7"}, {Condition.MONTH, ">", "12"}, {Condition.DAY_OF_MONTH, ">", "31"},
				{Condition.BATTERY_STATUS, "!=", "1"}, {Condition.BATTERY_HEALTH, "!=", "1"},
				{Condition.BATTERY_PLUG, "!=", "4"}, {Condition.PHONE_SCREEN_FACING, "!=", "2"},
				{Condition.PHONE_ORIENTATION, "!=", "2"}};
		String[] texts = new String[cases.length];
		for (int i = 0; i < cases.length; i++)
			texts[i] = Util.getConditionText(conditions, cases[i][0]);
		conditions.findViewById(R.id.addConditionLayout).performClick();
		idle();
		// All texts are checked in one picker, so every condition goes into the same set.
		pick(texts);
		assertEquals(cases.length, stored(conditions).conditionList.size());
		for (String[] c : cases) {
			// Conditions are looked up by name, since the stored order need not follow the cases
			// array.
			int i = indexOf(stored(conditions).conditionList, c[0]);
			tapRow(lv, i);
			View form = dialog().getWindow().getDecorView();
			// Every spinner goes to its last entry, whatever the kind of condition, so one loop
			// serves all cases.
			for (View v : findAll(form, Spinner.class))
				((Spinner) v).setSelection(((Spinner) v).getCount() - 1);
			for (View v : findAll(form, EditText.class))
				((EditText) v).setText(c[2]);
			for (View v : findAll(form, TimePicker.class)) {
				((TimePicker) v).setHour(7);
				((TimePicker) v).setMinute(30);
			}
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			Condition saved = stored(conditions).conditionList.get(i);
			// The dialog stores "not equal" as BGService.notEqual, so the expected operator is
			// mapped before comparing; the case name labels any failure.
			assertEquals(c[0], c[1].replace("!=", BGService.notEqual), saved.op);
			assertEquals(c[0], c[2], saved.value);
		}

		// The test dialog marks each condition as holding or not.
		shadowOf(conditions).clickMenuItem(R.id.action_test_condition);
		String result = shadowOf(dialog()).getMessage().toString();
		// texts[9] is the battery status condition, which holds here; texts[8] is a day of month
		// above 31, which never holds.
		assertTrue(result, result.contains(BGService.symOk + " " + texts[9]));
		assertTrue(result, result.contains(BGService.symFail + " " + texts[8]));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		// A second add makes a second set; OR inside the first set and between the sets.
		conditions.findViewById(R.id.addConditionLayout).performClick();
		idle();
		pick(Util.getConditionText(conditions, Condition.GPS_ENABLED));
		// Tapping the first set's header opens its menu, where change_or makes that set OR.
		lv.getChildAt(0).findViewById(R.id.groupHeaderRowHolder).performClick();
		popup(R.id.action_change_or);
		// The toolbar's OR item joins the sets with OR.
		shadowOf(conditions).clickMenuItem(R.id.action_or);
		Profile p = stored(conditions);
		assertFalse(p.conditionList.get(0).IsSetSatisfyAnd());
		// Only the first set becomes OR; the condition added later, at index cases.length, stays
		// in an AND set.
		assertFalse(p.conditionList.get(cases.length - 1).IsSetSatisfyAnd());
		assertTrue(p.conditionList.get(cases.length).IsSetSatisfyAnd());
		assertFalse(p.IsConditionListMainSatisfyAnd());

		idle();
		// The list is laid out again first so getChildAt(0) is a current row.
		lv.getChildAt(0).findViewById(R.id.switchEnable).performClick();
		assertFalse(stored(conditions).conditionList.get(0).bEnable);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		// Deleting one condition from its long-press menu needs no confirmation, leaving
		// cases.length of the cases.length + 1.
		popup(R.id.action_delete);
		assertEquals(cases.length, stored(conditions).conditionList.size());
		idle();
		lv.getChildAt(0).findViewById(R.id.groupHeaderRowHolder).performClick();
		// Deleting from the header removes the whole first set after confirmation, leaving only
		// the GPS condition.
		popup(R.id.action_delete);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, stored(conditions).conditionList.size());
		assertEquals(Condition.GPS_ENABLED, stored(conditions).conditionList.get(0).name);
	}

	@Test
	public void actionsAreAddedEditedSwitchedDeletedAndListedByTheEditor() throws Exception {
		ProfileActivity editor = newRule((MainActivity) StartApp.launch());
		ActionActivity actions = openActions(editor);
		ListView lv = (ListView) actions.findViewById(R.id.lvAction);
		actions.findViewById(R.id.addActionLayout).performClick();
		idle();
		// Three actions are checked in one picker, so all three are stored at once.
		pick(Util.getActionText(actions, Action.ACTION_SCREEN_TIMEOUT), Util.getActionText(actions, Action.ACTION_SET_WIFI),
				Util.getActionText(actions, Action.ACTION_OPEN_URL));
		assertEquals(3, stored(actions).actionList.size());

		// actionIndex reads the stored list each time, so it stays right whatever order the
		// actions were stored in.
		tapRow(lv, actionIndex(actions, Action.ACTION_SCREEN_TIMEOUT));
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("120");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		tapRow(lv, actionIndex(actions, Action.ACTION_SET_WIFI));
		// Choice 1 of the Wi-Fi list is stored as "false".
		dialog().getListView().performItemClick(null, 1, 1);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		tapRow(lv, actionIndex(actions, Action.ACTION_OPEN_URL));
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("http://example.org");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		Profile p = stored(actions);
		assertEquals("120", p.actionList.get(actionIndex(actions, Action.ACTION_SCREEN_TIMEOUT)).value);
		assertEquals("false", p.actionList.get(actionIndex(actions, Action.ACTION_SET_WIFI)).value);
		assertEquals("http://example.org", p.actionList.get(actionIndex(actions, Action.ACTION_OPEN_URL)).value);

		int url = actionIndex(actions, Action.ACTION_OPEN_URL);
		lv.getChildAt(url).findViewById(R.id.switchEnable).performClick();
		assertFalse(stored(actions).actionList.get(url).bEnable);
		int wifi = actionIndex(actions, Action.ACTION_SET_WIFI);
		// The long press is fired through the listener with the row's view and position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(wifi), wifi, 0);
		popup(R.id.action_delete);
		// A delete from the long-press menu takes effect without a confirmation; the action is
		// gone from storage.
		assertEquals(-1, actionIndex(actions, Action.ACTION_SET_WIFI));

		back(editor, actions);
		Action timeout = stored(actions).actionList.get(actionIndex(actions, Action.ACTION_SCREEN_TIMEOUT));
		// After returning, editor row 2 shows each action as "text = value description".
		assertEquals(Util.getActionText(editor, Action.ACTION_SCREEN_TIMEOUT) + " = " + Action.getActionValueDesc(editor, timeout),
				value(row(editor, 2)));
	}

	@Test
	public void editorTestsActionsAndConditionsAndClearsConditions() throws Exception {
		ProfileActivity editor = newRule((MainActivity) StartApp.launch());
		ActionActivity actions = openActions(editor);
		actions.findViewById(R.id.addActionLayout).performClick();
		idle();
		pick(Util.getActionText(actions, Action.ACTION_TOAST_MESSAGE));
		// The new toast action is row 0; its dialog takes the message text.
		tapRow((ListView) actions.findViewById(R.id.lvAction), 0);
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("Hello now");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		back(editor, actions);
		// Testing the actions runs them now, so the toast shows the typed text.
		shadowOf(editor).clickMenuItem(R.id.action_test_action);
		idle();
		assertEquals("Hello now", ShadowToast.getTextOfLatestToast());

		row(editor, 1).performClick();
		idle();
		ConditionActivity conditions = child(editor, ConditionActivity.class);
		conditions.findViewById(R.id.addConditionLayout).performClick();
		idle();
		pick(Util.getConditionText(conditions, Condition.DAY_OF_MONTH));
		back(editor, conditions);
		shadowOf(editor).clickMenuItem(R.id.action_test_condition);
		// The condition test dialog lists each condition by its text.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(Util.getConditionText(editor, Condition.DAY_OF_MONTH)));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		// A long press on the condition row offers clear, which asks before removing every
		// condition.
		row(editor, 1).performLongClick();
		popup(R.id.action_clear);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, stored(conditions).conditionList.size());
		// With no conditions left, the row shows the optional-conditions text.
		assertEquals(editor.getString(R.string.profile_condition_optional), value(row(editor, 1)));
	}

	@Test
	public void editorRowsSummariseEventsConditionsAndActions() throws Exception {
		Profile p = new Profile(RuntimeEnvironment.getApplication());
		p.type = "event";
		Event timed = event(p, "EVENT_TIMED_SCHEDULE");
		timed.timeSchedule_hour = 7;
		timed.timeSchedule_minute = 30;
		timed.bTimeSchedule_Monday = true;
		Event every = event(p, "EVENT_REPETITIVE_TASK");
		// periodicMinuteNum sets the repeat period the summary shows.
		every.periodicMinuteNum = 30;
		event(p, "KF_EVENT_INCOMING_CALL_RECEIVED").phoneNumber = "555 123";
		Event bt = event(p, "android.bluetooth.device.action.ACL_CONNECTED");
		bt.btDeviceName = "Car";
		// A disabled event is listed without its value and struck through.
		bt.bEnable = false;
		event(p, "EVENT_LOCATION_PROXIMITY_ALERT").placeUUID = seedPlace("Home");
		// setId groups conditions: set 1 holds the battery condition, and set 2, made OR, holds
		// the Wi-Fi condition.
		Condition battery = condition(p, Condition.BATTERY_PERCENT, 1);
		Condition wifi = condition(p, Condition.WIFI_NAME, 2);
		wifi.setSatisfy = "or";
		Action timeout = new Action();
		// prepareAction(..., true) gives the action its default value, which the row shows through
		// getActionValueDesc.
		timeout.prepareAction(Action.ACTION_SCREEN_TIMEOUT, true);
		p.addAction(timeout);
		Action wait = new Action();
		wait.prepareAction(Action.ACTION_WAIT, true);
		wait.value = "5";
		p.addAction(wait);
		ProfileActivity editor = openSeeded(p);

		TextView events = (TextView) row(editor, 0).findViewById(R.id.tvEventValue);
		// Each event is one line: timed and repeat events use their short labels, the call event
		// shows its number, the disabled Bluetooth event shows only its name, and the place event
		// shows the place name.
		assertEquals(editor.getString(R.string.event_timed_schedule_short) + " = " + timed.getFormatDateTime(editor) + "\n"
				+ editor.getString(R.string.event_repeat_schedule_short) + " = " + every.getPeriodicTimeString(editor) + "\n"
				+ Util.getEventText(editor, "KF_EVENT_INCOMING_CALL_RECEIVED") + " = 555 123\n"
				+ Util.getEventText(editor, bt.eventName) + "\n"
				+ Util.getEventText(editor, "EVENT_LOCATION_PROXIMITY_ALERT") + " = Home", events.getText().toString().trim());
		Spanned spanned = (Spanned) events.getText();
		StrikethroughSpan[] struck = spanned.getSpans(0, spanned.length(), StrikethroughSpan.class);
		// Exactly one span strikes through text, and it covers just the disabled event's name.
		assertEquals(1, struck.length);
		assertEquals(Util.getEventText(editor, bt.eventName),
				spanned.subSequence(spanned.getSpanStart(struck[0]), spanned.getSpanEnd(struck[0])).toString());
		// With a place event in the rule, the extra line warns about the network and GPS it needs.
		assertEquals(editor.getString(R.string.geofence_require_network_connection_gps), extra(row(editor, 0)));

		// Each set is headed by its and_group or or_group label, and sets are separated by a blank
		// line.
		assertEquals(editor.getString(R.string.and_group) + "\n"
				+ Util.getConditionText(editor, battery.name) + " " + Condition.getConditionValueDesc(editor, battery, false) + "\n\n"
				+ editor.getString(R.string.or_group) + "\n"
				+ Util.getConditionText(editor, wifi.name) + " " + Condition.getConditionValueDesc(editor, wifi, false), value(row(editor, 1)));
		// The title shows how sets are joined, here AND.
		assertEquals(editor.getString(R.string.conditions) + " (" + editor.getString(R.string.action_condition_and) + ")",
				((TextView) row(editor, 1).findViewById(R.id.tvEventTitle)).getText().toString());
		assertTrue(extra(row(editor, 1)).contains(editor.getString(R.string.require_location_permission)));

		assertEquals(Util.getActionText(editor, timeout.name) + " = " + Action.getActionValueDesc(editor, timeout) + "\n"
				+ Util.getActionText(editor, wait.name) + " = 5" + editor.getString(R.string.second), value(row(editor, 2)));
	}

	@Test
	public void editorShowsItsRowsUnderTheToolbarAndAParameterlessEventOnce() throws Exception {
		Profile p = new Profile(RuntimeEnvironment.getApplication());
		p.type = "event";
		event(p, Intent.ACTION_POWER_CONNECTED);
		Action toast = new Action();
		toast.prepareAction(Action.ACTION_TOAST_MESSAGE, true);
		toast.value = "Charging";
		p.addAction(toast);
		ProfileActivity editor = openSeeded(p);

		// The row container's parent must have a height, so the rows are laid out on screen.
		View scroll = (View) editor.findViewById(R.id.eventRowContainerLayout).getParent();
		assertTrue(scroll.getHeight() > 0);
		int[] at = new int[2];
		TextView events = (TextView) row(editor, 0).findViewById(R.id.tvEventValue);
		events.getLocationInWindow(at);
		// The event text must lie wholly inside the window, below the toolbar.
		assertTrue(events.getHeight() > 0 && at[1] + events.getHeight() <= editor.getWindow().getDecorView().getHeight());
		// An event with no parameters appears once, with no " = " part.
		assertEquals(Util.getEventText(editor, Intent.ACTION_POWER_CONNECTED), events.getText().toString().trim());
	}

	@Test
	public void eventLimitsHoldForARuleThatAlreadyHasThreeEvents() throws Exception {
		Profile p = new Profile(RuntimeEnvironment.getApplication());
		p.type = "event";
		String home = seedPlace("Home");
		event(p, "EVENT_LOCATION_PROXIMITY_ALERT").placeUUID = home;
		// Two places are stored, and two place events and a third event exceed the free limit of
		// two events.
		event(p, "EVENT_LOCATION_PROXIMITY_ALERT").placeUUID = seedPlace("Work");
		event(p, Intent.ACTION_SCREEN_ON);
		EventActivity events = openEvents(openSeeded(p));
		DragSortListView lv = (DragSortListView) events.findViewById(R.id.lvEvent);

		// No third event without the full app, nor a fourth.
		events.findViewById(R.id.addEventlayout).performClick();
		idle();
		assertEquals(events.getString(R.string.max_multi_event_upgrade, 2), shadowOf(dialog()).getMessage().toString());
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// Cancelling the upgrade offer leaves all three seeded events.
		assertEquals(3, stored(events).eventList.size());

		// The same place cannot serve two enter events of one rule.
		tapRow(lv, 1);
		popup(R.id.action_edit);
		// Choice 0 is Home, which event 0 already uses.
		dialog().getListView().performItemClick(null, 0, 0);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(events.getString(R.string.cannot_use_place_for_same_type_event_in_same_rule), shadowOf(dialog()).getMessage().toString());
		// The refused choice is not stored, so event 1 keeps its own place.
		assertFalse(home.equals(stored(events).eventList.get(1).placeUUID));

		// With two places stored, a third is offered only with the full app.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The error is dismissed; asking for a new place then meets the two-place limit.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(events.getString(R.string.max_place_upgrade, 2), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void cancelledOrRefusedEditsLeaveTheRuleAsItWas() throws Exception {
		ProfileActivity editor = newRule((MainActivity) StartApp.launch());
		// A long press opens the events of the new rule as a tap does.
		row(editor, 0).performLongClick();
		idle();
		EventActivity events = child(editor, EventActivity.class);
		events.findViewById(R.id.addEventlayout).performClick();
		idle();
		// Cancelling the picker adds nothing.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, stored(events).eventList.size());
		addEvent(events, Intent.ACTION_SCREEN_ON);
		assertEquals(Intent.ACTION_SCREEN_ON, stored(events).eventList.get(0).eventName);
		back(editor, events);

		row(editor, 1).performClick();
		idle();
		ConditionActivity conditions = child(editor, ConditionActivity.class);
		conditions.findViewById(R.id.addConditionLayout).performClick();
		idle();
		pick(Util.getConditionText(conditions, Condition.BATTERY_PERCENT));
		String before = stored(conditions).conditionList.get(0).value;
		tapRow((ListView) conditions.findViewById(R.id.lvCondition), 0);
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("99");
		// Cancelling the edit dialog leaves the stored value as the picker created it.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(before, stored(conditions).conditionList.get(0).value);
		back(editor, conditions);

		ActionActivity actions = openActions(editor);
		// The same action is picked twice; the second is refused with a toast, so one stays
		// stored.
		for (int i = 0; i < 2; i++) {
			actions.findViewById(R.id.addActionLayout).performClick();
			idle();
			pick(Util.getActionText(actions, Action.ACTION_SCREEN_TIMEOUT));
		}
		assertEquals(1, stored(actions).actionList.size());
		assertEquals(actions.getString(R.string.action_editor_duplicated), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers ----

	private Intent lastChild;
	/**
	 * Keyed by the built activity, so back() can pause the very child it gets; JUnit makes a new
	 * test object for each test, so the map starts empty each time.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	/** Taps the main screen's "add basic rule" button and opens the editor it starts. */
	private ProfileActivity newRule(MainActivity main) throws Exception {
		// BGService must take this test's AlarmManager, so its cache is cleared before the button
		// starts anything.
		resetAlarmManager();
		main.findViewById(R.id.fabAddBasic).performClick();
		// The button waits half a second, then opens the editor from an AsyncTask.
		for (int i = 0; i < 100 && !started(main, ProfileActivity.class); i++) {
			idle();
			Thread.sleep(50);
		}
		return child(main, ProfileActivity.class);
	}

	/** Whether parent's next screen started for a result is of this type, passing over others. */
	private static boolean started(Activity parent, Class<?> type) {
		ShadowActivity.IntentForResult next;
		// Every queued start that is not of this type is thrown away, so a stray start such as the
		// intro does not block the check. It returns false when the queue runs out.
		while ((next = shadowOf(parent).peekNextStartedActivityForResult()) != null) {
			if (type.getName().equals(next.intent.getComponent().getClassName()))
				return true;
			shadowOf(parent).getNextStartedActivityForResult();
		}
		return false;
	}

	/** Builds the activity that parent started for a result, as the system would. */
	private <T extends Activity> T child(Activity parent, Class<T> type) {
		assertTrue(type.getSimpleName() + " started", started(parent, type));
		// The matching start is taken off the queue here, and its intent is kept for handing back
		// a result.
		lastChild = shadowOf(parent).getNextStartedActivityForResult().intent;
		ActivityController<T> controller = Robolectric.buildActivity(type, lastChild).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Leaves a child screen: it pauses and the editor gets its result. */
	private void back(Activity parent, Activity child) {
		// The intent is read before finish so the parent's result can be matched to the original
		// start.
		Intent intent = child.getIntent();
		child.finish();
		// Pausing first follows the system's order: the leaving screen pauses before the screen
		// below gets its result.
		controllers.get(child).pause();
		shadowOf(parent).receiveResult(intent, Activity.RESULT_CANCELED, null);
		idle();
	}

	/** The editor's event, condition or action row (0, 1, 2). */
	static View row(ProfileActivity editor, int which) {
		ViewGroup container = (ViewGroup) editor.findViewById(R.id.eventRowContainerLayout);
		// which * 2 maps 0, 1, 2 to children 0, 2, 4 of the container; the row is the first child
		// of each.
		return ((ViewGroup) container.getChildAt(which * 2)).getChildAt(0);
	}

	private EventActivity openEvents(ProfileActivity editor) {
		row(editor, 0).performClick();
		idle();
		return child(editor, EventActivity.class);
	}

	private ActionActivity openActions(ProfileActivity editor) {
		row(editor, 2).performClick();
		idle();
		return child(editor, ActionActivity.class);
	}

	static int actionIndex(Activity screen, String name) {
		// Reads the rule from storage each call; it returns -1 when no action has the name.
		List<Action> list = stored(screen).actionList;
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).name.equals(name))
				return i;
		return -1;
	}

	static Event event(Profile p, String name) {
		Event e = new Event();
		e.eventName = name;
		p.addEvent(e);
		return e;
	}

	static Condition condition(Profile p, String name, int setId) {
		Condition c = new Condition();
		// The true passed to prepareCondition is given as is; setId puts the condition into a set.
		c.prepareCondition(name, true);
		c.setId = setId;
		p.addCondition(c);
		return c;
	}

	/**
	 * Stores a place at fixed coordinates with a 200 m radius and a random tag, and returns the
	 * tag for an event's placeUUID.
	 */
	static String seedPlace(String name) {
		DataPlace place = new DataPlace();
		place.setName(name);
		place.setAlias("");
		place.setLongitude("8.5");
		place.setLatitude("47.3");
		place.setRadiusnum(200);
		place.setXml("");
		place.setTag(UUID.randomUUID().toString());
		DBHelperPlace db = new DBHelperPlace(RuntimeEnvironment.getApplication());
		db.addPlaceRecord(place);
		db.close();
		return place.getTag();
	}

	/** Stores the rule as the only one, starts the app and opens the rule from the list. */
	private ProfileActivity openSeeded(Profile p) throws Exception {
		DataProfile dp = new DataProfile();
		dp.name = "Seeded";
		dp.enablenum = 1;
		// typenum 1 is passed as it stands.
		dp.typenum = 1;
		dp.xml = p.toXmlString();
		dp.uuid = UUID.randomUUID().toString();
		dp.usercomment = "";
		dp.creatoremail = "";
		dp.desc = "";
		DBHelperProfile db = new DBHelperProfile(RuntimeEnvironment.getApplication());
		db.addProfileRecord(dp);
		db.close();
		resetAlarmManager();
		MainActivity main = (MainActivity) StartApp.launch();
		// The main screen loads its rule list from an AsyncTask after a short real wait.
		for (int i = 0; i < 100 && main.findViewById(R.id.lvProfile) == null; i++) {
			idle();
			Thread.sleep(50);
		}
		ListView lv = (ListView) main.findViewById(R.id.lvProfile);
		// The seeded rule is the only one, so it sits at count - 2, ahead of the list's extra last
		// row.
		lv.performItemClick(null, lv.getAdapter().getCount() - 2, 0);
		return child(main, ProfileActivity.class);
	}

	static String extra(View row) {
		return ((TextView) row.findViewById(R.id.tvExtraDesc)).getText().toString();
	}

	/** The value text of an editor row. */
	static String value(View row) {
		return ((TextView) row.findViewById(R.id.tvEventValue)).getText().toString();
	}

	/** Taps "add event" and picks the type in the grouped picker. */
	static void addEvent(EventActivity events, String type) {
		events.findViewById(R.id.addEventlayout).performClick();
		idle();
		pick(Util.getEventText(events, type));
	}

	/** Checks the rows with these texts in the grouped picker and presses OK. */
	static void pick(String... texts) {
		AlertDialog d = dialog();
		// The picker is an ExpandableListView; flat positions cover only the rows now shown, so a
		// child in a collapsed group is not found.
		ExpandableListView lv = (ExpandableListView) d.findViewById(R.id.lvMain);
		for (String text : texts) {
			int flat = -1;
			// Only child rows count, never group headers, and the last match wins; each text is
			// checked by a click, then one OK confirms all.
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (ExpandableListView.getPackedPositionType(lv.getExpandableListPosition(i)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
						&& lv.getAdapter().getItem(i).toString().equals(text))
					flat = i;
			assertTrue("picker offers " + text, flat >= 0);
			lv.performItemClick(null, flat, 0);
		}
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Picks the item with this id in the pop-up menu shown last. */
	static void popup(int itemId) {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) find(window.getContentView(), ListView.class);
		ListAdapter adapter = lv.getAdapter();
		// Clicks the first item with the id and returns; if none matches, the error lists every
		// item so the failure shows what the menu offered.
		for (int i = 0; i < adapter.getCount(); i++)
			if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
				lv.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(adapter.getItem(i)).append(",");
		throw new AssertionError("no menu item " + itemId + " in " + sb);
	}

	/** Answers the place picker that events started as the user saving a place; gives its tag. */
	static String placeFromPicker(EventActivity events, String name) {
		idle();
		// Takes the picker's start for a result off the queue and checks that the picker was
		// started.
		Intent picker = shadowOf(events).getNextStartedActivityForResult().intent;
		assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
		// The result carries the eventId the picker was started with, or -1 when that extra was
		// absent.
		Intent result = new Intent().putExtra("name", name).putExtra("longitude", 8.5).putExtra("latitude", 47.3)
				.putExtra("radius", 200).putExtra("eventId", picker.getIntExtra("eventId", -1));
		shadowOf(events).receiveResult(picker, Activity.RESULT_OK, result);
		idle();
		DBHelperPlace db = new DBHelperPlace(events);
		List<DataPlace> places = db.getAllPlace();
		db.close();
		// Stored places are searched by name and the first match's tag is returned; none fails the
		// test.
		for (DataPlace place : places)
			if (name.equals(place.name))
				return place.getTag();
		throw new AssertionError("place not stored: " + name);
	}

	/** Taps row i of a list screen. */
	static void tapRow(ListView lv, int i) {
		// getChildAt counts from the first visible row, so i is converted; for a row off screen
		// the view passed is null.
		lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, 0);
		idle();
	}

	/** The scheduled alarm whose broadcast goes to receiver, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Matches each alarm by the component of the intent saved in its PendingIntent and returns
		// the first alarm for receiver.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	/** BGService keeps the first AlarmManager it sees; each test has its own. */
	static void resetAlarmManager() throws Exception {
		// The static field is reached by reflection, so renaming it in BGService breaks this
		// helper.
		Field field = BGService.class.getDeclaredField("alarmManager");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** The rule as stored, for the screen that edits it. */
	static Profile stored(Activity screen) {
		DBHelperProfile db = new DBHelperProfile(RuntimeEnvironment.getApplication());
		// Each call reads the record again, so it reflects every save made so far.
		DataProfile row = db.getProfile(screen.getIntent().getIntExtra("idpk", -1));
		db.close();
		Profile p = new Profile(RuntimeEnvironment.getApplication());
		p.fromXmlString(row.xml);
		return p;
	}

	/** Lets the app's short delays pass and runs what they posted. */
	static void idle() {
		// 600 ms covers the app's half-second waits.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	static List<View> findAll(View v, Class<?> type) {
		List<View> found = new ArrayList<View>();
		// Collects matches depth-first, counting v itself, in layout order.
		if (type.isInstance(v))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	static int indexOf(List<Condition> list, String name) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).name.equals(name))
				return i;
		return -1;
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// Only visible TextViews add text, each followed by a newline, but children of any group
		// are still walked.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The texts of every row of the main screen's rule list. */
	static String listTexts(Activity main) {
		ListView lv = (ListView) main.findViewById(R.id.lvProfile);
		StringBuilder sb = new StringBuilder();
		// Builds every row from the adapter, so rows not laid out are included.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(texts(lv.getAdapter().getView(i, null, lv)));
		return sb.toString();
	}
}
