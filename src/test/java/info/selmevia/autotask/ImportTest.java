/*
 * Runs ImportActivity on a folder passed as its uri extra. One test exports real rules, copies
 * only the exported profile file into a private folder and empties the rule table. It then checks
 * that the import restores the rules, arms the time rule's alarm again, and lets the device-event
 * rule fire without the main screen. The other test opens an empty folder and expects a dialog
 * naming its path.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * ImportActivity: restores the exported rules from the folder its "uri" extra names.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() {
		// Resets the app's static state, so nothing from an earlier test carries over.
		StartApp.freshProcess();
	}

	ImportActivity open(File folder) {
		Intent i = new Intent(app, ImportActivity.class).putExtra("uri", Uri.fromFile(folder));
		// setup() brings the activity to resumed; idling the main looper then lets the import
		// finish and its dialog appear.
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void exportedRulesAreRestoredWithTheirAlarmsArmedAndEventsWatched() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartApp.launch();
		// A time rule with event id 201, found again below through its alarm.
		EngineDeviceEventsTest.saveRule(EngineTimeTest.timed(201, 7, 30, new boolean[] {true, true, true, true, true, true, true, true}), "morning", true);
		EngineDeviceEventsTest.saveRule(Intent.ACTION_POWER_CONNECTED);
		assertTrue(new DBHelperProfile(app).exportDB(app));
		File folder = new File(app.getFilesDir(), "backup");
		folder.mkdirs();
		// exportDB writes into the app's SD directory. Only the profile file is copied, so the
		// import restores rules alone.
		try (FileInputStream in = new FileInputStream(Util.getAppSDDirectoryPath() + "/profile");
				FileOutputStream out = new FileOutputStream(new File(folder, "profile"))) {
			Util.copyFile(in, out);
		}
		// Emptied so any rule found after the import can only have come from the folder.
		new DBHelperProfile(app).clearAllRecords();

		ImportActivity activity = open(folder);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.import_data_success), shadowOf(dialog).getMessage().toString());
		// Confirming the success dialog is what finishes the activity, as asserted below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("morning", new DBHelperProfile(app).getAllProfile().get(0).name);
		// The AlarmReceiver alarm carries the imported rule's event id, which shows the import
		// armed it again.
		assertEquals(201, shadowOf(RuleEditorTest.alarm(AlarmReceiver.class).operation).getSavedIntent().getIntExtra("eventId", -1));
		assertTrue(activity.isFinishing());
		// The imported device-event rule runs on its next event without the main screen.
		EngineDeviceEventsTest.settle();
		EngineDeviceEventsTest.expect(() -> app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED)), Intent.ACTION_POWER_CONNECTED);
	}

	@Test
	public void aFolderWithoutExportShowsWhereItLooked() {
		File empty = new File(app.getFilesDir(), "empty");
		empty.mkdirs();
		open(empty);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.no_export_file_found, empty.getPath()), shadowOf(dialog).getMessage().toString());
	}
}
