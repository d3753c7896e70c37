/*
 * Runs the app's main screen. onCreate sets the theme, starts the background service, builds the
 * toolbar, drawer and floating action menu, and loads the profile list fragment after a delay. It
 * then shows the intro once, checks permissions and handles ad consent. checkPermissions runs
 * again on each onResume when no snackbar is up, and after each onActivityResult; it requests
 * missing runtime permissions and prompts for write-settings access and GPS. One snackbar field is
 * shared by the GPS and permission prompts, and ad loading in the list is paused while either
 * shows. Static fields let other code find or finish the live instance.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Main activity built on IABActionBarMainActivity. It also handles the drawer's item clicks
 * through onNavigationItemSelected, and is registered for them in initNavigationDrawer.
 */
public class MainActivity extends IABActionBarMainActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag used by every Log.d call in this class.
     */
    public static final String TAG = "autotask";

    /**
     * True from onResume until onPause or onDestroy. It is public and static, so it can be read
     * without an instance.
     */
    public static boolean            bAdminScreen = false;
    /**
     * Starts as UNKNOWN. Being static, one value is shared by every instance.
     */
    public static ConsentStatus consentStatus   = ConsentStatus.UNKNOWN;

    /**
     * When true, checkPermissions skips re-registering all service receivers. It is reset in
     * onCreate and at the end of onResume. It is public, so it is expected to be set from outside.
     */
    public boolean bScreenJustTurnedOff = false;

    /**
     * Same object as this. It is kept as a Context field so anonymous listeners and tasks can
     * reach it without qualifying MainActivity.this.
     */
    private Context            activityContext          = this;
    /**
     * Set by onUserInteraction on any touch or key event and cleared in onCreate.
     */
    public  boolean            bUserInteracted          = false;
    /**
     * Stays null until loadProfileFragment's background task creates it, sleepDelayMs after start.
     * Every use below checks for null, and getRecordCount returns 0 until then.
     */
    private ProfileListFragment profileListFragment;
    public  FloatingActionButton fabAddSample;
    public  FloatingActionButton fabAddBasic;
    public  FloatingActionButton fabUpgrade;
    public  FloatingActionMenu fabMenu;
    /**
     * Single snackbar shared by the GPS prompt and the permission prompt. onResume reads it to
     * decide whether to re-run checkPermissions.
     */
    private Snackbar snackbar;
    /**
     * Vertical offset applied to the floating menu while a permission snackbar is attached. It
     * starts at -150; on each detach it takes the menu's current offset before the menu is put
     * back to 0.
     */
    private float             savedFabTranslationY    = -150;
    /**
     * Live instance, set in onCreate and cleared in onDestroy and by the two static close methods.
     * Those static methods finish the activity through it.
     */
    public  static MainActivity mainActivity          = null;
    /**
     * Wall-clock milliseconds of the last onCreate or onResume. closeMainActivityAfter2MinuteIdle
     * compares it with the current time against a 120-second window.
     */
    public  static long       lastMainActivityLoadTime = 0L;
    /**
     * True until the end of the first onResume.
     */
    private boolean           firstLaunch             = true;
    private NavigationView    navigationView;
    /**
     * The exact list last passed to requestPermissions. checkPermissions compares against it so
     * the same set is not requested again on every resume.
     */
    private ArrayList<String> lastRequestedPermissions = new ArrayList<>();
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout loadingLayout;
    /**
     * Delay before the profile fragment is created, also the base of the loading-overlay delay. It
     * is 500 by default and raised to 1000 on Android 8 or later in onCreate. Being static, the
     * raised value stays for later instances.
     */
    private static int sleepDelayMs = 500;

    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult reloads
     * the list for the add and edit codes; REQUEST_PERMISSIONS is the batch handled in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_ADD_EVENT_TASK  = 0;
    public static final int REQUEST_EDIT_EVENT_TASK = 1;
    public static final int REQUEST_GENERAL_PREF    = 2;
    public static final int REQUEST_INVITE          = 3;
    public static final int REQUEST_PERMISSIONS     = 4;

    /**
     * REQUEST_PERMISSION_WRITE_SETTING is the code showWriteSettingsDialog uses for the system
     * write-settings screen. The literal codes 7 to 10 in onRequestPermissionsResult are a
     * separate set used with PermissionUtil.
     */
    public static final int REQUEST_PERMISSION_WRITE_STORAGE = 5;
    public static final int REQUEST_PERMISSION_WRITE_SETTING = 6;


    /**
     * Last write-settings dialog shown. It is dismissed before a new one is built, so repeated
     * checks leave at most one open.
     */
    private Dialog writeSettingsDialog;

    /**
     * Folder name for the app's storage directory. It is public and static, so it can be changed
     * at runtime.
     */
    public static String APP_SD_DIR                    = "autotask";
    public static String MY_AD_UNIT_ID =  "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Together with the two purchase flags, gates whether handleAdConsent asks for ad consent at
     * all.
     */
    public static boolean bShowAd = true;



    /**
     * Lifecycle entry point. The steps inside run in a fixed order because later steps depend on
     * earlier ones: the layout must exist before any view lookup or snackbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before initViews, because loadProfileFragment and hideLoadingLayoutDelayed both read
        // sleepDelayMs when they are scheduled.
        if(Util.IsAndroid8OrLater())
        {
            sleepDelayMs = 1000;
        }

        {
            // A recreated activity, for example after an import, starts with both flags cleared.
            bUserInteracted = false;
            bScreenJustTurnedOff = false;

            // Publishes this instance for the static close methods and stamps the time used by the
            // idle check.
            mainActivity = this;
            lastMainActivityLoadTime = System.currentTimeMillis();

            // Applied before initViews calls setContentView, so the inflated layout picks up the
            // chosen theme.
            Util.setTheme(activityContext);

            // Clears the exit flag that exitApp sets, so opening the screen again counts as a
            // normal start.
            PrefsUtil.getDefault(activityContext).setExit(false);
            Util.forceOverflowMenuButtonVisible(this);

            // Started before checkPermissions, which reaches the service through
            // BGService.service. Every such call null-checks the service, in case it is not up
            // yet.
            startBackgroundService();

            // initViews assigns coordinatorLayout and fabMenu, which the snackbars and permission
            // logic below need. It therefore has to come before checkPermissions.
            initViews();
            showIntroOnce();
            checkPermissions();

            // Runs last, after the intro may already have been started.
            handleAdConsent();
        }
    }


    /**
     * Asks for ad consent only on Android 4.4 or later, and only while ads are on and neither
     * purchase flag is set. The single | on two booleans evaluates both sides, but the result is
     * the same as ||.
     */
    private void handleAdConsent()
    {
        if(Util.IsAndroid44OrAbove()) // Android 4.4 or above only
        {
            if (bShowAd && !(PrefsUtil.bBuyRemoveAd | PrefsUtil.bBuyFullApp))
            {
                // The first callback does nothing and the second opens the upgrade screen. Which
                // callback runs, and when, is decided inside ConsentHelper.
                ConsentHelper.handleConsent(this, "https://privacy.example/policy", new Runnable() {
                    @Override
                    public void run()
                    {
                    }
                }, new Runnable()
                {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, UpgradeActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }

    }

    /**
     * The shown flag is saved before the intro starts. The intro therefore appears at most once,
     * even if the user leaves it early.
     */
    private void showIntroOnce()
    {
        if(!PrefsUtil.bAppIntroShowed)
        {
            PrefsUtil.getDefault(activityContext).setAppIntroShowed(true);

            Intent intent = new Intent();
            intent.setClass(activityContext, IntroActivity.class);
            startActivity(intent);
        }
    }





    /**
     * Reached from the options menu and from the drawer's place item.
     */
    private void openLocationShow()
    {
        Intent intent = new Intent();
        intent.setClass(activityContext, LocationShowActivity.class);
        startActivity(intent);
    }


    /**
     * Shows a GPS snackbar only when needed. It returns at once for a null context, or when the
     * location mode already selects GPS. Otherwise it loads every profile off the main thread and
     * asks BGService whether any event or condition needs location updates.
     */
    private void checkGpsAndPrompt(final Context context)
    {
        // prompt the GPS status to user asynchronously, if enable GPS required
        if(context==null)
            return;

        // check the location enabled setting
        {
            if(Util.IsLocationServiceSelectedGPS(context))
            {
                return;
            }
        }

        try
        {
            // The profile query runs in doInBackground so the database read stays off the UI
            // thread. The snackbar is built in onPostExecute on the UI thread.
            new AsyncTask<Integer, Void, Void>()
            {
                // Written by the background step and read in onPostExecute. AsyncTask runs these
                // in that order, so the read sees the result.
                public boolean gpsRequired = false;
                @Override
                protected Void doInBackground(Integer... params)
                {
                    return queryProfiles(params);
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    showGpsSnackbar(aVoid);
                }
                protected Void queryProfiles(Integer... params)
                {
                    DBHelperProfile dbHelperProfile = new DBHelperProfile(context);
                    List<DataProfile> list = dbHelperProfile.getAllProfile();
                    dbHelperProfile.close();
                    // The whole profile list is passed, with an empty string as the third
                    // argument. The result decides whether the prompt is needed at all.
                    gpsRequired = BGService.IsEventOrConditionRequireLocationUpdate(context, list, "");

                    return null;
                }
                protected void showGpsSnackbar(Void aVoid)
                {
                    // AsyncTask's own onPostExecute does nothing, so this call only keeps the
                    // usual override pattern.
                    super.onPostExecute(aVoid);

                    if(!gpsRequired)
                        return;

                    // An already visible snackbar, such as a permission prompt, is not replaced;
                    // in that case this prompt is simply dropped.
                    boolean prompt = snackbar != null && snackbar.isShown() ? false : true;

                    // prompt if no snackbar is showing
                    if (prompt)
                    {
                        String s = context.getString(R.string.please_enable_gps);

                        // From KitKat on, the text asks for high-accuracy location mode rather
                        // than just GPS.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            s = context.getString(R.string.please_set_location_high_accuracy);
                        }

                        // The 15 * 1000 = 15000 ms duration replaces LENGTH_LONG. Unlike the
                        // permission snackbar, this one does not attach the listener that shifts
                        // the floating menu.
                        snackbar = Snackbar.make(coordinatorLayout, s, Snackbar.LENGTH_LONG)
                                .setDuration(15 * 1000)
                                .setAction(R.string.go, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The action button sends the user to the system location
                                        // settings screen.
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);

                                    }
                                })
                                .setCallback(new Snackbar.Callback()
                                {
                                    // Ads in the profile list are paused while this snackbar is on
                                    // screen and allowed again once it is dismissed.
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event)
                                    {
                                        enableProfileAds();
                                        super.onDismissed(snackbar, event);
                                    }

                                    @Override
                                    public void onShown(Snackbar snackbar)
                                    {
                                        disableProfileAds();
                                        super.onShown(snackbar);
                                    }
                                });
                        snackbar.show();
                    }
                }
            }.execute(0);
        }
        catch (Exception exce)
        {
            // A failure to create or start the task is only logged, and no prompt appears.
            exce.printStackTrace();
        }
    }

    /**
     * Asks for fine location through PermissionUtil with code 9. The result comes back to case 9
     * of onRequestPermissionsResult, which also ends in openMap.
     */
    private void requestMapPermission() {
        // require location permission first
        PermissionUtil.onRequest(this, Manifest.permission.ACCESS_FINE_LOCATION, 9, new Runnable() {
            @Override
            public void run() {
                openMap();
            }
        });
    }

    /**
     * Public, so PermissionUtil's callbacks and other code can open the map screen directly.
     */
    public void openMap() {
        Intent intent = new Intent();
        intent.setClass(this, MapsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the service's last fused location for the hidden check-location menu item. Each of the
     * three nested checks, service present, API client connected and location non-null, has its
     * own log line, so the log shows why nothing appeared.
     */
    private void logFusedLocation(Context context) {
        BGService service = BGService.service;
        if (service != null) {
            if (service.IsGoogleApiClientConnected()) {
                Location location = service.getLastFusedLocation(context);
                if (location != null) {
                    // The toast shows the location, its fix time formatted by Util.printTimeLng,
                    // and its accuracy in meters.
                    Toast.makeText(context, "##### Fused Location: " + location.toString() + " " + Util.printTimeLng(activityContext, location.getTime()) + " " + (location.getAccuracy()), Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "##### Fused Location: " + location.toString() + " " + Util.printTimeLng(activityContext, location.getTime()) + " " + (location.getAccuracy()));
                } else {
                    Toast.makeText(context, "##### Fused Location: NULL", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "##### Fused Location: NULL");
                }
            } else {
                Log.d(TAG, "##### Api client not connected");
            }
        } else {
            Log.d(TAG, "##### BG Service is null");
        }
    }

    /**
     * Thin wrapper that onCreate calls before building any views.
     */
    private void startBackgroundService() {
        // set up background service
        BGService.startBGService(activityContext);
    }

    /**
     * Builds the screen. setContentView must come first, because every findViewById in the init
     * helpers reads the inflated layout.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // initFabMenu runs before updateFabVisibility, because the latter dereferences fabMenu
        // without a null check.
        initFabMenu();
        initNavigationDrawer(toolbar);

        // load profile fragment
        loadProfileFragment();

        // The overlay is hidden at sleepDelayMs + 300, which is 800 ms, or 1300 ms on Android 8
        // and later. That is just after the fragment commit.
        hideLoadingLayoutDelayed();

        // Sets the menu's visibility right away from the indicator preference, undoing the GONE
        // set in initFabMenu when the preference is on.
        updateFabVisibility();
    }

    /**
     * Looks up the floating menu and its three buttons and wires their clicks. The upgrade button
     * needs a network connection. Both add buttons enforce the free-version rule limit before
     * doing anything.
     */
    private void initFabMenu() {
        fabMenu = (FloatingActionMenu) findViewById(R.id.fabMenu);

        // A second visibility check is passed to Util.sleepAndRun with 500. The isFinishing guard
        // stops it from touching a menu whose activity is already closing.
        Util.sleepAndRun(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                    if (PrefsUtil.bIndicator) {
                        fabMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 500);

        // Hidden here. updateFabVisibility and the delayed runnable above decide whether it
        // becomes visible.
        fabMenu.setVisibility(View.GONE);
        fabAddSample = (FloatingActionButton) findViewById(R.id.fabAddSample);
        fabAddBasic = (FloatingActionButton) findViewById(R.id.fabAddBasic);
        fabUpgrade = (FloatingActionButton) findViewById(R.id.fabUpgrade);

        fabUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closed without animation, since a new screen is about to open.
                fabMenu.close(false);

                try {
                    // Without a connection only a toast is shown and the upgrade screen is not
                    // opened.
                    if (Util.IsNetworkConnected(activityContext)) {

                        Util.sleepAndRun(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new AsyncTask<Integer, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Integer... params) {
                                            return pause(params);
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            finishPause(aVoid);
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();

                                            // The loading toast is posted from onPreExecute on the
                                            // UI thread, before the 50 ms background pause.
                                            Toast.makeText(activityContext, activityContext.getString(R.string.loading), Toast.LENGTH_SHORT).show();
                                        }

                                        protected Void pause(Integer... params) {
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            return null;
                                        }

                                        // process after sleep
                                        protected void finishPause(Void aVoid) {
                                            super.onPostExecute(aVoid);

                                            // The activity may have started finishing during the
                                            // 200 ms plus 50 ms wait, so the upgrade screen opens
                                            // only if it is still alive.
                                            if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                                                openUpgrade();
                                            }
                                        }

                                    }.execute(0);
                                } catch (Exception exce) {
                                    exce.printStackTrace();
                                }
                            }
                        }, 200);

                    } else {
                        Toast.makeText(activityContext, activityContext.getString(R.string.require_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exce) {
                    exce.printStackTrace();
                }
            }
        });

        // sample
        fabAddSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closed with animation. The sample dialog appears 500 later, after the close
                // animation has had time to play.
                fabMenu.close(true);

                // Counts rows in the loaded list, or 0 if the fragment is not ready yet. So the
                // limit cannot block before the list has loaded.
                int iRecordCount = getRecordCount();

                // Blocks a new rule once the count reaches the free limit without the full
                // purchase. With a limit of 3, a list of 3 rules gives 3 >= 3, so the upgrade
                // dialog shows instead.
                if (iRecordCount >= BGService.MAX_RULE_ALLOW_FREE && !PrefsUtil.bBuyFullApp) {
                    showUpgradeDialog();
                    return;
                }

                Util.sleepAndRun(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                            // The dialog gets activityContext, so its strings and the database
                            // helper in the OK handler use this activity.
                            showSampleRuleDialog(activityContext);
                        }
                    }
                }, 500);

            }
        });

        // basic
        fabAddBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same limit check as the sample button. It must pass before the rule editor is
                // opened.
                fabMenu.close(true);

                int iRecordCount = getRecordCount();

                if (iRecordCount >= BGService.MAX_RULE_ALLOW_FREE && !PrefsUtil.bBuyFullApp) {
                    showUpgradeDialog();
                    return;
                }

                Util.sleepAndRun(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new AsyncTask<Integer, Void, Void>() {
                                @Override
                                protected Void doInBackground(Integer... params) {
                                    return pause(params);
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    finishPause(aVoid);
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();

                                    // Tells the user a rule is being created, before the short
                                    // pause and the editor launch.
                                    Toast.makeText(activityContext, activityContext.getString(R.string.creating_rule), Toast.LENGTH_SHORT).show();
                                }

                                protected Void pause(Integer... params) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                // process after sleep
                                protected void finishPause(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                                        // The editor is started for REQUEST_ADD_EVENT_TASK, so
                                        // onActivityResult reloads the list when it returns.
                                        openProfileActivity(activityContext);
                                    }
                                }

                            }.execute(0);
                        } catch (Exception exce) {
                            exce.printStackTrace();
                        }
                    }
                }, 500);

            }
        });
    }

    /**
     * Explains the free rule limit, formatting BGService.MAX_RULE_ALLOW_FREE into the message. The
     * OK button opens the upgrade screen and the cancel button does nothing. It is public, so code
     * outside this class can call it.
     */
    public void showUpgradeDialog() {
        if(activityContext!=null)
        {
            String title = getString(R.string.upgrade);
            String msg = getString(R.string.free_version_support_x_rules, BGService.MAX_RULE_ALLOW_FREE );
            String okStr = getString(R.string.store);
            String cancelStr = getString(R.string.cancel);

            DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openUpgrade();
                }
            };

            DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            };

            Util.showOkCancelDialog(activityContext, title, msg, okStr, cancelStr, listenerOk, listenerCancel);
        }
    }

    /**
     * Shows the menu only while the indicator preference is on. It assumes initFabMenu has already
     * set fabMenu.
     */
    private void updateFabVisibility() {
        if (PrefsUtil.bIndicator) {
            fabMenu.setVisibility(View.VISIBLE);
        } else {
            fabMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the drawer toggle, the three header help icons and the item listener. It also assigns
     * coordinatorLayout, which every snackbar is anchored to.
     */
    private void initNavigationDrawer(Toolbar toolbar) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to drawer events so its toolbar icon follows them. syncState then
        // matches the icon to the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The help icons live in the first header view, index 0, of the navigation view.
        View headerLayout = navigationView.getHeaderView(0);

        // event help
        ImageView ivNavEvent = (ImageView) headerLayout.findViewById(R.id.ivNavEvent);
        // Each header icon shows an OK-only dialog with that topic's title and help text. Pressing
        // OK only closes it.
        ivNavEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.event);
                String msg = getString(R.string.event_help);
                String okText = getString(R.string.ok);

                Util.showOkDialog(activityContext, title, msg, okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
        });

        // condition help
        ImageView ivNavCondition = (ImageView) headerLayout.findViewById(R.id.ivNavCondition);
        ivNavCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.conditions);
                String msg = getString(R.string.condition_help);
                String okText = getString(R.string.ok);

                Util.showOkDialog(activityContext, title, msg, okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
        });

        // action help
        ImageView ivNavAction = (ImageView) headerLayout.findViewById(R.id.ivNavAction);
        ivNavAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.actions);
                String msg = getString(R.string.action_help);
                String okText = getString(R.string.ok);

                Util.showOkDialog(activityContext, title, msg, okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
        });

        // Done before the listener is attached, so each top-level item can show a checked state.
        makeNavItemsCheckable();
        navigationView.setNavigationItemSelectedListener(this);
        // Must be assigned before any snackbar is made. checkPermissions, which can show one, runs
        // only after initViews returns.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
    }

    /**
     * Waits sleepDelayMs in the background, then creates the fragment there too. onPostExecute
     * places it into contentFrame. Until then profileListFragment stays null.
     */
    private void loadProfileFragment()
    {
        try {
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    return pause(params);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    finishLoad(aVoid);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                protected Void pause(Integer... params) {
                    try {
                        Thread.sleep(sleepDelayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Assigned on the worker thread. AsyncTask's ordering makes it visible to
                    // onPostExecute, which reads it on the UI thread.
                    profileListFragment = ProfileListFragment.newInstance();

                    return null;
                }

                protected void finishLoad(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // load profile fragment
                    {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.contentFrame, profileListFragment);
                        // commitAllowingStateLoss avoids the IllegalStateException that commit()
                        // throws if the activity saved its state during the delay. If that
                        // happens, the transaction may be lost.
                        ft.commitAllowingStateLoss();
                    }
                }

            }.execute(0);
        } catch (Exception exce) {
            exce.printStackTrace();
        }
    }

    /**
     * Runs after sleepDelayMs + 300, for example 500 + 300 = 800 ms. The overlay is looked up
     * inside the runnable, so the field is null until then.
     */
    private void hideLoadingLayoutDelayed()
    {
        try
        {
            Util.sleepAndRun(new Runnable() {
                @Override
                public void run() {
                    loadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
                    loadingLayout.setVisibility(View.GONE);
                }
            }, sleepDelayMs+300);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the rule editor for REQUEST_ADD_EVENT_TASK. A null context does nothing.
     */
    private void                 openProfileActivity(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, ProfileActivity.class);
            startActivityForResult(intent, REQUEST_ADD_EVENT_TASK);
        }
    }


    /**
     * Returns the fragment's list size. It falls back to 0 when the fragment is not loaded yet or
     * the call throws, and both add buttons compare this number with the free limit.
     */
    public int getRecordCount()
    {
        int p = 0;

        try
        {
            if (profileListFragment != null)
            {
                p = profileListFragment.getProfileListSize();
            }
        }
        catch(Exception exce)
        {
            exce.printStackTrace();
        }

        return p;
    }

    /**
     * Lists the available sample rules in a single-choice dialog with row 0 preselected. On OK it
     * inserts the chosen rule's XML as a new enabled profile and opens it for editing.
     */
    private void showSampleRuleDialog(final Context context) {
        String title = context.getString(R.string.sample_rule);
        String okStr = context.getString(R.string.ok);
        String cancelStr = context.getString(R.string.cancel);

        final ArrayList<SampleRule> rules = SampleRule.getAvailableSampleRule(context);

        ArrayList<CustomSelectData> sampleStrings = new ArrayList<CustomSelectData>();
        // The display list is built in the same order as rules, so a checked row index can be used
        // directly as an index into rules.
        for (int i = 0; i != rules.size(); i++)
        {
            SampleRule rule = rules.get(i);
            CustomSelectData customSelectData = new CustomSelectData();
            customSelectData.name = rule.name;
            customSelectData.description = rule.desc;
            sampleStrings.add(customSelectData);
        }

        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    ListView lvMain = (ListView) ((AlertDialog) dialog).findViewById(R.id.lvMain);
                    // INVALID_POSITION means no row is checked. The dialog starts with row 0
                    // selected, the 0 passed below.
                    int selectedPosition = lvMain.getCheckedItemPosition();
                    if (selectedPosition != ListView.INVALID_POSITION)
                    {
                        SampleRule rule = rules.get(selectedPosition);

                        String xml = rule.getSampleRuleXml(context);

                        // A null or empty XML for the chosen sample means nothing is inserted and
                        // no toast is shown.
                        if (xml != null && !xml.equals(""))
                        {
                            // do db insert
                            {
                                DBHelperProfile dbHelperProfile = new DBHelperProfile(context);
                                DataProfile data = new DataProfile();
                                // The inserted profile starts enabled, with enablenum 1.
                                data.enablenum = 1;
                                data.xml = xml;
                                if (data.name == null)
                                {
                                    data.name = "";
                                }

                                // The sample's name replaces the empty default set just above.
                                data.name = rule.name;

                                // usercomment is defaulted to an empty string rather than left
                                // null.
                                if (data.usercomment == null)
                                {
                                    data.usercomment = "";
                                }
                                if (data.usercomment == null)
                                {
                                    data.usercomment = "";
                                }

                                // Each insert gets a fresh random UUID, so adding the same sample
                                // twice gives two distinct profiles.
                                data.uuid = UUID.randomUUID().toString();
                                data.creatoremail = "";
                                data.desc = "";

                                // The next order number places the new profile after the existing
                                // ones in the list.
                                data.ordernum = dbHelperProfile.getNextOrderNum();

                                long lid = dbHelperProfile.addProfileRecord(data);
                                // The row id returned by the insert is narrowed to int for idpk.
                                data.idpk = (int)lid;

                                // The helper is closed before any UI work, whether or not the
                                // fragment can take the new row.
                                dbHelperProfile.close();

                                Toast.makeText(context, getString(R.string.sample_rule_created), Toast.LENGTH_SHORT).show();

                                if(profileListFragment != null)
                                {
                                    // Opens the new row in the editor when the list fragment
                                    // exists. Otherwise only the toast is shown.
                                    profileListFragment.editProfileRow(context, data);
                                }
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };

        DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };


        DialogInterface.OnDismissListener listenerOnDismiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        };

        // Row 0 is preselected and not every row is checked, so OK always has a valid position
        // unless the user clears it.
        boolean bAllChecked = false;
        Util.showOkCancelDialogWithSingleChoiceWithSelected_customized(
                context,
                title,
                okStr,
                cancelStr,
                listenerOk,
                listenerCancel,
                listenerOnDismiss,
                sampleStrings,
                0,
                bAllChecked);
    }

    /**
     * Handles the permission check. It prompts for write-settings access, requests any missing
     * runtime permissions the service needs, nudges the service to re-register receivers, and
     * shows the GPS prompt once nothing is missing. It is called from onCreate, from onResume when
     * no snackbar is queued, and after every activity result.
     */
    public void checkPermissions()
    {
        // special check write settings permission first

        checkWriteSettingsPermission();



        // The service's list may contain empty strings, which stand for features that need no
        // permission.
        ArrayList<String> permissions = BGService.getRequiredPermission(this);

        ArrayList<String> permissionsRequired = new ArrayList<String>();

        boolean bRequestedPermissionDiffer = false;

        boolean isSendReceiverCheck = false;
        for(int i=0;i!=permissions.size();i++)
        {
            String permission = permissions.get(i);

            if(permission.equals("") || permission.equals(Manifest.permission.WRITE_SETTINGS))
            {
                // skip "no permission required" & the write settings permission, which is handled separately
                continue;
            }

            // Each permission not yet granted is collected for one batch request.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsRequired.add(permission);
            }
            else
            {
                // A granted permission that is fine location, phone state, or any name containing
                // "_LOCATION" marks the service's partial receiver set for re-registration.
                if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.READ_PHONE_STATE) || permission.contains("_LOCATION"))
                {
                    isSendReceiverCheck = true;
                }
            }
        }

        if(isSendReceiverCheck==true)
        {
            // trigger the service re-check whenever it has permission
            if(BGService.service!=null)
            {
                // Only the first part of the service's receivers is re-registered here. The full
                // re-register happens at the end of this method, when the indicator preference
                // allows it.
                BGService.service.reRegisterReceivers_partA();
            }
        }

        if(permissionsRequired.size() > 0)
        {

            // The same missing set is not requested twice in a row. For example, if [A, B] was
            // asked for and both are still missing, no new request is made. If only [B] is
            // missing, the lists differ and [B] is requested. ArrayList.equals compares elements
            // in order.
            if(lastRequestedPermissions.size() > 0)
            {
                // if last requested permission not equals the permissionsRequired, request permissionsRequired again
                if(lastRequestedPermissions.equals(permissionsRequired))
                    bRequestedPermissionDiffer = false;
                else
                    bRequestedPermissionDiffer = true;
            }
            else
            {
                bRequestedPermissionDiffer = true;
            }

            if(bRequestedPermissionDiffer)
            {
                String[] requestedPermissions = permissionsRequired.toArray(new String[permissionsRequired.size()]);

                // Remembers the list just requested. Its contents are what the next call compares
                // against.
                lastRequestedPermissions = permissionsRequired;

                ActivityCompat.requestPermissions(this,
                        requestedPermissions,
                        REQUEST_PERMISSIONS);
            }
        }

        // The GPS prompt appears only when no runtime permission is missing, so it never competes
        // with the permission request.
        if (permissionsRequired.size() == 0)
        {
            checkGpsAndPrompt(activityContext);
        }

        if(PrefsUtil.bIndicator && !bScreenJustTurnedOff) {
            // skipped when the screen was just turned off
            serviceReRegisterAllReceivers();
        }
    }

    /**
     * Builds "Required permission: names" from the table's keys and offers a button to the
     * matching system screen. Hashtable key order is not defined, so the order of the names may
     * vary.
     */
    private void showPermissionSnackbar(Hashtable<String, Boolean> permissions)
    {
        StringBuilder sb = new StringBuilder();
        String strRequired = getString(R.string.require_permission) + ": ";
        for (String key : permissions.keySet())
        {
            sb.append(Util.getPermissionText(activityContext,key));
            sb.append(", ");
        }
        // Each name is followed by ", ". Trimming and dropping the last comma turns "A, B, " into
        // "A, B".
        String permissionNames = sb.toString().trim();
        if (permissionNames.endsWith(","))
        {
            permissionNames = permissionNames.substring(0, permissionNames.length() - 1);
        }

        String s = strRequired + permissionNames;

        // Any visible snackbar, including the GPS prompt, is dismissed first, so only one is on
        // screen.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }

        final String shownPermissionNames = permissionNames;
        snackbar = Snackbar.make(coordinatorLayout, s, Snackbar.LENGTH_LONG)
                .setDuration(15 * 1000)
                .setAction(R.string.apply_for_permission, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (Util.IsAndroid6OrLater())
                        {
                            // On Android 6 and later, if the text includes the localized Do Not
                            // Disturb permission name, the button opens DND access settings. It
                            // does so only when access is not yet granted. Otherwise the button
                            // opens the app's info page.
                            if (shownPermissionNames.contains(activityContext.getString(R.string.permission_dnd)))
                            {
                                NotificationManager notificationManager = (NotificationManager) activityContext.getSystemService(Context.NOTIFICATION_SERVICE);

                                // try dnd if not granted yet.
                                if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
                                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    startActivity(intent);
                                }
                            } else {
                                Util.showAppInfo(activityContext, activityContext.getPackageName());
                            }
                        }
                        else
                        {
                            Util.showAppInfo(activityContext, activityContext.getPackageName());
                        }
                    }
                }).addCallback(new Snackbar.Callback()
                {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event)
                    {
                        enableProfileAds();
                        super.onDismissed(snackbar, event);
                    }

                    @Override
                    public void onShown(Snackbar snackbar)
                    {
                        disableProfileAds();
                        super.onShown(snackbar);
                    }
                });

        // The attach listener is added before show(), so it is already in place when the snackbar
        // view is attached.
        attachSnackbarFabListener();

        snackbar.show();
    }

    /**
     * Moves the floating menu out of the snackbar's way. On attach the menu takes
     * savedFabTranslationY. On detach that value is saved and the menu returns to 0. It requires
     * snackbar to be non-null.
     */
    private void attachSnackbarFabListener()
    {
        snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (fabMenu != null) {
                    fabMenu.setTranslationY(savedFabTranslationY);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

                if (fabMenu != null) {
                    savedFabTranslationY = fabMenu.getTranslationY();
                    fabMenu.setTranslationY(0);
                }
            }
        });
    }

    /**
     * Used by both snackbars' onShown. Null-safe while the fragment is still loading.
     */
    private void disableProfileAds()
    {
        if(profileListFragment!=null)
        {
            profileListFragment.setCanLoadAd(false);
        }
    }

    /**
     * Counterpart used in onDismissed, so ads can load again once the snackbar is gone.
     */
    private void enableProfileAds()
    {
        if(profileListFragment!=null)
        {
            profileListFragment.setCanLoadAd(true);
        }
    }

    // checks the WRITE_SETTINGS permission separately from the runtime permissions
    private void checkWriteSettingsPermission()
    {
        // Write-settings access exists as a separate grant only from Android 6, API 23. Older
        // versions skip the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                // no permission: prompt
                showWriteSettingsDialog();
            }
        }
    }

    /**
     * Shows a dialog with an explanatory diagram. Its OK button opens the system write-settings
     * screen for this package.
     */
    private void showWriteSettingsDialog()
    {
        // checkPermissions can run on every resume, so the previous dialog is dismissed to avoid
        // stacking copies.
        if(writeSettingsDialog != null) {
            writeSettingsDialog.dismiss();
        }

        String title = activityContext.getString(R.string.write_settings_title);
        String okStr = activityContext.getString(R.string.go);
        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The service is told before the settings screen opens.
                BGService.startReturnMainActivityLogic_writeSystemSetting();

                // go to write settings activity
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                // Started for a result, so returning runs onActivityResult, which calls
                // checkPermissions. If access is still missing, the dialog is shown again.
                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTING);
            }
        };

        // Inflated with a null parent because the dialog hosts the view itself.
        final View view = LayoutInflater.from(activityContext).inflate(R.layout.write_system_setting_diagram, null);

        writeSettingsDialog = Util.showOkDialogWithView(activityContext, title, okStr, listenerOk, view);
    }

    /**
     * Reloads the profile list after the rule editor returns with the add or edit code. Every
     * result, including from settings or write-settings, then re-runs checkPermissions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_ADD_EVENT_TASK:
                if(profileListFragment != null)
                {
                    profileListFragment.reloadData();
                }

                break;
            case REQUEST_EDIT_EVENT_TASK:
                if(profileListFragment != null)
                {
                    profileListFragment.reloadData();
                }
                break;
        }

        // Runs for every request code, whatever the result code, so changes made in a settings
        // screen are picked up at once.
        checkPermissions();

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called after a row has been duplicated. It reloads the list and has the service re-register
     * all receivers.
     */
    public void onAfterDuplicateRow() {
        if(profileListFragment != null)
        {
            profileListFragment.reloadData();
        }

        serviceReRegisterAllReceivers();
    }

    /**
     * Has the service re-register receivers for any result. For the batch request it decides
     * whether to show the permission snackbar. Codes 7 to 10 hand the result to PermissionUtil
     * with the action to run. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // everytime the Permission changed, do recheck
        serviceReRegisterAllReceivers();

        // Codes 7 and 8 match requestExport and requestImport. Code 9 matches
        // requestMapPermission, and code 10 also opens the map.
        switch (requestCode)
        {
            case REQUEST_PERMISSIONS:

                // If every grant succeeded, only a log line is written.
                if (PermissionUtil.IsAllPermissionResultOK(grantResults))
                {
                    // Permission Granted
                    Log.d(TAG, "Permission granted.");
                }
                else
                {
                    // Permission Denied
                    Hashtable<String, Boolean> noPermissions = new Hashtable<String, Boolean>();
                    // deniedPermission collects every denial that is shown to the user.
                    // noPermissions collects only those marked never-ask-again.
                    Hashtable<String, Boolean> deniedPermission = new Hashtable<String, Boolean>();

                    boolean bSomePermissionNotSet = false;

                    for(int i=0;i!=permissions.length;i++)
                    {
                        String permission = permissions[i];

                        // grantResults is read at the same index as permissions.
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            //没取得相关权限

                            if(permission.equals("set_dnd_permission"))
                            {
                                // The Do Not Disturb entry is ignored when there is no
                                // NotificationManager, below Android 6, or when access is already
                                // granted. Otherwise it counts as denied.
                                NotificationManager notificationManager = (NotificationManager) activityContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                if(notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || notificationManager.isNotificationPolicyAccessGranted())
                                {
                                    continue;
                                }
                                deniedPermission.put(permission, true);
                            }
                            else
                            {
                                // show the dialog: if user ticked NEVER ASK AGAIN CHECKBOX.
                                deniedPermission.put(permission, true);

                                // A plain denial that can still be asked again is recorded, but it
                                // does not set the flag. For example, if A was denied normally and
                                // B with never-ask-again, the snackbar appears and lists both A
                                // and B. If only A was denied, nothing is shown.
                                boolean IsPermissionNeverAskAgain = PermissionUtil.IsNeverAskAgain(this, grantResults, permission);
                                if(!IsPermissionNeverAskAgain)
                                {
                                    continue;
                                }
                                if(!noPermissions.containsKey(permission))
                                {
                                    noPermissions.put(permission, true);
                                }
                            }

                            bSomePermissionNotSet = true;
                        }
                    }

                    if(bSomePermissionNotSet)
                    {
                        if(deniedPermission.size() > 0)
                        {
                            showPermissionSnackbar(deniedPermission);
                        }
                    }

                    Log.d(TAG, "Some Permissions denied");
                }

                break;
            case 7:
            {
                // PermissionUtil.onResult receives the message to use if the grant is missing and
                // the Runnable that continues the action, here exportData.
                PermissionUtil.onResult(this, permissions, grantResults, R.string.please_enable_permission_import_export, new Runnable() {
                    @Override
                    public void run() {
                        exportData();
                    }
                });
            }
            break;
            case 8:
            {
                PermissionUtil.onResult(this, permissions, grantResults, R.string.please_enable_permission_import_export, new Runnable() {
                    @Override
                    public void run() {
                        importData();
                    }
                });
            }
            break;
            case 9:
            {
                PermissionUtil.onResult(this, permissions, grantResults, R.string.please_enable_permission_map, new Runnable() {
                    @Override
                    public void run() {
                        openMap();
                    }
                });
            }
            break;
            case 10:
            {
                PermissionUtil.onResult(this, permissions, grantResults, R.string.please_enable_permission_map, new Runnable() {
                    @Override
                    public void run() {
                        openMap();
                    }
                });
            }
            break;
            default:
            {
                // Codes this class does not own fall through to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }


    }

    /**
     * Static check that re-registers the service's first receiver group when the given permissions
     * include fine location or phone state. Its match is narrower than the "_LOCATION" test in
     * checkPermissions. Nothing happens if the service is not running.
     */
    public static void doReRegisterReceiverCheck(@NonNull String[] permissions)
    {
        boolean bReRegisterRequired = false;
        for(int i=0;i!=permissions.length;i++)
        {
            String permission = permissions[i];

            if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.READ_PHONE_STATE))
            {
                bReRegisterRequired = true;
            }
        }

        if(bReRegisterRequired)
        {
            if(BGService.service != null)
            {
                BGService.service.reRegisterReceivers_partA();
            }
        }
    }

    /**
     * Back closes an open drawer first. Only when the drawer is closed does it leave the screen.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Returns true so the inflated main menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    /**
     * Before each display, seven menu items are hidden and notification access is shown only on
     * Android 8 or later. That item is used without a null check, so it must exist in the main
     * menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(menu!=null)
        {
            hideOptionForDebug(menu, R.id.action_check_location);
            hideOptionForDebug(menu, R.id.action_show_georeport);
            hideOptionForDebug(menu, R.id.action_show_geolog);
            hideOptionForDebug(menu, R.id.action_export_all_xml);
            hideOptionForDebug(menu, R.id.action_test);
            hideOptionForDebug(menu, R.id.action_place_state);
            hideOptionForDebug(menu, R.id.action_show_path);

            // if android 8 or later, show this option
            MenuItem mniNotificationAccess = menu.findItem(R.id.action_notification_access);
            if(Util.IsAndroid8OrLater())
            {
                mniNotificationAccess.setVisible(true);
            }
            else
            {
                mniNotificationAccess.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hides one item by id. It does nothing for a null menu or an id that is not in the menu. It
     * is public, so other code can call it too.
     */
    public void hideOptionForDebug(Menu menu, int mniResId)
    {
        if(menu!=null)
        {
            MenuItem mni = menu.findItem(mniResId);
            if(mni!=null)
            {
                mni.setVisible(false);
            }
        }
    }

    /**
     * Dispatches each menu id to its action and then still returns the superclass result. Adding a
     * rule needs the list fragment to be loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_settings:
                openSettings();
                break;
            case R.id.action_about:
                openAbout();
                break;
            case R.id.action_base_station_check:
                checkBaseStation();
                break;
            case R.id.action_check_location:
                logFusedLocation(activityContext);
                break;
            case R.id.action_show_location:
                openLocationShow();
                break;
            case R.id.action_store:
                openUpgrade();
                break;
            case R.id.action_test:
                runTest();
                break;
            case R.id.action_add:
                if(profileListFragment != null)
                {
                    profileListFragment.addEventTask(this);
                }
                break;
            case R.id.action_show_alertlog:
                openAlertLog();
                break;
            case R.id.action_notification_access:
                openNotificationAccess();
                break;
            case R.id.action_place_state:
                openPlaceState();
                break;
            case R.id.action_check_rules:
                checkRules();
                break;
            case R.id.action_show_georeport:
                openGeoreport();
                break;
            case R.id.action_show_geolog:
                openGeolog();
                break;
            case R.id.action_share:
                shareApp();
                break;

            case R.id.action_map:
                requestMapPermission();
                break;
            case R.id.action_export:
                requestExport();
                break;
            case R.id.action_import:
                requestImport();
                break;

            case R.id.action_faq:
                openFaq();
                break;
            case R.id.action_exit:
                confirmExit();
                break;
            case R.id.action_export_all_xml:
                exportAllXml();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the notification access page through NLService, skipped if the context is null.
     */
    private void openNotificationAccess()
    {
        if(activityContext!=null)
        {
            NLService.showNotificationAccessPage(activityContext);
        }
    }

    /**
     * Chooses the FAQ page by locale. A Chinese locale gets the simplified or traditional page
     * depending on whether the lang resource equals "sc", and any other locale gets the English
     * page. Any failure, such as no app to view it, is caught and logged.
     */
    private void openFaq()
    {
        try
        {
            String deviceLang = getString(R.string.lang);
            if (PrefsUtil.bChineseLocale)
            {
                String FAQ_URL_TC = "https://faq.example/tc";
                String FAQ_URL_SC = "https://faq.example/sc";
                String FAQ_URL = "";
                if (deviceLang.equals("sc"))
                {
                    FAQ_URL = FAQ_URL_SC;
                }
                else
                {
                    FAQ_URL = FAQ_URL_TC;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FAQ_URL));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else
            {
                String FAQ_URL_EN = "https://faq.example/en/";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FAQ_URL_EN));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }



    /**
     * The OK button calls exitApp, which stops the service and playback. Cancel leaves everything
     * as it is.
     */
    private void confirmExit()
    {
        // confirm exit
        String title = activityContext.getString(R.string.action_exit);
        String msg = activityContext.getString(R.string.confirm_exit);
        String okStr = activityContext.getString(R.string.ok);
        String cancelStr = activityContext.getString(R.string.cancel);

        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do confirm exit
                exitApp();
            }
        };

        DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel
            }
        };

        Util.showOkCancelDialog(activityContext, title, msg, okStr, cancelStr, listenerOk, listenerCancel);
    }

    /**
     * Opens the alert log. The options menu and the drawer both lead here.
     */
    private void openAlertLog()
    {
        Intent intent = new Intent();
        intent.setClass(this, UserAlertLogActivity.class);
        startActivity(intent);
    }

    private void openPlaceState()
    {
        Intent intent = new Intent();
        intent.setClass(this, PlaceStateActivity.class);
        startActivity(intent);
    }

    /**
     * Loads every profile, closes the database, and only then exports each profile's XML one by
     * one through ProfileListFragment. An empty list exports nothing.
     */
    private void exportAllXml()
    {
        // export xml only
        {
            DBHelperProfile dbHelperProfile = new DBHelperProfile(activityContext);
            List<DataProfile> list = dbHelperProfile.getAllProfile();
            dbHelperProfile.close();

            for(int i=0;i!=list.size();i++)
            {
                DataProfile dataProfile = list.get(i);
                ProfileListFragment.doExportXml(activityContext, dataProfile);
            }
        }
    }

    private void openGeoreport()
    {
        Intent intent = new Intent();
        intent.setClass(this, GeoreportActivity.class);
        startActivity(intent);
    }

    private void openGeolog()
    {
        Intent intent = new Intent();
        intent.setClass(this, GeologActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the upgrade screen. It is reached from the options menu, the drawer, the upgrade
     * dialog and the upgrade button.
     */
    private void openUpgrade()
    {
        Intent intent = new Intent();
        intent.setClass(this, UpgradeActivity.class);
        startActivity(intent);
    }

    /**
     * Export needs storage write permission first. Code 7 brings a late grant back to case 7 in
     * onRequestPermissionsResult, which also calls exportData.
     */
    private void requestExport() {
        PermissionUtil.onRequest(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 7, new Runnable() {
            @Override
            public void run() {
                exportData();
            }
        });
    }

    /**
     * If the app's storage directory is ready, a confirmation dialog showing the target path is
     * displayed. On OK both the profile and place databases are exported. Otherwise a
     * storage-not-ready toast is shown.
     */
    private void exportData() {

        if(Util.IsAppSDDirectoryReady(true))
        {
            String title = activityContext.getString(R.string.export_data);
            String msg = activityContext.getString(R.string.export_data_confirm) + "\n\n" + Util.getAppSDDirectoryPath();
            String okStr = activityContext.getString(R.string.ok);
            String cancelStr = activityContext.getString(R.string.cancel);

            DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try
                    {
                        boolean bSuccess1 = false;

                        {
                            DBHelperProfile dbHelperProfile = new DBHelperProfile(activityContext);
                            // The toast reports only the profile export's result. The place
                            // export's return value is not read.
                            bSuccess1 = dbHelperProfile.exportDB(activityContext);
                            dbHelperProfile.close();

                            DBHelperPlace dbHelperPlace = new DBHelperPlace(activityContext);
                            dbHelperPlace.exportDB(activityContext);
                            dbHelperPlace.close();

                        }

                        if(bSuccess1 == true)
                        {
                            Toast.makeText(activityContext, activityContext.getString(R.string.file_exported, Util.getAppSDDirectoryPath()), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(activityContext, activityContext.getString(R.string.file_export_failed), Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        // An IOException from either export ends with the same failure toast.
                        e.printStackTrace();
                        Toast.makeText(activityContext, activityContext.getString(R.string.file_export_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            Util.showOkCancelDialog(activityContext, title, msg, okStr, cancelStr, listenerOk, listenerCancel);
        }
        else
        {
            Toast.makeText(activityContext, activityContext.getString(R.string.sdcard_not_ready), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as requestExport, but code 8 leads to importData.
     */
    private void requestImport() {
        PermissionUtil.onRequest(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 8, new Runnable() {
            @Override
            public void run() {
                importData();
            }
        });
    }

    /**
     * Confirms, then restores the profile and place databases from files in the app's storage
     * directory. A successful profile import ends with showImportSuccess, which rebuilds the
     * screen.
     */
    private void importData() {
        if(Util.IsAppSDDirectoryReady(true))
        {
            String title = activityContext.getString(R.string.import_data);
            String msg = activityContext.getString(R.string.import_data_confirm) + "\n\n" + Util.getAppSDDirectoryPath();
            String okStr = activityContext.getString(R.string.ok);
            String cancelStr = activityContext.getString(R.string.cancel);

            DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try
                    {
                        String dbName1 = "profile";
                        // Expected backup paths are the storage directory followed by "/profile"
                        // and "/place".
                        String filenameFullPath1 = Util.getAppSDDirectoryPath() + "/" + dbName1;
                        File f1 = new File(filenameFullPath1);

                        String dbName2 = "place";
                        String filenameFullPath2 = Util.getAppSDDirectoryPath() + "/" + dbName2;
                        File f2 = new File(filenameFullPath2);

                        boolean bSuccess1 = false;

                        // Either backup file is enough to start. Each database is imported only if
                        // its own file, "profile" or "place" under the app SD directory, exists.
                        // The success dialog depends only on the profile import, so a place-only
                        // import shows nothing; a failed profile import says so.
                        if(f1.exists() || f2.exists())
                        {
                            if(f1.exists())
                            {
                                DBHelperProfile dbHelperProfile = new DBHelperProfile(activityContext);
                                bSuccess1 = dbHelperProfile.importDB(activityContext, filenameFullPath1);
                                dbHelperProfile.close();
                            }

                            if(f2.exists())
                            {
                                DBHelperPlace dbHelperPlace = new DBHelperPlace(activityContext);
                                dbHelperPlace.importDB(activityContext, filenameFullPath2);
                                dbHelperPlace.close();
                            }


                            if(bSuccess1)
                            {
                                showImportSuccess();

                            }
                            else if(f1.exists())
                            {
                                Toast.makeText(activityContext, activityContext.getString(R.string.import_data_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            // Neither backup file exists, so the toast names the directory that
                            // was searched.
                            Toast.makeText(activityContext, activityContext.getString(R.string.no_export_file_found, Util.getAppSDDirectoryPath()), Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(activityContext, activityContext.getString(R.string.import_data_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            Util.showOkCancelDialog(activityContext, title, msg, okStr, cancelStr, listenerOk, listenerCancel);
        }
        else
        {
            Toast.makeText(activityContext, activityContext.getString(R.string.sdcard_not_ready), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The OK button shows a loading toast, has the service refresh geofence and location updates,
     * and calls recreate(). recreate rebuilds this activity, so onCreate reloads everything from
     * the imported data.
     */
    private void showImportSuccess()
    {
        String title = activityContext.getString(R.string.import_data);

        String msg = activityContext.getString(R.string.import_data_success);

        String okStr = activityContext.getString(R.string.ok);

        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Toast.makeText(MainActivity.this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
                BGService.tickOffGeofenceMonitoringAndLocationUpdate(activityContext, false);
                MainActivity.this.recreate();
            }
        };

        Util.showOkDialog(activityContext, title, msg, okStr, listenerOk);
    }

    /**
     * Sharing is done by BGService.doShare for this package, skipped if the context is null.
     */
    private void shareApp()
    {
        if(activityContext!=null)
        {
            BGService.doShare(activityContext, activityContext.getPackageName());
        }
    }

    /**
     * Android calls this for each touch, key or trackball event sent to the activity.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();

        bUserInteracted = true;
    }

    private void openAbout()
    {
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
    }


    /**
     * Asks the service to check rules, passing true, two empty strings and -1.
     */
    private void checkRules()
    {
        BGService.checkRules(activityContext, true, "", -1, "");
    }

    /**
     * Closes the drawer at once without animation, then runs the chosen item's action from an
     * AsyncTask. Items that open a new screen first show a loading toast and pause 200 ms.
     * Returning true marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.

        final int itemId = item.getItemId();

        new AsyncTask<Integer, Void, Void>()
        {
            // Set in onPreExecute on the UI thread and read in doInBackground. AsyncTask runs
            // these in that order.
            boolean shouldDelay = false;

            @Override
            protected Void doInBackground(Integer... params)
            {
                return pause(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishNavigation(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (itemId == R.id.nav_user_variable) {
                    shouldDelay = true;
                } else if (itemId == R.id.nav_upgrade) {
                    shouldDelay = true;
                } else if (itemId == R.id.nav_location_alert_log) {
                    shouldDelay = true;
                } else if (itemId == R.id.nav_location_receiver_log) {
                    shouldDelay = true;
                } else if (itemId == R.id.nav_place) {
                    shouldDelay = true;
                } else if (itemId == R.id.nav_setting) {
                    shouldDelay = true;
                }

                if (shouldDelay) {
                    Toast.makeText(activityContext, activityContext.getString(R.string.loading), Toast.LENGTH_SHORT).show();
                }
            }

            // Only the delayed items sleep. Export, import, share, rate, exit and the permission
            // screen go straight to onPostExecute.
            protected Void pause(Integer... params) {
                try {
                    if (shouldDelay) {
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            // process after sleep
            protected void finishNavigation(Void aVoid) {
                super.onPostExecute(aVoid);

                // The activity may have been finishing during the pause, so no action starts once
                // it is closing.
                if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                    if (itemId == R.id.nav_export) {
                        requestExport();
                    } else if (itemId == R.id.nav_import) {
                        requestImport();
                    } else if (itemId == R.id.nav_share) {
                        shareApp();
                    } else if (itemId == R.id.nav_rate) {
                        rateApp();
                    } else if (itemId == R.id.nav_exit) {
                        exitApp();
                    } else if (itemId == R.id.nav_permission) {
                        openPermissionScreen();
                    } else if (itemId == R.id.nav_user_variable) {
                        openUserVariables();
                    } else if (itemId == R.id.nav_upgrade) {
                        openUpgrade();
                    } else if (itemId == R.id.nav_location_alert_log) {
                        openAlertLog();
                    } else if (itemId == R.id.nav_location_receiver_log) {
                        showReceiverLog();
                    } else if (itemId == R.id.nav_place) {
                        openLocationShow();
                    } else if (itemId == R.id.nav_setting) {
                        openSettings();
                    }
                }
            }

        }.execute(0);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);

        return true;
    }



    /**
     * Debug view of the service's listener table. It counts the entries flagged true and shortens
     * each key for a long toast and a log line.
     */
    private void showReceiverLog()
    {
        if(activityContext!=null)
        {
            int iReceiverCount = 0;
            StringBuffer sb = new StringBuffer();

            Iterator it = BGService.registeredListenerHash.keySet().iterator();
            while(it.hasNext())
            {
                String k = (String)it.next();
                Boolean b = BGService.registeredListenerHash.get(k);

                if(b == true)
                {
                    if(k.contains("."))
                    {
                        // Keeps the text from the last dot, dot included, and then removes
                        // "ACTION_". For example "a.b.ACTION_FOO" becomes ".ACTION_FOO" and then
                        // ".FOO".
                        k = k.substring(k.lastIndexOf("."));
                    }
                    if(k.contains("ACTION_"))
                    {
                        k = k.replace("ACTION_", "");
                    }
                    sb.append(k + "");
                    sb.append("\n");

                    iReceiverCount++;
                }
            }

            Toast.makeText(activityContext, "ReceiverLog:" + iReceiverCount + "\n\n" + sb.toString(), Toast.LENGTH_LONG).show();

            Log.d(TAG, "EEEE " + iReceiverCount + "\n\n" + sb.toString());
        }
    }


    /**
     * Opens the in-app permission screen for the drawer's permission item.
     */
    private void openPermissionScreen()
    {
        Intent intent = new Intent();
        intent.setClass(this, PermissionActivity.class);
        startActivity(intent);
    }

    /**
     * Only top-level items are reached, since Menu.size and getItem cover just the first level.
     * Items inside submenus keep their own setting.
     */
    private void makeNavItemsCheckable()
    {
        for(int i=0;i!=navigationView.getMenu().size();i++)
        {
            MenuItem mni = navigationView.getMenu().getItem(i);

            mni.setCheckable(true);
        }
    }

    /**
     * Opens the user variable screen for the drawer item.
     */
    private void openUserVariables()
    {
        Intent intent = new Intent();
        intent.setClass(activityContext, UserVariableActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the exit flag that onCreate clears, stops playback and the background service, then
     * finishes. The drawer calls it directly, while the menu goes through confirmExit first.
     */
    private void exitApp()
    {
        PrefsUtil.getDefault(activityContext).setExit(true);
        Player.stopPlayback(activityContext);
        BGService.stopService();
        finish();
    }

    /**
     * Opens the store page for this package through a market URI. If no app can handle it, the
     * exception is ignored. The ask-rate flag is cleared either way.
     */
    private void rateApp()
    {
        Uri uri = Uri.parse("market://details?id=" +  getPackageName());
        Intent rateIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(rateIntent);
        }
        catch (ActivityNotFoundException e)
        {
        }

        PrefsUtil.getDefault(activityContext).setAskRate(false);
    }

    /**
     * Started for a result, so returning from settings triggers the checkPermissions call in
     * onActivityResult.
     */
    private void openSettings()
    {
        Intent intent = new Intent();
        intent.setClass(activityContext, AppPreferenceActivity.class);
        startActivityForResult(intent, REQUEST_GENERAL_PREF);
    }

    /**
     * When the screen leaves the foreground, the service's alarms and periodic alarms are reset
     * and bAdminScreen is cleared. The general notification and geofence/location updates are
     * refreshed, and the floating menu is closed without animation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        BGService.resetAllAlarms(activityContext);
        BGService.resetAllPeriodicAlarms(activityContext);

        bAdminScreen = false;
        BGService.prepareGeneralNotification(activityContext, false, true);

        BGService.tickOffGeofenceMonitoringAndLocationUpdate(activityContext, false);

        closeFabMenu(false);

        Log.d(TAG, "*** onPause");

        BGService.updateQuickCheckFlags(this);
    }



    /**
     * Full receiver re-registration, skipped when the service is not running.
     */
    public void serviceReRegisterAllReceivers() {
        if (BGService.service != null)
        {
            BGService.service.reRegisterAllReceivers();
        }
    }

    /**
     * Null-safe, because fabMenu is assigned only in initViews.
     */
    public void closeFabMenu(boolean bAnim) {
        if (fabMenu != null) {
            fabMenu.close(bAnim);
        }
    }

    /**
     * Marks the screen as in the foreground, refreshes the load time used by the idle check, and
     * updates the notification.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        bAdminScreen = true;

        lastMainActivityLoadTime = System.currentTimeMillis();

        BGService.prepareGeneralNotification(activityContext, false, true);

        // While a snackbar is shown or queued, the check is skipped. This keeps a visible prompt
        // from being replaced and avoids re-requesting permissions right after the system dialog
        // returns.
        if(snackbar == null || !snackbar.isShownOrQueued()) {
            checkPermissions();
        }

        bScreenJustTurnedOff = false;
        firstLaunch = false;
    }

    /**
     * Clears the static reference so the static close methods do not act on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        bAdminScreen = false;
        mainActivity = null;
    }


    /**
     * Static idle check that finishes the live instance once it has been loaded for more than 120
     * seconds. It does nothing when there is no instance or it is already finishing. Exceptions
     * are only logged.
     */
    public static void closeMainActivityAfter2MinuteIdle() {
        try {
            if (mainActivity != null && !mainActivity.isFinishing()) {
                // Finishes once lastMainActivityLoadTime, refreshed in onCreate and onResume, is
                // not within 120 seconds of now, as judged by Util.IsABWithinCSecondLong.
                if (!Util.IsABWithinCSecondLong(lastMainActivityLoadTime, System.currentTimeMillis(), 120)) {
                    mainActivity.finish();
                    mainActivity = null;
                }
            }
        } catch (Exception exce) {
            exce.printStackTrace();
        }
    }

    /**
     * Finishes the live instance at once, regardless of time, and clears the static reference.
     */
    public static void forceCloseMainActivity() {
        try {
            if (mainActivity != null && !mainActivity.isFinishing()) {
                mainActivity.finish();
                mainActivity = null;
            }
        } catch (Exception exce) {
            exce.printStackTrace();
        }
    }

    /**
     * Public hooks to hide or show the floating menu. Both are null-safe before initViews.
     */
    public void hideFab() {
        if (fabMenu != null) {
            fabMenu.setVisibility(View.GONE);
        }

    }

    public void showFab() {
        if (fabMenu != null) {
            fabMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the service to read the cell ID, then shows BGService.currentCID as it stands right
     * after that call.
     */
    private void checkBaseStation()
    {
        BGService.checkBaseStationCID(activityContext);
        Toast.makeText(activityContext, "##### Cell ID: " + BGService.currentCID, Toast.LENGTH_SHORT).show();
    }

    /**
     * Target of the test menu item, which onPrepareOptionsMenu always hides.
     */
    private void runTest()
    {

    }
    
}
