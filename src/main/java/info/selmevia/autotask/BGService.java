/*
 * Runs a long-lived Android service that turns stored rules into behaviour. onCreate loads the
 * available event, condition and action lists, and mainLogic then registers broadcast receivers, a
 * phone-state listener, alarms and a Google API client, mostly for the events that enabled rules
 * use. Every trigger ends in checkRules, which reads all rows through DBHelperProfile, parses them
 * through the shared checkRulesProfileHash cache, matches the incoming event, combines conditions
 * and runs actions, all under a partial wake lock. The static ctx and service are set in onCreate
 * and cleared in onDestroy, so static helpers treat null as a stopped service.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The class is its own Google API connection and failure listener: connectGoogleApi registers this
 * instance for both, so the connect result arrives in onConnected or onConnectionFailed below.
 */
@SuppressWarnings("unused")
public class BGService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

	public static final boolean bDEBUG = false;
	public static final boolean bGroupFontBold = true;

	public static final boolean bShowGroupIndicator = false;
	
	/**
	 * Set in onCreate and nulled at the very end of onDestroy. Static helpers and deferred tasks
	 * read these instead of taking a context, and they return early when these are null.
	 */
	public static Context ctx = null;
	public static BGService service = null;

	/**
	 * Zero until initUiResources fills them in onCreate. They are filled again on every
	 * configuration change.
	 */
	public static int standardEventNameTextColor = 0;
	public static int lighterEventNameTextColor = 0;

	/**
	 * Empty until initUiResources loads it from resources. Code that reads it before onCreate sees
	 * "".
	 */
	public static String unknownText = "";
	public static String placeArrow;

	public static String directActionText = "";
	/**
	 * Set to 12 in initUiResources; zero before that.
	 */
	public static int zoomLevel;
	public static Drawable placeDrawable;
	public static Drawable timeDrawable;

	/**
	 * Filled by initUiResources with fixed colours and left at 0 before that.
	 */
	public static int okPlaceColor = 0;
	public static int errorPlaceColor = 0;

	// limits for the free version
	public static final int MAX_PLACE_ALLOW_FREE = 2;
	/**
	 * Not final, because initNewUserLimits lowers it from 10 to 5 when Util.IsNewUser holds. Being
	 * static, the lowered value lasts for the life of the process.
	 */
	public static int MAX_RULE_ALLOW_FREE = 10;

	/**
	 * NOTIFICATION_ID is shared by the general, exit and foreground notifications, so posting any
	 * one of them replaces whichever was shown. The other ids each belong to one notify/cancel
	 * pair further down.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final int NOTIFICATION_ID_PLAY_SOUND = 2;
	public static final int NOTIFICATION_USER_DEFINED_ID = 3;
	public static final int NOTIFICATION_GEOFENCE_ID = 4;
	public static final int NOTIFICATION_GEOFENCE_IGNORE_ID = 5;

	public static boolean bActivityRecognitionRequired;
	public static boolean bBusy;
	public static boolean bUseNotificationActionDialog = true;
	public static long lastReportRealUserLocationAlertTime;
	/**
	 * initUiResources loads it from resources. initRuntimeState then pads it with a space on each
	 * side unless the locale is Chinese.
	 */
	public static String sepText = "";

	/**
	 * The notification most recently built by prepareGeneralNotification or
	 * prepareExitNotification. handleStartIntent and toHighPriority hand it to startForeground,
	 * and it stays null until one of the builders has run with a non-null context.
	 */
	private static Notification lastNotification;

	/**
	 * Counts the enabled rules whose parsed Profile has an active screen-on event, and separately
	 * a screen-off event. Both counts are reset to 0 first, so repeated calls do not add up.
	 */
	public static void updateQuickCheckFlags(Context ctx)
	{
		if (ctx == null)
			return;
		
		try
		{
			// All rows are read and the helper is closed before any XML is parsed, so the database
			// is not held open while profiles are built.
			DBHelperProfile dbHelper = new DBHelperProfile(ctx);
        	List<DataProfile> prList = dbHelper.getAllProfile();
        	dbHelper.close();
			
			activeScreenOnCount = 0;
			activeScreenOffCount = 0;
        	
        	for (int i = 0; i != prList.size(); i ++)
	    	{
	        	DataProfile dp = prList.get(i);
	        	
				// Only enablenum exactly 1 counts. Zero and any other stored value are both
				// skipped.
				if (dp.enablenum != 1)
					continue;

	    		// Goes through the shared cache, so a rule parsed earlier is not parsed again
	    		// here.
	    		Profile p = getCachedProfileRowByXml(ctx, dp.xml);
	    		
				if (p.IsActiveEventAvailable(Intent.ACTION_SCREEN_ON))
					activeScreenOnCount ++;

				if (p.IsActiveEventAvailable(Intent.ACTION_SCREEN_OFF))
					activeScreenOffCount ++;
	    	}
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        	// After a failure both counts go back to -1, the same value they hold before the first
        	// call, rather than keeping a partial count.
        	activeScreenOnCount = -1;
        	activeScreenOffCount = -1;
        }
	}
	
	public static int activeScreenOnCount = -1;
	public static int activeScreenOffCount = -1;
	
	/**
	 * Set once per onCreate by checkMiuiNotificationSupport. While it is false,
	 * applyMiuiNotificationFlag returns at once.
	 */
	private static boolean bMiuiNotificationSupported = false;
	
	/**
	 * Maps a place id to its pending five-minute geofence deferral. deferGeofenceEvent adds
	 * entries, and both stopDeferGeoEventAsyncTask overloads cancel them.
	 */
	private static Hashtable<String, AsyncTask<Integer, Void, Void>> deferGeoEventTasks = new Hashtable<String, AsyncTask<Integer, Void, Void>>();
	
	public static DateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		
	/**
	 * Runs the rules for the battery-full event only if some enabled rule's XML mentions that
	 * event. Only then does it stamp batteryFullEventTime, which the battery receiver uses to hold
	 * back repeats for five minutes.
	 */
	public void triggerBatteryFullEvent(Context context)
	{
		if (context == null)
			return;
		
        try
        {
        	DBHelperProfile dbHelper = new DBHelperProfile(context);
        	List<DataProfile> prList = dbHelper.getAllProfile();

        	dbHelper.close();
    		
    		// hasActiveProfileForEvent is a substring test on the raw XML, so it is a cheap
    		// pre-filter. checkRules still does the exact per-event matching.
    		if (hasActiveProfileForEvent(prList, "EVENT_ACTION_BATTERY_CHARGING_FULL"))
    		{
    			// batteryFullEventTime here to prevent the scenario that the charger/usb is unplug for a very short while (check below)
    			checkRules(context, false, "EVENT_ACTION_BATTERY_CHARGING_FULL", -1, "");
    			// The stamp is taken after checkRules returns, so the five-minute window counts
    			// from when the actions finished, not from when the broadcast arrived.
    			batteryFullEventTime = System.currentTimeMillis();
    		}

    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}
	
	
	private int defaultRetryDelay = 30;
	/**
	 * Read from the "startbyuser" extra on every start. When it is true, handleStartIntent brings
	 * MainActivity to the front.
	 */
	public boolean bStartByUser = false;
	
	public static String percentText = "";
	
	// all list create here
	public static ArrayList<DataEventType> availableEventList = null;

	// all code list created here
	public static ArrayList<AdvanceSelectData> availableConditionCodeList = null;	
	/**
	 * These two lists are rebuilt by prepareAvailableList on every onCreate and every
	 * configuration change, so their text follows the current resources.
	 */
	public static ArrayList<AdvanceSelectData> availableActionCodeList = null;
	public static ArrayList<AdvanceSelectData> availableEventArray = null;

	/**
	 * Map colours set as fixed ARGB values in initUiResources.
	 */
	public static int currentRedStrokeColor;
	public static int currentBlueStrokeColor;
	public static int currentRedShadeColor;
	public static int currentBlueShadeColor;

	/**
	 * Starts at 5 but is replaced by 3 dp converted to pixels when initUiResources runs.
	 */
	public static int mapCircleStrokeWidth = 5;
		
	public static double debugLocationLatitude;
	public static double debugLocationLongitude;
	public static float debugLocationAccuracy;
	
	/**
	 * HTML font wrappers set in initUiResources. A caller wraps text as prefix + text +
	 * HTMLPostfix.
	 */
	public static String HTMLErrorPrefix = "";
	public static String HTMLOkPrefix = "";
	public static String HTMLPostfix = "";
	
	public static String notEqual = "";

	/**
	 * Set by initRuntimeState. It gates the small-icon swap on Android 8.0 and the reflection flag
	 * added to user and sound notifications.
	 */
	private static boolean bXiaomiPhone = false;
	
	/**
	 * Seeded from the resources' configuration in initRuntimeState and updated in
	 * onConfigurationChanged.
	 */
	public static int currentOrientation = 0;

	public static String symOk = "";
	public static String symFail = "";
	
	public static int disableRowColor = 0;
	public static int disableListColor = 0;
	public static int noActionColor = 0;
	public static String geoFenceEnteredText;
	public static String geoFenceExitedText;
	public static String geoFenceDwellingText;
	public static String geoFenceUnknownText;
	
	public static String sym = "";
	
	public static int dragSortColor = 0;
	
	/**
	 * checkRules sets this to 0 at the start of every pass, then fills it from
	 * MotionUtil.detectFacing only when some rule's XML mentions "screenFacing". Within one pass
	 * it therefore holds either 0 or the reading taken for that pass.
	 */
	public static int prevCheckScreenFacing = 0;
	
	/**
	 * Stamped in onCreate. The battery receiver ignores full-charge broadcasts that arrive within
	 * 3 seconds of it.
	 */
	public static long serviceStartTimeLong = 0;
	
	/**
	 * When the battery-full rules last ran, or 0 once reset. A full-charge broadcast within 300
	 * seconds of this value does not run the rules again.
	 */
	private long batteryFullEventTime = 0;
	
	/**
	 * Registered for ACTION_BATTERY_CHANGED. That broadcast is sticky, so registering delivers the
	 * current battery state at once, which is why start-up and re-registration broadcasts are held
	 * back below.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        
    		// The previous plugged value and the time are saved before the fields are overwritten.
    		// After this runs, savedBatteryPlugged holds the value from the broadcast before this
    		// one.
    		savedBatteryPlugged = BGService.prevBatteryPlugged;
    		savedBatteryPluggedTime = System.currentTimeMillis();
        	
        	
        	// Each missing extra reads as -1, and that value is stored as is in the prev* fields.
        	int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH , -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            BGService.prevBatteryLevel = level;
            BGService.prevBatteryScale = scale;
            BGService.prevBatteryStatus = status;
            BGService.prevBatteryHealth = health;
            BGService.prevBatteryPlugged = plugged;
            
            // in degree C
            BGService.prevBatteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // EXTRA_TEMPERATURE is reported in tenths of a degree, and integer division drops the
            // fraction: 312 becomes 31.
            BGService.prevBatteryTemp = BGService.prevBatteryTemp / 10;

            // voltage
            BGService.prevBatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // Readings of 1000 or more are taken as millivolts. The field is a double, so 4200
            // becomes 4.2. Smaller readings are kept as volts.
            if (BGService.prevBatteryVoltage >= 1000) // millivolt to volt
            	BGService.prevBatteryVoltage = BGService.prevBatteryVoltage / 1000;
            
            // Stored as a fraction from 0 to 1, not as a percentage: level 87 on scale 100 gives
            // 0.87.
            BGService.prevBatteryPct = ((float)level / (float)scale);
            
            // battery full
            
            boolean bFull = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            		status == BatteryManager.BATTERY_STATUS_FULL;

    		// registering receivers might trigger either unplug/unplug event, that's why we wait 3 seconds, to prevent such 
    		// case.
    		
    		boolean bJustStarted = Util.IsABWithinCSecondLong(serviceStartTimeLong, System.currentTimeMillis(), 3);
    		
    		// to prevent situation that receivers were re-registered that might generate event as well.
    		
    		boolean bJustNewRegister = Util.IsABWithinCSecondLong(lastRegisterReceivers4SchedulerTime, System.currentTimeMillis(), 2);
            
            // && binds tighter than ||, so this fires on (charging or full at level 100) or on any
            // broadcast whose status is FULL, whatever its level.
            if (bFull && level == 100 ||  
            	status == BatteryManager.BATTERY_STATUS_FULL)
            {
        		// The rules are held back within 300 seconds of the last run, within 3 seconds of
        		// service start, or within 2 seconds of the last receiver registration. Example:
        		// the rules ran at t, the charger is replugged at t+60s at level 100, and nothing
        		// runs. Only a suppressed broadcast reporting level 95 or lower clears the
        		// timestamp, so the next full charge runs at once.
        		if (Util.IsABWithinCSecondLong(batteryFullEventTime, System.currentTimeMillis(), 300) || // 5 minutes
        				bJustStarted ||
        				bJustNewRegister)
        		{
        			// only when the current batter level is lower than 95%, we reset the counter.
        			// this to prevent scenaio that the charger is unpluged and plugged again between even level at 99% and 100%
        			if (level <= 95) // to ensure this new full event is triggered after charger is reconnected and disconnected 
        				batteryFullEventTime = 0L;
        		}
        		else
        		{
        			// if 5 minutes have passed, we re-trigger this event again
        			Util.debugToast(context, "Charging completed");

        			// Reached only outside all three windows. triggerBatteryFullEvent then runs
        			// checkRules and restamps batteryFullEventTime.
        			triggerBatteryFullEvent(context);
        		}
            }
        }
    };
    

	
	/**
	 * Created lazily by whichever notification helper runs first, and kept for the life of the
	 * process.
	 */
	private static NotificationManager nm;
	
	/**
	 * The most recent battery broadcast values as the receiver above converted them. They are 0
	 * until the first broadcast arrives.
	 */
	public static double prevBatteryPct; 
	public static int prevBatteryHealth;
	public static int prevBatteryStatus;
	public static int prevBatteryPlugged;
	public static int prevBatteryLevel;
	public static double prevBatteryScale;
	public static int prevBatteryTemp;
	public static double prevBatteryVoltage;
	
	/**
	 * -1 until the first battery broadcast, so code reading it can tell that no earlier plug state
	 * has been seen yet.
	 */
	public static int savedBatteryPlugged = -1;
	public static long savedBatteryPluggedTime;

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The restart
	 * delivers a null intent, which handleStartIntent treats as a start that is neither by the
	 * user nor at boot.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("autotask", "*** onStartCommand");
		handleStartIntent(intent);
		return START_STICKY;
	}

	private void handleStartIntent(Intent intent)
	{
		try
		{
			// A null intent clears bStartByUser, so a sticky restart never opens MainActivity.
			if (intent == null)
				bStartByUser = false;
			else
				bStartByUser = intent.getBooleanExtra("startbyuser", false);

			bServiceRunning = true;

			// Below API 18 an empty Notification is enough for startForeground. On 8.0 and later
			// every branch below reaches startForeground, as startForegroundService in
			// startBGService requires.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				startForeground(NOTIFICATION_ID, new Notification());
			}
			else if (PrefsUtil.bIndicator)
			{
				// bIndicator is true in this branch, so the call builds and stores
				// lastNotification. It stays null only when ctx is null, because the builder
				// returns early on a null context.
				prepareGeneralNotification(ctx, false, true);

				if (lastNotification != null)
					startForeground(NOTIFICATION_ID, lastNotification);
				else if (Util.IsAndroid8OrLater())
				{
					// The retry passes the same static ctx, so it builds nothing either if ctx is
					// still null.
					prepareGeneralNotification(ctx, true, true);
					startForeground(NOTIFICATION_ID, lastNotification);
				}
			}
			else if (Util.IsAndroid8OrLater())
			{
				Log.d("autotask", "*** onStartCommand:bIndicator-false");
				// bRespectIndicator is false, so a notification is built even though the indicator
				// is off. Its text is the disabled summary, because bIndicator is false.
				prepareGeneralNotification(ctx, true, false);
				startForeground(NOTIFICATION_ID, lastNotification);
			}

			// The "boot" extra runs the rules once for ACTION_BOOT_COMPLETED. It runs after the
			// foreground call, so the rules are checked while the service is already foreground.
			if (intent != null && intent.getBooleanExtra("boot", false))
				checkRules(this, false, Intent.ACTION_BOOT_COMPLETED, -1, "");

			if (bStartByUser)
			{
				// FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to
				// start an activity into.
				Intent mainIntent = new Intent();
				mainIntent.setClass(this, MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
			}
		}
		catch (Exception e)
		{
			Log.d("autotask", "*** onStartCommand: exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Posts an "exiting" notification under NOTIFICATION_ID, replacing the general one.
	 * stopService calls this and then cancelGeneralNotification, which cancels that same id.
	 */
	public static void prepareExitNotification(Context context)
	{
		if (context == null)
			return;

		if (nm == null)
			nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		String title = context.getString(R.string.app_name);
		String shortTitle = context.getString(R.string.app_enabled_short);
		String exitingText = context.getString(R.string.exiting);
		// From API 24 the short title is shown; older releases show the full app name.
		String shownTitle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? shortTitle : title;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(shownTitle);
		builder.setContentText(exitingText);

		if (Util.IsAndroid81OrLater())
			builder.setSmallIcon(R.drawable.ic_notify_7);
		else if (Util.IsAndroid7OrLater())
			builder.setSmallIcon(R.drawable.ic_notify_7);
		else
			builder.setSmallIcon(R.drawable.ic_stat_launcher);

		builder.setWhen(System.currentTimeMillis());
		builder.setShowWhen(false);
		builder.setOngoing(true);

		if (Util.IsAndroid81OrLater())
			builder.setColor(Color.parseColor("#76FF03"));
		else
			builder.setColor(Color.parseColor("#607D8B"));

		builder.setPriority(NotificationCompat.PRIORITY_MIN);

		if (!Util.IsAndroid81OrLater() && Util.IsAndroid8OrLater() && !bXiaomiPhone)
			builder.setSmallIcon(R.drawable.ic_nothing);

		if (bOreoOrLater)
			builder.setChannelId(Util.getMinChannelId());

		setMinChannelForOreo(builder);
		builder.setPriority(NotificationCompat.PRIORITY_MIN);

		// The custom view shows the exiting text in its title field, and it is attached only from
		// API 24, the same cut-off as the title choice.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.simple_notification_android_o);
		rv.setTextViewText(R.id.tvContentTitle, exitingText);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			builder.setCustomContentView(rv);
			builder.setCustomBigContentView(rv);
			builder.setSmallIcon(R.drawable.ic_notify_7);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setShowWhen(false);

		// Stored so that toHighPriority or handleStartIntent could still pass it to
		// startForeground afterwards.
		lastNotification = builder.build();
		nm.notify(NOTIFICATION_ID, lastNotification);
		Log.d("autotask", "*** prepareGeneralNotification");
	}

	// bRespectIndicator: when set and the indicator is off, the general notification is removed instead
	public static void prepareGeneralNotification(Context context, boolean bForeground, boolean bRespectIndicator)
	{
		// On a null context the method returns before lastNotification changes, so callers keep
		// whatever notification was built before.
		if (context == null)
			return;

		if (nm == null)
			nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// When the indicator setting is honoured and is off, the general notification is cancelled
		// and lastNotification is left unchanged. Callers that then use lastNotification get the
		// previous one.
		if (bRespectIndicator && !PrefsUtil.bIndicator)
		{
			if (nm != null)
				nm.cancel(NOTIFICATION_ID);
			return;
		}

		PendingIntent contentIntent;
		// Three cases are possible: MainActivity when go-main-page is set, otherwise
		// NotificationActionActivity, and MainActivity again when the action dialog is off. Each
		// uses request code 1 with FLAG_UPDATE_CURRENT, so an existing PendingIntent matching the
		// same Intent is updated rather than duplicated.
		if (bUseNotificationActionDialog)
		{
			if (PrefsUtil.bNotificationGoMainPage)
			{
				contentIntent = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
			}
			else
			{
				Intent intent = new Intent(context, NotificationActionActivity.class);
				// CLEAR_TASK together with NEW_TASK clears any existing task for the activity
				// before it starts, so a tap always opens a fresh NotificationActionActivity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		else
		{
			contentIntent = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		String title = context.getString(R.string.app_name);
		String shortTitle = context.getString(R.string.app_enabled_short);
		String summary = getEnabledRuleSummary(context);

		// Reachable only with bRespectIndicator false, such as the Android 8.0+ foreground start.
		// The disabled text then replaces both the summary and the short title.
		if (!PrefsUtil.bIndicator)
		{
			summary = context.getString(R.string.app_disabled_short);
			shortTitle = summary;
		}

		String shownTitle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? shortTitle : title;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Util.getMinChannelId());
		builder.setContentTitle(shownTitle);
		builder.setContentText(summary);
		// VISIBILITY_SECRET keeps the notification off a secure lock screen entirely.
		builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

		if (Util.IsAndroid81OrLater())
			builder.setSmallIcon(R.drawable.ic_notify_7);
		else if (Util.IsAndroid7OrLater())
			builder.setSmallIcon(R.drawable.ic_notify_7);
		else
			builder.setSmallIcon(R.drawable.ic_stat_launcher);

		builder.setWhen(System.currentTimeMillis());
		builder.setShowWhen(false);
		builder.setOngoing(true);

		if (Util.IsAndroid81OrLater())
			builder.setColor(Color.parseColor("#76FF03"));
		else
			builder.setColor(Color.parseColor("#607D8B"));

		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		builder.setContentIntent(contentIntent);

		// the app cannot change system settings yet
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
		{
			// When write-settings access is missing on API 23 or later, the summary becomes the
			// permission prompt. That text also flows into the custom view built below.
			summary = context.getString(R.string.some_permission_are_required);
			builder.setContentText(summary);
			builder.setSmallIcon(R.drawable.ic_stat_permission);
			builder.setColor(Color.RED);
		}

		if (!Util.IsAndroid81OrLater() && Util.IsAndroid8OrLater() && !bXiaomiPhone)
			builder.setSmallIcon(R.drawable.ic_nothing);

		if (bOreoOrLater)
			builder.setChannelId(Util.getMinChannelId());

		setMinChannelForOreo(builder);
		builder.setPriority(NotificationCompat.PRIORITY_MIN);

		RemoteViews rv;
		// When Util.isMiui() holds, a separate layout variant is used. Both variants receive the
		// same text in tvContentTitle.
		if (Util.isMiui())
			rv = new RemoteViews(context.getPackageName(), R.layout.simple_notification_android_o_miui);
		else
			rv = new RemoteViews(context.getPackageName(), R.layout.simple_notification_android_o);

		rv.setTextViewText(R.id.tvContentTitle, summary);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			builder.setCustomContentView(rv);
			builder.setCustomBigContentView(rv);
			builder.setSmallIcon(R.drawable.ic_notify_7);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setShowWhen(false);

		lastNotification = builder.build();
		nm.notify(NOTIFICATION_ID, lastNotification);
		Log.d("autotask", "*** prepareGeneralNotification");
	}

	/**
	 * Counts the rows with enablenum exactly 1 against all rows. Example: 3 enabled of 5 gives the
	 * resource text followed by "  (3/5)". No rows gives "  (0)" with no denominator.
	 */
	public static String getEnabledRuleSummary(Context context)
	{
		if (context == null)
			return "";

		DBHelperProfile dbHelper = new DBHelperProfile(context);
		List<DataProfile> prList = dbHelper.getAllProfile();
		dbHelper.close();

		int enabledCount = 0;
		for (int i = 0; i != prList.size(); i++)
		{
			if (prList.get(i).enablenum == 1)
				enabledCount++;
		}

		if (prList.size() == 0)
			return context.getString(R.string.enabled_rule_summary) + "  (0)";

		return context.getString(R.string.enabled_rule_summary) + "  (" + enabledCount + "/" + prList.size() + ")";
	}

	// runs all enabled actions of the rule, returns how many were run
	public static int executeProfile(Context context, DataProfile dp)
	{
		// Runs a single rule directly, ignoring its events, its conditions and whether the rule
		// itself is enabled. Only each action's bEnable flag is checked.
		int executedCount = 0;

		if (dp == null || context == null)
			return executedCount;

		Profile p = getCachedProfileRowByXml(context, dp.xml);

		if (p.actionList.size() > 0)
		{
			boolean bAnyExecuted = false;

			for (int i = 0; i != p.actionList.size(); i++)
			{
				Action a = p.actionList.get(i);

				// Actions run one after another in list order on the calling thread. Each enabled
				// action adds one to the returned count.
				if (a.bEnable)
				{
					a.doAction(context);
					executedCount++;
					bAnyExecuted = true;
				}
			}

			// When the rule has actions but none is enabled, a toast says so and the method
			// returns 0; an empty action list gets a different toast.
			if (!bAnyExecuted)
				Toast.makeText(context, context.getString(R.string.no_active_action), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(context, context.getString(R.string.no_action), Toast.LENGTH_SHORT).show();
		}

		return executedCount;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.d("autotask", "***** RESTARTED BY SYSTEM ******");
		
		// Stamped first, so the sticky battery broadcast that arrives once mainLogic registers its
		// receiver falls inside the 3-second start-up window.
		serviceStartTimeLong = System.currentTimeMillis();
		
		bServiceRunning = true;
		
		// Assigned before anything else, because the helpers below read the static ctx rather than
		// this.
		ctx = this;
		service = this;

		// Cached Profiles were built with an earlier instance's context. Clearing the cache makes
		// the first lookups parse again with this instance.
		if (checkRulesProfileHash != null)
			checkRulesProfileHash.clear();
		
		// On Android 8.0 and later a notification can only be posted to a channel that exists, so
		// the channels are created before any notification is built.
		Util.createDefaultNotificationChannelForOreo(ctx);
		
		// Must run before mainLogic, because updateActionReceivers iterates availableEventList and
		// needs it to be non-null.
		prepareAvailableList(ctx);
		
		initTempUnit();
		initNewUserLimits();
		
		// those scene need to be initilized each time service is started
		initRuntimeState();
		
		// Preferences are reloaded before updateTtsEnabled reads the purchase flags and before
		// mainLogic reads bIndicator.
		PrefsUtil.getDefault(ctx).reloadAll();
		updateTtsEnabled();
		
		// Runs before mainLogic, so receivers and alarms are registered for any sample rules this
		// call inserts.
		createDefaultRuleIfNeeded();
        
		mainLogic();
        
		// Runs last, after any sample rules exist, so the screen-on and screen-off counts include
		// them.
		updateQuickCheckFlags(this);
	}
	
	/**
	 * Text-to-speech is switched on only when either purchase flag is set, and it is switched off
	 * otherwise.
	 */
	private void updateTtsEnabled()
	{
		// enable tts if it's buy type
		if (PrefsUtil.bBuyRemoveAd ||
				PrefsUtil.bBuyFullApp)
			SpeakUtil.ENABLE_TTS = true;
		else
			SpeakUtil.ENABLE_TTS = false;
	}
	
	private void initNewUserLimits()
	{
		if (Util.IsNewUser(this))
			MAX_RULE_ALLOW_FREE = 5;
	}
	
	/**
	 * A one-shot set-up. The preference flag is cleared before any database work, so a failed
	 * insert is not retried on the next start.
	 */
	private void createDefaultRuleIfNeeded()
	{
		if (ctx == null)
			return;
		
		if (!PrefsUtil.bCreateDefaultRule)
			return;
		
		PrefsUtil util = PrefsUtil.getDefault(ctx);
		
		util.setCreateDefaultRule(false);
		
		DBHelperProfile dbHelper = new DBHelperProfile(ctx);
		try
        {
			// Sample rules are added only when the table is empty and the install is fresh.
			int count = dbHelper.getProfileCount();
			
			if (count <= 0)
			{
				// The install counts as fresh within 300 seconds of firstInstallTime. Example: a
				// first start 2 minutes after install inserts the samples, while an empty table
				// found 10 minutes after install gets nothing.
				PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(this.getPackageName(),  PackageManager.GET_PERMISSIONS);
				long firstInstallTime = packageInfo.firstInstallTime;
				boolean isFreshInstall = Util.IsABWithinCSecondLong(firstInstallTime, 
						System.currentTimeMillis(), 300); // 300s == 5 minutes
				
				if (count == 0 && isFreshInstall)
				{
					// The numbers are indices into the list from
					// SampleRule.getAvailableSampleRule. Android 6 and later get one rule and
					// older releases get two, chosen by whether the device has a vibrator. An
					// index past the list's end throws, which is caught below and stops the
					// inserts.
					ArrayList<SampleRule> availableSRList = SampleRule.getAvailableSampleRule(ctx);
					
					ArrayList<Integer> srIdxList = new ArrayList<Integer>();
					boolean bHasVibrator = Util.HasVibrator(ctx);
					if (Util.IsAndroid6OrLater())
					{
						if (bHasVibrator)
							srIdxList.add(14);
						else
							srIdxList.add(16); 	
					}
					else
					{
						srIdxList.add(11);
						if (bHasVibrator)
							srIdxList.add(14);
						else
							srIdxList.add(15);
					}
					
					// done deciding which sample rule to create

					for (int i = 0 ; i != srIdxList.size() ; i++)
					{
						SampleRule sr = availableSRList.get(srIdxList.get(i));
						
						if (sr != null)
						{
							String srXml = sr.getSampleRuleXml(ctx);
								
							// A null or empty XML skips that sample without inserting a row.
							if (srXml != null && !srXml.equals("") )
							{
								DataProfile dp = new DataProfile();
						        // Inserted already enabled, so the service acts on the sample rule
						        // right away.
						        dp.enablenum = 1;
						        dp.xml = srXml;
						        
						        if (sr != null)
						        {
						        	// With the Chinese locale the name gets a sample-rule prefix;
						        	// otherwise the sample's own name is used.
						        	if (PrefsUtil.bChineseLocale)
						        		dp.name = ctx.getString(R.string.sample_rule_name) + ": " + sr.name;
						        	else
						        		dp.name = sr.name;
						        }
						        
						        if (dp.usercomment == null)
						            dp.usercomment = "";
						        
						        if (dp.usercomment == null)
						            dp.usercomment = "";

						        // Each insert gets a new random UUID.
						        dp.uuid = UUID.randomUUID().toString();
						        dp.creatoremail = "";

						        // Insert data into the database, and get the ID value
						        dp.desc = "";
						        // The next order number puts each sample after the existing rows
						        // in the order they are inserted.
						        dp.ordernum = dbHelper.getNextOrderNum();
						        // The row id returned by the insert is narrowed to int.
						        dp.idpk = (int)dbHelper.addProfileRecord(dp);
							}
						}
					}
				}
				
			}
			
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
		finally
		{
			// The helper is opened before the try, so this finally closes it on success, on an
			// early skip and on an exception.
			if (dbHelper != null)
				dbHelper.close();
		}
	}
		
	
	/**
	 * Event, condition and action lists are built in that order. A null context leaves all three
	 * as they were.
	 */
	public void prepareAvailableList(Context context) {
		if (context == null)
			return;
		prepareAvailableEvent(context);
		loadAvailableConditions(context);
		loadAvailableActions(context);
	}

	/**
	 * Screen and battery receivers are registered first, then the rule-driven receivers, then the
	 * timed and periodic alarms and the day/night alarms, and finally the Google API connect.
	 * Location set-up waits for the connect callback.
	 */
	public void mainLogic()
	{
        registerScreenAndBatteryReceivers();
        registerAllReceivers(); // registering all our receiver (broadcast will be sent to those receivers so that our Rule can be checked

        resetAllAlarms(ctx); // reset all alarm into correct day
        resetAllPeriodicAlarms(ctx);
        
        scheduleDayNightAlarms(ctx);
        
        connectGoogleApi();
        
        refreshRuleState(ctx);
	}
	
    /**
     * Arms two daily repeating alarms, at 00:50 and at 06:50 local time, each moved to tomorrow if
     * it has already passed. Example: called at 03:00, the night alarm goes to 00:50 tomorrow and
     * the day alarm to 06:50 today.
     */
    private static void scheduleDayNightAlarms(Context context)
    {
    	if (context == null)
    		return;
    	
    	// Any earlier schedule is cleared first, so repeated calls leave one pair of alarms.
    	cancelRescheduleAlarm(context);

	    if (alarmManager == null)
	    	alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	     
	    Calendar cur = Calendar.getInstance();

	    Calendar calNight = Calendar.getInstance();
	    Calendar calDay = Calendar.getInstance();
	    
	    calNight.set(Calendar.HOUR_OF_DAY, 0);
	    calNight.set(Calendar.MINUTE, 50);
	    calNight.set(Calendar.SECOND, 0);
	    calNight.set(Calendar.MILLISECOND, 0);

	    calDay.set(Calendar.HOUR_OF_DAY, 6);
	    calDay.set(Calendar.MINUTE, 50);
	    calDay.set(Calendar.SECOND, 0);
	    calDay.set(Calendar.MILLISECOND, 0);
	    
        if (calNight.before(cur))
            calNight.add(Calendar.DATE, 1);

        if (calDay.before(cur))
        	calDay.add(Calendar.DATE, 1);

        Log.d("autotask", "@scheduleDayNightWorkerAlarm:" + Util.printTimeLng(context, calNight.getTimeInMillis()));
        Log.d("autotask", "@scheduleDayNightWorkerAlarm:" + Util.printTimeLng(context, calDay.getTimeInMillis()));
        
        // Both alarms target AlarmAssignerReceiver. Only their request codes keep them apart.
        PendingIntent aiNight = getRescheduleNightIntent(context);
        // The interval is 86,400,000 ms, one day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calNight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, aiNight);
        
        PendingIntent aiDay = getRescheduleDayIntent(context);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calDay.getTimeInMillis(), AlarmManager.INTERVAL_DAY, aiDay);
    }
    
    /**
     * Cancels both the PendingIntent tokens and the alarms that use them. A null context skips
     * straight to the log line.
     */
    public static void cancelRescheduleAlarm(Context context)
    {
    	if (context != null)
        {
            try 
            {
                if (alarmManager == null)
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                
            	PendingIntent aiNight = getRescheduleNightIntent(context);
            	PendingIntent aiDay = getRescheduleDayIntent(context);
            	
            	aiNight.cancel();
                aiDay.cancel();
                
        		alarmManager.cancel(aiNight);
        		alarmManager.cancel(aiDay);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }

        Log.d("autotask", "cancel Reschedule alarm");
    }
    
    /**
     * Codes 10001 and 10002 keep the night and day PendingIntents apart. The Intents are otherwise
     * equal, so one shared code would return the same PendingIntent and the second setRepeating
     * would replace the first alarm.
     */
    public static PendingIntent getRescheduleNightIntent(Context context)
    {
    	// send to myself
    	int id = 10001;
		return PendingIntent.getBroadcast(context, id, new Intent(context, AlarmAssignerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getRescheduleDayIntent(Context context)
    {
    	// send to myself
    	int id = 10002;
		return PendingIntent.getBroadcast(context, id, new Intent(context, AlarmAssignerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    
    // cancel all alarms
	public static void cancelAllAlarms(Context context) 
	{
		// Used by onDestroy. It removes both the day alarm and the periodic alarm for every event
		// of every rule, whatever the event type and whether the rule is enabled.
		if (context == null)
			return;
		
        try
        {
        	DBHelperProfile dbHelper = new DBHelperProfile(context);
        	List<DataProfile> prList = dbHelper.getAllProfile();

        	dbHelper.close();
        	
    		for (int i = 0; i != prList.size(); i ++)
        	{
            	DataProfile dp = prList.get(i);
            	
            	if (dp == null)
            		continue;
            	
            	Profile p = getCachedProfileRowByXml(context, dp.xml);
            	
            	if (p.eventList == null || p.eventList.size() <= 0)
                	continue;
            	
            	// Both cancel helpers key on event.id. An event with no alarm of that kind simply
            	// cancels a PendingIntent that fires nothing.
            	for (int j = 0; j != p.eventList.size(); j++)
            	{
            		Event e = p.eventList.get(j);
            		cancelDayAlarm(context, e);
            		cancelPeriodicAlarm(context, e);
            	}
        	}
    	
        }
        catch (Exception ex) 
        {
        	ex.printStackTrace();
        }
	}
	
	/**
	 * With the indicator on, each timed-schedule event of an enabled rule gets its day alarm
	 * cancelled and set again. Every event of a disabled rule has its day alarm cancelled. With
	 * the indicator off, every event of every rule is cancelled.
	 */
	public static void resetAllAlarms(Context context) 
	{
		if (context == null)
			return;
		
		DBHelperProfile dbHelper = new DBHelperProfile(context);
		List<DataProfile> prList = dbHelper.getAllProfile();
		dbHelper.close();
        
        if (PrefsUtil.bIndicator)
        {
	    	for (int i = 0; i != prList.size(); i ++)
	    	{
	        	DataProfile dp = prList.get(i);
	        	Profile p = getCachedProfileRowByXml(context, dp.xml);

	        	if (dp.enablenum == 1)
	        	{
	        		if (p.eventList.size() > 0)
		        	{
		        		for(int i2 = 0; i2 != p.eventList.size(); i2++)
		        		{
		        			Event e = p.eventList.get(i2);
		        			
		        			// In enabled rules only EVENT_TIMED_SCHEDULE events are touched; other
		        			// event types keep whatever alarm they have.
		        			if (!e.eventName.equals("EVENT_TIMED_SCHEDULE"))
		        				continue;
		        			
		        			// we delete the alaram anyway regardless the state
		        			cancelDayAlarm(ctx, e);
		            	
		        			// for all enable event, it will add back the new timely alarm
		                	if (dp.enablenum == 1)
		                		prepareDayAlarm(ctx, e.id, e.timeSchedule_hour, e.timeSchedule_minute);
		        		}
		        	}	
	        	}
	        	else
	        	{
	        		if (p.eventList.size() > 0)
	        		{
	            		for(int i3 = 0; i3 != p.eventList.size(); i3++)
	            		{
	            			Event e2 = p.eventList.get(i3);

	            			// for all disabled event, all alarm will canceled
	            			cancelDayAlarm(ctx, e2);
	            		}
	        		}	
	        	}
	    	}
        }
        else
        {
        	// The indicator is off, so no alarm is set again. Null rows and rules with no events
        	// are skipped.
        	for (int i = 0; i != prList.size(); i ++)
        	{
            	DataProfile dp = prList.get(i);
            	
            	if (dp == null)
            		continue;
            	
            	Profile p = getCachedProfileRowByXml(context, dp.xml);
            	
            	if (p.eventList == null || p.eventList.size() <= 0)
            	{
                	continue;
            	}
            	
            	for (int j = 0; j != p.eventList.size(); j++)
            	{
            		Event e = p.eventList.get(j);
            		cancelDayAlarm(ctx, e);
            	}        	
        	}
        }
	}

	/**
	 * Mirrors resetAllAlarms for periodic alarms. In enabled rules only EVENT_REPETITIVE_TASK
	 * events are cancelled and set again, and every other case is cancelled.
	 */
	public static void resetAllPeriodicAlarms(Context context) 
	{
		if (context == null)
			return;
		
		DBHelperProfile dbHelper = new DBHelperProfile(context);
		List<DataProfile> prList = dbHelper.getAllProfile();
		dbHelper.close();
        
        if (PrefsUtil.bIndicator)
        {
	    	for (int i = 0; i != prList.size(); i ++)
	    	{
	        	DataProfile dp = prList.get(i);
	        	Profile p = getCachedProfileRowByXml(context, dp.xml);

	        	if (dp.enablenum == 1)
	        	{
	        		if (p.eventList.size() > 0)
		        	{
		        		for(int i2 = 0; i2 != p.eventList.size(); i2++)
		        		{
		        			Event e = p.eventList.get(i2);
		        			
		        			// Only repetitive-task events are set again. Other events of an
		        			// enabled rule keep their periodic alarm state unchanged.
		        			if (!e.eventName.equals("EVENT_REPETITIVE_TASK"))
		        				continue;
		        			
		        			// we delete the alaram anyway regardless the state
		        			cancelPeriodicAlarm(ctx, e);
		            	
		        			// for all enable event, it will add back the new timely alarm
		                	if (dp.enablenum == 1)
		                		preparePeriodicAlarm(ctx, e.id, e);
		        		}
		        	}	
	        	}
	        	else
	        	{
	        		if (p.eventList.size() > 0)
	        		{
	            		for(int i3 = 0; i3 != p.eventList.size(); i3++)
	            		{
	            			Event e2 = p.eventList.get(i3);

	            			// for all disabled event, all alarm will canceled
	            			cancelPeriodicAlarm(ctx, e2);
	            		}
	        		}	
	        	}
	    	}
        }
        else
        {
        	for (int i = 0; i != prList.size(); i ++)
        	{
            	DataProfile dp = prList.get(i);
            	
            	if (dp == null)
            		continue;
            	
            	Profile p = getCachedProfileRowByXml(context, dp.xml);
            	
            	if (p.eventList == null || p.eventList.size() <= 0)
            	{
                	continue;
            	}
            	
            	for (int j = 0; j != p.eventList.size(); j++)
            	{
            		Event e = p.eventList.get(j);
            		cancelPeriodicAlarm(ctx, e);
            	}        	
        	}
        }
	}
	
    /**
     * Sets a one-shot, non-repeating alarm for hour:min:01 today, or tomorrow if that time has
     * passed. Example: at 14:30, hour 9 and min 0 give tomorrow 09:00:01, while hour 15 gives
     * today 15:00:01. eventId is the request code, so each event has at most one such alarm.
     */
    public static void prepareDayAlarm(Context context, int eventId, int hour, int min)
    {
        try
        {
            if (alarmManager == null)
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar cur = Calendar.getInstance();
            Calendar calTo = Calendar.getInstance();

            calTo.set(Calendar.HOUR_OF_DAY, hour);
            calTo.set(Calendar.MINUTE, min);

            // Second 1, so the alarm fires one second after the minute starts.
            calTo.set(Calendar.SECOND, 1); 
            calTo.set(Calendar.MILLISECOND, 0);

            // The comparison uses the full time, so a target earlier today moves to the same time
            // tomorrow. A target still ahead today is kept.
            if (calTo.before(cur)) // if calTo earlier than now, we add another day
                calTo.add(Calendar.DATE, 1);

            Log.d("autotask", "@prepareDayAlarm:" + logDateFormat.format(calTo.getTime()));
            
            // The receiver gets the event id and the scheduled hour and minute as extras.
            Intent i = new Intent(context, AlarmReceiver.class);
            i.putExtra("eventId", eventId);
            i.putExtra("hour", hour);
            i.putExtra("minute", min);
            
    		PendingIntent pi = PendingIntent.getBroadcast(context, eventId, i, PendingIntent.FLAG_UPDATE_CURRENT);
    		// On API 23 and later setExactAndAllowWhileIdle also fires while the device idles. API
    		// 21–22 use setExact. Older releases use plain set, which is inexact from API 19 on.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		{
    			// Marshmallow+
    			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calTo.getTimeInMillis(), pi);
    		}
    		else 
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		{
    			// Lollipop+
    			alarmManager.setExact(AlarmManager.RTC_WAKEUP, calTo.getTimeInMillis(), pi);
    		}
    		else 
    		{
    			alarmManager.set(AlarmManager.RTC_WAKEUP, calTo.getTimeInMillis(), pi);
    		}
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
    }

    /**
     * A value of 0 or -1 minutes means off, and any existing alarm is cancelled. Otherwise the
     * first alarm fires N minutes from now and then repeats every N minutes. Example: 15 gives a
     * first fire in 15 minutes and a repeat of 900000 ms.
     */
    public static void preparePeriodicAlarm(Context context, int eventId, Event event)
    {
        try
        {
        	if (event.periodicMinuteNum == 0 ||
        			event.periodicMinuteNum == -1)
        	{
        		cancelPeriodicAlarm(context, event);
        		
        		return;
        	}
        	
            if (alarmManager == null)
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar calTo = Calendar.getInstance();
            calTo.add(Calendar.MINUTE, event.periodicMinuteNum);

            Log.d("autotask", "@preparePeriodicAlarm:" + logDateFormat.format(calTo.getTime()));
            
            // The request code is eventId, the same as the day alarm's, but the receiver class
            // differs, so the two PendingIntents do not collide.
            Intent i = new Intent(context, PeriodicAlarmReceiver.class);
            i.putExtra("eventId", eventId);

            PendingIntent pi = PendingIntent.getBroadcast(context, eventId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // The product is computed in int before it is widened to long, so it holds for
            // periodicMinuteNum up to 35791.
            long repeatMS = 1000 * 60 * event.periodicMinuteNum;
            long startInMS = calTo.getTimeInMillis();
            
            // setRepeating is inexact from API 19 on, so repeats can drift from the exact
            // interval.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startInMS, repeatMS, pi);
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
    }

    /**
     * The lookup Intent carries no extras. Intent matching ignores extras, so it still finds the
     * PendingIntent made by prepareDayAlarm for the same event id and receiver.
     */
    public static void cancelDayAlarm(Context context, Event event)
    {
    	try
        {
    		int eventId = event.id;
    		
            if (alarmManager == null)
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    		PendingIntent pi = PendingIntent.getBroadcast(context, eventId, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            pi.cancel();

    		alarmManager.cancel(pi);
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }

    	Log.d("autotask", "cancel START alarm");
    }
    
    
    /**
     * Rebuilds the same component and request code as preparePeriodicAlarm, so the lookup returns
     * that PendingIntent for cancelling.
     */
    public static void cancelPeriodicAlarm(Context context, Event event)
    {
    	try
        {
    		int eventId = event.id;
    		
            if (alarmManager == null)
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, PeriodicAlarmReceiver.class);
            i.putExtra("eventId", eventId);
            
    		PendingIntent pi = PendingIntent.getBroadcast(context, eventId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            
    		pi.cancel();
    		alarmManager.cancel(pi);
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }

        Log.d("autotask", "cancel Periodic alarm");
    }

    /**
     * Created lazily by the first alarm helper that runs, and shared by all of them.
     */
    private static AlarmManager alarmManager;

    /**
     * Starts as UNKNOWN_CELL_ID, so onCellIdChanged can tell the first reading from a real change.
     */
    public static int currentCID = KFPhoneStateListener.UNKNOWN_CELL_ID;
    /**
     * Reads the current cell id and passes it to onCellIdChanged, which decides whether it is a
     * change worth running the rules for.
     */
    public static void checkBaseStationCID(Context context)
    {
    	if (context != null)
    	{
            int cid = KFPhoneStateListener.getCellID(context);

            BGService.onCellIdChanged(context, cid);
    	}
    }
    
	/**
	 * The key is Util.getMd5HashValue(xml). The first lookup for a key parses and stores a
	 * Profile, and later lookups return that same mutable instance. Editing a rule's XML gives a
	 * new key, and entries are removed only by the clear in onCreate.
	 */
	public static Profile getCachedProfileRowByXml(Context context, String xml)
	{
		Profile p = null;
		
		String hval = Util.getMd5HashValue(xml);

		if (checkRulesProfileHash.containsKey(hval))
		{
			p = checkRulesProfileHash.get(hval);
		}
		else
		{
			p = new Profile(context);
			p.fromXmlString(xml);
			
			checkRulesProfileHash.put(hval, p);
		}
		
		return p;
	}

	// PROFILE CACHE
	public static Hashtable<String, Profile> checkRulesProfileHash = new Hashtable<String, Profile> ();

    
	public static final long TYPE_EVENT = 1;
    public static final long TYPE_TIME = 2;
    
	/**
	 * Set true in onCreate and handleStartIntent, and false in onDestroy.
	 */
	public static boolean bServiceRunning = false;
	
	/**
	 * Collects each missing permission once, in order of first appearance, from the events,
	 * conditions and actions of every rule, enabled or not. It returns an empty list when the
	 * indicator is off or the app is exiting.
	 */
	public static ArrayList<String> getRequiredPermission(Context context)
	{
		Log.d("autotask", " =>> CheckRulesPermission");
		
		ArrayList<String> permList = new ArrayList<String>();
		
		if (context != null)
		{
			if (PrefsUtil.bIndicator && !PrefsUtil.bExit)
			{
		        try
		        {
		        	DBHelperProfile dbHelper = new DBHelperProfile(context);
		        	List<DataProfile> prList = dbHelper.getAllProfile();
		        	dbHelper.close();
		        	
		        	for (int i = 0; i != prList.size(); i ++)
		        	{
			        	DataProfile dp = prList.get(i);

			    		Profile p = getCachedProfileRowByXml(context, dp.xml);
			    		
			    		// START CHECKING PERMISSION
			    		
			    		for (int j = 0; j != p.eventList.size(); j++)
			    		{
			    			Event e = p.eventList.get(j);
			    			
			    			String perm = e.getEventPermission();
			    			
			    	    	// On Android 10 and later, an event that asks for ACCESS_FINE_LOCATION
			    	    	// is reported as needing ACCESS_BACKGROUND_LOCATION instead, and only
			    	    	// if that background permission is missing.
			    	    	if (Util.IsAndroid10OrLater())
			    	    	{
				    			if (perm == Manifest.permission.ACCESS_FINE_LOCATION)
				    			{
					        		if (!PermissionUtil.IsPermissionGranted(context, "android.permission.ACCESS_BACKGROUND_LOCATION"))
					        		{
					        			if (permList.indexOf("android.permission.ACCESS_BACKGROUND_LOCATION") == -1)
						        			permList.add("android.permission.ACCESS_BACKGROUND_LOCATION");
					        		}
				    			}
				    			else
			        		if (!PermissionUtil.IsPermissionGranted(context, perm))
			        		{
			        			if (permList.indexOf(perm) == -1)
				        			permList.add(perm);
			        		}
			    	    	}
			    	    	else
			    	    	{
			        		if (!PermissionUtil.IsPermissionGranted(context, perm))
			        		{
			        			if (permList.indexOf(perm) == -1)
				        			permList.add(perm);
			        		}
			    	    	}
			    		}
			    		
			    		// Conditions and actions have no Android 10 mapping: whatever permission
			    		// they report is checked as is.
			    		for (int j = 0; j != p.conditionList.size(); j++)
			    		{
			    			Condition c = p.conditionList.get(j);

			    			String perm = c.getConditionPermission();
			    			
			    			if (!PermissionUtil.IsPermissionGranted(context, perm))
			    			{
			    				if (permList.indexOf(perm) == -1)
				        			permList.add(perm);
			    			}
			    		}
			    		
			    		for (int j = 0; j != p.actionList.size(); j++)
			    		{
			    			Action a = p.actionList.get(j);
			    			
			    			String perm = a.getActionPermission();
				    			
			    			if (!PermissionUtil.IsPermissionGranted(context, perm))
			    			{
			    				if (permList.indexOf(perm) == -1)
				        			permList.add(perm);
			    			}
			    		}
		        	}
		        }
		        catch (Exception e) 
		        {
		        	e.printStackTrace();
		        }
			}
			
			// The collected list is also written to the log, one permission per line.
			Log.i("autotask", "Required Permission:");
			for (int i = 0; i != permList.size(); i++)
			{
				String p = permList.get(i);
				
				Log.i("autotask", " >>> " + p);
			}
		}
		
		return permList;
	}
	
	/**
	 * Evaluates every enabled rule against one incoming event. An empty interestedEventName means
	 * "check every event now". interestedTimeScheduleId picks out timed and repetitive events, and
	 * interestedEventParam carries a phone number, a place UUID or a device name, depending on the
	 * event.
	 */
	public static void checkRules(final Context context, boolean bByUser, String interestedEventName, int interestedTimeScheduleId, String interestedEventParam)
	{
		Log.d("autotask", " =>> CheckRules: " + interestedEventName);
		
		// if we want to exit, don't do anything
		if (context == null ||
    			!PrefsUtil.bIndicator ||
    			PrefsUtil.bExit)
    		return;
		
		try
		{
    		// The wake lock is taken before any database work. The finally releases it even when
    		// the method returns early below, because a return inside try still runs finally.
    		keepCheckingWakeLockOn(context);

    		prevCheckScreenFacing = 0;
    		
        	DBHelperProfile dbHelper = new DBHelperProfile(context);
        	List<DataProfile> prList = dbHelper.getAllProfile();

        	dbHelper.close();
        	
    		// A cheap substring pre-filter on the raw XML of enabled rules. When no rule mentions
    		// the event, nothing is parsed and no condition is tested.
    		if (!hasActiveProfileForEvent(prList, interestedEventName))
    		{
    			Log.d("autotask", " =>> CheckRules skipped (no interest event): " + interestedEventName);
    			
    			return;
    		}
    		
        	// These call and headset events pause 100 ms in sleepShortly before the facing check
        	// and before any condition is tested.
        	if (interestedEventName.equals("KF_EVENT_INCOMING_CALL_ANSWERED") ||
	    			interestedEventName.equals("KF_EVENT_INCOMING_CALL_ENDED") ||
	    			interestedEventName.equals("EVENT_INCOMING_CALL_MISSED") ||
	    			interestedEventName.equals("KF_EVENT_INCOMING_CALL_RECEIVED") ||
	    			interestedEventName.equals("KF_EVENT_OUTGOING_CALL_ENDED") ||
	    			interestedEventName.equals("KF_EVENT_OUTGOING_CALL_ENDED") ||
	    			interestedEventName.equals("android.intent.action.HEADSET_PLUG#OFF") ||
	    			interestedEventName.equals("android.intent.action.HEADSET_PLUG"))
	    		sleepShortly();
    		
	    	// Facing is read once per pass, and only if any rule's XML, enabled or not, contains
	    	// "screenFacing".
	    	if (IsConditionRequireFacingDetectionXml(prList))
	    	{
	    		prevCheckScreenFacing = MotionUtil.detectFacing(context);
	    	}
 
        	for (int i = 0; i != prList.size(); i ++)
        	{
	        	DataProfile dp = prList.get(i);

	    		Profile p = getCachedProfileRowByXml(context, dp.xml);
        		
	    		//skipping non active profile
	    		if (dp.enablenum == 0 || 
	    				p.actionList.size() == 0 ||
	    				p.eventList.size() == 0)
	    			continue;
	    		
	    		// A rule whose actions are all disabled is skipped before any event or condition
	    		// is checked.
	    		boolean bSkipProfile = true;
	    		
	    		for (int a = 0; a != p.actionList.size(); a++)
	    		{
	    			Action aa = p.actionList.get(a);
	    			
	    			if (aa.bEnable)
	    			{
	    				bSkipProfile = false;
	    				break;
	    			}
	    		}

	    		if (bSkipProfile)
	    			continue;
	    		
	    		
	    		// START CHECKING EVENT
	    		
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);

	    			// Only enabled events whose name equals the incoming event get this far, or every
	    			// enabled event for an empty name (check rules now); the flags below add the
	    			// per-type checks.
	    			if (e.bEnable)
	    			if (e.eventName.equals(interestedEventName) || interestedEventName.equals(""))
	    			{
		    			// Each flag covers one event kind. Call and SMS events match when the
		    			// event's phoneNumber is blank or IsPhoneNumberMatch holds. Example: an
		    			// SMS event with an empty number matches any sender.
		    			boolean bPhoneNumberMatch = e.IsPhoneNumberMatch(interestedEventParam);
		    			boolean bCallEventMatch = e.eventName.equals(interestedEventName) && e.IsIncomingOutgoingCallEventWithNumber() && 
		    					(bPhoneNumberMatch || e.phoneNumber.trim().equals(""));
		    			// A timed event must match both the alarm's id and IsInTimeRangeWeekday.
		    			// The id alone is not enough, so an alarm firing on an unselected weekday
		    			// does nothing.
		    			boolean bTimedMatch = e.eventName.equals("EVENT_TIMED_SCHEDULE") && interestedTimeScheduleId == e.id;
		    			boolean bTimedCheck = e.eventName.equals("EVENT_TIMED_SCHEDULE") && e.IsInTimeRangeWeekday(); 
		    			boolean bRepetitiveTimedEventMatch = e.IsRepetitiveEvent() && interestedTimeScheduleId == e.id;
		    			// The plain case excludes every kind that needs a parameter check, so
		    			// those kinds can only trigger through their own flag.
		    			boolean bPlainEventMatch = (
		    					!e.IsIncomingOutgoingCallEventWithNumber() && 
		    					!e.IsTimeScheduleEvent() &&
		    					!e.IsRepetitiveEvent() && 
		    					!e.IsIncomingSMSEvent() &&
		    					!e.IsLocationProximityAlert() &&
		    					e.eventName.equals(interestedEventName)) &&
		    					!e.IsBluetoothACLEvent();
		    			boolean bIncomingSMSEventMatch = e.eventName.equals("android.provider.Telephony.SMS_RECEIVED") && (bPhoneNumberMatch || e.phoneNumber.trim().equals(""));
		    			boolean bLocationProximityAlertEventMatch = e.IsLocationProximityAlert() && e.placeUUID.equals(interestedEventParam);
		    			
		    			// A Bluetooth event needs its stored device name to equal the broadcast's
		    			// name, and that name must not be empty.
		    			boolean bBTConnected = e.IsBluetoothACLConnectEvent() && e.btDeviceName.equals(interestedEventParam) && !e.btDeviceName.equals("");
		    			boolean bBTDisconnected = e.IsBluetoothACLDisconnectEvent() && e.btDeviceName.equals(interestedEventParam) && !e.btDeviceName.equals("");
		    			
	    				boolean bTrigger = bCallEventMatch ||
							       (bTimedMatch && bTimedCheck) ||
							       bRepetitiveTimedEventMatch ||
							       bPlainEventMatch ||
							       bIncomingSMSEventMatch ||
							       bLocationProximityAlertEventMatch ||
							       bBTConnected ||
							       bBTDisconnected;
						
	    				// The check-now case forces a trigger for every enabled event, skipping
	    				// all matching. Conditions are still tested below.
	    				if (interestedEventName.equals(""))
	    					bTrigger = true;
	    				if (!bTrigger)
	    					continue;
	    				
    					Log.d("autotask", "*** INTERESTED: " + interestedEventName);
    					Log.d("autotask", "*** Checking Rule(" + i + ")(" + j + "): " + 
							Util.getEventText(ctx, e.eventName));

						// start checking condition... if no condition exists, then will be executed at last anyway
						
						boolean bMainConditionAnd = true;
						// With no conditions at all, the condition block is skipped and the
						// actions run.
						boolean bMainConditionNotProcessed = true;
						if (p.conditionList.size() == 0)
						{
							bMainConditionNotProcessed = false; // let it go
							bTrigger = true;
						}

	    				// START CHECKING CONDITION GROUP
						if (bMainConditionNotProcessed)
						{
							// Decides how the condition sets are combined: AND needs every set
							// true, OR needs at least one.
							bMainConditionAnd = p.IsConditionListMainSatisfyAnd();

							if (bMainConditionAnd)
								Log.d("autotask", ">> AND...");
							else
							{
								Log.d("autotask", ">> OR...");
							}
							
							// per condition set: current result and whether the set is AND
							Hashtable<Integer, Boolean> group2boolHash = new Hashtable<Integer, Boolean>();
							Hashtable<Integer, Boolean> group2ANDHash = new Hashtable<Integer, Boolean>();

							// The first pass seeds each set with its identity value: an AND set
							// starts true and an OR set starts false. Example: an AND set whose
							// conditions return true and then false goes true && true = true, then
							// false && true = false.
							boolean bNoActiveCondition = true;
		    				for (int ci = 0; ci != p.conditionList.size(); ci++)
		    				{
		    					Condition c = p.conditionList.get(ci);
		    					
		    					if (!c.bEnable)
		    						continue;
		    				
		    					bNoActiveCondition = false;
		    						
	    						// The first enabled condition of a set decides whether the whole
	    						// set is AND or OR. Later conditions in that set do not change it.
	    						if (!group2boolHash.containsKey(c.setId))
	    						{
	    							if (c.IsSetSatisfyAnd())
	    							{
		    							group2boolHash.put(c.setId, true);
		    							group2ANDHash.put(c.setId, true);
	    							}
	    							else
	    							{
		    							group2boolHash.put(c.setId, false);
		    							group2ANDHash.put(c.setId, false);
	    							}
	    						}
		    				}

		    				// looping through conditions for testing
		    				
		    				for (int ci = 0; ci != p.conditionList.size(); ci++)
		    				{
		    					Condition c = p.conditionList.get(ci);
		    					
		    					if (!c.bEnable)
		    						continue;
		    					
		    					int setId = c.setId;

		    					boolean bTest = false;

		    					// Every enabled condition's setId was seeded in the first pass, so
		    					// these lookups never unbox null.
		    					boolean bPrevValue = group2boolHash.get(setId);
		    					boolean bPrevSetIsAnd = group2ANDHash.get(setId);
		    					boolean bCheckValue = false;

		    					// Every enabled condition is tested, even after its set's result
		    					// is already settled, so each condition's testCondition runs on
		    					// every pass that reaches here.
		    					if (Condition.testCondition(context, c))
		    					{
		    						bCheckValue = true;
		    					}
		    					
		    					if (bPrevSetIsAnd)
		    						bTest = bCheckValue && bPrevValue; // previous TRUE + this TRUE == TRUE
		    					else
		    						bTest = bCheckValue || bPrevValue; // previous FALSE + this FALSE == FALSE
		    					
		    					group2boolHash.put(setId, bTest);
		    					
							}
		    				
		    				// check if ALL AND/OR conditions have satisfied
		    				
		    				boolean bAllMatch = true;

							// The starting value is the identity for the main combiner: true for
							// AND, false for OR. The enabled-condition flag below, not this value,
							// decides the case with no sets.
							if (bMainConditionAnd)
								bAllMatch = true;
							else
								bAllMatch = false;
		    	    		
		    	    		// With AND, the result turns false once any set is false and stays
		    	    		// false. With OR, it turns true once any set is true and stays true.
		    	    		// Example: OR over {1: false, 2: true} goes false, then true.
		    	    		for (Integer setId : group2boolHash.keySet())
		    	    		{
		    	    			boolean bGroupValueTmp = group2boolHash.get(setId);

		    	    			if (bMainConditionAnd)
		    	    			{
		    	    				if (!bAllMatch || !bGroupValueTmp)
		    	    				{
		    	    					bAllMatch = false;
		    	    				}
		    	    				else
		    	    					bAllMatch = true;
		    	    			}
		    	    			else
		    	    			{
			    	    			if (!bAllMatch && !bGroupValueTmp)
			    	    			{
			    	    				bAllMatch = false;
			    	    			}
			    	    			else  
			    	    				bAllMatch = true;
		    	    			}
		    	    		}

							// rules without any enabled condition run anyway
							bTrigger = bNoActiveCondition || bAllMatch;
						}

						
						// when we reach here, it means, all condition is satisdied, otherwise it's skipped
						// now we run the action
						
						if (bTrigger)
						{
							// Enabled actions run in list order on the caller's thread, while the
							// checking wake lock is still held.
							Log.d("autotask", "**** ACTION PHASE: Started ");

			            	for (int a = 0; a != p.actionList.size(); a++)
							{
			            		Action aa = p.actionList.get(a);
								if (!aa.bEnable)
									continue;

			            		aa.doAction(context);
			            		
			                	Log.d("autotask", " >> Action:" + Util.getActionText(context, aa.name));
							}
						}
						else
							Log.d("autotask", "**** ACTION PHASE: Skipped ");
						
						// location and bluetooth events go on with the remaining events of the rule,
						// any other event stops at the first matching one
						if (!interestedEventName.equals("EVENT_LOCATION_PROXIMITY_ALERT") &&
								!interestedEventName.equals("EVENT_LOCATION_PROXIMITY_ALERT_EXIT") &&
								!interestedEventName.equals("android.bluetooth.device.action.ACL_CONNECTED") &&
								!interestedEventName.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
							break;
						
	    			} // event interest
	    			
	    		} // event listing 
				
        	} // rule listing

        } 
        catch (Exception e) 
        {
        	// An exception ends the whole pass, so later rules are not checked this time. The
        	// finally still releases the wake lock.
        	e.printStackTrace();
        }
        finally
        {
        	keepCheckingWakeLockOff(context);
        }
	}
	
	/**
	 * A substring test over enabled rows. Example: "android.intent.action.HEADSET_PLUG" also
	 * matches a rule whose XML contains "android.intent.action.HEADSET_PLUG#OFF". The text may
	 * appear anywhere in the XML, even in a disabled event.
	 */
	private static boolean hasActiveProfileForEvent(List<DataProfile> prList, String intestedEventName) {
		
		if (intestedEventName == "")
			return true;
		
    	for (int i = 0; i != prList.size(); i ++)
    	{
        	DataProfile dp = prList.get(i);
    		
        	if (dp.enablenum == 0)
        		continue;
        	
        	if (dp.xml.contains(intestedEventName))
        		return true;
    	}
		return false;
	}

	/**
	 * A substring test over every rule, enabled or not, with no parsing. Any rule that mentions
	 * "screenFacing" turns facing detection on.
	 */
	public static boolean IsConditionRequireFacingDetectionXml(List<DataProfile> prList)
    {
		for (int i = 0; i != prList.size(); i ++)
		{
	    	DataProfile dp = prList.get(i);
	    	
	    	if (dp.xml.contains("screenFacing"))
	    		return true;
		}
    	
    	return false;
    }
	
	/**
	 * The parsed form of the check above. Only enabled conditions in rules with enablenum 1 count.
	 */
	public static boolean IsConditionRequireFacingDetection(Context context, List<DataProfile> prList)
    {
		for (int i = 0; i != prList.size(); i ++)
		{
	    	DataProfile dp = prList.get(i);
	    	Profile p = getCachedProfileRowByXml(context, dp.xml);
	    	
	        if (dp.enablenum == 1)
	        for (int j = 0; j != p.conditionList.size(); j++)
	        {
	        	Condition c = p.conditionList.get(j);
	        	
	        	if (!c.bEnable)
	        		continue;
	    		
	        	if (c.IsRequireFacingDetection())
	        		return true;
	        }
		}

        return false;
    }

	/**
	 * True when some enabled rule holding such an enabled event has an active action. The other
	 * IsAnyEventRequire* checks decide the same way.
	 */
	public static boolean IsAnyEventRequireAirplaneUpdate(Context context, List<DataProfile> prList)
    {
		// An exception while parsing or scanning makes the method return false, as though no rule
		// needed the update. The six checks that follow behave the same way.
		try
		{

			for (int i = 0; i != prList.size(); i ++)
			{
		    	DataProfile dp = prList.get(i);
		    	Profile p = getCachedProfileRowByXml(context, dp.xml);
		    	
		    	if (dp.enablenum != 1)
		    		continue;
		    	
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);

	    			if (!e.bEnable)
	    				continue;

	    			if (e.IsAirplaneMode())
	    			{
	    				if (p.IsActiveActionAvailable())
	    					return true;
	    			}
	    		} // for event listing

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
    	return false;
    }

	public static boolean IsAnyEventRequireInputMethodUpdate(Context context, List<DataProfile> prList)
    {
		try
		{

			for (int i = 0; i != prList.size(); i ++)
			{
		    	DataProfile dp = prList.get(i);
		    	Profile p = getCachedProfileRowByXml(context, dp.xml);
		    	
		    	if (dp.enablenum != 1)
		    		continue;
		    	
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);

	    			if (!e.bEnable)
	    				continue;

	    			if (e.IsInputMethodChange())
	    			{
	    				if (p.IsActiveActionAvailable())
	    					return true;
	    			}
	    		} // for event listing

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
    	return false;
    }
	
	public static boolean IsAnyEventRequireLowBatteryUpdate(Context context, List<DataProfile> prList)
    {
		try
		{

			for (int i = 0; i != prList.size(); i ++)
			{
		    	DataProfile dp = prList.get(i);
		    	Profile p = getCachedProfileRowByXml(context, dp.xml);
		    	
		    	if (dp.enablenum != 1)
		    		continue;
		    	
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);

	    			if (!e.bEnable)
	    				continue;

	    			if (e.IsLowBattery())
	    			{
	    				if (p.IsActiveActionAvailable())
	    					return true;
	    			}
	    		} // for event listing

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
    	return false;
    }
	
	
	public static boolean IsAnyEventRequireShutdownUpdate(Context context, List<DataProfile> prList)
    {
		try
		{

			for (int i = 0; i != prList.size(); i ++)
			{
		    	DataProfile dp = prList.get(i);
		    	Profile p = getCachedProfileRowByXml(context, dp.xml);
		    	
		    	if (dp.enablenum != 1)
		    		continue;
		    	
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);

	    			if (!e.bEnable)
	    				continue;

	    			if (e.IsShutdown())
	    			{
	    				if (p.IsActiveActionAvailable())
	    					return true;
	    			}
	    		} // for event listing

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
    	return false;
    }
	
	
	
	public static boolean IsAnyEventRequireBluetoothUpdate(Context context, List<DataProfile> prList)
    {
		try
		{

			for (int i = 0; i != prList.size(); i ++)
			{
		    	DataProfile dp = prList.get(i);
		    	Profile p = getCachedProfileRowByXml(context, dp.xml);
		    	
		    	if (dp.enablenum != 1)
		    		continue;
		    	
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);

	    			if (!e.bEnable)
	    				continue;

	    			if (e.IsBluetoothEvent())
	    			{
	    				if (p.IsActiveActionAvailable())
	    					return true;
	    			}
	    		} // for event listing

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
    	return false;
    }
	
	public static boolean IsAnyEventRequireCellLocationUpdate(Context context, List<DataProfile> prList)
    {
		try
		{

			for (int i = 0; i != prList.size(); i ++)
			{
		    	DataProfile dp = prList.get(i);
		    	Profile p = getCachedProfileRowByXml(context, dp.xml);
		    	
		    	if (dp.enablenum != 1)
		    		continue;
		    	
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);

	    			if (!e.bEnable)
	    				continue;

	    			if (e.IsRequireListenCellLocation())
	    			{
	    				if (p.IsActiveActionAvailable())
	    					return true;
	    			}
	    		} // for event listing

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
    	return false;
    }
	
	public static boolean IsAnyEventRequireLocationUpdate(Context context, List<DataProfile> prList)
    {
		try
		{

			for (int i = 0; i != prList.size(); i ++)
			{
		    	DataProfile dp = prList.get(i);
		    	Profile p = getCachedProfileRowByXml(context, dp.xml);
		    	
		    	if (dp.enablenum != 1)
		    		continue;
		    	
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);

	    			if (!e.bEnable)
	    				continue;

	    			// Location events count only when they name a place; an empty or null
	    			// placeUUID is skipped.
	    			if (e.IsLocationProximityAlert())
	    			{
	    				if (e.placeUUID != null && 
	    						!e.placeUUID.equals(""))
	    				{
	    					if (p.IsActiveActionAvailable())
	    						return true;
	    				}
	    			}
	    		} // for event listing

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        
    	return false;
    }

	/**
	 * Unlike the IsAnyEventRequire* checks, this one ignores each event's bEnable flag and whether
	 * the rule has an active action. An empty specificEvent matches any location event, and any
	 * enabled condition that needs location also counts.
	 */
	public static boolean IsEventOrConditionRequireLocationUpdate(Context context, List<DataProfile> prList, String specificEvent)
    {
		for (int i = 0; i != prList.size(); i ++)
		{
	    	DataProfile dp = prList.get(i);
	    	Profile p = getCachedProfileRowByXml(context, dp.xml);
	        
	        if (dp.enablenum == 1)
	        {
	    		for (int j = 0; j != p.eventList.size(); j++)
	    		{
	    			Event e = p.eventList.get(j);
	    			
	    			if (e.eventName.equals(specificEvent) ||
	    					specificEvent.equals(""))
	    			if (e.IsLocationProximityAlert()) 
	    			{
	    				return true;
	    			}
	    		} // for event listing
	    		
	    		for (int j = 0; j != p.conditionList.size(); j++)
	        	{
	        		Condition c = p.conditionList.get(j);
	        		
	        		if (!c.bEnable)
	        			continue;
	        		
	        		if (c.IsRequireLocation()) 
	        		{
	        			return true;
	        		}
	        	} // for condition listing
	    		
	        } // enabled profile
		}

		return false;
    }
	
	
	/**
	 * Blocks the calling thread for 800 ms.
	 */
	public static void waitForLongTime()
	{
		try {
			Thread.sleep(800);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Blocks for 100 ms. An interrupt is printed and ignored, so the pause may end early.
     */
    private static void sleepShortly()
    {
        try {
        	Thread.sleep(100);
        
        } catch (Exception e)
        {
        	e.printStackTrace();

        }
    }
    
	// configure Google API connection
	private void connectGoogleApi()
	{
		// A new client is built on every call and stored in the static mApiClient. connect returns
		// at once, and the result arrives through the callbacks below.
		mApiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).build();
		
		mApiClient.connect(); // will go to onConnected
	}

	@Override
	public void onConnected(@Nullable Bundle bundle)
	{
		Log.d("autotask", "*** Google play service connected ***");

		// Waits 15000 ms before starting location monitoring. BGService.ctx is read when the
		// runnable runs, so a service destroyed in the meantime makes the tick return without
		// doing anything.
		Util.sleepAndRun(new Runnable() {
			@Override
			public void run() {
				BGService.tickOffGeofenceMonitoringAndLocationUpdate(BGService.ctx, false);
			}
		}, 15000);
	}

	/**
	 * Starts or stops geofence monitoring depending on whether any enabled rule has a location
	 * event with a place and an active action. With no rules at all it stops.
	 */
	public static void tickOffGeofenceMonitoringAndLocationUpdate(Context context, boolean bForce)
	{
		if (context == null)
			return;

		try
		{
			DBHelperProfile dbHelper = new DBHelperProfile(context);
			List<DataProfile> prList = dbHelper.getAllProfile();
			dbHelper.close();

			if (prList.size() > 0)
			{
				if (IsAnyEventRequireLocationUpdate(context, prList))
					restartGeofenceMonitoring(context, bForce);
				else
					stopGeofenceMonitoring(context);
			}
			else
				stopGeofenceMonitoring(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * After an import: re-registers the running service's receivers for the imported rules'
	 * events, re-arms their alarms, then starts or stops location monitoring for them.
	 */
	public static void restartService(Context context, boolean bForce)
	{
		// Every step uses the given context, not the static ctx.
		if (context == null)
			return;

		// Without a running instance, the receivers stay as they are, but the alarms and location
		// monitoring are still reset.
		if (service != null)
			service.reRegisterAllReceivers();
		resetAllAlarms(context);
		resetAllPeriodicAlarms(context);

		tickOffGeofenceMonitoringAndLocationUpdate(context, bForce);
	}

	public static void waitForSometimesAndRestartGeofenceMonitoring(final int seconds)
	{
		try
		{
			// execute puts the task on AsyncTask's shared serial executor, so the wait can also
			// sit behind other tasks run the same way.
			new AsyncTask<Integer, Void, Void>() {

				@Override
				protected Void doInBackground(Integer... params) {
					try
					{
						// seconds * 1000 is int arithmetic. Example: 30 gives a 30000 ms sleep.
						Thread.sleep(seconds * 1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					Log.d("autotask", "###### Restarting geofence monitoring...");

					// The check runs after the wait, so a service stopped during the sleep does
					// not restart monitoring.
					if (BGService.service != null && BGService.ctx != null)
						BGService.restartGeofenceMonitoring(BGService.ctx, false);
				}
			}.execute(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * All pending deferred geofence events are cancelled first, so transitions queued for the old
	 * geofences never run their rules. Then monitoring starts and the location polling alarm is
	 * reconciled.
	 */
	private static void restartGeofenceMonitoring(Context context, boolean bForce)
	{
		if (context == null)
			return;

		Log.d("autotask", "***** restartGeofenceMonitoring.....");
		stopDeferGeoEventAsyncTask();
		FusedLocationHelper.startGeofenceMonitoring(context, mApiClient, bForce);
		restartBackgroundLocationServiceIfRequired(context);
	}

	public static void restartBackgroundLocationServiceIfRequired(Context context)
	{
		if (context == null)
			return;

		// With neither fine nor coarse location granted, the method returns without cancelling any
		// polling alarm that is already set.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;

		try
		{
			if (PrefsUtil.bIndicator && !PrefsUtil.bExit)
			{
				try
				{
					DBHelperProfile dbHelper = new DBHelperProfile(context);
					List<DataProfile> prList = dbHelper.getAllProfile();
					dbHelper.close();

					// An empty event name means any location event or any enabled condition that
					// needs location turns polling on.
					if (IsEventOrConditionRequireLocationUpdate(context, prList, ""))
						scheduleRepeatLocationUpdate4GeoFence(context);
					else
						cancelRepeatLocationUpdate4GeoFence(context);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
				cancelRepeatLocationUpdate4GeoFence(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 1.5 minutes is 90000 ms and 4.0 minutes is 240000 ms once
	 * scheduleRepeatLocationUpdate4GeoFence converts them.
	 */
	public static final float PERIODIC_UPDATE_LOCATION_DAY_INTERVAL_MINUTE = 1.5F; // in minutes
	public static final float PERIODIC_UPDATE_LOCATION_NIGHT_INTERVAL_MINUTE = 4.0F; // in minutes

    /**
     * The interval is chosen from the hour when the alarm is scheduled: hours 0 to 3 use the night
     * value, every other hour the day value. Example: scheduled at 02:15 it repeats every 240000
     * ms; at 04:00, every 90000 ms. The interval stays fixed until the next reschedule, and the
     * first fire is immediate.
     */
    public static void scheduleRepeatLocationUpdate4GeoFence(Context ctx)
    {
    	if (ctx == null)
    		return;
    	
    	// Any earlier polling alarm is removed first, so only one schedule is active.
    	cancelRepeatLocationUpdate4GeoFence(ctx);
    	
        AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getRepeatLocationUpdatePendingIntent(ctx);

    	Calendar cal = Calendar.getInstance();
	    
	    int hour = cal.get(Calendar.HOUR_OF_DAY); // 24 hours format (0-23)
        
        long periodicMinuteInMS = (long) (1000 * 60 * PERIODIC_UPDATE_LOCATION_DAY_INTERVAL_MINUTE);
        
        // longer interval late at night
        if (hour <= 3) 
        	periodicMinuteInMS = (long) (1000 * 60 * PERIODIC_UPDATE_LOCATION_NIGHT_INTERVAL_MINUTE);

        if (pendingIntent != null)
        {
	    	alarmMgr.setRepeating
	    		(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), periodicMinuteInMS, pendingIntent);
        }
    }
    
    public static void cancelRepeatLocationUpdate4GeoFence(Context ctx)
    {
    	if (ctx == null)
    		return;
    	
        AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getRepeatLocationUpdatePendingIntent(ctx);
        if (pendingIntent != null)
        	alarmMgr.cancel(pendingIntent);
    }
    
    /**
     * Request code 5 with FLAG_UPDATE_CURRENT returns the same service PendingIntent on each call,
     * so cancel matches what schedule set.
     */
    public static PendingIntent getRepeatLocationUpdatePendingIntent(Context ctx)
    {
    	if (ctx != null)
    	{
    	    Intent intent = new Intent(ctx, PeriodicLocationUpdateIntentService.class);

    	    return PendingIntent.getService(ctx, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	}

        return null;
    }

	public boolean IsGoogleApiClientConnected()
	{
		try
		{
			if (mApiClient != null)
				return mApiClient.isConnected();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns null when neither location permission is granted, or when the client is null or not
	 * connected. Otherwise it returns what the fused provider reports as the last location.
	 */
	public Location getLastFusedLocation(Context context)
	{
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return null;

		if (mApiClient == null)
			return null;

		if (!mApiClient.isConnected())
			return null;

		return LocationServices.FusedLocationApi.getLastLocation(mApiClient);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// A suspension is only logged here, and the client is not reconnected from this method.
		Log.d("autotask", "onConnectionSuspended...");
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result)
	{
		Log.e("autotask", "Connection Failed");
	}

	private void loadAvailableConditions(Context context)
	{
		availableConditionCodeList = Condition.getAvailableConditionList(context);
	}

	private void loadAvailableActions(Context context)
	{
		availableActionCodeList = Action.getAvailableActionList(context);
	}

	/**
	 * Built only once per process. Later calls, including those from onConfigurationChanged, leave
	 * the list and its text as they are. Every entry gets enablenum 1 and typenum 1, so
	 * updateActionReceivers considers all of them.
	 */
	public static void prepareAvailableEvent(Context context)
	{
		if (availableEventList == null)
		{
			availableEventList = new ArrayList<DataEventType>();

			if (availableEventList.size() == 0)
			{
				availableEventArray = Event.getAvailableEventList(context);

				for (int i = 0; i != availableEventArray.size(); i++)
				{
					AdvanceSelectData data = availableEventArray.get(i);

					DataEventType det = new DataEventType();
					det.enablenum = 1L;
					det.typenum = 1L;
					det.desc = "";
					det.eventname = data.code;
					det.param1 = "";
					det.param2 = "";
					det.param3 = "";
					det.detail = data.detail;

					availableEventList.add(det);
				}
			}
		}
	}

    /**
     * The first reading after start-up is only stored. After that, each change runs the cell-id
     * rules. Example: unknown to 1234 is stored silently, 1234 to 5678 runs the rules, and 5678
     * again does nothing.
     */
    public static void onCellIdChanged(Context context, int cid)
    {
    	if (context != null)
    	{
	    	// UNKNOWN_CELL_ID means no cell id has been seen yet. The first reading is stored without
	    	// running rules, so service start does not count as a cell change.
	    	boolean bFirstTime = currentCID == KFPhoneStateListener.UNKNOWN_CELL_ID;
	    	
	    	if (currentCID != cid)
	    	{
	    		currentCID = cid;
	    		
	    		if (!bFirstTime)
	    			checkRules(context, false, "KF_EVENT_CELL_ID_CHANGED", -1, "");
	    	}
    	}
    }
    
    /**
     * The screen wake lock from the latest wakeUpScreen call.
     */
    private static PowerManager.WakeLock wakeUpWakeLock;
    
    /**
     * A background thread holds a full wake lock with ACQUIRE_CAUSES_WAKEUP for sec seconds. A
     * newer call releases the older lock early and replaces it. Each thread then releases only its
     * own lock, so a finishing older thread never drops the newer one.
     */
    public static void wakeUpScreen(final Context context, final int sec)
    {
    	if (context != null)
    	{
			Thread thd = new Thread(new Runnable() {
				public void run() {
					PowerManager.WakeLock ownWakeLock = null;
					try
	    			{
						PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    	        
		    	        if (wakeUpWakeLock != null)
		    	        	if (wakeUpWakeLock.isHeld())
		    	        		wakeUpWakeLock.release();
		    	        wakeUpWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
		    	        		PowerManager.ACQUIRE_CAUSES_WAKEUP,
		    	        		"WAKEUP_SCREEN_WAKE_LOCK");  // last one is user defined 
		    	        ownWakeLock = wakeUpWakeLock;
		    	        
		    	        wakeUpWakeLock.acquire();
		    	        
		    	        Log.d("autotask", "#### wake screen up...");
		    	        
				    	try 
	    	        	{
							Thread.sleep(sec * 1000); 
						} catch (InterruptedException e) {
				        	e.printStackTrace();
						}


	    			}
	    	        catch (Exception e)
	    	        {
	    	        	e.printStackTrace();
	    	        }
		    		finally
		    		{
		    			Log.d("autotask", "#### release wake up lock...");
		    			
		    			if (ownWakeLock != null)
		    				if (ownWakeLock.isHeld())
					        		ownWakeLock.release();
		    		}
		       		
				}});
			
			thd.start();
    		
    	}
    }

	/**
	 * Replaced by each connectGoogleApi call. The location helpers receive it as it stands,
	 * connected or not.
	 */
	public static GoogleApiClient mApiClient = null;
	private static PowerManager.WakeLock screenAwakeWakeLock;
        
    /**
     * Holds a dim-screen wake lock with no timeout until keepScreenAwakeOff runs. A repeated call
     * releases the previous lock before taking a new one.
     */
    public static void keepScreenAwakeOn(Context context)
    {
    	if (context != null)
    	{
    		try 
	    	{
		        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		        
		        
		        if (screenAwakeWakeLock != null)
		        	if (screenAwakeWakeLock.isHeld())
		        		screenAwakeWakeLock.release();
 
				screenAwakeWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | 
		        	PowerManager.ACQUIRE_CAUSES_WAKEUP, 
		        	"ACTION_WAKE_LOCK");  // last one is user defined 
		        
		        screenAwakeWakeLock.acquire();
	    	}
	        catch (Exception e)
	        {
	        	e.printStackTrace();	
	        }
    	}
    }
    
    /**
     * Releases the lock if it is held and clears the field, so calling it again does nothing.
     */
    public static void keepScreenAwakeOff(Context context)
    {
    	if (context != null)
    	{
    		try 
	    	{
		        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		        
		        if (screenAwakeWakeLock != null)
		        {
		        	if (screenAwakeWakeLock.isHeld())
		        		screenAwakeWakeLock.release();
		        	
		        	screenAwakeWakeLock = null;
		        }
	    	}
	        catch (Exception e)
	        {
	        	e.printStackTrace();	
	        }
    	}
    }
    
	/**
	 * Writes the auto-rotate system setting, which needs write-settings access. There is no catch
	 * here, so a failure reaches the caller.
	 */
	public static void setAutoOrientation(Context context, boolean enabled) {
	    Settings.System.putInt(
	            context.getContentResolver(),
	            Settings.System.ACCELEROMETER_ROTATION,
	            enabled ? 1 : 0);
	}
	
	/**
	 * Does nothing when there is no adapter or it is already in the requested state. Exceptions
	 * are printed and swallowed.
	 */
	public static void setBluetoothOnOff(boolean bOn)
	{
		try
		{
			BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
			
			if (bta == null)
				return;
			
			if (bOn)
			{
				if (!bta.isEnabled())
					bta.enable();
			}
			else
			{
				if (bta.isEnabled())
					bta.disable();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the flag straight to WifiManager. A null context or manager returns without doing
	 * anything.
	 */
	public static void setWifiOnOff(Context ctx, boolean bon)
	{
		if (ctx == null)
			return;

		try
		{
			WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		    
			if (wifi == null)
				return;
			
		    wifi.setWifiEnabled(bon);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Any previous user notification is cancelled, and the new one is posted under the same id, so
	 * at most one is shown. cancelUserNotification also sets up nm, which the final notify relies
	 * on.
	 */
	public static void prepareUserNotification(Context context, String title, String text, int iconIndex, boolean headsUp)
	{
		if (context == null)
			return;
		
		cancelUserNotification(context);
		
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String ch = Util.getDefaultChannelId();
		// Heads-up requests use the heads-up channel and all others the default channel.
		if (headsUp)
			ch = Util.getHeadsUpChannelId();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ch);
		
		builder.setContentTitle(title);
		builder.setTicker(title);
		builder.setContentText(text);
		
		builder.setSmallIcon(R.drawable.ic_stat_user_defined_notification);
		builder.setShowWhen(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(false);
		builder.setAutoCancel(true);
		
		builder.setColor(0xFF0000FF);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// An empty vibration pattern is set on API 21 and later.
			long[] noVibrationPattern = {};
			builder.setVibrate(noVibrationPattern);
		}
		
		// On API 21 and later, a non-zero iconIndex replaces the small icon, but only when
		// Util.getNotificationIconResId resolves it to an id above 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		if (iconIndex != 0)
		{
			int smallIconId = Util.getNotificationIconResId(context, iconIndex);

			if (smallIconId > 0)
			{
    			builder.setSmallIcon(smallIconId);
			}
		}
		
		builder.setColor(0xFF0D47A1);
		
		builder.setContentIntent(contentIntent);
		
		// The heads-up view repeats the title and text and shows the resolved icon when one
		// exists. Under Util.isMiui() the text sizes are set to 15 and 14 sp.
		if (headsUp)
		{
			int iconId = Util.getNotificationIconResId(context, iconIndex);
			RemoteViews rv = new RemoteViews(context
    				.getPackageName(),
    				R.layout.notification_headsup_user);
			
			rv.setTextViewText(R.id.tvTitle, title);
			rv.setTextViewText(R.id.tvContent, text);
			if (iconId > 0)
			rv.setImageViewResource(R.id.ivImage, iconId);
			
			if (Util.isMiui())
			{
				rv.setTextViewTextSize(R.id.tvTitle, TypedValue.COMPLEX_UNIT_SP, 15);
				rv.setTextViewTextSize(R.id.tvContent, TypedValue.COMPLEX_UNIT_SP, 14);
			}
			
			builder.setCustomHeadsUpContentView(rv);
		}
		
		
		Notification notic = builder.build();
		
		// The reflection flag is added only when bXiaomiPhone is set, and
		// applyMiuiNotificationFlag also checks that support was detected.
		if (bXiaomiPhone)
			applyMiuiNotificationFlag(notic);
		
		nm.notify(NOTIFICATION_USER_DEFINED_ID, notic);

	}
	
	/**
	 * With nm not yet created, the context must be non-null to fetch the NotificationManager.
	 */
	public static void cancelUserNotification(Context context)
	{
		if (nm == null)
			nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		nm.cancel(NOTIFICATION_USER_DEFINED_ID);
	}
	
	public static void cancelPlaySoundNotification(Context context)
	{
		if (nm == null)
			nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		nm.cancel(NOTIFICATION_ID_PLAY_SOUND);
	}
	
	/**
	 * Posted under NOTIFICATION_ID_PLAY_SOUND, which cancelPlaySoundNotification removes. Tapping,
	 * the Stop button and swiping it away all reach StopSoundReceiver.
	 */
	public static void preparePlaySoundNotification(Context context, String title, String text)
    {
		if (context == null)
			return;

		// Any earlier sound notification is removed first, so only one is shown.
		cancelPlaySoundNotification(context);
		
		// the following code for stop button
		
		Intent intent = new Intent(context, StopSoundReceiver.class);
		// Request codes 4 and 6 give two separate PendingIntents for the same Intent: one for the
		// button and content tap, and one for swipe-away.
		PendingIntent buttonIntentStopPlaySound = PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent deleteIntentStopPlaySound = PendingIntent.getBroadcast(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Util.getDefaultChannelId());
		
		builder.setContentTitle(title);
		builder.setTicker(title);
		builder.setContentText(text);
		
		builder.setSmallIcon(R.drawable.ic_stat_music);
		builder.setShowWhen(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(false);
		
		builder.setPriority(NotificationCompat.PRIORITY_MAX);

		builder.addAction(R.drawable.ic_action_stop, context.getString(R.string.stop), buttonIntentStopPlaySound);

		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			long[] noVibrationPattern = {};
			builder.setVibrate(noVibrationPattern);
		}
		
		builder.setColor(0xFF0D47A1);
		
		// Tapping the body sends the same broadcast as the Stop button.
		builder.setContentIntent(buttonIntentStopPlaySound);
		
		builder.setDeleteIntent(deleteIntentStopPlaySound);
		
		// On Android 8.0 and later this moves the notification to the default channel, which it
		// was also built with.
		setDefaultChannelForOreo(builder);

		Notification notic = builder.build();
		
		if (bXiaomiPhone)
			applyMiuiNotificationFlag(notic);
		
		nm.notify(NOTIFICATION_ID_PLAY_SOUND, notic);
    }
	
	/**
	 * bOreoOrLater is false until initRuntimeState sets it, so before onCreate these two helpers
	 * change nothing.
	 */
	public static void setMinChannelForOreo(NotificationCompat.Builder builder)
	{
		if (bOreoOrLater && builder != null)
			builder.setChannelId(Util.getMinChannelId());
	}

	public static void setDefaultChannelForOreo(NotificationCompat.Builder builder)
	{
		if (bOreoOrLater && builder != null)
			builder.setChannelId(Util.getDefaultChannelId());
	}
	
	/**
	 * Opens a share chooser for plain text, with the app's name from Util.getAppName as the
	 * subject and a store listing link for pkgName as the body.
	 */
	public static void doShare(Context context, String pkgName)
	{
		if (context == null)
			return;

		Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("text/plain");
	    
	    String title = Util.getAppName(context, pkgName);
		
	    String shareBody = "https://play.google.com/store/apps/details?id=" + pkgName;
	    
	    share.putExtra(Intent.EXTRA_SUBJECT, title);
	    share.putExtra(Intent.EXTRA_TEXT, shareBody);
	    
	    context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
	}
	
	/**
	 * Rebuilds the general notification and promotes the running service to foreground with it. It
	 * does nothing when no service instance exists.
	 */
	public static void toHighPriority(Context context)
	{
		if (service != null)
		{
			prepareGeneralNotification(context, false, true);
			
			// When the indicator is off, the call above cancels the notification instead of
			// building one, and lastNotification keeps whatever was built before.
			if (lastNotification != null) {
				service.startForeground(NOTIFICATION_ID, lastNotification);
			}

			Log.d("autotask", "To high priority");
		}
	}
	
	/**
	 * On Android 8.0 and later it only logs, so the service stays in the foreground. Earlier
	 * releases leave the foreground and remove its notification.
	 */
	public static void toLowerPriority()
	{
	    // convert to low priority
		if (Util.IsAndroid8OrLater())
			Log.d("autotask", "*** To low priority (8)");
		else if (service != null)
			service.stopForeground(true);
		
		Log.d("autotask", "To low priority");
	}
	
	/**
	 * Tears down everything by hand and then exits the process. System.exit ends the process right
	 * after, so none of this cleanup relies on onDestroy having run.
	 */
	public static void stopService()
	{
		Log.d("autotask", "*** stop service");
		
		toLowerPriority();
		stopGeofenceMonitoring(ctx); 
		if (service != null)
		{
			service.unregisterScreenAndBatteryReceivers();
			service.unregisterAllReceivers();
			service.stopSelf();
		}
		
		// The exit notification shares NOTIFICATION_ID with the general one, so the
		// cancelGeneralNotification call two lines later removes it again.
		prepareExitNotification(ctx);
		cancelPlaySoundNotification(ctx);
		cancelGeneralNotification(ctx);
		cancelUserNotification(ctx);
		
		cancelUserNotification(ctx);
		
		cancelRepeatLocationUpdate4GeoFence(ctx);
		stopDeferGeoEventAsyncTask();
		
		System.exit(-1);
	}
	
	/**
	 * mApiClient is passed to FusedLocationHelper as it stands. Exceptions are printed and
	 * swallowed.
	 */
	private static void stopGeofenceMonitoring(Context ctx)
	{
		if (ctx == null)
			return; 
		
		try
		{
			FusedLocationHelper.stopGeofenceMonitoring(ctx, mApiClient);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void cancelGeneralNotification(Context context)
	{
		if (nm == null)
			nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		nm.cancel(NOTIFICATION_ID);
	}
	
    /**
     * Posts to the main looper, so worker threads can call it. It does nothing when ctx is null at
     * the time of the call.
     */
    public static void showToastForIntentService(final String text, final boolean bQuick)
    {
        if (ctx != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (bQuick)
                        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    
    /**
     * Runs the rules for a geofence transition five minutes later, once per place. A newer
     * transition for the same place cancels the older task. cancel(true) interrupts its sleep, and
     * a cancelled AsyncTask calls onCancelled, not onPostExecute, so the older transition never
     * runs.
     */
    public static void deferGeofenceEvent(final String interestedEvent, 
    		final String transitionPlaceId, final int geofenceTransition)
    {
    	try 
    	{
    		stopDeferGeoEventAsyncTask(transitionPlaceId);
    		
    		if (deferGeoEventTasks != null)
    		if (deferGeoEventTasks.containsKey(transitionPlaceId))
    			deferGeoEventTasks.get(transitionPlaceId).cancel(true);
    			
			AsyncTask<Integer, Void, Void> defGeoEventTask = new AsyncTask<Integer, Void, Void>() {
				
			    @Override
			    protected Void doInBackground(Integer... params) {
			         
			       try
			       {
				    	// defer for 5 minutes
				         Thread.sleep(300000L);
			         
			       }
			       catch (InterruptedException e)
			       {
			             e.printStackTrace();
			       }

			    	return null;
			    }
			 
			    @Override
			    protected void onPostExecute(Void result) {
			    	
			    	super.onPostExecute(result);
			    	try {
			    		if (service != null && ctx != null) {
			    			
			    			// A transition that GeofenceTransitionsIntentService reports as
			    			// duplicated is dropped without running the rules or updating the
			    			// state.
			    			if (GeofenceTransitionsIntentService.IsEventDuplicated
			    					(transitionPlaceId, geofenceTransition))
			    				return;
			    			
			    			// The place id goes in as interestedEventParam, which checkRules
			    			// compares with each location event's placeUUID.
			    			BGService.checkRules(ctx, false, interestedEvent, -1, transitionPlaceId);
			                
			    			// save the last entered place
			    			if (GeofenceTransitionsIntentService.geofenceStateHash != null)
			    			if (transitionPlaceId != null &&
			    					!transitionPlaceId.equals(""))
			                {
			    				// Dwell, enter and exit transitions are recorded as the place's
			    				// latest state. Any other transition code leaves the stored state
			    				// unchanged.
			    				if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)
			    					GeofenceTransitionsIntentService.geofenceStateHash.put(transitionPlaceId, Geofence.GEOFENCE_TRANSITION_DWELL);
			    				
			    				if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
			    					GeofenceTransitionsIntentService.geofenceStateHash.put(transitionPlaceId, Geofence.GEOFENCE_TRANSITION_ENTER);
			
			    				if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
			    					GeofenceTransitionsIntentService.geofenceStateHash.put(transitionPlaceId, Geofence.GEOFENCE_TRANSITION_EXIT);
			                } 
			    		}
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace(); 
		    		}
			    }
			};
			
			// Its own worker, so the 5-minute wait holds up no other AsyncTask.
			defGeoEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			
			// Replaces any older entry for the place, so the table holds the newest task per place
			// id.
			deferGeoEventTasks.put(transitionPlaceId, defGeoEventTask);
		}
    	catch (Exception e)
    	{
			try
        	{
    			e.printStackTrace();
        	}
    		catch (Exception ex)
    		{
            	ex.printStackTrace();
    		}
    	}
    }
    
    /**
     * Cancels every stored task but leaves the entries in place. Cancelling a task that has
     * already finished has no effect.
     */
    public static void stopDeferGeoEventAsyncTask()
    {
    	try
    	{
			if (deferGeoEventTasks != null)
			{
				for (String transitionPlaceId : deferGeoEventTasks.keySet())
				{
					AsyncTask<Integer, Void, Void> defGeoEventTask = deferGeoEventTasks.get(transitionPlaceId);
					
					defGeoEventTask.cancel(true);
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

    }
    
    /**
     * A place with no stored task is ignored.
     */
    public static void stopDeferGeoEventAsyncTask(String transitionPlaceId)
    {
    	try 
    	{
			if (deferGeoEventTasks != null)
			{
				AsyncTask<Integer, Void, Void> defGeoEventTask = deferGeoEventTasks.get(transitionPlaceId);
				
				if (defGeoEventTask != null)
				{
					defGeoEventTask.cancel(true);
				}
			}
    	}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }    
    
    /**
     * On API 23 and later, while write-settings access is missing, polls for it once a second. The
     * loop stops when access is granted or after 101 sleeps, about 101 seconds. If access was
     * granted by then, MainActivity is brought back and scheduled to close after idling.
     */
    public static void startReturnMainActivityLogic_writeSystemSetting()
    {
    	try
    	{
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		{
    			if (ctx != null)
    			{
    				boolean settingsCanWrite = Settings.System.canWrite(ctx);

    	    		if (!settingsCanWrite)
    	    		{
						// BG task to detect change permission
	    	    		AsyncTask<Integer, Void, Void> waitWriteSettingsTask = new AsyncTask<Integer, Void, Void>() {
	    	    			
	    	    			int nTryTimes = 0;
	    	    			
	    	    		    @Override
	    	    		    protected Void doInBackground(Integer... params) {
	    	    		       try
	    	    		       {
	    							while (true)
	    							{
		    	    		    	   	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    	    		    	   	{
		    	    		    	   		if (Settings.System.canWrite(ctx))
		    	    		    	   			break;
		    	    		    	   	}
	    	    		    	   		
	    	    		    	   		Thread.sleep(1000);
	    	    		    	   		
		    	    		    	   	nTryTimes ++;
		    	    		    	   	
		    	    		    	   	if (nTryTimes > 100)
		    	    		    	   		break;
	    							}
	    	    		      
	    	    		       }
	    	    		       catch (InterruptedException e)
	    	    		       {
	    	    		          e.printStackTrace();
	    	    		       }
	    		
	    	    		       return null;
	    	    		    }

	    	    		    @Override
	    	    		    protected void onPostExecute(Void result) {
	    	    		        super.onPostExecute(result);
	    	    		        
	    	    		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
	    	    		        		Settings.System.canWrite(ctx))
	    	    		        {
		    		    	    MainActivity.closeMainActivityAfter2MinuteIdle();
		    	                
		    	                // switching to the main activity
		    					
		    					Intent intent = new Intent();
		    					intent.setClass(ctx, MainActivity.class);
		    	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	                
		    	                ctx.startActivity(intent);
	    	    		        }
	    	    		    } // end result 
	    	    		};
	    	    		
	    	    		// execute uses AsyncTask's serial executor, so for up to about 101 seconds
	    	    		// other tasks started with execute wait behind this one.
	    	    		waitWriteSettingsTask.execute(0);
    	    		}
    			} // not null
    		} // API is good  
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public static boolean bKnownEmulator = false;
    /**
     * On Android 8.0 and later this uses startForegroundService, which requires the service to
     * call startForeground soon after. handleStartIntent does so in each branch on those releases.
     */
    public static void startBGService(Context context, Intent i)
	{
		if (context != null &&
				i != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
    	        // Android 8.0
    	        context.startForegroundService(i);
        }
        else
        {

            context.startService(i);
        }

	}
    
    /**
     * The same start as the overload above, with an explicit Intent for BGService built here.
     */
    public static void startBGService(Context context)
	{
		if (context != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
    	        // Android 8.0
    	        Intent ts = new Intent();
	            ts.setClass(context, BGService.class);
	            context.startForegroundService(ts);
        }
        else
        {
        	Intent ts = new Intent();
            ts.setClass(context, BGService.class);
            context.startService(ts);

        }

	}
    
    /**
     * When the indicator setting is off and the service is running, closes MainActivity and stops
     * the service. stopService ends the process.
     */
    public static void closeServiceIfRuleBotIsOff()
    {
    	try
    	{
    		// if rule bot is off
    		if (ctx != null &&
    				service != null &&
    				!PrefsUtil.bIndicator)
    		{
    			MainActivity.forceCloseMainActivity();
    			stopService();
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    
	/**
	 * Uses reflection to attach a customized-icon extra to the notification. It does nothing
	 * unless support was detected, and every Exception or Error, such as a missing class, is
	 * swallowed.
	 */
	private static void applyMiuiNotificationFlag(Notification notice)
	{
		try {
			if (notice == null ||
					bMiuiNotificationSupported == false)
				return;

			Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
			Object miuiNotification = miuiNotificationClass.newInstance();
			Field field = miuiNotification.getClass().getDeclaredField("customizedIcon"); //$NON-NLS-1$
			field.setAccessible(true);
			field.set(miuiNotification, true);

			field = notice.getClass().getField("extraNotification"); //$NON-NLS-1$
			field.setAccessible(true);
			field.set(notice, miuiNotification);
		} catch (Exception e) {
		}
		catch (Error e)
		{
		}
	}

    /**
     * Returns true only when Util.isXiaomiPhone holds and the same reflection steps that
     * applyMiuiNotificationFlag uses complete without throwing.
     */
    private static boolean checkMiuiNotificationSupport()
    {
    	try
    	{
			boolean isXiaomi = Util.isXiaomiPhone();

			if (isXiaomi)
			{
				Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
				Object miuiNotification = miuiNotificationClass.newInstance();
				Field field = miuiNotification.getClass().getDeclaredField("customizedIcon"); //$NON-NLS-1$
				field.setAccessible(true);
				field.set(miuiNotification, true);

				return true;
			}
		}
		catch (Exception e)
		{
		}
    	catch (Error e)
    	{
    	}

		return false;
	}
    
    private TelephonyManager telephonyManager;
	private KFPhoneStateListener phoneStateListener;
    /**
     * Listens for cell location only with fine-location access and a rule that needs it, and
     * registers the call receiver only with phone-state access. The registration time is stamped
     * for the battery receiver's 2-second window.
     */
    private void registerPhoneReceivers()
    {
    	Log.d("autotask", "#### REGISTER RECEIVERS - PART A");
    	if (ctx == null)
    		return;
    	
		DBHelperProfile dbHelper = new DBHelperProfile(ctx);
        List<DataProfile> prList = dbHelper.getAllProfile();
        dbHelper.close();
        
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        if (telephonyManager != null)
        {
	    	// A new listener is created on each call, but unregistering stops only the one held in
	    	// this field, so unregisterPhoneReceivers has to run before registering again, as
	    	// reRegisterReceivers_partA does.
	    	this.phoneStateListener = new KFPhoneStateListener(this);
	
	        if (PermissionUtil.IsPermissionGranted(ctx, Manifest.permission.ACCESS_FINE_LOCATION))
	        if (IsAnyEventRequireCellLocationUpdate(ctx, prList))
	        {
	            this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO);
				registeredListenerHash.put("LISTEN_CELL_LOCATION", true);
				registeredListenerHash.put("LISTEN_CELL_INFO", true);
	        }
	    	
	        if (PermissionUtil.IsPermissionGranted(ctx, Manifest.permission.READ_PHONE_STATE))
	        {
	        	IntentFilter ifilter = new IntentFilter("android.intent.action.PHONE_STATE");
        	
	        	IntentFilter ifilter2 = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
        	
	        	// One receiver with two filters. A single unregisterReceiver call removes both
	        	// registrations.
	        	this.callReceiver = new CallReceiver();
	        	registerReceiver(callReceiver, ifilter);
	        	registerReceiver(callReceiver, ifilter2);
	        	
				registeredListenerHash.put("PHONE_STATE", true);
				registeredListenerHash.put("NEW_OUTGOING_CALL", true);
	        }
        }

    	lastRegisterReceivers4SchedulerTime = System.currentTimeMillis();
    }
    
    /**
     * The call receiver is unregistered and the listener detached with LISTEN_NONE. The flags in
     * registeredListenerHash are set to false whether or not anything was registered.
     */
    private void unregisterPhoneReceivers()
    {
    	try
    	{
	    	Log.d("autotask", "#### UN-REGISTER RECEIVERS - PART A");
			unregisterSilently(this.callReceiver);
			this.callReceiver = null;
			registeredListenerHash.put("PHONE_STATE", false);
			registeredListenerHash.put("NEW_OUTGOING_CALL", false);

			if (this.phoneStateListener != null)
			{
				if (this.telephonyManager != null)
				{
					this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
					registeredListenerHash.put("LISTEN_CELL_LOCATION", false);
					registeredListenerHash.put("LISTEN_CELL_INFO", false);
				}
			}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private CallReceiver callReceiver;

    public void registerReceivers_partB()
    {
    	updateActionReceivers(true);
    }
    
    public void unregisterReceivers_partB()
    {
    	updateActionReceivers(false);
    }

    /**
     * Registers one shared ActionReceiver with a separate filter for each event a rule needs, or
     * unregisters it when bRegisterProcess is false. unregisterReceiver removes all of its filters
     * at once, so in the unregister pass only the first call succeeds and the rest throw inside
     * unregisterSilently.
     */
    private void updateActionReceivers(boolean bRegisterProcess)
    {
    	if (ctx == null)
    		return;

    	if (actionReceiver == null)
    		actionReceiver = new ActionReceiver();
    	
    	if (bRegisterProcess)
    		Log.d("autotask", "#### REGISTER RECEIVERS - PART B");
    	else
    		Log.d("autotask", "#### UN-REGISTER RECEIVERS - PART B");
    	
		List<DataProfile> prList = new ArrayList<DataProfile>();
		
		if (ctx != null)
		{
	    	DBHelperProfile dbHelper = new DBHelperProfile(ctx);
	        prList = dbHelper.getAllProfile();
	        dbHelper.close();
		}
    	
    	// register ALL SYSTEM ACTION RECEIVER *HERE*
    	// GENERAL EVENTS
    	
		for (int i = 0; i != availableEventList.size(); i++) {
			DataEventType det = availableEventList.get(i);
			
			int valueEnableInt = 0;

			if (det.enablenum < 1)
				valueEnableInt = -1;
			else
			if (det.enablenum == 1)
				valueEnableInt = 0;
			else
				valueEnableInt = 1;
			
			boolean bEnable = true;
			// prepareAvailableEvent sets typenum to 1 for every entry, so all of them reach the
			// checks below except the battery and screen events.
			if (det.typenum == 1)
				bEnable = true;
			else
				bEnable = false;

			// battery and screen events are handled by registerScreenAndBatteryReceivers
			if (det.eventname.equals(Intent.ACTION_BATTERY_CHANGED) ||
					det.eventname.equals(Intent.ACTION_SCREEN_ON) ||
					det.eventname.equals(Intent.ACTION_SCREEN_OFF))
				bEnable = false;
			
			if (bEnable) {
				
				// Package broadcasts carry a package: URI, so the filter needs the "package" data
				// scheme in order to match them.
				if (det.eventname.equals(Intent.ACTION_PACKAGE_ADDED)) {
	            	IntentFilter ifilter = new IntentFilter();
	            	ifilter.addAction(Intent.ACTION_PACKAGE_ADDED);
	            	ifilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
	            	ifilter.addDataScheme("package");
	            	
	            	boolean bRegAny = bRegisterProcess && hasActiveEvent(ctx, prList, det.eventname);
	        		
            		if (bRegAny)
	            		registerReceiver(actionReceiver, ifilter);
	            	else
	            	{
	            		if (!bRegisterProcess)
	            			unregisterSilently(actionReceiver);
	            	}
	    	        registeredListenerHash.put("ACTION_PACKAGE_ADDED", bRegAny);
	    	        registeredListenerHash.put("ACTION_PACKAGE_INSTALL", bRegAny);
				} 
				else
				if (det.eventname.equals(Intent.ACTION_PACKAGE_REMOVED)) {
	            	IntentFilter ifilter = new IntentFilter();
	            	ifilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
	            	ifilter.addDataScheme("package");

	            	boolean bRegAny = bRegisterProcess && hasActiveEvent(ctx, prList, det.eventname);
	            	
            		if (bRegAny)
	            		registerReceiver(actionReceiver, ifilter);
	            	else
	            	{
	            		if (!bRegisterProcess)
	            			unregisterSilently(actionReceiver);
	            	}
	            	
	    	        registeredListenerHash.put("ACTION_PACKAGE_REMOVED", bRegAny);
				}
				else
				if (det.eventname.equals(Intent.ACTION_HEADSET_PLUG)) 
				{
					// One filter for the plain and the "#OFF" rules (hasActiveEvent matches both);
					// the same holds for connectivity and location providers below.
	            	IntentFilter ifilter = new IntentFilter();
	            	ifilter.addAction(Intent.ACTION_HEADSET_PLUG);
	            	boolean bRegAny = bRegisterProcess && hasActiveEvent(ctx, prList, Intent.ACTION_HEADSET_PLUG);
	            	if (bRegAny)
	            		registerReceiver(actionReceiver, ifilter);
	            	else
	            	{
	            		if (!bRegisterProcess)
	            			unregisterSilently(actionReceiver);
	            	}
	            	registeredListenerHash.put(Intent.ACTION_HEADSET_PLUG, bRegAny);
				} 
				else
				if (det.eventname.equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
				{
	            	IntentFilter ifilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	            	boolean bRegAny = bRegisterProcess && hasActiveEvent(ctx, prList, ConnectivityManager.CONNECTIVITY_ACTION);
	            	if (bRegAny)
	            		registerReceiver(actionReceiver, ifilter);
	            	else
	            	{
	            		if (!bRegisterProcess)
	            			unregisterSilently(actionReceiver);
	            	}
	            	registeredListenerHash.put(ConnectivityManager.CONNECTIVITY_ACTION, bRegAny);
				} 
				else
				if (det.eventname.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) 
				{
	            	IntentFilter ifilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
	            	boolean bRegAny = bRegisterProcess && hasActiveEvent(ctx, prList, LocationManager.PROVIDERS_CHANGED_ACTION);
	            	if (bRegAny)
	            		registerReceiver(actionReceiver, ifilter);
	            	else
	            	{
	            		if (!bRegisterProcess)
	            			unregisterSilently(actionReceiver);
	            	}
	            	registeredListenerHash.put(LocationManager.PROVIDERS_CHANGED_ACTION, bRegAny);

				} 
				else
				if (det.eventname.contains("KF_EVENT_CELL_ID_CHANGED")) 
				{
					// nothing special is needed
				} 
				else
				if (det.eventname.equals("android.hardware.action.NEW_PICTURE")) 
				{
	            	   IntentFilter intentFilter = new IntentFilter();
	    	       intentFilter.addAction("android.hardware.action.NEW_PICTURE");
	    	       intentFilter.addAction("com.android.camera.NEW_PICTURE");
	    	       intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	       try {
	    	      intentFilter.addDataType("image/*");
	    	       } catch (IntentFilter.MalformedMimeTypeException e1) 
	    	       {
	    	      e1.printStackTrace();
	    	       }

	    	       if (bRegisterProcess)
	            		registerReceiver(actionReceiver, intentFilter);
	            	else
	            	{
	            		unregisterSilently(actionReceiver);
	            	}
	            	registeredListenerHash.put("NEW_PICTURE", bRegisterProcess);
				} 
				else 
				{
					// The event name itself is used as the intent action for the filter.
					IntentFilter ifilter = new IntentFilter(det.eventname);
					
					if (bRegisterProcess)
					{
						// The categories are tried in order, and the first that applies decides. A
						// location, Bluetooth, airplane, shutdown, low-battery or input-method
						// event is registered only by its own IsAnyEventRequire* check, never by
						// the general fallback.
						boolean bLocationEvent = false;
						if (det.eventname.equals("EVENT_LOCATION_PROXIMITY_ALERT") ||
								det.eventname.equals("EVENT_LOCATION_PROXIMITY_ALERT_EXIT"))
							bLocationEvent = true;

						boolean bBluetoothEvent = false;
						if (det.eventname.equals("android.bluetooth.device.action.ACL_CONNECTED") ||
								det.eventname.equals("android.bluetooth.device.action.ACL_DISCONNECTED") ||
								det.eventname.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
							bBluetoothEvent = true;

						boolean bAirplaneEvent = false;
						if (det.eventname.equals("android.intent.action.AIRPLANE_MODE#OFF") ||
								det.eventname.equals("android.intent.action.AIRPLANE_MODE"))
							bAirplaneEvent = true;

						boolean bShutdownEvent = false;
						if (det.eventname.equals(Intent.ACTION_SHUTDOWN))
							bShutdownEvent = true;
						
						boolean bLowBatteryEvent = false;
						if (det.eventname.equals(Intent.ACTION_BATTERY_LOW))
							bLowBatteryEvent = true;
						
						boolean bInputMethodEvent = false;
						if (det.eventname.equals(Intent.ACTION_INPUT_METHOD_CHANGED))
							bInputMethodEvent = true;
						
						boolean bGeneralActiveEventFound = hasActiveEvent(ctx, prList, det.eventname);
						
						// True for any name containing the airplane-mode action. The exact
						// airplane names have already been handled above, so this fallback
						// registers only other names containing that text, and only when no rule
						// uses them.
						boolean bContainsAirplaneModeAction = isAirplaneModeEvent(det.eventname);

						// start registering
						if (bLocationEvent)
						{
							if (bLocationEvent && IsAnyEventRequireLocationUpdate(ctx, prList))
							{
								registerReceiver(actionReceiver, ifilter);
								registeredListenerHash.put(det.eventname, bRegisterProcess);
							}
						}
						else
						if (bBluetoothEvent)
						{
							if (IsAnyEventRequireBluetoothUpdate(ctx, prList))						
							{
								registerReceiver(actionReceiver, ifilter);
								registeredListenerHash.put(det.eventname, bRegisterProcess);
							}
						}
						else
						if (bAirplaneEvent)
						{
							if (IsAnyEventRequireAirplaneUpdate(ctx, prList))
							{
								registerReceiver(actionReceiver, ifilter);
								registeredListenerHash.put(det.eventname, bRegisterProcess);
							}
						}
						else
						if (bShutdownEvent)
						{
							if (IsAnyEventRequireShutdownUpdate(ctx, prList))
							{
								registerReceiver(actionReceiver, ifilter);
								registeredListenerHash.put(det.eventname, bRegisterProcess);
							}
						}
						else
						if (bLowBatteryEvent)
						{
							if (IsAnyEventRequireLowBatteryUpdate(ctx, prList))
							{
								registerReceiver(actionReceiver, ifilter);
								registeredListenerHash.put(det.eventname, bRegisterProcess);
							}
						}
						else
						if (bInputMethodEvent)
						{
							if (IsAnyEventRequireInputMethodUpdate(ctx, prList))
							{
								registerReceiver(actionReceiver, ifilter);
								registeredListenerHash.put(det.eventname, bRegisterProcess);
							}
						}
						else
						if (bGeneralActiveEventFound)
						{
							registerReceiver(actionReceiver, ifilter);
							registeredListenerHash.put(det.eventname, bRegisterProcess);
						}
						else
						if (bContainsAirplaneModeAction)
						{
							registerReceiver(actionReceiver, ifilter);
							registeredListenerHash.put(det.eventname, bRegisterProcess);
						}
					}
					else
					{	
						// Marks each event as unregistered after the silent unregister, whether or
						// not it was registered before.
						unregisterSilently(actionReceiver);
						registeredListenerHash.put(det.eventname, bRegisterProcess);
					}
				}
			}
		} // for eventlist 
		
		// Stamped after registration, so battery broadcasts within the next 2 seconds do not
		// re-fire the full-charge rules.
		lastRegisterReceivers4SchedulerTime = System.currentTimeMillis();
    }

    /**
     * Also stamped when the class loads, so the 2-second window covers the very start. onDestroy
     * sets it to 0.
     */
    public static long lastRegisterReceivers4SchedulerTime = System.currentTimeMillis();
    
    /**
     * True when an enabled event in an enabled rule with an active action contains eventName.
     */
    private boolean hasActiveEvent(Context context, List<DataProfile> prList, String eventName)
    {
    	// A parse failure returns false, so the event's receiver is not registered.
    	try
    	{
	    	for (int i = 0; i != prList.size(); i ++)
	    	{
	    		DataProfile dp = prList.get(i);
	    		Profile p = getCachedProfileRowByXml(context, dp.xml);
	    		
		        if (dp.enablenum == 1)
		        for (int j = 0; j != p.eventList.size(); j++)
		        {
		        	Event e = p.eventList.get(j);
		        	
		        	if (e.bEnable)
		        	if (e.eventName.contains(eventName))
		        	{
		        		if (p.IsActiveActionAvailable())
		        			return true;
		        	}
		        	
		        }
	    		
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return false;
    }
    
    /**
     * A substring test, so it also matches "android.intent.action.AIRPLANE_MODE#OFF".
     */
    private boolean isAirplaneModeEvent(String eventName)
    {
    	if (eventName.contains("android.intent.action.AIRPLANE_MODE"))
    		return true;
    	
    	return false;
    }

    /**
     * Records which listeners are currently registered. The keys mix short names such as
     * "PHONE_STATE" with full action strings, depending on the branch that wrote them.
     */
    public static Hashtable<String, Boolean> registeredListenerHash = new Hashtable<String, Boolean>();

    /**
     * Uses a fixed US locale, so the month names in the alarm logs do not depend on the device
     * language.
     */
    private static SimpleDateFormat logDateFormat = new SimpleDateFormat("MMM d kk:mm:ss", Locale.US);
    
    
	/**
	 * Both overloads behave the same way. An ActionReceiver argument picks the second one at
	 * compile time. A receiver that is not registered makes unregisterReceiver throw, and the
	 * exception is printed.
	 */
	public void unregisterSilently(BroadcastReceiver receiver)
	{
		if (receiver != null)
		try {
			this.unregisterReceiver(receiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void unregisterSilently(ActionReceiver receiver)
	{
		if (receiver != null)
		try {
			this.unregisterReceiver(receiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    private static boolean bMiuiEdition = false;
    /**
     * Set in initRuntimeState; while it is false the channel helpers change nothing.
     */
    private static boolean bOreoOrLater = false;
    
    /**
     * These five country codes select tempUnitIndex 1, and every other code selects 0.
     */
    private void initTempUnit()
    {	
        String locCode = Util.getCountryCode(ctx);
        
        if (locCode.equals("US") ||
        		locCode.equals("KY") ||
        		locCode.equals("BZ") ||
        		locCode.equals("PW") ||
        		locCode.equals("BS"))
        	PrefsUtil.tempUnitIndex = 1;
        else
        	PrefsUtil.tempUnitIndex = 0;
    }
    
    /**
     * initUiResources runs first, so sepText is freshly loaded before it is padded. That is why it
     * is padded exactly once per onCreate.
     */
    private void initRuntimeState()
    {
    	initUiResources();
    	
    	// Stored geofence states from before are cleared, so a restarted service does not read
    	// stale transitions as duplicates.
    	if (GeofenceTransitionsIntentService.geofenceStateHash != null)
    		GeofenceTransitionsIntentService.geofenceStateHash.clear();
    	
    	// Seeds the orientation from the resources' configuration. Later changes come through
    	// onConfigurationChanged.
    	BGService.currentOrientation = ctx.getResources().getConfiguration().orientation;
        
        if (!PrefsUtil.bChineseLocale)
        {
        	sepText = " " + sepText + " ";
        }
        
        SpeakUtil.speakIt(ctx, "");
        
        bXiaomiPhone = Util.isXiaomiPhone();
        bMiuiNotificationSupported = checkMiuiNotificationSupport();
        
        bOreoOrLater = Util.IsAndroid8OrLater();
    }
    
    
    
    /**
     * The cached Util type arrays are set to null so that initActionTypes rebuilds them from the
     * current resources. The method also runs on configuration change, so a new locale reaches
     * these strings.
     */
    private void initUiResources()
    {
    	// for re-retreaving resources
    	Util.types_enable_disable = null;
    	Util.types_ringer_mode = null;
    	Util.types_select_app_mode = null;
    	
    	Util.initActionTypes(ctx);
    	    	
		unknownText = ctx.getString(R.string.unknown);
		percentText = "%";
		directActionText = ctx.getString(R.string.direct_execution);
    	sepText = ctx.getString(R.string.sep);

		symOk = ctx.getString(R.string.sym_ok);
		symFail = ctx.getString(R.string.sym_fail);
		
		geoFenceEnteredText = getString(R.string.geofence_transition_entered);
		geoFenceExitedText = getString(R.string.geofence_transition_exited);
		geoFenceDwellingText = getString(R.string.geofence_transition_dwell);
		geoFenceUnknownText = getString(R.string.geofence_transition_unknown);

		noActionColor = Color.parseColor("#F44336");
		disableRowColor = Color.parseColor("#55BDBDBD");
		disableListColor = Color.parseColor("#E0E0E0");
		
		standardEventNameTextColor = Color.parseColor("#37474F");
		lighterEventNameTextColor = Color.parseColor("#546E7A"); 
		
		zoomLevel = 12;
	    currentBlueStrokeColor = 0xFF1976D2;
	    currentBlueShadeColor = 0x44BBDEFB;
	    
	    currentRedStrokeColor = 0xFFFF0000;
	    currentRedShadeColor = 0x44FF0000;

	    // 3 dp converted to pixels, so the circle outline keeps the same size across screen
	    // densities.
	    mapCircleStrokeWidth = Util.dip2px(ctx, 3);
	    
	    HTMLErrorPrefix = "<font color=#ff2200>";
	    
	    HTMLOkPrefix = "<font color=#607D8B>";

	    HTMLPostfix = "</font>";
	    
	    okPlaceColor = Color.parseColor("#607D8B"); // BLUE GREY
	    errorPlaceColor = Color.parseColor("#ff2200"); // RED;
	    
	    dragSortColor = ctx.getResources().getColor(R.color.drag_sort_color);
	    
	    bKnownEmulator = Util.IsKnownEmulator();
	    
	    sym = getString(R.string.clock_sym);
	    notEqual = getString(R.string.not_equal);
	    
	    // Both drawables get 18 dp bounds and are tinted with the darkgrey colour resource in
	    // SRC_IN mode, so only their shape is kept.
	    int nImgSize = Util.dip2px(ctx, 18);
	    
	    placeDrawable = ContextCompat.getDrawable(ctx, R.drawable.ic_action_place_flag2);
		placeDrawable.setBounds(0, 0, nImgSize, nImgSize);
		placeDrawable.setColorFilter(ctx.getResources().getColor(R.color.darkgrey), PorterDuff.Mode.SRC_IN);
	    
		timeDrawable = ContextCompat.getDrawable(ctx, R.drawable.ic_action_time_flag);
		timeDrawable.setBounds(0, 0, nImgSize, nImgSize);
		timeDrawable.setColorFilter(ctx.getResources().getColor(R.color.darkgrey), PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * The steps run in this order: clear the running flag and the registration stamp, unregister
     * the receivers, disconnect the client, cancel every alarm and the location polling, then drop
     * the deferred tasks. ctx and service are nulled last, because cancelAllAlarms and the cancel
     * helpers need ctx.
     */
    public void onDestroy()
	{
    	super.onDestroy();
    	
    	try
    	{
    		bServiceRunning = false;
    		lastRegisterReceivers4SchedulerTime = 0; // to avoid any battery level event not triggering correctly 
    		
			unregisterScreenAndBatteryReceivers();
    		
        	unregisterAllReceivers();

            // end google api
            disConnectApiClient();
            	
            // Removes every event's day and periodic alarm, so no rule alarm fires while no
            // service is running.
            cancelAllAlarms(ctx);
        	
        	cancelRepeatLocationUpdate4GeoFence(ctx);
        	
        	stopDeferGeoEventAsyncTask();
        	
        	ctx = null;
        	service = null;

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
    
	/**
	 * Disconnects only a client that is present and connected. Exceptions are printed and
	 * swallowed.
	 */
	public void disConnectApiClient()
	{
    	try 
		{
            if (mApiClient != null)
            if (mApiClient.isConnected())
            	mApiClient.disconnect();

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
    
    /**
     * Reloads the resource strings and rebuilds the condition and action lists so they follow the
     * new configuration. The event list, built once, keeps its old text.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    	if (ctx != null)
    	{
    		initUiResources();
    		
    		prepareAvailableList(ctx);
    		
			refreshRuleState(ctx);
    	}
        
    	if (newConfig != null)
    	{
        	currentOrientation = newConfig.orientation;
    	}
    }


    /**
     * One partial wake lock is shared by every checkRules pass. A pass that starts while another
     * is running replaces the lock, and whichever pass finishes first releases it.
     */
    private static PowerManager.WakeLock checkingWakeLock;

    /**
     * Any lock still held is released before a new one is taken, so at most one is held. The lock
     * has no timeout.
     */
    public static void keepCheckingWakeLockOn(Context context)
    {
    	if (context != null)
        {
	        try 
	        {
	            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		        if (checkingWakeLock != null)
		        	if (checkingWakeLock.isHeld())
		        		checkingWakeLock.release();
		        
		        checkingWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CHECKING_WAKE_LOCK");
		        checkingWakeLock.acquire();
	            
	        } 
	        catch (Exception e)
	        {
	        	e.printStackTrace();	
	        }
        }
    }
    
    /**
     * Releases the lock if it is held and clears the field, so a second call does nothing.
     */
    public static void keepCheckingWakeLockOff(Context context)
    {
    	if (context != null)
        {
	        try 
	        {
	            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	            
	            if (checkingWakeLock != null)
	            {
	            	if (checkingWakeLock.isHeld())
	            		checkingWakeLock.release();
	            	
	            	checkingWakeLock = null;
	            }
	        } 
	        catch (Exception e)
	        {
	        	e.printStackTrace();	
	        }
        }
    }
    
    private void refreshRuleState(Context context)
    {
    }
    
    
    /**
     * Returning null means clients cannot bind. The service is used only through starts and its
     * static members.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }

	/**
	 * Both receivers exist from construction, so the null checks in
	 * registerScreenAndBatteryReceivers always pass.
	 */
	private ScreenReceiver screenReceiver = new ScreenReceiver();
	private ActionReceiver actionReceiver = new ActionReceiver();

	/**
	 * Screen on and off share one receiver. The battery receiver is called at once with the
	 * current state, because that broadcast is sticky.
	 */
	private void registerScreenAndBatteryReceivers()
	{
		if (screenReceiver != null)
		{
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			this.registerReceiver(screenReceiver, ifilter);

			ifilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			this.registerReceiver(screenReceiver, ifilter);

			registeredListenerHash.put("ACTION_SCREEN_ON", true);
		    registeredListenerHash.put("ACTION_SCREEN_OFF", true);
		}
        
		if (batteryReceiver != null)
		{
        	IntentFilter ifa = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        	
            registerReceiver(batteryReceiver, ifa);
            registeredListenerHash.put("ACTION_BATTERY_CHANGED", true);
		}
	}

	/**
	 * Each receiver is unregistered silently, so this also works when it was never registered.
	 */
	private void unregisterScreenAndBatteryReceivers()
	{
		unregisterSilently(screenReceiver);
		registeredListenerHash.put("ACTION_SCREEN_ON", false);
		registeredListenerHash.put("ACTION_SCREEN_OFF", false);

		unregisterSilently(batteryReceiver);
	    registeredListenerHash.put("ACTION_BATTERY_CHANGED", false);
	}
	
	/**
	 * Phone receivers are registered first, then the event receivers.
	 */
	public void registerAllReceivers()
	{
		registerPhoneReceivers();

		registerReceivers_partB();
	}
	
	public void unregisterAllReceivers()
	{
		unregisterPhoneReceivers();
		unregisterReceivers_partB();
	}
	
	/**
	 * Each part is unregistered and registered again in turn, so rule changes are picked up
	 * without restarting the service.
	 */
	public void reRegisterAllReceivers()
	{
		reRegisterReceivers_partA();
		reRegisterReceivers_partB();
	}
	
    public void reRegisterReceivers_partA()
    {	
    	Log.d("autotask", "***** RE-REGISTERING RECEIVER...");
    	unregisterPhoneReceivers();

    	registerPhoneReceivers();
    }
    
    /**
     * Unregistering first matters because the same ActionReceiver gets new filters, and without it
     * the old filters would stay active.
     */
    public void reRegisterReceivers_partB()
    {
    	unregisterReceivers_partB();
    	
    	registerReceivers_partB();
    }
}
