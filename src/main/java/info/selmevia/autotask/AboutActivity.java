/*
 * Shows a static About screen with the app name and the version string from the PackageManager,
 * and closes when the toolbar's up arrow is pressed.
 */
package info.selmevia.autotask;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and version (versionName from the PackageManager).
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.about_title));

        // Starts empty so that a failed lookup still gives a blank version and not a crash or a
        // null in the formatted text.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // versionName can be null when the manifest sets no version, so null is turned into an
        // empty string too.
        if (versionName == null) {
            versionName = "";
        }

        ((TextView) findViewById(R.id.tvAboutName)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version, versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen, which returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
