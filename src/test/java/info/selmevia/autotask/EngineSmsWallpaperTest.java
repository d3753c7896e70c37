/*
 * Checks that the send-SMS and set-wallpaper actions hand their results to the platform managers.
 * The SmsHost and WallpaperHost shadows, registered through @Config, stand in for those managers,
 * and the test reads back what the actions gave them.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.SmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The SMS and wallpaper actions reach the host. This Robolectric has no SMS service behind
 * SmsManager.divideMessage and its WallpaperManager needs classes of a later SDK, so the host's
 * part is played by the two shadows below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineSmsWallpaperTest.SmsHost.class, EngineSmsWallpaperTest.WallpaperHost.class})
public class EngineSmsWallpaperTest {

	@Implements(SmsManager.class)
	public static class SmsHost extends ShadowSmsManager {
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			// Returns one part holding the whole text, so the sent parts list equals the expanded
			// message.
			return new ArrayList<String>(Collections.singletonList(text));
		}
	}

	@Implements(WallpaperManager.class)
	public static class WallpaperHost {
		static Bitmap wallpaper;

		@Implementation
		protected static WallpaperManager getInstance(Context context) {
			// A bare WallpaperManager instance whose setBitmap calls go to this shadow.
			return Shadow.newInstanceOf(WallpaperManager.class);
		}

		@Implementation
		protected void setBitmap(Bitmap bitmap) {
			// Kept in a static field so that the test can read it after the action has run.
			wallpaper = bitmap;
		}
	}

	@Test
	public void smsGoesToItsNumberAndTheImageBecomesTheWallpaper() throws Exception {
		Application app = EngineActionsTest.launch();
		// The "#battery_percent" placeholder is replaced before sending; the expected 40 relies on
		// the battery state that EngineActionsTest.launch leaves.
		EngineActionsTest.fire(app, new String[] {Action.ACTION_SEND_SMS, "5551234", "Battery #battery_percent%"});
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals("[Battery 40%]", sent.getParts().toString());

		File image = new File(app.getFilesDir(), "wall.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A 4 by 3 image, so checking a width of 4 also proves that width and height were not
			// swapped.
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		EngineActionsTest.fire(app, new String[] {Action.ACTION_SET_WALLPAPER, image.getPath()});
		assertEquals(4, WallpaperHost.wallpaper.getWidth());
	}
}
