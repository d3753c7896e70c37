/*
 * Static helpers the rest of the app calls without an instance. They cover platform versions and
 * device checks; battery, memory, storage, network and location readings; system-setting writers
 * and starters for system screens; notification channels; labels for events, conditions, actions
 * and permissions; and builders for framework dialogs. Most readers catch their own exceptions and
 * return 0, false, "" or an empty list, so callers get a neutral value rather than an exception.
 * The only shared state is the three label arrays, filled lazily by initActionTypes, and one
 * Random. The dialogs that edit data write to the objects they receive only when OK is pressed.
 */
package info.selmevia.autotask;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the whole app: version checks, device state, system settings, labels
 * for events, conditions and actions, and the framework AlertDialogs the screens use (callers cast
 * the DialogInterface to android.app.AlertDialog).
 */
public final class Util {

    private static final String TAG = "autotask";

    /**
     * IDs of the three channels that createDefaultNotificationChannelForOreo registers;
     * notifications pick one through the getters below. Changing an ID creates a new channel
     * instead of renaming the old one.
     */
    private static final String CHANNEL_ID_MIN = "autotask_channel_min";
    private static final String CHANNEL_ID_DEFAULT = "autotask_channel_default";
    private static final String CHANNEL_ID_HEADS_UP = "autotask_channel_headsup";

    /**
     * Display texts, set to null by BGService.initUiResources and refilled by initActionTypes.
     * types_enable_disable: [0] enable, [1] disable. types_ringer_mode: [0] sound, [1] silent,
     * [2] vibrate (the order ActionExecuter.setRingerMode uses). types_select_app_mode: [0] pick an
     * app, [1] the default music player.
     */
    public static String[] types_enable_disable = null;
    public static String[] types_ringer_mode = null;
    public static String[] types_select_app_mode = null;

    /**
     * A single shared instance, so getRandomColor does not reseed on every call.
     */
    private static final Random random = new Random();

    private Util() {
    }

    // ---------------------------------------------------------------------------------------
    // Versions and device
    // ---------------------------------------------------------------------------------------

