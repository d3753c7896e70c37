/*
 * Runs a small control screen that reloads preferences, calls MainActivity.forceCloseMainActivity,
 * and then offers the indicator switch, minimize, full exit and a jump to MainActivity. The switch
 * listener reconfigures the background service: it changes the service priority, rebuilds the
 * general notification, re-registers receivers, resets the alarms and the geofence monitoring, and
 * then refreshes the views. Minimizing is offered only while PrefsUtil.bIndicator is true;
 * otherwise the minimize paths exit fully. launchingMain marks that MainActivity is being opened,
 * so onPause does not try to close the service in that case.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class NotificationActionActivity extends AppCompatActivity {
    /**
     * Refers to this activity; the listeners use it for preferences, toasts and BGService calls.
     */
    private Context context = this;

    private TextView descriptionView;
    private SwitchCompat indicatorSwitch;
    private Button exitButton;
    private Button minimizeButton;
    private Button ruleButton;
    private Toolbar toolbar;
    /**
     * Set only by the rule button, just before finish, so the onPause that follows skips
     * closeServiceIfRuleBotIsOff.
     */
    private boolean launchingMain = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first because the view setup below reads the static flags PrefsUtil.bIndicator and
        // PrefsUtil.bNotificationGoMainPage.
        PrefsUtil.getDefault(this).reloadAll();

        MainActivity.forceCloseMainActivity();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_notification_action);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.inflateMenu(R.menu.notification_action_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Works like the minimize button: with the indicator off, it takes the full exit
                // path instead of only finishing.
                if (itemId == R.id.action_minimize) {
                    if (PrefsUtil.bIndicator) {
                        doMinimize();
                    } else {
                        doFullyExit();
                    }
                }
                // Returning false reports the menu click as not consumed.
                return false;
            }
        });

        descriptionView = (TextView) findViewById(R.id.tvDescription);

        indicatorSwitch = (SwitchCompat) findViewById(R.id.switchIndicator);
        // Shown before the listener is attached, so opening the screen changes nothing.
        indicatorSwitch.setChecked(PrefsUtil.bIndicator);

        indicatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (context != null) {
                        // Saves the new state before the service is reconfigured below.
                        PrefsUtil.getDefault(context).setIndicator(isChecked);
                        if (isChecked) {
                            // Enabling raises the priority, shows a toast and starts the service,
                            // while disabling only lowers the priority and does not stop the
                            // service here.
                            BGService.toHighPriority(context);

                            Toast.makeText(context, getString(R.string.app_enabled), Toast.LENGTH_SHORT).show();

                            BGService.startBGService(context);
                        } else {
                            BGService.toLowerPriority();

                            Toast.makeText(context, getString(R.string.app_disabled), Toast.LENGTH_SHORT).show();
                        }
                        boolean changeEnableDisable = true;
                        // The two flags are passed positionally; the named local marks the first
                        // one as an enable/disable change.
                        BGService.prepareGeneralNotification(context, changeEnableDisable, false);
                        // Receivers are touched only when a service instance exists: part A is
                        // always re-registered, and part B follows the indicator flag.
                        if (BGService.service != null) {
                            BGService.service.reRegisterReceivers_partA();
                            if (PrefsUtil.bIndicator) {
                                BGService.service.reRegisterReceivers_partB();
                            } else {
                                BGService.service.unregisterReceivers_partB();
                            }
                        }

                        // Alarms, periodic alarms and geofence/location tracking are rebuilt so
                        // they match the new indicator state.
                        BGService.resetAllAlarms(context);
                        BGService.resetAllPeriodicAlarms(context);
                        BGService.tickOffGeofenceMonitoringAndLocationUpdate(context, false);

                        // updateViews sets this same switch from PrefsUtil.bIndicator, and
                        // CompoundButton calls this listener again only if that actually changes
                        // the checked state.
                        updateViews();
                    }
                } catch (Exception ex) {
                    // Any failure is printed and swallowed, so the steps after the failing one are
                    // skipped and the views are not refreshed.
                    ex.printStackTrace();
                }
            }
        });

        ruleButton = (Button) findViewById(R.id.btnRule);

        exitButton = (Button) findViewById(R.id.btnExit);

        minimizeButton = (Button) findViewById(R.id.btnMinimize);

        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showExitDialog(NotificationActionActivity.this);
            }
        });

        minimizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PrefsUtil.bIndicator) {
                    doMinimize();
                } else {
                    doFullyExit();
                }
            }
        });

        ruleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Must be set before finish(), because onPause runs after finish and reads this
                // flag.
                launchingMain = true;

                openMainActivity();
                finish();
            }
        });

        updateSummary();
        updateViews();
    }

    /**
     * Asks for confirmation first; OK runs doFullyExit and Cancel does nothing.
     */
    private void showExitDialog(Context context) {
        if (context != null) {
            Util.showOkCancelDialog(context, context.getString(R.string.action_exit),
                    context.getString(R.string.confirm_exit), context.getString(R.string.ok), context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doFullyExit();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
    }

    private void openMainActivity() {
        Intent i = new Intent();
        i.setClass(NotificationActionActivity.this, MainActivity.class);
        NotificationActionActivity.this.startActivity(i);
    }

    /**
     * Syncs the views with the preferences: the switch state, the minimize button's enabled state
     * and colour (accent when on, light grey when off), and the rule button's visibility.
     * INVISIBLE keeps the button's layout space, and the null checks cover calls made before
     * initViews has found the views.
     */
    private void updateViews() {
        if (indicatorSwitch != null) {
            indicatorSwitch.setChecked(PrefsUtil.bIndicator);
        }
        if (minimizeButton != null) {
            minimizeButton.setEnabled(PrefsUtil.bIndicator);
            if (PrefsUtil.bIndicator) {
                minimizeButton.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                minimizeButton.setTextColor(Color.LTGRAY);
            }
        }

        if (ruleButton != null) {
            if (PrefsUtil.bNotificationGoMainPage) {
                ruleButton.setVisibility(View.VISIBLE);
            } else {
                ruleButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Counts the profiles whose enablenum is exactly 1 against all profiles, for example 3 of 5
     * gives "<description> (3/5)", and an empty table gives "(0/0)". The list is read fully before
     * the helper is closed.
     */
    private void updateSummary() {
        DBHelperProfile dbHelperProfile = new DBHelperProfile(context);
        List<DataProfile> list = dbHelperProfile.getAllProfile();

        int enabledCount = 0;
        for (int i = 0; i != list.size(); i++) {
            DataProfile data = list.get(i);
            if (data.enablenum == 1) {
                enabledCount++;
            }
        }
        dbHelperProfile.close();

        String summary = getString(R.string.rules_enabled_summary_desc) + " (" + enabledCount + "/" + list.size() + ")";

        descriptionView.setText(summary);
    }

    /**
     * Only finishes the screen; onPause still runs its service check afterwards.
     */
    public void doMinimize() {
        finish();
    }

    /**
     * Saves the exit flag before stopping playback and the service, and then closes the screen.
     */
    public void doFullyExit() {
        if (context != null) {
            PrefsUtil.getDefault(context).setExit(true);

        }

        Player.stopPlayback(this);

        BGService.stopService();

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped only when the rule button is opening MainActivity; minimize, exit and leaving
        // the screen all reach this call.
        if (!launchingMain) {
            BGService.closeServiceIfRuleBotIsOff();
        }
    }
}
