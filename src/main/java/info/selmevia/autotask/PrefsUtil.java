/*
 * Keeps the app's settings both in the default SharedPreferences and in public static fields that
 * the rest of the app reads without a context. getDefault builds the single instance lazily and
 * copies every stored value into the statics once. reloadAll repeats that copy. The setters change
 * the static first and then commit the stored value synchronously, so the value is on disk when
 * the setter returns. Only the keys that have a setter here are written by this class.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Stored settings. The static flags are read directly all over the app; they start at the values
 * of a fresh install and are loaded from the default SharedPreferences when getDefault first runs
 * and on every reloadAll. Each setter stores the value and sets the static at once, so callers may
 * read the static right after setting it.
 */
public class PrefsUtil {
    /**
     * These are the keys in the default SharedPreferences. Changing a key's text would lose the
     * value already stored on existing installs.
     */
    public static final String KEY_INDICATOR = "indicator";
    public static final String KEY_EXIT = "exit";
    public static final String KEY_BUY_REMOVE_AD = "buy_remove_ad";
    public static final String KEY_BUY_FULL_APP = "buy_full_app";
    public static final String KEY_APP_INTRO_SHOWED = "app_intro_showed";
    public static final String KEY_FIRST_LAUNCH = "first_launch";
    public static final String KEY_ASK_RATE = "ask_rate";
    public static final String KEY_ASK_UPGRADE1 = "ask_upgrade1";
    public static final String KEY_FIRST_TIME_VARIABLE = "first_time_variable";
    public static final String KEY_CREATE_DEFAULT_RULE = "create_default_rule";
    /** boolean: show the geofence hint that location rules need a network connection and GPS. */
    public static final String KEY_LOCATION_NETWORK_CONNECTION_MESSAGE = "location_network_connection_message";
    /** boolean: the ongoing notification opens the main page. */
    public static final String KEY_NOTIFICATION_GO_MAIN_PAGE = "notification_go_main_page";
    /**
     * int 0-3, SpeakUtil's play mode: 0 always, 1 Wi-Fi or headset, 2 Wi-Fi only, 3 headset only.
     * A string holding the number (as a ListPreference stores it) is read as well.
     */
    public static final String KEY_TTS_PLAY_MODE = "tts_play_mode";

    /**
     * Each initial value here must match the default passed in reloadAll. Otherwise a read before
     * getDefault and a read after it would disagree on a fresh install.
     */
    public static boolean bIndicator = true;
    public static boolean bExit = false;
    public static boolean bBuyRemoveAd = false;
    public static boolean bBuyFullApp = false;
    public static boolean bAppIntroShowed = false;
    public static boolean bFirstLaunch = true;
    public static boolean bAskRate = true;
    public static boolean bAskUpgrade1 = true;
    public static boolean bFirstTimeVariable = true;
    public static boolean bCreateDefaultRule = true;
    public static boolean bLocationNetworkConnectionMessage = true;
    public static boolean bNotificationGoMainPage = false;
    public static int ttsPlayModeIndex = 0;

    /** Follows the device language, not stored. */
    public static boolean bChineseLocale = IsChineseLocale();

    /** 0 = Celsius, otherwise Fahrenheit. Set by BGService from the country, not stored. */
    public static int tempUnitIndex = 0;

    /**
     * The single instance, created on the first getDefault call.
     */
    private static PrefsUtil prefsUtil = null;

    private SharedPreferences prefs;

