/*
 * Settings screen for three app-wide flags: onCreate fills a spinner and two checkboxes from
 * PrefsUtil's static fields, and onPause writes them back to the default SharedPreferences and
 * refreshes PrefsUtil so other code sees the new values.
 */
package info.selmevia.autotask;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * The settings no other screen sets: the TTS play mode (SpeakUtil's four modes), whether the
 * notification opens the main page, and the geofence network hint. They are stored under
 * PrefsUtil's keys when the screen is left, and PrefsUtil is reloaded so the flags apply at once.
 * MainActivity starts it for result (REQUEST_GENERAL_PREF) and re-checks permissions on return.
 */
public class AppPreferenceActivity extends AppCompatActivity {

    private Spinner spTtsPlayMode;
    private CheckBox cbNotificationGoMainPage;
    private CheckBox cbLocationNetworkConnectionMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_preference);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.app_pref_title));

        // getDefault loads the stored values into the statics on its first call.
        PrefsUtil.getDefault(this);

        spTtsPlayMode = (Spinner) findViewById(R.id.spTtsPlayMode);
        cbNotificationGoMainPage = (CheckBox) findViewById(R.id.cbNotificationGoMainPage);
        cbLocationNetworkConnectionMessage = (CheckBox) findViewById(R.id.cbLocationNetworkConnectionMessage);

        // A stored index outside the spinner's entries, such as 5 with four entries or any
        // negative value, falls back to the first mode, so setSelection always gets a valid
        // position.
        int mode = PrefsUtil.ttsPlayModeIndex;
        if (mode < 0 || mode >= spTtsPlayMode.getCount()) {
            mode = 0;
        }
        spTtsPlayMode.setSelection(mode);
        cbNotificationGoMainPage.setChecked(PrefsUtil.bNotificationGoMainPage);
        cbLocationNetworkConnectionMessage.setChecked(PrefsUtil.bLocationNetworkConnectionMessage);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause covers every way of leaving the screen (Up, Back or switching app)
        // without a save button; commit writes synchronously, so the reload below reads the new
        // values.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(PrefsUtil.KEY_TTS_PLAY_MODE, spTtsPlayMode.getSelectedItemPosition())
                .putBoolean(PrefsUtil.KEY_NOTIFICATION_GO_MAIN_PAGE, cbNotificationGoMainPage.isChecked())
                .putBoolean(PrefsUtil.KEY_LOCATION_NETWORK_CONNECTION_MESSAGE, cbLocationNetworkConnectionMessage.isChecked())
                .commit();

        // Refreshes PrefsUtil from the store just written, so its static flags match the screen.
        PrefsUtil.getDefault(this).reloadAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow only finishes; the onPause save still runs on the way out.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