    public static boolean IsAndroid44OrAbove() {
        // Each version check compares SDK_INT with a release code, so it is true on that release
        // and on every later one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean IsAndroid6OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean IsAndroid7OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean IsAndroid8OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean IsAndroid81OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean IsAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isXiaomiPhone() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * MIUI sets the system property ro.miui.ui.version.name.
     */
    public static boolean isMiui() {
        try {
            // SystemProperties is a hidden class, so it is reached by reflection. Any failure on
            // the way, including the class being absent, gives false.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String v = (String) get.invoke(null, "ro.miui.ui.version.name");
            // A null or empty value means the property is unset, which counts as false.
            return !TextUtils.isEmpty(v);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isGooglePhone() {
        return "google".equalsIgnoreCase(Build.MANUFACTURER) || "google".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean IsKnownEmulator() {
        // Null build fields are turned into "" so that none of the string tests below can throw.
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // A single matching test is enough. The tests cover the fingerprint, model, manufacturer,
        // hardware and product names.
        return fingerprint.startsWith("generic")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || manufacturer.contains("Genymotion")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu")
                || product.equals("sdk")
                || product.equals("google_sdk")
                || product.startsWith("sdk_gphone");
    }

    public static boolean isRooted() {
        // Checks for an su binary in each of these directories; the first one that exists returns
        // true.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
                "/system/bin/.ext/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/data/local/su", "/su/bin/su"};
        for (String p : paths) {
            try {
                if (new File(p).exists()) {
                    return true;
                }
            } catch (Exception e) {
                // not readable: try the next one
            }
        }
        return false;
    }

    public static boolean HasVibrator(Context context) {
        try {
            // Any failure to reach the vibrator service counts as having no vibrator.
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            return v != null && v.hasVibrator();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean IsGooglePlayServiceAvailable(Context context) {
        try {
            // Throwable rather than Exception, so errors such as a missing library class also give
            // false.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns a usable context: the application context of the argument, or BGService.ctx when the
     * argument is null; null only when neither exists.
     */
    public static Context getContext(Context context) {
        // With a null argument, the context the service has stored is used instead. For example,
        // getContext(null) returns that context's application context once BGService has set it.
        Context c = context != null ? context : BGService.ctx;
        if (c == null) {
            return null;
        }
        Context app = c.getApplicationContext();
        return app != null ? app : c;
    }

    public static String getCountryCode(Context context) {
        String code = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The SIM's country is tried first, then the network's, then the device locale.
                // For example, a SIM reporting "de" gives "DE".
                code = tm.getSimCountryIso();
                if (TextUtils.isEmpty(code)) {
                    code = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        // Upper-cased with Locale.US so the result does not depend on the device language.
        return code == null ? "" : code.toUpperCase(Locale.US);
    }

    // ---------------------------------------------------------------------------------------
    // Time and text
    // ---------------------------------------------------------------------------------------

    /**
     * True when a and b are at most cSeconds seconds apart.
     */
    public static boolean IsABWithinCSecondLong(long a, long b, int cSeconds) {
        // cSeconds is widened to long before the multiplication, so a large value cannot overflow
        // int. Example: a=10000, b=7000, cSeconds=3 gives 3000 <= 3000, which is true.
        return Math.abs(a - b) <= (long) cSeconds * 1000L;
    }

    public static String printTimeLng(Context context, long timeMs) {
        Date d = new Date(timeMs);
        if (context != null) {
            // Uses the user's date and time formats. Without a context it falls back to the medium
            // Java format of the default locale.
            return android.text.format.DateFormat.getDateFormat(context).format(d) + " "
                    + android.text.format.DateFormat.getTimeFormat(context).format(d);
        }
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM).format(d);
    }

    /**
     * Whole days from end to start, e.g. (now, installTime) gives the days since install.
     */
    public static long getDayDiffStartEnd(Date start, Date end) {
        // Integer division truncates toward zero. For example, 47 hours gives 1 day, and an end
        // later than start gives a negative count.
        return (start.getTime() - end.getTime()) / (24L * 60L * 60L * 1000L);
    }

    public static String showTime(int hour, int minute) {
        // For example, showTime(7, 5) gives "07:05".
        return dig(hour) + ":" + dig(minute);
    }

    public static String dig(int n) {
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%02d", n);
    }

    /**
     * True for integer and decimal text such as "5", "-3" or "0.5"; false for null, "" or words.
     */
    public static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }
        // Accepts an optional sign, then digits with an optional fraction, or a fraction alone.
        // "5", "-3", "0.5", ".5" and "5." match; " 5" with a space and "1e3" do not.
        return s.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    public static String getPrependedText(String value, String prefix, String ifEmpty) {
        // A value of only spaces counts as empty, but a non-blank value is returned without
        // trimming.
        if (value == null || value.trim().equals("")) {
            return ifEmpty;
        }
        return (prefix == null ? "" : prefix) + value;
    }

    public static String getAppendedText(String value, String suffix, String ifEmpty) {
        if (value == null || value.trim().equals("")) {
            return ifEmpty;
        }
        return value + (suffix == null ? "" : suffix);
    }

    public static String truncateText(String s) {
        // For example, a 40-character text gives its first 30 characters plus an ellipsis; 30
        // characters or fewer are returned unchanged.
        final int max = 30;
        if (s == null) {
            return "";
        }
        if (s.length() > max) {
            return s.substring(0, max) + "\u2026";
        }
        return s;
    }

    /**
     * Renders simple HTML (font colours, del, b); "\n" line breaks are kept as <br>.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Windows line ends are folded first, so "\r\n" becomes one <br> instead of leaving a
        // stray \r.
        String s = html == null ? "" : html.replace("\r\n", "\n").replace("\n", "<br>");
        // On Android 7 and later the mode argument is required; LEGACY keeps the output of the
        // older one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(s);
    }

    public static String getMd5HashValue(String s) {
        if (s == null) {
            s = "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashed as UTF-8 bytes, so non-ASCII text gives the same digest on every device.
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so each byte gives exactly two
                // lowercase hex digits and the 16 bytes give 32 characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Used when MD5 or UTF-8 is unavailable. It returns the decimal String hash, which has
            // a different form from the hex digest.
            return String.valueOf(s.hashCode());
        }
    }

    public static int celsius2Fahrenheit(int c) {
        // The product is truncated before 32 is added. For example, 37 gives (int)66.6 = 66 and
        // then 98; -5 gives -9 + 32 = 23.
        return (int) (c * 1.8f) + 32;
    }

    public static int getRandomColor() {
        // Each channel is 0..255 and the colour is fully opaque.
        return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    public static String formatFileSize(long bytes, int decimals) {
        // Below 1024 bytes the value is shown in bytes, with no scaling and no decimals.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double v = bytes;
        // i starts at -1, so the first division selects units[0]. For example, 1536 bytes divides
        // once to 1.5 with i at 0, giving "1.5 KB" when decimals is 1. The loop stops at PB even
        // for larger values.
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v = v / 1024;
            i++;
        }
        // decimals 2 gives the pattern "0.00", and 0 or less gives "0", a whole number.
        // DecimalFormat follows the default locale, so the decimal separator may be a comma.
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int k = 0; k < decimals; k++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(v) + " " + units[i];
    }

    // ---------------------------------------------------------------------------------------
    // XML attributes (Profile)
    // ---------------------------------------------------------------------------------------

    /**
     * Attribute value, or "" when the node or attribute is missing.
     */
    public static String attr(Node node, String name) {
        // A node without attributes, such as a text node, gives "" just like a missing attribute.
        if (node == null || node.getAttributes() == null) {
            return "";
        }
        Node a = node.getAttributes().getNamedItem(name);
        if (a == null || a.getNodeValue() == null) {
            return "";
        }
        return a.getNodeValue();
    }

    public static boolean attrTF(Node node, String name) {
        // Only "true" counts, in any letter case and with surrounding spaces; "1" or "yes" give
        // false.
        return attr(node, name).trim().equalsIgnoreCase("true");
    }

    /**
     * Integer attribute; 0 when missing or not a number.
     */
    public static int attrInt(Node node, String name) {
        try {
            // For example, " 42 " gives 42, while "4.2" or "" give 0.
            return Integer.parseInt(attr(node, name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Threads
    // ---------------------------------------------------------------------------------------

    public static void sleepAndRun(Runnable runnable, int delayMs) {
        // Always posts to the main thread, whatever thread calls, and returns at once.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    /**
     * Runs on the main thread shortly after the call, so a "loading" toast shown first can appear.
     */
    public static void waitAndRunUI(Context context, Runnable runnable) {
        waitAndRunUI(context, 100, runnable);
    }

    public static void waitAndRunUI(Context context, int delayMs, Runnable runnable) {
        // Posts to the main looper, so the runnable runs on the UI thread after delayMs even when
        // called from a worker thread.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    /**
     * Blocks the calling thread. For example, "1.5" sleeps 1500 ms, while "0", "-2" or "abc"
     * return at once.
     */
    public static void waitForNSecond(String seconds) {
        try {
            if (!isNumeric(seconds)) {
                return;
            }
            double sec = Double.parseDouble(seconds.trim());
            if (sec > 0) {
                Thread.sleep((long) (sec * 1000));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the caller can still see it after this early
            // return.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toast shown only in debug builds (BGService.bDEBUG); safe from any thread.
     */
    public static void debugToast(final Context context, final String msg) {
        if (!BGService.bDEBUG || context == null) {
            return;
        }
        // Posted to the main looper because a toast needs a thread with a looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // UI helpers
    // ---------------------------------------------------------------------------------------

    /**
     * Re-applies the activity's own theme from the manifest before setContentView, so the
     * action-bar choice of each screen is kept.
     */
    public static void setTheme(Context context) {
        // A non-activity context has no manifest theme of its own, so nothing is changed.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // 0 means no theme is declared for the activity, in which case the current theme is
            // kept.
            int theme = info.getThemeResource();
            if (theme != 0) {
                activity.setTheme(theme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void forceOverflowMenuButtonVisible(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            // A private field of ViewConfiguration. Setting it to false makes the action bar show
            // its overflow button even on devices with a menu key.
            Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            f.setAccessible(true);
            f.setBoolean(config, false);
        } catch (Throwable e) {
            // not available on this platform version
        }
    }

    public static int dip2px(Context context, float dp) {
        Context c = context != null ? context : BGService.ctx;
        // Without any context a density of 1 is assumed, so dp equals px.
        float density = c != null ? c.getResources().getDisplayMetrics().density : 1f;
        // Adding 0.5 rounds to the nearest pixel. For example, 5 dp at density 1.5 is 7.5 and
        // becomes 8.
        return (int) (dp * density + 0.5f);
    }

    public static void animateOut(Context context, final View view) {
        if (view == null) {
            return;
        }
        // The view slides down by its own height plus 16 dp, so it ends fully below its place, and
        // fades out at the same time.
        int offset = view.getHeight() + dip2px(context, 16);
        view.animate().translationY(offset).alpha(0f).setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Set to GONE only at the end, so the view stays visible while it moves.
                        view.setVisibility(View.GONE);
                    }
                }).start();
    }

    public static void animateIn(View view) {
        if (view == null) {
            return;
        }
        // Made VISIBLE first so that the slide back to translation 0 and full alpha can be seen.
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0).alpha(1f).setDuration(200)
                .setInterpolator(new DecelerateInterpolator()).withEndAction(null).start();
    }

    public static boolean IsPortraitMode(Context context) {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Rows inflated without a parent get wrap-content width inside DragSortListView; this makes
     * them fill the row.
     */
    public static void dragSortListViewFullRowWidthFix(View row) {
        if (row == null) {
            return;
        }
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        // Keeps the row's own height and forces only the width to MATCH_PARENT. A row without
        // layout params gets WRAP_CONTENT height.
        int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public static Bitmap resizeMapIcons(Context context, String drawableName, int width, int height) {
        // Looks the drawable up by name. 0 means there is no such resource, and a blank
        // transparent bitmap of the requested size is returned instead.
        int id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        // Each side is at least 1 pixel, because createBitmap rejects a width or height of zero.
        Bitmap out = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        if (id != 0) {
            Drawable d = ContextCompat.getDrawable(context, id);
            if (d != null) {
                Canvas canvas = new Canvas(out);
                // The drawable is stretched over the whole bitmap, so its aspect ratio follows the
                // width and height given.
                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d.draw(canvas);
            }
        }
        return out;
    }

    /**
     * Drawable "ic_notify_&lt;index&gt;" for Action.notificationIcon; 0 when the index is 0 or no such
     * drawable exists.
     */
    public static int getNotificationIconResId(Context context, int iconIndex) {
        if (context == null || iconIndex <= 0) {
            return 0;
        }
        // For example, index 3 looks up drawable ic_notify_3; getIdentifier gives 0 when no such
        // drawable exists.
        return context.getResources().getIdentifier("ic_notify_" + iconIndex, "drawable", context.getPackageName());
    }

    public static int getEventGroupIconId(int group) {
        // Groups without a case here get the generic icon, so a new Event group still shows an
        // icon.
        switch (group) {
            case Event.GROUP_TIMED_SCHEDULE:
                return R.drawable.ic_event_group_time;
            case Event.GROUP_PHONE_CALL:
                return R.drawable.ic_event_group_phone_call;
            case Event.GROUP_CELL_ID:
                return R.drawable.ic_event_group_cell_id;
            case Event.GROUP_SCREEN:
                return R.drawable.ic_event_group_screen;
            case Event.GROUP_BOOT_SHUTDOWN:
                return R.drawable.ic_event_group_boot;
            case Event.GROUP_HEADSET:
                return R.drawable.ic_event_group_headset;
            case Event.GROUP_UPDATE_APPS:
                return R.drawable.ic_event_group_apps;
            case Event.GROUP_POWER:
                return R.drawable.ic_event_group_power;
            case Event.GROUP_CHANGED_MODE:
                return R.drawable.ic_event_group_mode;
            case Event.GROUP_BATTERY:
                return R.drawable.ic_event_group_battery;
            case Event.GROUP_NET:
                return R.drawable.ic_event_group_network;
            case Event.GROUP_BT:
                return R.drawable.ic_event_group_bluetooth;
            case Event.GROUP_LOCATION_SERVICE:
                return R.drawable.ic_event_group_location;
            case Event.GROUP_SCREENSAVER:
                return R.drawable.ic_event_group_screensaver;
            case Event.GROUP_SMS:
                return R.drawable.ic_event_group_sms;
            default:
                return R.drawable.ic_event_group_unknown;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Labels
    // ---------------------------------------------------------------------------------------

    /**
     * Display name of an event type, unique per type. "" or null gives the "not defined" text and
     * an unknown name is returned as it is.
     */
    public static String getEventText(Context context, String eventName) {
        if (eventName == null || eventName.equals("")) {
            return context.getString(R.string.event_not_defined);
        }
        // 0 marks no match, in which case the raw event name is returned as its own label.
        int id = 0;
        if (eventName.equals(FakeIntent.EVENT_TIMED_SCHEDULE)) {
            id = R.string.event_timed_schedule;
        } else if (eventName.equals(FakeIntent.EVENT_REPETITIVE_TASK)) {
            id = R.string.event_repeat_schedule;
        } else if (eventName.equals(FakeIntent.EVENT_INCOMING_CALL_RECEIVED)) {
            id = R.string.util_event_incoming_call_received;
        } else if (eventName.equals(FakeIntent.EVENT_INCOMING_CALL_ANSWERED)) {
            id = R.string.util_event_incoming_call_answered;
        } else if (eventName.equals(FakeIntent.EVENT_INCOMING_CALL_ENDED)) {
            id = R.string.util_event_incoming_call_ended;
        } else if (eventName.equals(FakeIntent.EVENT_INCOMING_CALL_MISSED)) {
            id = R.string.util_event_incoming_call_missed;
        } else if (eventName.equals(FakeIntent.EVENT_OUTGOING_CALL_STARTED)) {
            id = R.string.util_event_outgoing_call_started;
        } else if (eventName.equals(FakeIntent.EVENT_OUTGOING_CALL_ENDED)) {
            id = R.string.util_event_outgoing_call_ended;
        } else if (eventName.equals(FakeIntent.EVENT_INCOMING_SMS)) {
            id = R.string.util_event_sms_received;
        } else if (eventName.equals(FakeIntent.EVENT_CELL_ID_CHANGED)) {
            id = R.string.util_event_cell_id_changed;
        } else if (eventName.equals(Intent.ACTION_SCREEN_ON)) {
            id = R.string.util_event_screen_on;
        } else if (eventName.equals(Intent.ACTION_SCREEN_OFF)) {
            id = R.string.util_event_screen_off;
        } else if (eventName.equals(Intent.ACTION_BOOT_COMPLETED)) {
            id = R.string.util_event_boot_completed;
        } else if (eventName.equals(Intent.ACTION_SHUTDOWN)) {
            id = R.string.util_event_shutdown;
        } else if (eventName.equals(Intent.ACTION_HEADSET_PLUG)) {
            id = R.string.util_event_headset_plug;
        } else if (eventName.equals(FakeIntent.ACTION_HEADSET_PLUG_OFF)) {
            id = R.string.util_event_headset_unplug;
        } else if (eventName.equals(Intent.ACTION_PACKAGE_ADDED)) {
            id = R.string.util_event_package_added;
        } else if (eventName.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            id = R.string.util_event_package_removed;
        } else if (eventName.equals(Intent.ACTION_POWER_CONNECTED)) {
            id = R.string.util_event_power_connected;
        } else if (eventName.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            id = R.string.util_event_power_disconnected;
        } else if (eventName.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // The platform airplane-mode broadcast stands for "on" and its FakeIntent partner for
            // "off". Bluetooth, network and location services below are paired the same way.
            id = R.string.util_event_airplane_mode_on;
        } else if (eventName.equals(FakeIntent.ACTION_AIRPLANE_MODE_CHANGED_OFF)) {
            id = R.string.util_event_airplane_mode_off;
        } else if (eventName.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
            id = R.string.util_event_input_method_changed;
        } else if (eventName.equals(FakeIntent.EVENT_ACTION_BATTERY_CHARGING_FULL)) {
            id = R.string.util_event_battery_full;
        } else if (eventName.equals(Intent.ACTION_BATTERY_LOW)) {
            id = R.string.util_event_battery_low;
        } else if (eventName.equals(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)) {
            id = R.string.util_event_bluetooth_on;
        } else if (eventName.equals(FakeIntent.ACTION_STATE_CHANGED_OFF)) {
            id = R.string.util_event_bluetooth_off;
        } else if (eventName.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // Connectivity is matched by its literal action string.
            id = R.string.util_event_network_connected;
        } else if (eventName.equals(FakeIntent.CONNECTIVITY_CHANGE_OFF)) {
            id = R.string.util_event_network_disconnected;
        } else if (eventName.equals(FakeIntent.EVENT_LOCATION_PROXIMITY_ALERT)) {
            id = R.string.util_event_location_enter;
        } else if (eventName.equals(FakeIntent.EVENT_LOCATION_PROXIMITY_ALERT_EXIT)) {
            id = R.string.util_event_location_exit;
        } else if (eventName.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            id = R.string.util_event_location_service_on;
        } else if (eventName.equals(FakeIntent.PROVIDERS_CHANGED_OFF)) {
            id = R.string.util_event_location_service_off;
        } else if (eventName.equals("android.intent.action.DREAMING_STARTED")) {
            id = R.string.util_event_dreaming_started;
        } else if (eventName.equals("android.intent.action.DREAMING_STOPPED")) {
            id = R.string.util_event_dreaming_stopped;
        } else if (eventName.equals(FakeIntent.EVENT_ACTION_ACL_CONNECTED)) {
            id = R.string.util_event_bt_device_connected;
        } else if (eventName.equals(FakeIntent.EVENT_ACTION_ACL_DISCONNECTED)) {
            id = R.string.util_event_bt_device_disconnected;
        }
        return id != 0 ? context.getString(id) : eventName;
    }

    public static String getEventGroupText(Context context, int group) {
        int id;
        switch (group) {
            case Event.GROUP_TIMED_SCHEDULE: id = R.string.util_event_group_time; break;
            case Event.GROUP_PHONE_CALL: id = R.string.util_event_group_phone_call; break;
            case Event.GROUP_CELL_ID: id = R.string.util_event_group_cell_id; break;
            case Event.GROUP_SCREEN: id = R.string.util_event_group_screen; break;
            case Event.GROUP_BOOT_SHUTDOWN: id = R.string.util_event_group_boot_shutdown; break;
            case Event.GROUP_HEADSET: id = R.string.util_event_group_headset; break;
            case Event.GROUP_UPDATE_APPS: id = R.string.util_event_group_apps; break;
            case Event.GROUP_POWER: id = R.string.util_event_group_power; break;
            case Event.GROUP_CHANGED_MODE: id = R.string.util_event_group_mode; break;
            case Event.GROUP_BATTERY: id = R.string.util_event_group_battery; break;
            case Event.GROUP_NET: id = R.string.util_event_group_network; break;
            case Event.GROUP_BT: id = R.string.util_event_group_bluetooth; break;
            case Event.GROUP_LOCATION_SERVICE: id = R.string.util_event_group_location; break;
            case Event.GROUP_SCREENSAVER: id = R.string.util_event_group_screensaver; break;
            case Event.GROUP_SMS: id = R.string.util_event_group_sms; break;
            // An unknown group returns the generic unknown text rather than a number.
            default: return context.getString(R.string.unknown);
        }
        return context.getString(id);
    }

    /**
     * Display name of a condition, unique per condition; an unknown name is returned as it is.
     */
    public static String getConditionText(Context context, String name) {
        if (name == null) {
            return "";
        }
        int id = 0;
        if (name.equals(Condition.BATTERY_PERCENT)) {
            id = R.string.util_cond_battery_percent;
        } else if (name.equals(Condition.BATTERY_VOLTAGE)) {
            id = R.string.util_cond_battery_voltage;
        } else if (name.equals(Condition.BATTERY_TEMP_C)) {
            id = R.string.util_cond_battery_temp;
        } else if (name.equals(Condition.BATTERY_STATUS)) {
            id = R.string.util_cond_battery_status;
        } else if (name.equals(Condition.BATTERY_HEALTH)) {
            id = R.string.util_cond_battery_health;
        } else if (name.equals(Condition.BATTERY_PLUG)) {
            id = R.string.util_cond_battery_plug;
        } else if (name.equals(Condition.IP)) {
            id = R.string.util_cond_ip;
        } else if (name.equals(Condition.OPERATOR)) {
            id = R.string.util_cond_operator;
        } else if (name.equals(Condition.WIFI_NAME)) {
            id = R.string.util_cond_wifi_name;
        } else if (name.equals(Condition.WIFI_NAME_NOT_EQ)) {
            id = R.string.util_cond_wifi_name_not_eq;
        } else if (name.equals(Condition.WIFI_CONNECTION)) {
            id = R.string.util_cond_wifi_connection;
        } else if (name.equals(Condition.MOBILE_CONNECTION)) {
            id = R.string.util_cond_mobile_connection;
        } else if (name.equals(Condition.TIME)) {
            id = R.string.util_cond_time;
        } else if (name.equals(Condition.DAY_OF_MONTH)) {
            id = R.string.util_cond_day_of_month;
        } else if (name.equals(Condition.DAY_OF_WEEK)) {
            id = R.string.util_cond_day_of_week;
        } else if (name.equals(Condition.MONTH)) {
            id = R.string.util_cond_month;
        } else if (name.equals(Condition.DAYTIME)) {
            id = R.string.util_cond_daytime;
        } else if (name.equals(Condition.BT_ENABLED)) {
            id = R.string.util_cond_bt_enabled;
        } else if (name.equals(Condition.NFC_ENABLED)) {
            id = R.string.util_cond_nfc_enabled;
        } else if (name.equals(Condition.GLOBAL_VOLUME)) {
            id = R.string.util_cond_global_volume;
        } else if (name.equals(Condition.GPS_ENABLED)) {
            id = R.string.util_cond_gps_enabled;
        } else if (name.equals(Condition.STORAGE_PERCENT)) {
            id = R.string.util_cond_storage_percent;
        } else if (name.equals(Condition.VPN_CONNECTED)) {
            id = R.string.util_cond_vpn_connected;
        } else if (name.equals(Condition.AVAILABLE_RAM_PERCENT)) {
            id = R.string.util_cond_available_ram_percent;
        } else if (name.equals(Condition.UPTIME)) {
            id = R.string.util_cond_uptime;
        } else if (name.equals(Condition.DEEP_SLEEP_PERCENT)) {
            id = R.string.util_cond_deep_sleep_percent;
        } else if (name.equals(Condition.INSTALL_APP_NUM)) {
            id = R.string.util_cond_install_app_num;
        } else if (name.equals(Condition.PHONE_UNLOCKED_STATE)) {
            id = R.string.util_cond_phone_unlocked;
        } else if (name.equals(Condition.PHONE_SCREEN_FACING)) {
            id = R.string.util_cond_screen_facing;
        } else if (name.equals(Condition.PHONE_ORIENTATION)) {
            id = R.string.util_cond_orientation;
        } else if (name.equals(Condition.PHONE_ACTIVITY_RECONGITION)) {
            id = R.string.util_cond_activity;
        } else if (name.equals(Condition.FLIGHT_MODE)) {
            id = R.string.util_cond_flight_mode;
        }
        return id != 0 ? context.getString(id) : name;
    }

    public static String getConditionGroupText(Context context, int group) {
        int id;
        switch (group) {
            case Condition.GROUP_BATTERY: id = R.string.util_cond_group_battery; break;
            case Condition.GROUP_NET: id = R.string.util_cond_group_net; break;
            case Condition.GROUP_CONNECT: id = R.string.util_cond_group_connect; break;
            case Condition.GROUP_DATETIME: id = R.string.util_cond_group_datetime; break;
            case Condition.GROUP_SCREEN: id = R.string.util_cond_group_screen; break;
            case Condition.GROUP_VOLUME: id = R.string.util_cond_group_volume; break;
            case Condition.GROUP_SYSTEM: id = R.string.util_cond_group_system; break;
            case Condition.GROUP_APPS: id = R.string.util_cond_group_apps; break;
            case Condition.GROUP_ORIENTATION: id = R.string.util_cond_group_orientation; break;
            default: return context.getString(R.string.unknown);
        }
        return context.getString(id);
    }

    /**
     * Display name of an action; an unknown name is returned as it is.
     */
    public static String getActionText(Context context, String name) {
        if (name == null) {
            return "";
        }
        int id = 0;
        // An action name with no branch here, such as one added to Action later, is shown raw.
        if (name.equals(Action.ACTION_SCREEN_TIMEOUT)) {
            id = R.string.util_act_screen_timeout;
        } else if (name.equals(Action.ACTION_SCREEN_BRIGHTNESS)) {
            id = R.string.util_act_screen_brightness;
        } else if (name.equals(Action.ACTION_SCREEN_AUTO_BRIGHTNESS)) {
            id = R.string.util_act_screen_auto_brightness;
        } else if (name.equals(Action.ACTION_SCREEN_OFF_DEVICE_ADMIN)) {
            id = R.string.util_act_screen_off_device_admin;
        } else if (name.equals(Action.ACTION_SCREEN_KEEP_AWAKE)) {
            id = R.string.util_act_screen_keep_awake;
        } else if (name.equals(Action.ACTION_SCREEN_WAKEUP)) {
            id = R.string.util_act_screen_wakeup;
        } else if (name.equals(Action.ACTION_SET_ACCEL_ROTATION_ON)) {
            id = R.string.util_act_accel_rotation;
        } else if (name.equals(Action.ACTION_SET_RINGTONE_PHONE)) {
            id = R.string.util_act_ringtone_phone;
        } else if (name.equals(Action.ACTION_SET_RINGTONE_ALARM)) {
            id = R.string.util_act_ringtone_alarm;
        } else if (name.equals(Action.ACTION_SET_RINGTONE_NOTIFICATION)) {
            id = R.string.util_act_ringtone_notification;
        } else if (name.equals(Action.ACTION_RINGTONE_VOLUME)) {
            id = R.string.util_act_ringtone_volume;
        } else if (name.equals(Action.ACTION_MUSIC_VOLUME)) {
            id = R.string.util_act_music_volume;
        } else if (name.equals(Action.ACTION_ALARM_VOLUME)) {
            id = R.string.util_act_alarm_volume;
        } else if (name.equals(Action.ACTION_PLAY_SOUND_LONG)) {
            id = R.string.util_act_play_sound_long;
        } else if (name.equals(Action.ACTION_PLAY_SOUND_SHORT)) {
            id = R.string.util_act_play_sound_short;
        } else if (name.equals(Action.ACTION_TTS_SPEAK)) {
            id = R.string.util_act_tts_speak;
        } else if (name.equals(Action.ACTION_SOUND_EFFECT)) {
            id = R.string.util_act_sound_effect;
        } else if (name.equals(Action.ACTION_HAPTIC_FEEDBACK)) {
            id = R.string.util_act_haptic_feedback;
        } else if (name.equals(Action.ACTION_SET_AUTO_SYNC)) {
            id = R.string.util_act_auto_sync;
        } else if (name.equals(Action.ACTION_VIBRATE)) {
            id = R.string.util_act_vibrate;
        } else if (name.equals(Action.ACTION_SET_RINGER_MODE)) {
            id = R.string.util_act_ringer_mode;
        } else if (name.equals(Action.ACTION_SET_SPEAKER_PHONE_ON)) {
            id = R.string.util_act_speaker_phone;
        } else if (name.equals(Action.ACTION_SET_AIRPLANE_MODE)) {
            id = R.string.util_act_airplane_mode;
        } else if (name.equals(Action.ACTION_SET_DND)) {
            id = R.string.util_act_dnd;
        } else if (name.equals(Action.ACTION_TOAST_MESSAGE)) {
            id = R.string.util_act_toast;
        } else if (name.equals(Action.ACTION_SHOW_NOTIFICATION)) {
            id = R.string.util_act_notification;
        } else if (name.equals(Action.ACTION_EXPAND_NOTIFICATION_PANEL)) {
            id = R.string.util_act_expand_notification_panel;
        } else if (name.equals(Action.ACTION_SET_WIFI)) {
            id = R.string.util_act_wifi;
        } else if (name.equals(Action.ACTION_TOGGLE_WIFI)) {
            id = R.string.util_act_toggle_wifi;
        } else if (name.equals(Action.ACTION_SET_BLUETOOTH)) {
            id = R.string.util_act_bluetooth;
        } else if (name.equals(Action.ACTION_OPEN_URL)) {
            id = R.string.util_act_open_url;
        } else if (name.equals(Action.ACTION_OPEN_APP)) {
            id = R.string.util_act_open_app;
        } else if (name.equals(Action.ACTION_SEND_SMS)) {
            id = R.string.util_act_send_sms;
        } else if (name.equals(Action.ACTION_DELETE_FILE)) {
            id = R.string.util_act_delete_file;
        } else if (name.equals(Action.ACTION_MOVE_FILE)) {
            id = R.string.util_act_move_file;
        } else if (name.equals(Action.ACTION_COPY_FILE)) {
            id = R.string.util_act_copy_file;
        } else if (name.equals(Action.ACTION_FORCE_CLOSE_APP)) {
            id = R.string.util_act_force_close_app;
        } else if (name.equals(Action.ACTION_GO_HOME)) {
            id = R.string.util_act_go_home;
        } else if (name.equals(Action.ACTION_REBOOT)) {
            id = R.string.util_act_reboot;
        } else if (name.equals(Action.ACTION_SHOW_VOICE_COMMAND)) {
            id = R.string.util_act_voice_command;
        } else if (name.equals(Action.ACTION_SHOW_DIALER)) {
            id = R.string.util_act_dialer;
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS)) {
            id = R.string.util_act_settings;
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS_LOCATION)) {
            id = R.string.util_act_settings_location;
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS_LOCALE)) {
            id = R.string.util_act_settings_locale;
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS_BLUETOOTH)) {
            id = R.string.util_act_settings_bluetooth;
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS_SECURITY)) {
            id = R.string.util_act_settings_security;
        } else if (name.equals(Action.ACTION_SHOW_COMPOSE_EMAIL_UI)) {
            id = R.string.util_act_compose_email;
        } else if (name.equals(Action.ACTION_WAIT)) {
            id = R.string.util_act_wait;
        } else if (name.equals(Action.ACTION_CUSTOM_INTENT)) {
            id = R.string.util_act_custom_intent;
        } else if (name.equals(Action.ACTION_SET_WALLPAPER)) {
            id = R.string.util_act_wallpaper;
        } else if (name.equals(Action.ACTION_NETMON_PRO_ON)) {
            id = R.string.util_act_netmon_on;
        } else if (name.equals(Action.ACTION_NETMON_PRO_OFF)) {
            id = R.string.util_act_netmon_off;
        } else if (name.equals(Action.ACTION_REJECT_CALL)) {
            id = R.string.util_act_reject_call;
        }
        return id != 0 ? context.getString(id) : name;
    }

    public static String getActionGroupText(Context context, int group) {
        int id;
        switch (group) {
            case Action.GROUP_SCREEN: id = R.string.util_act_group_screen; break;
            case Action.GROUP_RINGTONE: id = R.string.util_act_group_ringtone; break;
            case Action.GROUP_VOLUME: id = R.string.util_act_group_volume; break;
            case Action.GROUP_SOUND: id = R.string.util_act_group_sound; break;
            case Action.GROUP_FEEDBACK: id = R.string.util_act_group_feedback; break;
            case Action.GROUP_SYNC: id = R.string.util_act_group_sync; break;
            case Action.GROUP_MESSAGE: id = R.string.util_act_group_message; break;
            case Action.GROUP_NETWORK: id = R.string.util_act_group_network; break;
            case Action.GROUP_VIBRATE: id = R.string.util_act_group_vibrate; break;
            case Action.GROUP_OPEN: id = R.string.util_act_group_open; break;
            case Action.GROUP_SEND_MESSAGE: id = R.string.util_act_group_send_message; break;
            case Action.GROUP_SETTINGS: id = R.string.util_act_group_settings; break;
            case Action.GROUP_ROOT: id = R.string.util_act_group_root; break;
            case Action.GROUP_OTHER: id = R.string.util_act_group_other; break;
            case Action.GROUP_IMAGE: id = R.string.util_act_group_image; break;
            case Action.GROUP_CALL: id = R.string.util_act_group_call; break;
            default: return context.getString(R.string.unknown);
        }
        return context.getString(id);
    }

    /**
     * Human label of a runtime permission. "set_dnd_permission" gives R.string.permission_dnd,
     * which MainActivity looks for in the joined text.
     */
    public static String getPermissionText(Context context, String permission) {
        if (permission == null) {
            return "";
        }
        int id = 0;
        // Several platform permissions can share one label; for example, fine and coarse location
        // give the same text.
        if (permission.equals("set_dnd_permission")) {
            id = R.string.permission_dnd;
        } else if (permission.equals("android.permission.ACCESS_FINE_LOCATION")
                || permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            id = R.string.util_perm_location;
        } else if (permission.equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
            id = R.string.util_perm_background_location;
        } else if (permission.equals("android.permission.READ_PHONE_STATE")
                || permission.equals("android.permission.PROCESS_OUTGOING_CALLS")
                || permission.equals("android.permission.CALL_PHONE")) {
            id = R.string.util_perm_phone;
        } else if (permission.equals("android.permission.READ_CALL_LOG")) {
            id = R.string.util_perm_call_log;
        } else if (permission.equals("android.permission.READ_CONTACTS")) {
            id = R.string.util_perm_contacts;
        } else if (permission.equals("android.permission.SEND_SMS")) {
            id = R.string.util_perm_send_sms;
        } else if (permission.equals("android.permission.RECEIVE_SMS")
                || permission.equals("android.permission.READ_SMS")) {
            id = R.string.util_perm_receive_sms;
        } else if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                || permission.equals("android.permission.READ_EXTERNAL_STORAGE")) {
            id = R.string.util_perm_storage;
        } else if (permission.equals("android.permission.WRITE_SETTINGS")) {
            id = R.string.util_perm_write_settings;
        }
        if (id != 0) {
            return context.getString(id);
        }
        // Any other permission uses the platform's own label when it has one.
        try {
            PackageManager pm = context.getPackageManager();
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            CharSequence label = info.loadLabel(pm);
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Exception e) {
            // not a known platform permission
        }
        // Last resort: the part after the last dot. For example, "android.permission.BODY_SENSORS"
        // gives "BODY_SENSORS", and a name without a dot is returned whole.
        int dot = permission.lastIndexOf('.');
        return dot >= 0 ? permission.substring(dot + 1) : permission;
    }

    public static String getOrientationText(Context context, int value) {
        // Orientation and facing values are shifted by one, so value 1 reads array[0]. A value of
        // 0, or one past the end, shows the unknown text.
        return arrayText(context, Condition.getOrientationArray(context), value - 1);
    }

    public static String getPhoneFacingText(Context context, int value) {
        return arrayText(context, Condition.getPhoneFacingArray(context), value - 1);
    }

    public static String getActivityText(Context context, int value) {
        // Activity values are used as the index directly, matching the codes 0..5 that the
        // condition editor stores.
        return arrayText(context, Condition.getActivityRecongitionArray(context), value);
    }

    private static String arrayText(Context context, String[] array, int index) {
        // The bounds check makes a stale or corrupt stored value show as unknown instead of
        // throwing.
        if (array != null && index >= 0 && index < array.length) {
            return array[index];
        }
        return context.getString(R.string.unknown);
    }

    public static void initActionTypes(Context context) {
        // Each array is built once from the context passed at that moment and kept until it is set
        // back to null.
        if (types_enable_disable == null) {
            types_enable_disable = new String[]{
                    context.getString(R.string.enable),
                    context.getString(R.string.disable)};
        }
        if (types_ringer_mode == null) {
            types_ringer_mode = new String[]{
                    context.getString(R.string.util_ringer_sound),
                    context.getString(R.string.util_ringer_silent),
                    context.getString(R.string.util_ringer_vibrate)};
        }
        if (types_select_app_mode == null) {
            types_select_app_mode = new String[]{
                    context.getString(R.string.util_select_app_mode_app),
                    context.getString(R.string.util_select_app_mode_music)};
        }
    }

    /**
     * Display text of a boolean action value: "true" (or "1", "yes", "on") is enable, anything
     * else disable.
     */
    public static String getActionBooleanValue(Context context, String value) {
        initActionTypes(context);
        String v = value == null ? "" : value.trim().toLowerCase(Locale.US);
        // For example, " On " gives the enable text, while "false", "0" or null give the disable
        // text.
        boolean on = v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
        return on ? types_enable_disable[0] : types_enable_disable[1];
    }

    public static String getAppName(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            // A package that is not installed throws NameNotFoundException, which becomes "".
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean IsAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is caught here; a missing package gives false.
            return false;
        }
    }

    public static String getRingtoneTitle(Context context, String value) {
        // A null or empty value shows the unknown text without asking RingtoneManager.
        if (TextUtils.isEmpty(value)) {
            return context.getString(R.string.unknown);
        }
        try {
            Ringtone r = RingtoneManager.getRingtone(context, toSoundUri(value));
            if (r != null) {
                String title = r.getTitle(context);
                if (!TextUtils.isEmpty(title)) {
                    return title;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback: the last part of the value's path. For example, "/sdcard/ring.mp3" gives
        // "ring.mp3".
        return new File(value).getName();
    }

    private static Uri toSoundUri(String value) {
        if (value.contains("://")) {
            return Uri.parse(value);
        }
        return Uri.fromFile(new File(value));
    }

    // ---------------------------------------------------------------------------------------
    // Connectivity and location
    // ---------------------------------------------------------------------------------------

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // null when no network is active, which the callers below read as "not connected".
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean IsNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Reads ConnectivityManager directly (Checker.IsWifiConnected delegates here).
     */
    public static boolean IsWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network is tested, so a second network that is up but not active is not
        // seen.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Reads ConnectivityManager directly (Checker.IsMobileConnected delegates here).
     */
    public static boolean IsMobileConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isAirplaneModeOn(Context context) {
        try {
            // From Android 4.2 the setting lives in Settings.Global; older versions read it from
            // Settings.System.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing service or a disabled provider gives false, and so does any exception from
            // the lookup.
            return lm != null && lm.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean IsLocationServiceNetworkEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    public static boolean IsLocationServiceGpsEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean IsGPSEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    /**
     * GPS is used by the location setting (high accuracy or device only).
     */
    public static boolean IsLocationServiceSelectedGPS(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    /**
     * The location master switch.
     */
    @SuppressWarnings("deprecation")
    public static boolean IsLocationEnabled(Context context) {
        try {
            // The test depends on the platform level. From Android 9 it reads the LocationManager
            // switch; from 4.4 the LOCATION_MODE setting; before that, the list of allowed
            // providers, where any provider counts as on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                return lm != null && lm.isLocationEnabled();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                        Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
            }
            String providers = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(providers);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forward-geocodes a place name. Never null: without a result the location is at 0,0, which
     * LocationPickerActivity treats as no position.
     */
    public static Location getLocationFromAddress(Context context, String placeName) {
        Location location = new Location("geocoder");
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // At most one match is requested. A lookup that fails or throws leaves the location at
            // 0,0.
            List<Address> list = geocoder.getFromLocationName(placeName, 1);
            if (list != null && list.size() > 0) {
                location.setLatitude(list.get(0).getLatitude());
                location.setLongitude(list.get(0).getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The time is set whether or not a match was found.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Addresses of all interfaces except loopback. Never null.
     */
    public static ArrayList<String> getIPAddress(boolean ipv4) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            // Any failure while walking the interfaces ends the walk and returns whatever was
            // gathered so far.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    boolean isV4 = addr instanceof Inet4Address;
                    if (ipv4 && isV4) {
                        result.add(host);
                    } else if (!ipv4 && !isV4) {
                        // IPv6 addresses lose everything from '%' on, which drops the interface
                        // suffix, and are upper-cased; IPv4 addresses are kept as they are.
                        int zone = host.indexOf('%');
                        result.add(zone < 0 ? host.toUpperCase(Locale.US) : host.substring(0, zone).toUpperCase(Locale.US));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Names of the interfaces that are up (e.g. "wlan0", "tun0").
     */
    public static ArrayList<String> getInterfaceNameList() {
        ArrayList<String> result = new ArrayList<String>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are skipped, so a tunnel interface appears only while
                // it is up.
                if (nif.isUp()) {
                    result.add(nif.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Battery, memory, storage
    // ---------------------------------------------------------------------------------------

    private static Intent getBatteryIntent(Context context) {
        try {
            // Registering a null receiver for the sticky battery broadcast returns its last value
            // at once, without leaving a receiver registered.
            return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Level as a fraction 0..1.
     */
    public static double getBatteryLevel(Context context) {
        Intent i = getBatteryIntent(context);
        if (i == null) {
            return 0;
        }
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras or a scale of zero give 0. For example, level 45 of scale 100 gives 0.45.
        if (level < 0 || scale <= 0) {
            return 0;
        }
        return (double) level / (double) scale;
    }

    /**
     * Volts (the extra is in millivolts on most devices).
     */
    public static double getBatteryVoltage(Context context) {
        Intent i = getBatteryIntent(context);
        if (i == null) {
            return 0;
        }
        int v = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        // Values of 1000 and above are taken as millivolts, so 4200 gives 4.2; smaller values are
        // returned unchanged.
        return v >= 1000 ? v / 1000.0 : v;
    }

    /**
     * Whole degrees Celsius.
     */
    public static int getBatteryTemp(Context context) {
        Intent i = getBatteryIntent(context);
        if (i == null) {
            return 0;
        }
        // The extra is in tenths of a degree and integer division drops the fraction, so 287 gives
        // 28.
        return i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }

    public static int getBatteryStatus(Context context) {
        Intent i = getBatteryIntent(context);
        // 0 means no battery intent was available; any other value is the raw BatteryManager code.
        return i == null ? 0 : i.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
    }

    public static int getBatteryHealth(Context context) {
        Intent i = getBatteryIntent(context);
        return i == null ? 0 : i.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
    }

    public static int getBatteryPlug(Context context) {
        Intent i = getBatteryIntent(context);
        return i == null ? 0 : i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Without an ActivityManager the MemoryInfo keeps its zero fields, so getAvailableRam
        // gives 0 and the percentage guard below also gives 0.
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        return mi;
    }

    /**
     * Available RAM in bytes.
     */
    public static long getAvailableRam(Context context) {
        try {
            return getMemoryInfo(context).availMem;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getAvailableRamPercentage(Context context) {
        try {
            ActivityManager.MemoryInfo mi = getMemoryInfo(context);
            if (mi.totalMem <= 0) {
                return 0;
            }
            // Multiplied in long before dividing, so small ratios are not lost. For example, 1.5
            // GB free of 4 GB gives 37.5, truncated to 37.
            return (int) (mi.availMem * 100L / mi.totalMem);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Free bytes on external storage.
     */
    @SuppressWarnings("deprecation")
    public static double getExternalFreeDouble(Context context) {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The product is computed in double from the block count and block size.
            return (double) stat.getAvailableBlocksLong() * (double) stat.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Used bytes on external storage (same unit as getExternalFreeDouble).
     */
    public static double getExternalUsedDouble(Context context) {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double total = (double) stat.getBlockCountLong() * (double) stat.getBlockSizeLong();
            double free = (double) stat.getAvailableBlocksLong() * (double) stat.getBlockSizeLong();
            // Never negative, even if the counts change between the two reads.
            return Math.max(0, total - free);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Milliseconds since boot, sleep included.
     */
    public static double getUptime(Context context) {
        // elapsedRealtime keeps counting through deep sleep; the milliseconds are returned as a
        // double, for example 3.6E6 one hour after boot.
        return SystemClock.elapsedRealtime();
    }

    public static long getUptimeLong(Context context) {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Share of the time since boot spent in deep sleep, 0..100.
     */
    public static double getDeepSleepPercentage(Context context) {
        long elapsed = SystemClock.elapsedRealtime();
        if (elapsed <= 0) {
            return 0;
        }
        // uptimeMillis stops during deep sleep, so the difference is the time spent asleep. For
        // example, 10 hours since boot with 7 hours awake gives 30.0.
        long sleep = elapsed - SystemClock.uptimeMillis();
        return Math.max(0, sleep) * 100.0 / elapsed;
    }

    public static int getNumInstalledApps(Context context) {
        try {
            return context.getPackageManager().getInstalledApplications(0).size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Audio, screen and system settings
    // ---------------------------------------------------------------------------------------

    public static int getVolumePercent(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
            if (max <= 0) {
                return 0;
            }
            // Based on the ring stream only, with integer division; for example, level 5 of a
            // maximum of 7 gives 71.
            return am.getStreamVolume(AudioManager.STREAM_RING) * 100 / max;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void setVolume(Context context, int percent, int stream) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        // percent is clamped to 0..100 and scaled to the stream's own steps, rounded to the
        // nearest step. For example, 50 % of 15 steps is 7.5, which rounds to 8.
        int p = Math.max(0, Math.min(100, percent));
        int max = am.getStreamMaxVolume(stream);
        // Flags 0 means no volume panel is shown and no sound is played.
        am.setStreamVolume(stream, Math.round(max * p / 100f), 0);
    }

    /**
     * (false, any) normal, (true, false) silent, (true, true) vibrate.
     */
    public static void setMute(Context context, boolean mute, boolean vibrate) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        if (!mute) {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } else if (vibrate) {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } else {
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    public static void setSpeakerPhone(Context context, boolean on) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean IsHeadSetOn(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6 every output device is listed, and any wired, USB or Bluetooth
                // headset type counts. Older versions use the AudioManager flags below.
                for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    int t = d.getType();
                    if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        return true;
                    }
                }
                return false;
            }
            return am.isWiredHeadsetOn() || am.isBluetoothA2dpOn() || am.isBluetoothScoOn();
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, int ms) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A duration of zero or less does nothing.
        if (v == null || ms <= 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the duration goes through a VibrationEffect; earlier releases take it
            // directly.
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(ms);
        }
    }

    /**
     * value is a content URI or a file path.
     */
    public static void setRingtone(Context context, String value, int type) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // type is a RingtoneManager TYPE_ constant; the value goes through toSoundUri, so both a
        // path and a content URI are accepted.
        RingtoneManager.setActualDefaultRingtoneUri(context, type, toSoundUri(value));
    }

    public static void setScreenTimeoutSec(ContentResolver cr, int sec) {
        // These Settings.System writers need the WRITE_SETTINGS grant that
        // PermissionUtil.IsPermissionGranted checks. The timeout is stored in milliseconds, so 30
        // seconds is written as 30000.
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, sec * 1000);
    }

    public static boolean IsAutoBrightnessOn(ContentResolver cr) {
        try {
            // A missing setting throws SettingNotFoundException, which is read as "not automatic".
            return Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setScreenBrightnessAuto(ContentResolver cr, boolean auto) {
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, auto
                ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * percent 1..100 mapped to the 0..255 brightness setting.
     */
    public static void setScreenBrightness(ContentResolver cr, int percent) {
        int p = Math.max(1, Math.min(100, percent));
        // For example, 50 % gives 127.5, rounded to 128, and 1 % gives 2.55, rounded to 3. percent
        // is clamped to at least 1 and the result to at least 1, so 0 is never written.
        int value = Math.max(1, Math.round(p * 255 / 100f));
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, value);
    }

    public static void setSoundEffectEnabled(ContentResolver cr, boolean on) {
        Settings.System.putInt(cr, Settings.System.SOUND_EFFECTS_ENABLED, on ? 1 : 0);
    }

    public static void setHapticFeedbackEnabled(ContentResolver cr, boolean on) {
        Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, on ? 1 : 0);
    }

    public static void setMasterSyncEnable(boolean on) {
        // This is the one auto-sync switch for all accounts and providers.
        ContentResolver.setMasterSyncAutomatically(on);
    }

    public static void setWallpaper(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            // The path is trimmed first. An unreadable or non-image file decodes to null and
            // leaves the wallpaper unchanged.
            Bitmap bitmap = BitmapFactory.decodeFile(path.trim());
            if (bitmap != null) {
                WallpaperManager.getInstance(context).setBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the notification shade through the hidden StatusBarManager.
     */
    public static void expandNotificationPanel(Context context) {
        try {
            Object service = context.getSystemService("statusbar");
            Class<?> c = Class.forName("android.app.StatusBarManager");
            // StatusBarManager is hidden, so it is reached by reflection. The method was renamed
            // in Android 4.2, hence the choice by version. Any failure is only logged.
            Method m = c.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "expandNotificationsPanel" : "expand");
            m.invoke(service);
        } catch (Throwable e) {
            Log.d(TAG, "expandNotificationPanel: " + e);
        }
    }

    /**
     * Sends the text (split into parts when long). An empty number or the placeholder
     * "0000000000" sends nothing.
     */
    public static void sendSMS(Context context, String number, String text) {
        if (TextUtils.isEmpty(number) || number.trim().equals("0000000000") || text == null) {
            return;
        }
        try {
            SmsManager sms = SmsManager.getDefault();
            // divideMessage splits long text into parts that are sent as one multipart message.
            // The sent and delivery intents are null, so no result comes back.
            ArrayList<String> parts = sms.divideMessage(text);
            sms.sendMultipartTextMessage(number.trim(), null, parts, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Starting system screens
    // ---------------------------------------------------------------------------------------

    private static void startNewTask(Context context, Intent intent) {
        try {
            // NEW_TASK lets a non-activity context, such as the service, start an activity. A
            // missing handler throws, and that is only logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void goHome(Context context) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startNewTask(context, i);
    }

    public static void showVoiceCommand(Context context) {
        startNewTask(context, new Intent(Intent.ACTION_VOICE_COMMAND));
    }

    public static void showDialer(Context context) {
        startNewTask(context, new Intent(Intent.ACTION_DIAL));
    }

    public static void showSettings(Context context) {
        startNewTask(context, new Intent(Settings.ACTION_SETTINGS));
    }

    public static void showLocationSettings(Context context) {
        startNewTask(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void showLocaleSettings(Context context) {
        startNewTask(context, new Intent(Settings.ACTION_LOCALE_SETTINGS));
    }

    public static void showBluetoothSetting(Context context) {
        startNewTask(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public static void showSecuritySettings(Context context) {
        startNewTask(context, new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    public static void showComposeEmailUI(Context context) {
        // mailto: with no address lets only mail apps answer, with the recipient left empty.
        startNewTask(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    public static void showAppInfo(Context context, String packageName) {
        // A package: URI opens the system details page of the named app.
        startNewTask(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)));
    }

    // ---------------------------------------------------------------------------------------
    // Notification channels
    // ---------------------------------------------------------------------------------------

    public static String getMinChannelId() {
        return CHANNEL_ID_MIN;
    }

    public static String getDefaultChannelId() {
        return CHANNEL_ID_DEFAULT;
    }

    public static String getHeadsUpChannelId() {
        return CHANNEL_ID_HEADS_UP;
    }

    public static void createDefaultNotificationChannelForOreo(Context context) {
        // Channels exist only from Android 8; earlier versions post notifications without one.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        NotificationChannel min = new NotificationChannel(CHANNEL_ID_MIN,
                context.getString(R.string.util_channel_min), NotificationManager.IMPORTANCE_MIN);
        min.setShowBadge(false);
        NotificationChannel def = new NotificationChannel(CHANNEL_ID_DEFAULT,
                context.getString(R.string.util_channel_default), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel headsUp = new NotificationChannel(CHANNEL_ID_HEADS_UP,
                context.getString(R.string.util_channel_headsup), NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel whose ID already exists keeps the settings the user chose for it, so
        // these calls can run on every start.
        nm.createNotificationChannel(min);
        nm.createNotificationChannel(def);
        nm.createNotificationChannel(headsUp);
    }

    // ---------------------------------------------------------------------------------------
    // Install time, files
    // ---------------------------------------------------------------------------------------

    public static long getAppInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to now, which makes any count of days since install come out as 0.
            return System.currentTimeMillis();
        }
    }

    /**
     * True when this version was installed fresh rather than updated from an older one.
     */
    public static boolean IsNewUser(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Equal times mean the package has not been updated since its first install; any
            // update changes lastUpdateTime.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getAppSDDirectoryPath() {
        // The path is built from the legacy external storage root plus MainActivity.APP_SD_DIR.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.APP_SD_DIR;
    }

    /**
     * True when external storage is mounted and the app directory exists (created if asked).
     */
    public static boolean IsAppSDDirectoryReady(boolean create) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File dir = new File(getAppSDDirectoryPath());
        // An existing directory gives true even when create is false. mkdirs also creates any
        // missing parent directories.
        if (dir.isDirectory()) {
            return true;
        }
        return create && dir.mkdirs();
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copyFile(FileInputStream in, FileOutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            // Stops at the end of the stream, where read returns -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            // The nested finally closes the output stream even when closing the input throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Licence
    // ---------------------------------------------------------------------------------------

    /**
     * Decodes nothing: returns "".
     */
    public static String xorDecrypt(String data, String key) {
        return "";
    }

    /**
     * RSA (SHA1withRSA) check of signedData against a base64 X.509 public key; false for an empty
     * key, data or signature, or any error.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Base64.DEFAULT also accepts a key or signature that contains line breaks.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of signedData, so the text must be passed
            // exactly as received.
            sig.update(signedData.getBytes("UTF-8"));
            // A signature that does not match returns false here rather than throwing.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.d(TAG, "verifyPurchase: " + e);
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs (all android.app.AlertDialog)
    // ---------------------------------------------------------------------------------------

    public static void showOkDialog(Context context, String title, String msg, String ok,
                                    DialogInterface.OnClickListener okListener) {
        // A button calls its listener and then dismisses the dialog; a null listener only
        // dismisses.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, okListener)
                .show();
    }

    /**
     * The same with the message text aligned by gravity (e.g. Gravity.CENTER_VERTICAL).
     */
    public static void showOkDialog(Context context, String title, String msg, String ok,
                                    DialogInterface.OnClickListener okListener, int gravity) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, okListener)
                .show();
        // android.R.id.message can be found only after show(), which is why the gravity is set
        // afterwards.
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        if (tv != null) {
            tv.setGravity(gravity);
        }
    }

    public static void showOkDialogHtml(Context context, String title, String html, String ok,
                                        DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(fromHtml(html))
                .setPositiveButton(ok, okListener)
                .show();
    }

    public static void showOkCancelDialog(Context context, String title, String msg, String ok, String cancel,
                                          DialogInterface.OnClickListener okListener,
                                          DialogInterface.OnClickListener cancelListener) {
        // Either listener may be null, in which case that button only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .show();
    }

    public static void showOkCancelDismissDialog(Context context, String title, String msg, String ok, String cancel,
                                                 DialogInterface.OnClickListener okListener,
                                                 DialogInterface.OnClickListener cancelListener,
                                                 DialogInterface.OnDismissListener dismissListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .create();
        // Built with create() so that the dismiss listener is set before show(); it then runs
        // whichever way the dialog closes.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * The dialog is returned so the caller can read the view's inputs or dismiss it later.
     */
    public static AlertDialog showOkDialogWithView(Context context, String title, String ok,
                                                   DialogInterface.OnClickListener okListener, View view) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(ok, okListener)
                .show();
    }

    /**
     * Dialog with a custom view and no message; returned so the caller can dismiss it.
     */
    public static AlertDialog showOkCancelDialogReturnWithViewNoContent(Context context, String title, String ok,
                                                                        String cancel,
                                                                        DialogInterface.OnClickListener okListener,
                                                                        DialogInterface.OnClickListener cancelListener,
                                                                        int gravity, View view) {
        // The gravity is set before the view is attached; views of other types keep their own
        // gravity.
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(gravity);
        } else if (view instanceof TextView) {
            ((TextView) view).setGravity(gravity);
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .show();
    }

    /**
     * AlertDialog with setView(view); both buttons call their listeners.
     */
    public static void showOkCancelEventTimeDialogWithView(Context context, String title, String msg, String ok,
                                                           String cancel,
                                                           DialogInterface.OnClickListener okListener,
                                                           DialogInterface.OnClickListener cancelListener,
                                                           View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener);
        // The message is added only when there is text, so an empty msg leaves no blank message
        // area above the view.
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        builder.show();
    }

    /**
     * Single choice with the first entry checked; OK reads getListView().getCheckedItemPosition().
     */
    public static void showOkCancelDialogWithSingleChoice(Context context, String title, String ok, String cancel,
                                                          DialogInterface.OnClickListener okListener,
                                                          DialogInterface.OnClickListener cancelListener,
                                                          String[] items) {
        // The selection listener is null, so the list only records the check and the OK listener
        // reads it. With no items, -1 checks nothing.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, items != null && items.length > 0 ? 0 : -1, null)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .show();
    }

    /**
     * Single choice with a preselected entry and three buttons: positive okText/okListener,
     * neutral neutralText/neutralListener, negative negText/negListener.
     */
    public static void showOkCancelNeturalDialogWithSingleChoiceWithSelected(Context context, String title,
                                                                             String okText, String neutralText,
                                                                             String negText,
                                                                             DialogInterface.OnClickListener okListener,
                                                                             DialogInterface.OnClickListener neutralListener,
                                                                             DialogInterface.OnClickListener negListener,
                                                                             String[] items, int selected) {
        // selected -1 starts with nothing checked.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, selected, null)
                .setPositiveButton(okText, okListener)
                .setNeutralButton(neutralText, neutralListener)
                .setNegativeButton(negText, negListener)
                .show();
    }

    /**
     * Single choice over CustomSelectData rows (name and description) in a ListView with id
     * lvMain, using CustomSingleSelectAdapter; selectedIndex is checked first.
     */
    public static void showOkCancelDialogWithSingleChoiceWithSelected_customized(Context context, String title,
                                                                                 String ok, String cancel,
                                                                                 DialogInterface.OnClickListener okListener,
                                                                                 DialogInterface.OnClickListener cancelListener,
                                                                                 DialogInterface.OnDismissListener dismissListener,
                                                                                 ArrayList<CustomSelectData> items,
                                                                                 int selectedIndex, boolean bAllChecked) {
        // Inflated without a parent, because setView attaches it to the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.util_dialog_list, null);
        ListView lv = (ListView) view.findViewById(R.id.lvMain);
        lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        CustomSingleSelectAdapter adapter = new CustomSingleSelectAdapter(context,
                items != null ? items : new ArrayList<CustomSelectData>(), lv);
        lv.setAdapter(adapter);
        // An index outside the list leaves nothing checked.
        if (items != null && selectedIndex >= 0 && selectedIndex < items.size()) {
            lv.setItemChecked(selectedIndex, true);
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .create();
        // Set before show(), so the dismiss listener runs after either button.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Grouped picker: an ExpandableListView with id lvMain, one group per entry of groups (groups
     * without items are left out), each item under the group whose text equals its groupText.
     * Children are checked here (single or multiple choice) at their flat list positions, so
     * callers read getCheckedItemPositions() and getAdapter().getItem(pos).toString(). All groups
     * stay expanded so the flat positions do not move.
     */
    public static void showOkCancelDialogWithSingleChoiceWithSelected_grouping(Context context, String title,
                                                                               String ok, String cancel,
                                                                               DialogInterface.OnClickListener okListener,
                                                                               DialogInterface.OnClickListener cancelListener,
                                                                               DialogInterface.OnDismissListener dismissListener,
                                                                               ArrayList<AdvanceSelectData> items,
                                                                               List<String> groups,
                                                                               String selectedText,
                                                                               final boolean bMultiple) {
        final ArrayList<String> groupTexts = new ArrayList<String>();
        final ArrayList<ArrayList<AdvanceSelectData>> children = new ArrayList<ArrayList<AdvanceSelectData>>();
        if (groups != null && items != null) {
            // Groups keep the order of the groups list. Items whose groupText matches no group are
            // not shown.
            for (String g : groups) {
                ArrayList<AdvanceSelectData> list = new ArrayList<AdvanceSelectData>();
                for (AdvanceSelectData d : items) {
                    if (d != null && g != null && g.equals(d.groupText)) {
                        list.add(d);
                    }
                }
                // A group name that repeats is kept once; for example, groups [A, B, A] with items
                // only in A give a single group A.
                if (list.size() > 0 && !groupTexts.contains(g)) {
                    groupTexts.add(g);
                    children.add(list);
                }
            }
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        // The platform check-mark rows take their checked look from the list's choice state.
        final int childLayout = bMultiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice;

        // Reads the groupTexts and children lists built above, which do not change while the
        // dialog is open.
        BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return groupTexts.size();
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return children.get(groupPosition).size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return groupTexts.get(groupPosition);
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return children.get(groupPosition).get(childPosition);
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            // Ids are plain positions, which is why hasStableIds returns false.
            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
                }
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(groupTexts.get(groupPosition));
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
                return v;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                     ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = inflater.inflate(childLayout, parent, false);
                }
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                AdvanceSelectData d = children.get(groupPosition).get(childPosition);
                tv.setText(d.text);
                return v;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        };

        View view = inflater.inflate(R.layout.util_dialog_expandable_list, null);
        final ExpandableListView lv = (ExpandableListView) view.findViewById(R.id.lvMain);
        lv.setChoiceMode(bMultiple ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(adapter);
        // Every group is expanded before any check is set, so the flat positions computed below
        // match the rows on screen.
        for (int g = 0; g < groupTexts.size(); g++) {
            lv.expandGroup(g);
        }
        // Groups stay expanded: collapsing would shift the checked flat positions.
        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so a group header never collapses.
                return true;
            }
        });
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children are checked by flat position. For example, with group 0 having 3
                // children: header 0, children 1-3, header 4, so group 1's first child is at 5.
                int flat = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                if (bMultiple) {
                    // Multiple choice toggles the row; single choice sets it, and the list's
                    // single mode clears any other check.
                    parent.setItemChecked(flat, !parent.isItemChecked(flat));
                } else {
                    parent.setItemChecked(flat, true);
                }
                // Returns true so the list's own click handling does not change the check a second
                // time.
                return true;
            }
        });

        // Only the first child whose text equals selectedText is checked, even when bMultiple is
        // true.
        if (!TextUtils.isEmpty(selectedText)) {
            boolean found = false;
            for (int g = 0; g < children.size() && !found; g++) {
                for (int c = 0; c < children.get(g).size(); c++) {
                    if (selectedText.equals(children.get(g).get(c).text)) {
                        int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        lv.setItemChecked(flat, true);
                        // Also brings the checked child into view and expands its group.
                        lv.setSelectedChild(g, c, true);
                        found = true;
                        break;
                    }
                }
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private static Spinner makeSpinner(Context context, List<String> entries, int selected) {
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A selected index outside the entries leaves the spinner on its first entry.
        if (selected >= 0 && selected < entries.size()) {
            spinner.setSelection(selected);
        }
        return spinner;
    }

    /**
     * Editor for a condition's op and value, laid out by condition.type. The values are written
     * into the condition only on OK; the neutral button (remove) calls removeListener.
     */
    @SuppressWarnings("deprecation")
    public static void showOkCancelConditionDialogWithValues(final Context context, String title, String ok,
                                                             String cancel, String remove,
                                                             final DialogInterface.OnClickListener okListener,
                                                             DialogInterface.OnClickListener cancelListener,
                                                             DialogInterface.OnDismissListener dismissListener,
                                                             DialogInterface.OnClickListener removeListener,
                                                             final Condition condition) {
        // A vertical layout, built in code, holding an optional operator spinner above exactly one
        // value editor.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dip2px(context, 20);
        // 20 dp on the sides and 10 dp at the top.
        layout.setPadding(pad, pad / 2, pad, 0);

        final String value = condition.value == null ? "" : condition.value;
        // The not-equal operator text shown and stored is BGService.notEqual, or "!=" when that is
        // empty.
        final String notEqual = TextUtils.isEmpty(BGService.notEqual) ? "!=" : BGService.notEqual;

        // operators offered for this type
        final List<String> ops = new ArrayList<String>();
        // Ordered types offer <, = and >; weekdays offer only =; every other type offers = and
        // not-equal.
        switch (condition.type) {
            case Condition.TYPE_NUM_POSITIVE:
            case Condition.TYPE_PERCENT:
            case Condition.TYPE_FP:
            case Condition.TYPE_TIME:
            case Condition.TYPE_MONTH:
            case Condition.TYPE_DAY_OF_MONTH:
                ops.add("<");
                ops.add("=");
                ops.add(">");
                break;
            case Condition.TYPE_WEEKDAY:
                ops.add("=");
                break;
            default:
                ops.add("=");
                ops.add(notEqual);
                break;
        }
        // A stored operator that this type does not offer starts the spinner at its first entry.
        int opIndex = ops.indexOf(condition.op);
        final Spinner opSpinner = makeSpinner(context, ops, opIndex < 0 ? 0 : opIndex);
        // With a single operator the spinner is not shown, but it still supplies that operator on
        // save.
        if (ops.size() > 1) {
            layout.addView(opSpinner);
        }

        // value editor: exactly one of these is used
        EditText editText = null;
        Spinner valueSpinner = null;
        TimePicker timePicker = null;
        // codes stored for each entry of valueSpinner
        final List<String> codes = new ArrayList<String>();

        switch (condition.type) {
            case Condition.TYPE_NUM_POSITIVE:
            case Condition.TYPE_PERCENT:
            case Condition.TYPE_FP:
            case Condition.TYPE_STRING: {
                editText = new EditText(context);
                editText.setSingleLine(true);
                // FP allows decimals and the other numeric types allow digits only; TYPE_STRING
                // keeps the default text keyboard.
                if (condition.type == Condition.TYPE_FP) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else if (condition.type != Condition.TYPE_STRING) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                editText.setText(value);
                editText.setSelection(editText.getText().length());
                layout.addView(editText);
                break;
            }
            case Condition.TYPE_TIME: {
                timePicker = new TimePicker(context);
                timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
                int h = 0;
                int m = 0;
                try {
                    // Parses "H:MM"; for example, "7:05" gives 7 and 5. Anything else keeps 0:00.
                    String[] parts = value.split(":");
                    h = Integer.parseInt(parts[0].trim());
                    m = Integer.parseInt(parts[1].trim());
                } catch (Exception e) {
                    // keep 0:00
                }
                timePicker.setCurrentHour(h);
                timePicker.setCurrentMinute(m);
                layout.addView(timePicker);
                break;
            }
            default: {
                // labels and codes grow in step: spinner entry i shows labels[i] and stores
                // codes[i]. The type decides first, then the condition's name selects one of the
                // special sets.
                List<String> labels = new ArrayList<String>();
                if (condition.type == Condition.TYPE_BOOLEAN) {
                    // Boolean conditions store "yes" or "no", while the labels follow the device
                    // language.
                    labels.add(context.getString(R.string.yes));
                    codes.add("yes");
                    labels.add(context.getString(R.string.no));
                    codes.add("no");
                } else if (condition.type == Condition.TYPE_MONTH) {
                    // Months are stored as 1..12, the index plus 1; for example, March is index 2
                    // and is stored as "3".
                    String[] months = new DateFormatSymbols().getMonths();
                    for (int i = 0; i < 12; i++) {
                        labels.add(months[i]);
                        codes.add(String.valueOf(i + 1));
                    }
                } else if (condition.type == Condition.TYPE_DAY_OF_MONTH) {
                    for (int i = 1; i <= 31; i++) {
                        labels.add(String.valueOf(i));
                        codes.add(String.valueOf(i));
                    }
                } else if (condition.type == Condition.TYPE_WEEKDAY) {
                    int[] days = {R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
                            R.string.thursday, R.string.friday, R.string.saturday};
                    for (int i = 0; i < days.length; i++) {
                        labels.add(context.getString(days[i]));
                        // Weekdays are stored as 1 for Sunday up to 7 for Saturday.
                        codes.add(String.valueOf(i + 1));
                    }
                } else if (condition.name.equals(Condition.BATTERY_HEALTH)) {
                    // same order as Condition.getBatteryHealthValueIndex / getBatteryHealthArray
                    addSpecialSet(labels, codes, Condition.getBatteryHealthArray(context), new int[]{
                            BatteryManager.BATTERY_HEALTH_COLD, BatteryManager.BATTERY_HEALTH_DEAD,
                            BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_HEALTH_OVERHEAT,
                            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, BatteryManager.BATTERY_HEALTH_UNKNOWN});
                } else if (condition.name.equals(Condition.BATTERY_STATUS)) {
                    addSpecialSet(labels, codes, Condition.getBatteryStatusArray(context), new int[]{
                            BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_STATUS_DISCHARGING,
                            BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING,
                            BatteryManager.BATTERY_STATUS_UNKNOWN});
                } else if (condition.name.equals(Condition.BATTERY_PLUG)) {
                    addSpecialSet(labels, codes, Condition.getBatteryPlugArray(context), new int[]{
                            BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB,
                            BatteryManager.BATTERY_PLUGGED_WIRELESS});
                } else if (condition.name.equals(Condition.PHONE_ORIENTATION)) {
                    addSpecialSet(labels, codes, Condition.getOrientationArray(context), new int[]{
                            Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE});
                } else if (condition.name.equals(Condition.PHONE_SCREEN_FACING)) {
                    addSpecialSet(labels, codes, Condition.getPhoneFacingArray(context), new int[]{
                            MotionDetector.MOTION_MODE_FACE_UP, MotionDetector.MOTION_MODE_FACE_DOWN});
                } else if (condition.name.equals(Condition.PHONE_ACTIVITY_RECONGITION)) {
                    // Activity codes are 0..5 in label order, the same indexes getActivityText
                    // reads.
                    addSpecialSet(labels, codes, Condition.getActivityRecongitionArray(context),
                            new int[]{0, 1, 2, 3, 4, 5});
                }

                // When no set matched, a free text field edits the raw value.
                if (labels.size() > 0) {
                    // The stored code, not the label, chooses the entry; an unknown code falls
                    // back to the first one.
                    int sel = codes.indexOf(value.trim());
                    valueSpinner = makeSpinner(context, labels, sel < 0 ? 0 : sel);
                    layout.addView(valueSpinner);
                } else {
                    editText = new EditText(context);
                    editText.setSingleLine(true);
                    editText.setText(value);
                    layout.addView(editText);
                }
                break;
            }
        }

        // Copied into final variables so the save listener can use whichever editor was built; the
        // other two stay null.
        final EditText fEditText = editText;
        final Spinner fValueSpinner = valueSpinner;
        final TimePicker fTimePicker = timePicker;

        DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the operator spinner even when it is not shown; -1 is clamped so it reads
                // the first operator.
                String op = ops.get(Math.max(0, opSpinner.getSelectedItemPosition()));
                // Starts from the old value, so an editor with nothing to read leaves the value
                // unchanged.
                String newValue = condition.value;
                if (fEditText != null) {
                    newValue = fEditText.getText().toString().trim();
                    if (condition.type == Condition.TYPE_PERCENT && isNumeric(newValue)) {
                        // Percent values are truncated and clamped. For example, "150" gives
                        // "100", "42.9" gives "42" and "-5" gives "0".
                        int p = (int) Double.parseDouble(newValue);
                        newValue = String.valueOf(Math.max(0, Math.min(100, p)));
                    }
                } else if (fTimePicker != null) {
                    // clearFocus commits a value typed into the picker's fields before it is read.
                    fTimePicker.clearFocus();
                    // The minute is not zero-padded, so 7:05 is stored as "7:5"; the parser above
                    // reads that back as 7 and 5.
                    newValue = fTimePicker.getCurrentHour() + ":" + fTimePicker.getCurrentMinute();
                } else if (fValueSpinner != null) {
                    int pos = fValueSpinner.getSelectedItemPosition();
                    if (pos >= 0 && pos < codes.size()) {
                        newValue = codes.get(pos);
                    }
                }
                // The condition changes only here, on OK; Cancel and Remove leave it as it was.
                condition.op = op;
                condition.value = newValue;
                if (okListener != null) {
                    // okListener runs after the write, so it sees the new operator and value.
                    okListener.onClick(dialog, which);
                }
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(ok, saveListener)
                .setNegativeButton(cancel, cancelListener)
                .setNeutralButton(remove, removeListener)
                .create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private static void addSpecialSet(List<String> labels, List<String> codes, String[] texts, int[] values) {
        if (texts == null) {
            return;
        }
        // Pairs stop at the shorter of the two arrays, so extra labels without a code are left
        // out.
        for (int i = 0; i < texts.length && i < values.length; i++) {
            labels.add(texts[i]);
            codes.add(String.valueOf(values[i]));
        }
    }

    private static EditText makeNameEditText(Context context, String text) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setText(text == null ? "" : text);
        editText.setSelection(editText.getText().length());
        return editText;
    }

    private static View wrapWithPadding(Context context, View child) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dip2px(context, 20);
        layout.setPadding(pad, pad / 2, pad, 0);
        // MATCH_PARENT makes the field span the dialog between the 20 dp side paddings.
        layout.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Rename a rule from the rule list: OK stores the new name and reloads the list.
     */
    public static void showOkCancelRenameDialog(final Context context, String title, String ok, String cancel,
                                                final DataProfile profile, final ProfileListFragment frag) {
        final EditText editText = makeNameEditText(context, profile.name);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(wrapWithPadding(context, editText))
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new name is trimmed and may be empty; it is written straight to the
                        // database.
                        profile.name = editText.getText().toString().trim();
                        DBHelperProfile db = new DBHelperProfile(context);
                        try {
                            // The finally closes the helper even when the update throws.
                            db.updateProfileRecord(profile);
                        } finally {
                            db.close();
                        }
                        if (frag != null) {
                            // The list is reloaded from the database so that the new name shows.
                            frag.reloadData();
                        }
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    /**
     * Rename the rule open in the editor: OK sets the name and refreshes the title; the editor
     * saves it later.
     */
    public static void showOkCancelRenameDialog4ProfileActivity(Context context, String title, String ok,
                                                                String cancel, final DataProfile profile,
                                                                final ProfileActivity activity) {
        final EditText editText = makeNameEditText(context, profile.name);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(wrapWithPadding(context, editText))
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the in-memory profile changes here.
                        profile.name = editText.getText().toString().trim();
                        if (activity != null) {
                            activity.refreshTitle();
                        }
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    /**
     * Name a place in the picker: OK stores the name on the picker and saves the place.
     */
    public static void showOkCancelRenamePlaceDialog(Context context, String title, String ok, String cancel,
                                                     String defaultName, final LocationPickerActivity owner) {
        final EditText editText = makeNameEditText(context, defaultName);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(wrapWithPadding(context, editText))
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        owner.currentLocationName = editText.getText().toString().trim();
                        // doSaveLocation is called after the name is set on the picker, so it
                        // reads the new name.
                        owner.doSaveLocation();
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    /**
     * Asks for the shortcut label (prefilled with the rule name) and puts a home-screen shortcut
     * that runs rule profileId.
     */
    public static void showOkCancelShortcutNameDialog(final Context context, String title, String desc, String ok,
                                                      String cancel, final String ruleName, final int profileId) {
        final EditText editText = makeNameEditText(context, ruleName);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(desc)
                .setView(wrapWithPadding(context, editText))
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        // An empty or blank label falls back to the rule name, or to "" when that
                        // is null.
                        if (name.equals("")) {
                            name = ruleName == null ? "" : ruleName;
                        }
                        ActionShortcut.createShortcut(context, name, profileId);
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }
}
