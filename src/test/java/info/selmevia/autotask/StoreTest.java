/*
 * Checks the store and the offers around it. These cover UpgradeActivity's product list from the
 * test billing registry, refusal of a purchase signed by a foreign key, the rate and upgrade
 * dialogs by install age, and the ad consent path outside the EEA. install resets statics and
 * preferences and sets package times before each launch. launch reuses StartApp.launch and waits
 * for the rule list, and nextStarted, tap and dialogSaying then find what the app opened on the
 * main looper.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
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
public class StoreTest {

	@Before
	public void setUp() {
		// Every test starts from an updated install made today, so no offer is due unless a test
		// sets one up.
		install(false, 0);
	}

	/**
	 * Puts back what earlier tests in this JVM may have left in the statics, with the offers
	 * already answered, and sets the install: daysAgo days ago, by a new user (never updated) or not.
	 */
	static void install(boolean newUser, int daysAgo) {
		Application app = RuntimeEnvironment.getApplication();
		// Drops the skus and purchases that earlier tests registered with the test BillingClient.
		BillingClient.clearTestRegistrations();
		BGService.MAX_RULE_ALLOW_FREE = 10;
		MainActivity.consentStatus = ConsentStatus.UNKNOWN;
		// Starts as true; the consent test expects a launch to turn it false, which shows the
		// outside-EEA path ran.
		ConsentHelper.bEEAOrUnknownLocation = true;
		PrefsUtil prefs = PrefsUtil.getDefault(app);
		prefs.setBuyFullApp(false);
		prefs.setBuyRemoveAd(false);
		// Every offer starts as answered. A test that wants the rate or upgrade dialog sets its
		// flag back to true after install.
		prefs.setAskRate(false);
		prefs.setAskUpgrade1(false);
		prefs.setAppIntroShowed(true);
		prefs.setIndicator(true);
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		long now = System.currentTimeMillis();
		// The extra minute puts the age just past daysAgo whole days rather than exactly on them;
		// with 14 the install is 14 days and one minute old.
		info.firstInstallTime = now - TimeUnit.DAYS.toMillis(daysAgo) - 60000;
		// A new user has lastUpdateTime equal to firstInstallTime; otherwise the app counts as
		// updated just now.
		info.lastUpdateTime = newUser ? info.firstInstallTime : now;
	}

	/** StartApp.launch, then waits for the rule list, which the app loads from an AsyncTask. */
	static MainActivity launch() {
		MainActivity main = (MainActivity) StartApp.launch();
		// Up to 50 rounds of a 100 ms sleep plus a second of looper time, about five seconds of
		// real time, before the assertion fails.
		for (int i = 0; i < 50 && ruleList(main) == null; i++) {
			sleep(100);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertNotNull("rule list shown", ruleList(main));
		return main;
	}

	static ListView ruleList(MainActivity main) {
		// Only a ProfileListFragment whose view already exists counts; until its view is created
		// the list is reported as absent.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ProfileListFragment && f.getView() != null)
				return (ListView) f.getView().findViewById(R.id.lvProfile);
		return null;
	}

	/** Brings up the activity started last (by from, or by the app on its behalf), as the host does. */
	static Activity nextStarted(Activity from, Class<? extends Activity> expected) {
		Intent intent = null;
		for (int i = 0; i < 50 && intent == null; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			intent = shadowOf(from).getNextStartedActivity();
			if (intent == null)
				sleep(100); // the app's own AsyncTasks wait on a background thread
		}
		assertNotNull(expected.getSimpleName() + " started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup runs the whole create-to-resume lifecycle with the recorded intent, so the new
		// activity sees the extras the app sent.
		Activity next = Robolectric.buildActivity(expected, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return next;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps a dialog button; the dialog hands the tap on through the main looper. */
	static void tap(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The showing alert dialog with this message, or null. */
	static AlertDialog dialogSaying(String message) {
		// Searches every dialog shown so far, not just the latest, since several can be up at
		// once; dismissed ones fail isShowing. String.valueOf turns a null message into "null", so
		// equals never throws.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	/**
	 * The JSON is built by concatenation without escaping, so ids, titles and prices must not
	 * contain quotes.
	 */
	static SkuDetails sku(String id, String title, String price) throws Exception {
		return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"" + price
				+ "\",\"title\":\"" + title + "\",\"description\":\"d\"}");
	}

	private static ListView products(Activity store) {
		return (ListView) store.findViewById(R.id.lvProduct);
	}

	/**
	 * With nothing registered, the list is empty and shows no_iab_product. With two skus
	 * registered, both are listed, and the row drops the parenthesised part of the title: "All
	 * features (AutoTask)" shows as "All features ". Pressing buy must set no purchase flag and
	 * show no dialog.
	 */
	@Test
	public void storeOpensFromMenuDrawerAndFabAndListsOnlyRegisteredProducts() throws Exception {
		MainActivity main = launch();

		shadowOf(main).clickMenuItem(R.id.action_store);
		Activity store = nextStarted(main, UpgradeActivity.class);
		assertEquals(0, products(store).getAdapter().getCount());
		assertEquals(main.getString(R.string.no_iab_product), ((TextView) store.findViewById(R.id.emptyView)).getText().toString());

		BillingClient.registerTestSku(sku("all_feature", "All features (AutoTask)", "$3"));
		BillingClient.registerTestSku(sku("remove_ad", "Remove ads", "$1"));
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_upgrade, 0);
		store = nextStarted(main, UpgradeActivity.class);
		ListView list = products(store);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("All features ", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		Button buy = (Button) row.findViewById(R.id.btnBuy);
		assertEquals("$3", buy.getText().toString());
		buy.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(PrefsUtil.bBuyFullApp || PrefsUtil.bBuyRemoveAd);
		assertNull("no purchase dialog", ShadowDialog.getLatestDialog());

		main.fabUpgrade.performClick();
		nextStarted(main, UpgradeActivity.class);
	}

	/**
	 * Signs a purchase JSON with a fresh 1024-bit RSA key using SHA1withRSA. The first assert
	 * proves the signature is sound for that key, so a refusal can only come from the key the
	 * store checks against. Afterwards no feature flag or TTS switch is on, and the product is
	 * still for sale.
	 */
	@Test
	public void purchaseSignedByAnyOtherKeyIsRefusedAndFlagsStayFalse() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String json = "{\"productId\":\"all_feature\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		String otherKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
		assertTrue("a sound signature", Util.verifyPurchase(otherKey, json, signature));
		assertEquals("", UpgradeActivity.getPublicKey());

		BillingClient.registerTestPurchase(new Purchase(json, signature));
		BillingClient.registerTestSku(sku("all_feature", "All features", "$3"));
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.action_store);
		Activity store = nextStarted(main, UpgradeActivity.class);

		assertFalse(PrefsUtil.bBuyFullApp || PrefsUtil.bBuyRemoveAd);
		assertFalse(SpeakUtil.ENABLE_TTS);
		ListView list = products(store);
		assertTrue("still for sale", list.getAdapter().getView(0, null, list).findViewById(R.id.btnBuy).isEnabled());
	}

	/**
	 * A two-day-old install has both purchase flags set but no registered purchase, and launch
	 * must clear both. The rate dialog's positive button then opens this package's market page and
	 * clears the ask flag.
	 */
	@Test
	public void startRevokesUnverifiedPurchasesAndOffersRatingFromTwoDays() {
		install(false, 2);
		PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setAskRate(true);
		PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setBuyFullApp(true);
		PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setBuyRemoveAd(true);

		Activity main = launch();

		assertFalse(PrefsUtil.bBuyFullApp || PrefsUtil.bBuyRemoveAd);
		assertFalse(PrefsUtil.bFirstLaunch);
		AlertDialog rate = dialogSaying(main.getString(R.string.do_you_rate));
		assertNotNull("rate offer", rate);
		tap(rate, AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
		assertFalse(PrefsUtil.bAskRate);
	}

	/**
	 * A one-day install gets no rate dialog. At two days a dismissal leaves it to show again on
	 * the next launch, while the negative button ends it. ShadowDialog.reset forgets shown dialogs
	 * so that the last check sees only new ones.
	 */
	@Test
	public void rateOfferWaitsTwoDaysAndRepeatsUntilAnswered() {
		install(false, 1);
		PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setAskRate(true);
		Activity main = launch();
		assertNull("not before 2 days", dialogSaying(main.getString(R.string.do_you_rate)));

		install(false, 2);
		PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setAskRate(true);
		launch();
		// main is the first activity and serves here only to look up the string.
		dialogSaying(main.getString(R.string.do_you_rate)).dismiss();
		launch();
		AlertDialog rate = dialogSaying(main.getString(R.string.do_you_rate));
		assertNotNull("shown again after a dismissal", rate);
		tap(rate, AlertDialog.BUTTON_NEGATIVE);
		ShadowDialog.reset();
		launch();
		assertNull("not after an answer", dialogSaying(main.getString(R.string.do_you_rate)));
	}

	/**
	 * The upgrade offer needs a new user and 14 days, so a 13-day install or an updated user shows
	 * nothing. Its positive button opens UpgradeActivity and clears the ask flag, so a later
	 * launch shows nothing.
	 */
	@Test
	public void upgradeOfferOnlyForNewUserFrom14DaysUntilAnswered() {
		String offer14 = RuntimeEnvironment.getApplication().getString(R.string.app_urge_upgrade, 14);
		install(true, 13);
		PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setAskUpgrade1(true);
		launch();
		assertNull("not before 14 days", dialogSaying(RuntimeEnvironment.getApplication().getString(R.string.app_urge_upgrade, 13)));

		install(false, 14);
		PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setAskUpgrade1(true);
		launch();
		assertNull("not for an updating user", dialogSaying(offer14));

		install(true, 14);
		PrefsUtil.getDefault(RuntimeEnvironment.getApplication()).setAskUpgrade1(true);
		Activity main = launch();
		AlertDialog offer = dialogSaying(offer14);
		assertNotNull("upgrade offer", offer);
		tap(offer, AlertDialog.BUTTON_POSITIVE);
		nextStarted(main, UpgradeActivity.class);
		assertFalse(PrefsUtil.bAskUpgrade1);
		ShadowDialog.reset();
		launch();
		assertNull("not after an answer", dialogSaying(offer14));
	}

	/**
	 * With bEEAOrUnknownLocation starting true, a launch must set it to false and leave
	 * consentStatus UNKNOWN. It must also show no dialog, start no activity and place no AdView
	 * anywhere in the decor view.
	 */
	@Test
	public void consentOutsideEeaShowsNoFormAndLoadsNoAd() {
		Activity main = launch();

		assertFalse("the outside-EEA path ran", ConsentHelper.bEEAOrUnknownLocation);
		assertEquals(ConsentStatus.UNKNOWN, MainActivity.consentStatus);
		assertNull("no form", ShadowDialog.getLatestDialog());
		assertNull("no ad-free choice", shadowOf(main).getNextStartedActivity());
		assertFalse("no ad view", hasAdView(main.getWindow().getDecorView()));
	}

	/**
	 * Depth-first search that returns as soon as any descendant is an AdView.
	 */
	private static boolean hasAdView(View view) {
		if (view instanceof AdView)
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasAdView(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}
}
