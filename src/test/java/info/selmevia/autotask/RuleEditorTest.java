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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
		Intent opened = lastChild;

		shadowOf(editor).clickMenuItem(R.id.action_rename);
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("Morning");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(editor).clickMenuItem(R.id.action_toggle_enable);
		assertEquals("Morning (" + editor.getString(R.string.disable) + ")", editor.getTitle().toString());
		shadowOf(editor).clickMenuItem(R.id.action_toggle_enable);
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertTrue(editor.isFinishing());
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertTrue(listTexts(main).contains("Morning"));

		// Open it again from the list, give it a timed event, then remove it from its menu.
		ListView lv = (ListView) main.findViewById(R.id.lvProfile);
		lv.performItemClick(null, lv.getAdapter().getCount() - 2, 0);
		editor = child(main, ProfileActivity.class);
		opened = lastChild;
		EventActivity events = openEvents(editor);
		addEvent(events, "EVENT_TIMED_SCHEDULE");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNotNull(alarm(AlarmReceiver.class));
		back(editor, events);

		shadowOf(editor).clickMenuItem(R.id.action_remove);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertFalse(listTexts(main).contains("Morning"));
		assertNull(alarm(AlarmReceiver.class));
	}

	// ---- helpers ----

	private Intent lastChild;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	/** Taps the main screen's "add basic rule" button and opens the editor it starts. */
	private ProfileActivity newRule(MainActivity main) throws Exception {
		resetAlarmManager();
		main.findViewById(R.id.fabAddBasic).performClick();
		idle();
		return child(main, ProfileActivity.class);
	}

	/** Builds the activity that parent started for a result, as the system would. */
	private <T extends Activity> T child(Activity parent, Class<T> type) {
		lastChild = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), lastChild.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, lastChild).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Leaves a child screen: it pauses and the editor gets its result. */
	private void back(Activity parent, Activity child) {
		Intent intent = child.getIntent();
		child.finish();
		controllers.get(child).pause();
		shadowOf(parent).receiveResult(intent, Activity.RESULT_CANCELED, null);
		idle();
	}

	/** The editor's event, condition or action row (0, 1, 2). */
	static View row(ProfileActivity editor, int which) {
		ViewGroup container = (ViewGroup) editor.findViewById(R.id.eventRowContainerLayout);
		return ((ViewGroup) container.getChildAt(which * 2)).getChildAt(0);
	}

	private EventActivity openEvents(ProfileActivity editor) {
		row(editor, 0).performClick();
		idle();
		return child(editor, EventActivity.class);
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
		ExpandableListView lv = (ExpandableListView) d.findViewById(R.id.lvMain);
		for (String text : texts) {
			int flat = -1;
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
		for (int i = 0; i < adapter.getCount(); i++)
			if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
				lv.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		throw new AssertionError("no menu item " + itemId);
	}

	/** Taps row i of a list screen. */
	static void tapRow(ListView lv, int i) {
		lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, 0);
		idle();
	}

	/** The scheduled alarm whose broadcast goes to receiver, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	/** BGService keeps the first AlarmManager it sees; each test has its own. */
	static void resetAlarmManager() throws Exception {
		Field field = BGService.class.getDeclaredField("alarmManager");
		field.setAccessible(true);
		field.set(null, null);
	}

	static Profile stored(DataProfile dp) {
		DBHelperProfile db = new DBHelperProfile(RuntimeEnvironment.getApplication());
		DataProfile row = db.getProfile(dp.idpk);
		db.close();
		Profile p = new Profile(RuntimeEnvironment.getApplication());
		p.fromXmlString(row.xml);
		return p;
	}

	static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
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

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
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
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(texts(lv.getAdapter().getView(i, null, lv)));
		return sb.toString();
	}
}