    private PrefsUtil(Context context) {
        // The application context keeps the singleton from holding on to an activity; a context
        // without one is used as it is.
        Context appContext = context.getApplicationContext();
        if (appContext == null)
            appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * synchronized so that two first callers cannot each build an instance. reloadAll runs only on
     * that first call.
     */
    public static synchronized PrefsUtil getDefault(Context context) {
        if (prefsUtil == null) {
            prefsUtil = new PrefsUtil(context);
            prefsUtil.reloadAll();
        }
        return prefsUtil;
    }

    private static boolean IsChineseLocale() {
        // Only the language is compared, so both zh_CN and zh_TW count as Chinese.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public void reloadAll() {
        bIndicator = prefs.getBoolean(KEY_INDICATOR, true);
        bExit = prefs.getBoolean(KEY_EXIT, false);
        bBuyRemoveAd = prefs.getBoolean(KEY_BUY_REMOVE_AD, false);
        bBuyFullApp = prefs.getBoolean(KEY_BUY_FULL_APP, false);
        bAppIntroShowed = prefs.getBoolean(KEY_APP_INTRO_SHOWED, false);
        bFirstLaunch = prefs.getBoolean(KEY_FIRST_LAUNCH, true);
        bAskRate = prefs.getBoolean(KEY_ASK_RATE, true);
        bAskUpgrade1 = prefs.getBoolean(KEY_ASK_UPGRADE1, true);
        bFirstTimeVariable = prefs.getBoolean(KEY_FIRST_TIME_VARIABLE, true);
        bCreateDefaultRule = prefs.getBoolean(KEY_CREATE_DEFAULT_RULE, true);
        bLocationNetworkConnectionMessage = prefs.getBoolean(KEY_LOCATION_NETWORK_CONNECTION_MESSAGE, true);
        bNotificationGoMainPage = prefs.getBoolean(KEY_NOTIFICATION_GO_MAIN_PAGE, false);
        // The play mode may be stored either as an int or as a numeric string, so it is read
        // through getIntOrNumberString.
        ttsPlayModeIndex = getIntOrNumberString(KEY_TTS_PLAY_MODE, 0);
        // Re-read on each reload, so a change of the device language shows after the next
        // reloadAll.
        bChineseLocale = IsChineseLocale();
    }

    /**
     * A missing key returns defaultValue straight from getInt. A key holding a string makes getInt
     * throw ClassCastException, and the string is then parsed: " 2 " gives 2, while "x" gives
     * defaultValue.
     */
    private int getIntOrNumberString(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                return Integer.parseInt(prefs.getString(key, "" + defaultValue).trim());
            } catch (Exception e2) {
                return defaultValue;
            }
        }
    }

    // commit, not apply: exitApp ends the process right after setExit(true).
    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void setIndicator(boolean value) {
        // The static changes before the commit, so it holds the new value for this process even if
        // the commit does not go through.
        bIndicator = value;
        putBoolean(KEY_INDICATOR, value);
    }

    public void setExit(boolean value) {
        bExit = value;
        putBoolean(KEY_EXIT, value);
    }

    public void setBuyRemoveAd(boolean value) {
        bBuyRemoveAd = value;
        putBoolean(KEY_BUY_REMOVE_AD, value);
    }

    public void setBuyFullApp(boolean value) {
        bBuyFullApp = value;
        putBoolean(KEY_BUY_FULL_APP, value);
    }

    public void setAppIntroShowed(boolean value) {
        bAppIntroShowed = value;
        putBoolean(KEY_APP_INTRO_SHOWED, value);
    }

    public void setFirstLaunch(boolean value) {
        bFirstLaunch = value;
        putBoolean(KEY_FIRST_LAUNCH, value);
    }

    public void setAskRate(boolean value) {
        bAskRate = value;
        putBoolean(KEY_ASK_RATE, value);
    }

    public void setAskUpgrade1(boolean value) {
        bAskUpgrade1 = value;
        putBoolean(KEY_ASK_UPGRADE1, value);
    }

    public void setFirstTimeVariable(boolean value) {
        bFirstTimeVariable = value;
        putBoolean(KEY_FIRST_TIME_VARIABLE, value);
    }

    public void setCreateDefaultRule(boolean value) {
        bCreateDefaultRule = value;
        putBoolean(KEY_CREATE_DEFAULT_RULE, value);
    }
}
