/*
 * Checks the sample rules three ways: through the main screen's sample button, by parsing every
 * sample's XML into a Profile, and through BGService's first-start path that adds one default
 * sample. Each test begins with freshProcess, so service statics and a cached PrefsUtil from an
 * earlier test do not leak in. Rules are read back through DBHelperProfile and parsed with
 * Profile.fromXmlString to check their events and actions.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Vibrator;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The sample rules: the sample button's dialog, the asset of each sample, and the default samples of a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class SampleRuleTest {

	/**
	 * Placeholder words that must not survive in any sample's XML. The sample test asserts that
	 * none remains after getSampleRuleXml, and a failure names the sample's code and the word.
	 */
	private static final String[] WORDS = {"enter_location", "exit_location", "random_event_id", "default_notification_sound",
			"default_alarm_sound", "wifi_location", "wifi_disabled", "wifi_enabled", "battery_level", "time_is",
			"report_storage", "charging_complete", "speakerphone_on", "screen_on"};

	/** PrefsUtil keeps the first test's preferences in a static; each test has its own application. */
	@Before
	public void forgetPreferencesOfEarlierTests() {
		StartApp.freshProcess();
	}

	/**
	 * The dialog must list 17 samples. Choosing position 12 and pressing OK adds exactly one rule,
	 * which is found by its localized name. It must pair the outgoing-call-started event with the
	 * speakerphone-on action and open in ProfileActivity with its idpk.
	 */
	@Test
	public void sampleButtonListsTheSamplesAndOkAddsTheChosenOneAndOpensIt() {
		MainActivity main = MainMenuTest.launch();
		Application app = RuntimeEnvironment.getApplication();
		int before = new DBHelperProfile(app).getProfileCount();

		// The click shows the dialog through the main looper, so a second of looper time passes
		// before the latest dialog is read.
		main.fabAddSample.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.lvMain);
		assertEquals(17, list.getAdapter().getCount());
		// performItemClick needs a row view. Position and id are both 12, which is the
		// outgoing-call speakerphone sample, as the later assertions show.
		list.performItemClick(list.getAdapter().getView(12, null, list), 12, 12);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		List<DataProfile> rules = new DBHelperProfile(app).getAllProfile();
		assertEquals(before + 1, rules.size());
		// If no rule bears the expected name, added stays null and the parse below throws instead
		// of failing an assertion.
		DataProfile added = null;
		for (DataProfile p : rules)
			if (p.name.equals(app.getString(R.string.sample_rule_outgoing_call_speakerphone)))
				added = p;
		Profile profile = new Profile(app);
		profile.fromXmlString(added.xml);
		assertEquals(FakeIntent.EVENT_OUTGOING_CALL_STARTED, profile.eventList.get(0).eventName);
		assertEquals(Action.ACTION_SET_SPEAKER_PHONE_ON, profile.actionList.get(0).name);

		// The editor must receive the new row's idpk. The default of -1 makes a missing extra fail
		// the comparison.
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(added.idpk, editor.getIntExtra("idpk", -1));
	}

	/**
	 * Rules are inserted directly up to MAX_RULE_ALLOW_FREE before launch, so the sample button
	 * shows the free-limit message instead of the list. OK opens UpgradeActivity, and the rule
	 * count stays at the limit.
	 */
	@Test
	public void atTheFreeLimitTheSampleButtonOffersTheStoreInstead() {
		Application app = RuntimeEnvironment.getApplication();
		// Each rule is named after the count at that moment, so the names are distinct: "rule 0",
		// "rule 1" and so on.
		while (new DBHelperProfile(app).getProfileCount() < BGService.MAX_RULE_ALLOW_FREE)
			MainMenuTest.addRule(app, "rule " + new DBHelperProfile(app).getProfileCount());
		MainActivity main = MainMenuTest.launch();

		main.fabAddSample.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.free_version_support_x_rules, BGService.MAX_RULE_ALLOW_FREE),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(BGService.MAX_RULE_ALLOW_FREE, new DBHelperProfile(app).getProfileCount());
	}

	/**
	 * Known codes come from the available event and action lists. Every one of the 17 samples must
	 * parse to at least one event and one action, all enabled and all known, and every event must
	 * carry a nonzero id.
	 */
	@Test
	public void eachSampleIsARuleOfKnownEventsAndActionsWithItsWordsExpanded() {
		Application app = RuntimeEnvironment.getApplication();
		Set<String> events = new HashSet<String>(), actions = new HashSet<String>();
		for (AdvanceSelectData d : Event.getAvailableEventList(app))
			events.add(d.code);
		for (AdvanceSelectData d : Action.getAvailableActionList(app))
			actions.add(d.code);

		ArrayList<SampleRule> samples = SampleRule.getAvailableSampleRule(app);
		assertEquals(17, samples.size());
		for (SampleRule sample : samples) {
			String xml = sample.getSampleRuleXml(app);
			for (String word : WORDS)
				assertFalse(sample.code + " still holds " + word, xml.contains(word));
			Profile profile = new Profile(app);
			profile.fromXmlString(xml);
			assertFalse(sample.code, profile.eventList.isEmpty() || profile.actionList.isEmpty());
			for (Event e : profile.eventList) {
				assertTrue(sample.code + " " + e.eventName, events.contains(e.eventName) && e.bEnable);
				assertNotEquals(sample.code, 0, e.id);
			}
			for (Action a : profile.actionList)
				assertTrue(sample.code + " " + a.name, actions.contains(a.name) && a.bEnable);
		}
		assertEquals("", new SampleRule().getSampleRuleXml(app));
	}

	/**
	 * Which default is added depends on install time and the vibrator. An install an hour old adds
	 * nothing. A fresh install adds the screen-on notification without a vibrator, or the
	 * screen-off vibration with one, and a second service start adds no second rule.
	 */
	@Test
	public void freshInstallAddsTheDefaultSamplePickedByIndexAndItRuns() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());

		// Installed long ago: no sample.
		info.firstInstallTime = System.currentTimeMillis() - 3600 * 1000L;
		startService();
		assertEquals(0, new DBHelperProfile(app).getProfileCount());

		// Fresh install without a vibrator: the screen-on notification (index 16).
		info.firstInstallTime = System.currentTimeMillis();
		shadowOf((Vibrator) app.getSystemService(Vibrator.class)).setHasVibrator(false);
		// The create-default flag is set before each fresh-install start, so each of these starts
		// may add its default rule.
		PrefsUtil.getDefault(app).setCreateDefaultRule(true);
		startService();
		assertEquals(app.getString(R.string.screen_on_notification), new DBHelperProfile(app).getAllProfile().get(0).name);

		// Fresh install with a vibrator: the screen-off vibration (index 14), added once only.
		new DBHelperProfile(app).clearAllRecords();
		shadowOf((Vibrator) app.getSystemService(Vibrator.class)).setHasVibrator(true);
		PrefsUtil.getDefault(app).setCreateDefaultRule(true);
		startService();
		// A second start on the same fresh install must leave the count at 1.
		startService();
		List<DataProfile> rules = new DBHelperProfile(app).getAllProfile();
		assertEquals(1, rules.size());
		assertEquals(app.getString(R.string.screen_off_vibration), rules.get(0).name);

		// The screen-off broadcast triggers the added rule; after three seconds of looper time the
		// shadow vibrator must report 500 milliseconds.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getMilliseconds());
	}

	/**
	 * Builds a new BGService each time and delivers one start command with start id 1, then idles
	 * the main looper for a second so posted work is done before the database is read.
	 */
	private static void startService() {
		Robolectric.buildService(BGService.class).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
