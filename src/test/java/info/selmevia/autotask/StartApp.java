/*
 * Drives the app from a launcher start to a drawn screen under Robolectric, and lends that path to
 * other tests. launch resolves the launcher intent, creates MainActivity, and runs every BGService
 * it requested before the activity resumes, then waits for the rule fragment. freshProcess resets
 * statics and belongs before launch in each test. The start test marks the app as just installed,
 * launches it, draws the decor view into a PNG and prints the visible text.
 */
package info.selmevia.autotask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way the launcher does, under Robolectric: the launcher intent opens
 * MainActivity, the BGService that it asks for is brought up (the host's part), the app's own
 * delays pass, and the screen is written to target/screens/main.png and printed as text.
 * Run it with the README's Start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * A new process for the next test: Robolectric keeps the app's statics between tests, so the
	 * service, its cached system services and the settings object of an earlier test are dropped.
	 */
	static void freshProcess() {
		// The private alarmManager, nm and prefsUtil fields are reached by name through
		// ReflectionHelpers, so renaming them breaks this reset only at run time.
		BGService.service = null;
		BGService.ctx = null;
		ReflectionHelpers.setStaticField(BGService.class, "alarmManager", null);
		ReflectionHelpers.setStaticField(BGService.class, "nm", null);
		ReflectionHelpers.setStaticField(PrefsUtil.class, "prefsUtil", null);
	}

	/** Launches MainActivity from the launcher intent and brings up the service it starts. */
	static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
		Intent started;
		// Drains every queued service intent. Only intents for BGService are run, each with start
		// id 1; the others are discarded.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (BGService.class.getName().equals(started.getComponent().getClassName()))
				Robolectric.buildService(BGService.class, started).create().startCommand(0, 1);
		}
		// The service is already running when start and resume execute, so code in those steps
		// sees it.
		Activity activity = controller.start().postCreate(null).resume().visible().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The rule list is added by a background task that first sleeps in real time
		// (MainActivity.loadProfileFragment), so wait for it as well.
		for (int i = 0; i < 300 && ((FragmentActivity) activity).getSupportFragmentManager().getFragments().isEmpty(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Wrapped so that callers need not declare the checked exception.
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	@Test
	public void start() throws Exception {
		// The host's part: the app was installed just now, as on a first start.
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Equal first-install and last-update times describe an install that was never updated.
		installed.firstInstallTime = installed.lastUpdateTime = System.currentTimeMillis();
		Activity activity = launch();
		View root = activity.getWindow().getDecorView().getRootView();
		// A view not yet laid out has zero size, and createBitmap rejects zero, so each dimension
		// is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/main.png");
		// Creates target/screens when it is absent; the result of mkdirs is ignored.
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen written to " + out.getAbsolutePath());
		System.out.println("MainActivity shows:");
		print(root, "  ");
	}

	/**
	 * Walks the tree depth first with the same indent at every level. A hidden view is skipped
	 * together with its children, and only non-empty TextView text is printed.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
