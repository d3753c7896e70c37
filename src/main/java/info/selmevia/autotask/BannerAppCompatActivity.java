/*
 * Base for screens whose layout holds an adRelativeLayout container; superHandleConsent only hides
 * that container, so its space never shows.
 */
package info.selmevia.autotask;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the rule editor screens, which keep a place for a banner ad in their layout. No ad is
 * loaded (ads are stood in), so the ad container stays hidden.
 */
public class BannerAppCompatActivity extends AppCompatActivity {

	/**
	 * Called last in the subclass's onCreate, after setContentView.
	 */
	public void superHandleConsent(Activity activity) {
		hideAdLayout();
	}

	/**
	 * Hides the ad container; a layout without one is left as it is.
	 */
	public void hideAdLayout() {
		// findViewById gives null when the layout lacks the view, and any other failure is only
		// logged, so calling this never breaks a subclass's onCreate.
		try {
			View adLayout = findViewById(R.id.adRelativeLayout);
			if (adLayout != null) {
				adLayout.setVisibility(View.GONE);
			}
		} catch (Exception oops) {
			oops.printStackTrace();
		}
	}
}
