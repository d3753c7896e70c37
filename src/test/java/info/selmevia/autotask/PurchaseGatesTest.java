/*
 * Checks the limits that hold without the full purchase: the number of rules, places, events per
 * rule, and the speak action. Before each test, StoreTest.install(false, 0) sets the store state;
 * one test installs (true, 0) instead. addRules and addPlaces write rows straight to the databases
 * before StoreTest.launch opens the main screen, so the limits are tested against stored data.
 * Each refused action must raise a dialog that names the limit, whose positive button starts
 * UpgradeActivity.
 */
package info.selmevia.autotask;

import static info.selmevia.autotask.StoreTest.dialogSaying;
import static info.selmevia.autotask.StoreTest.nextStarted;
import static info.selmevia.autotask.StoreTest.ruleList;
import static info.selmevia.autotask.StoreTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGatesTest {
	/**
	 * Event and action fragments that addRules places inside a rule's events and actions elements.
	 */
	private static final String TIMED = "<event eventName=\"EVENT_TIMED_SCHEDULE\" enable=\"1\" hour=\"8\" id=\"11\"/>";
	private static final String SMS = "<event eventName=\"android.provider.Telephony.SMS_RECEIVED\" enable=\"1\" id=\"12\"/>";
	private static final String SPEAK = "<action name=\"ACTION_TTS_SPEAK\" value=\"hello\" enable=\"1\"/>";
	/**
	 * The exact ARGB int isRed looks for; a change to the app's colour must change this too.
	 */
	private static final int RED = 0xFFF44336;

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StoreTest.install(false, 0);
	}

	private void addRules(int count, String events, String actions) {
		DBHelperProfile db = new DBHelperProfile(app);
		for (int i = 0; i < count; i++) {
			DataProfile rule = new DataProfile();
			rule.name = "rule" + i;
			rule.desc = rule.usercomment = rule.creatoremail = "";
			rule.enablenum = 1;
			rule.uuid = UUID.randomUUID().toString();
			// Random uuids and rising order numbers make each seeded rule distinct, and they list
			// in insertion order.
			rule.ordernum = db.getNextOrderNum();
			rule.xml = "<profile type=\"event\" version=\"1\"><events>" + events + "</events><conditions satisfy=\"and\"/><actions>"
					+ actions + "</actions></profile>";
			db.addProfileRecord(rule);
		}
		db.close();
	}

	private void addPlaces(int count) {
		DBHelperPlace db = new DBHelperPlace(app);
		for (int i = 0; i < count; i++)
			db.addPlaceRecord(new DataPlace(0, "place" + i, "", "121.5", "25.0", 100, "", UUID.randomUUID().toString(), i, "", ""));
		db.close();
	}

	/** Taps an item of the first rule's ⋮ menu, a support PopupMenu shown in a PopupWindow. */
	private static void rowMenu(MainActivity main, int itemId) {
		ListView list = ruleList(main);
		// getChildAt(0) is the first row laid out on screen, so the list must already be drawn.
		list.getChildAt(0).findViewById(R.id.ivMore).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = findList(popup.getContentView());
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				// A disabled item must fail the test here rather than let a click that does
				// nothing pass quietly.
				assertTrue(((MenuItem) items.getAdapter().getItem(i)).isEnabled());
				items.performItemClick(null, i, 0);
			}
		ShadowLooper.idleMainLooper();
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		// Depth-first search for the first ListView, counting view itself; it returns null when
		// there is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (findList(((ViewGroup) view).getChildAt(i)) != null)
				return findList(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/** Taps the first rule, which opens its editor. */
	private static Activity openFirstRule(MainActivity main) {
		ListView list = ruleList(main);
		// A tap on a rule row starts ProfileActivity, which nextStarted then takes and checks.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return nextStarted(main, ProfileActivity.class);
	}

	private static int ruleCount(Context context) {
		DBHelperProfile db = new DBHelperProfile(context);
		int n = db.getProfileCount();
		db.close();
		return n;
	}

	private static boolean isRed(CharSequence text) {
		// Casts to Spanned, so a plain String would throw; true when any foreground span uses RED.
		for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class))
			if (span.getForegroundColor() == RED)
				return true;
		return false;
	}

	@Test
	public void tenRulesOfferTheUpgradeOnAddBasicSampleAndDuplicate() {
		// Ten rules is the free limit, so adding from either button and duplicating must all be
		// refused.
		addRules(10, TIMED, "");
		MainActivity main = StoreTest.launch();
		String limit = main.getString(R.string.free_version_support_x_rules, 10);

		main.fabAddBasic.performClick();
		// The negative button dismisses the offer without leaving the main screen.
		tap(dialogSaying(limit), AlertDialog.BUTTON_NEGATIVE);
		main.fabAddSample.performClick();
		tap(dialogSaying(limit), AlertDialog.BUTTON_NEGATIVE);
		rowMenu(main, R.id.action_duplicate_rule);
		// A full second of idling lets any posted work from the duplicate item run before checking
		// that nothing happened.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull("no editor", shadowOf(main).getNextStartedActivity());
		// The latest dialog is still the limit offer, so no sample list was shown after it.
		assertSame("no sample list", dialogSaying(limit), ShadowDialog.getLatestDialog());
		assertEquals("no copy", 10, ruleCount(main));

		// Only the positive button leads to the upgrade screen.
		tap(dialogSaying(limit), AlertDialog.BUTTON_POSITIVE);
		nextStarted(main, UpgradeActivity.class);
	}

	@Test
	public void newUserMayAddAndDuplicateUpToFiveRules() {
		StoreTest.install(true, 0);
		addRules(4, TIMED, "");
		MainActivity main = StoreTest.launch();

		main.fabAddBasic.performClick();
		// Adding opens the editor; the rule count checked below shows it stored nothing yet.
		nextStarted(main, ProfileActivity.class);
		rowMenu(main, R.id.action_duplicate_rule);
		assertEquals(5, ruleCount(main));
		// The rule list has one row beyond the rules, hence the -1.
		assertEquals(5, ruleList(main).getAdapter().getCount() - 1);
		main.fabAddBasic.performClick();
		// With five rules the limit message is formatted with 5.
		assertNotNull(dialogSaying(main.getString(R.string.free_version_support_x_rules, 5)));
	}

	@Test
	public void aThirdPlaceOffersTheUpgrade() {
		addPlaces(1);
		MainActivity main = StoreTest.launch();
		shadowOf(main).clickMenuItem(R.id.action_show_location);
		Activity places = nextStarted(main, LocationShowActivity.class);
		places.findViewById(R.id.addPlaceLayout).performClick();
		// With one place stored, adding still opens the picker.
		nextStarted(places, LocationPickerActivity.class);

		// A second stored place reaches the limit, and the next add is refused with the limit 2.
		addPlaces(1);
		shadowOf(main).clickMenuItem(R.id.action_show_location);
		places = nextStarted(main, LocationShowActivity.class);
		places.findViewById(R.id.addPlaceLayout).performClick();
		tap(dialogSaying(main.getString(R.string.max_place_upgrade, 2)), AlertDialog.BUTTON_POSITIVE);
		nextStarted(places, UpgradeActivity.class);
	}

	@Test
	public void aThirdEventOffersTheUpgradeAndTheSmsEventIsRed() {
		addRules(1, TIMED + SMS, "");
		MainActivity main = StoreTest.launch();
		Activity editor = openFirstRule(main);
		// Row 0 of the editor's container holds the event row; tapping its first child opens the
		// event list.
		ViewGroup eventRow = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.eventRowContainerLayout)).getChildAt(0);
		eventRow.getChildAt(0).performClick();
		Activity events = nextStarted(editor, EventActivity.class);

		ListView list = (ListView) events.findViewById(R.id.lvEvent);
		assertFalse(isRed(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvName)).getText()));
		// Row 1 is the SMS event, whose name is coloured RED; the timed event in row 0 is not.
		assertTrue(isRed(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvName)).getText()));

		events.findViewById(R.id.addEventlayout).performClick();
		tap(dialogSaying(main.getString(R.string.max_multi_event_upgrade, 2)), AlertDialog.BUTTON_POSITIVE);
		nextStarted(events, UpgradeActivity.class);
	}

	@Test
	public void speakTextIsRedAndNeverSpoken() {
		addRules(1, TIMED, SPEAK);
		MainActivity main = StoreTest.launch();
		// ENABLE_TTS is a static switch in SpeakUtil; the checks below depend on it being off.
		assertFalse(SpeakUtil.ENABLE_TTS);

		Activity editor = openFirstRule(main);
		// Editor rows sit at even indices of the container, so child 4 is the action row.
		View actionRow = ((ViewGroup) editor.findViewById(R.id.eventRowContainerLayout)).getChildAt(4);
		CharSequence shown = ((TextView) actionRow.findViewById(R.id.tvEventValue)).getText();
		assertTrue(isRed(shown));
		// The speak action's value is kept out of the row, not only coloured.
		assertFalse("no value shown", shown.toString().contains("hello"));

		rowMenu(main, R.id.action_execute);
		// Running the rule from its menu must create no text-to-speech engine at all.
		assertNull("nothing spoken", ShadowTextToSpeech.getLastTextToSpeechInstance());
	}
}
