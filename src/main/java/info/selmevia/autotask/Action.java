/*
 * Models one automation step: an action name drawn from the string constants below, plus its
 * parameters stored as text in value and value2, and an inputType code that says how those
 * parameters are edited and shown. The static list builders turn the constants into grouped
 * selection rows for a picker. prepareAction gives an instance its name, optional default
 * parameters and input type. getActionValueDesc and doAction then branch on name and inputType, so
 * both expect prepareAction (or an equivalent assignment of name and inputType) to have run first.
 * The typed getters parse the stored strings for the executors.
 */
package info.selmevia.autotask;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Instances are plain mutable holders: all fields are public and read or written directly by
 * getActionValueDesc, the permission lookups and doAction. The name string decides nearly every
 * branch.
 */
public class Action {

    /**
     * Input type codes decide how getActionValueDesc renders value. NONE (-1) marks an action
     * without a parameter, whose summary becomes BGService.directActionText unless a
     * post-processing step in getActionValueDesc replaces it. The rest are small distinct integers
     * matched in a switch, so a new code must not collide with an existing one.
     */
    public static final int INPUT_TYPE_NONE = -1;
    public static final int INPUT_TYPE_NUM = 0;
    public static final int INPUT_TYPE_STRING = 1;
    public static final int INPUT_TYPE_BOOLEAN = 2;
    public static final int INPUT_TYPE_PERCENT = 3;
    public static final int INPUT_TYPE_SPECIAL_SET = 4;
    public static final int INPUT_TYPE_PHONE_RINGTONE = 5;
    public static final int INPUT_TYPE_ALERT_RINGTONE = 6;
    public static final int INPUT_TYPE_NOTIFICATION_RINGTONE = 7;
    public static final int INPUT_TYPE_FILE = 8;
    public static final int INPUT_TYPE_TOAST_MESSAGE = 9;
    public static final int INPUT_TYPE_NOTIFICATION_MESSAGE = 10;
    public static final int INPUT_TYPE_STRING2 = 11;
    public static final int INPUT_TYPE_APPS = 12;
    public static final int INPUT_TYPE_IMAGE = 13;
    public static final int INPUT_TYPE_TTS = 14;
    public static final int INPUT_TYPE_FP = 15;
    public static final int INPUT_TYPE_CUSTOM_INTENT = 16;


    /**
     * Action identifiers are compared with String.equals, so the string value, not the constant's
     * Java name, is what identifies an action in the name field. For the NETMON_PRO pair the
     * stored strings are "ACTION_NETMONPRO_ON" and "ACTION_NETMONPRO_OFF", without the underscore
     * inside the constant name.
     */
    public static final String ACTION_SCREEN_TIMEOUT = "ACTION_SCREEN_TIMEOUT";
    public static final String ACTION_SCREEN_BRIGHTNESS = "ACTION_SCREEN_BRIGHTNESS";
    public static final String ACTION_SCREEN_AUTO_BRIGHTNESS = "ACTION_SCREEN_AUTO_BRIGHTNESS";
    public static final String ACTION_SCREEN_OFF_DEVICE_ADMIN = "ACTION_SCREEN_OFF_DEVICE_ADMIN";
    public static final String ACTION_SCREEN_KEEP_AWAKE = "ACTION_SCREEN_KEEP_AWAKE";
    public static final String ACTION_SCREEN_WAKEUP = "ACTION_SCREEN_WAKEUP";
    public static final String ACTION_SET_ACCEL_ROTATION_ON = "ACTION_SET_ACCEL_ROTATION_ON";
    public static final String ACTION_SET_RINGTONE_PHONE = "ACTION_SET_RINGTONE_PHONE";
    public static final String ACTION_SET_RINGTONE_ALARM = "ACTION_SET_RINGTONE_ALARM";
    public static final String ACTION_SET_RINGTONE_NOTIFICATION = "ACTION_SET_RINGTONE_NOTIFICATION";
    public static final String ACTION_RINGTONE_VOLUME = "ACTION_RINGTONE_VOLUME";
    public static final String ACTION_MUSIC_VOLUME = "ACTION_MUSIC_VOLUME";
    public static final String ACTION_ALARM_VOLUME = "ACTION_ALARM_VOLUME";
    public static final String ACTION_PLAY_SOUND_LONG = "ACTION_PLAY_SOUND_LONG";
    public static final String ACTION_PLAY_SOUND_SHORT = "ACTION_PLAY_SOUND_SHORT";
    public static final String ACTION_TTS_SPEAK = "ACTION_TTS_SPEAK";
    public static final String ACTION_SOUND_EFFECT = "ACTION_SOUND_EFFECT";
    public static final String ACTION_HAPTIC_FEEDBACK = "ACTION_HAPTIC_FEEDBACK";
    public static final String ACTION_SET_AUTO_SYNC = "ACTION_SET_AUTO_SYNC";
    public static final String ACTION_VIBRATE = "ACTION_VIBRATE";
    public static final String ACTION_SET_RINGER_MODE = "ACTION_SET_RINGER_MODE";
    public static final String ACTION_SET_SPEAKER_PHONE_ON = "ACTION_SET_SPEAKER_PHONE_ON";
    public static final String ACTION_SET_AIRPLANE_MODE = "ACTION_SET_AIRPLANE_MODE";
    public static final String ACTION_SET_DND = "ACTION_SET_DND";
    public static final String ACTION_TOAST_MESSAGE = "ACTION_TOAST_MESSAGE";
    public static final String ACTION_SHOW_NOTIFICATION = "ACTION_SHOW_NOTIFICATION";
    public static final String ACTION_EXPAND_NOTIFICATION_PANEL = "ACTION_EXPAND_NOTIFICATION_PANEL";
    public static final String ACTION_SET_WIFI = "ACTION_SET_WIFI";
    public static final String ACTION_TOGGLE_WIFI = "ACTION_TOGGLE_WIFI";
    public static final String ACTION_SET_BLUETOOTH = "ACTION_SET_BLUETOOTH";
    public static final String ACTION_OPEN_URL = "ACTION_OPEN_URL";
    public static final String ACTION_OPEN_APP = "ACTION_OPEN_APP";
    public static final String ACTION_SEND_SMS = "ACTION_SEND_SMS";
    public static final String ACTION_DELETE_FILE = "ACTION_DELETE_FILE";
    public static final String ACTION_MOVE_FILE = "ACTION_MOVE_FILE";
    public static final String ACTION_COPY_FILE = "ACTION_COPY_FILE";
    public static final String ACTION_FORCE_CLOSE_APP = "ACTION_FORCE_CLOSE_APP";
    public static final String ACTION_GO_HOME = "ACTION_GO_HOME";
    public static final String ACTION_REBOOT = "ACTION_REBOOT";
    public static final String ACTION_SHOW_VOICE_COMMAND = "ACTION_SHOW_VOICE_COMMAND";
    public static final String ACTION_SHOW_DIALER = "ACTION_SHOW_DIALER";
    public static final String ACTION_SHOW_SETTINGS = "ACTION_SHOW_SETTINGS";
    public static final String ACTION_SHOW_SETTINGS_LOCATION = "ACTION_SHOW_SETTINGS_LOCATION";
    public static final String ACTION_SHOW_SETTINGS_LOCALE = "ACTION_SHOW_SETTINGS_LOCALE";
    public static final String ACTION_SHOW_SETTINGS_BLUETOOTH = "ACTION_SHOW_SETTINGS_BLUETOOTH";
    public static final String ACTION_SHOW_SETTINGS_SECURITY = "ACTION_SHOW_SETTINGS_SECURITY";
    public static final String ACTION_SHOW_COMPOSE_EMAIL_UI = "ACTION_SHOW_COMPOSE_EMAIL_UI";
    public static final String ACTION_WAIT = "ACTION_WAIT";
    public static final String ACTION_CUSTOM_INTENT = "ACTION_CUSTOM_INTENT";
    public static final String ACTION_SET_WALLPAPER = "ACTION_SET_WALLPAPER";
    public static final String ACTION_NETMON_PRO_ON = "ACTION_NETMONPRO_ON";
    public static final String ACTION_NETMON_PRO_OFF = "ACTION_NETMONPRO_OFF";
    public static final String ACTION_REJECT_CALL = "ACTION_REJECT_CALL";

    /**
     * Group codes passed to Util.getActionGroupText and stored in AdvanceSelectData.group. They
     * are identifiers, not display positions: getGroupStringList lists them in its own order, for
     * example GROUP_CALL (15) comes fifth.
     */
    public static final int GROUP_SCREEN = 0;
    public static final int GROUP_RINGTONE = 1;
    public static final int GROUP_VOLUME = 2;
    public static final int GROUP_SOUND = 3;
    public static final int GROUP_FEEDBACK = 4;
    public static final int GROUP_SYNC = 5;
    public static final int GROUP_MESSAGE = 6;
    public static final int GROUP_NETWORK = 7;
    public static final int GROUP_VIBRATE = 8;
    public static final int GROUP_OPEN = 9;
    public static final int GROUP_SEND_MESSAGE = 10;
    public static final int GROUP_SETTINGS = 11;
    public static final int GROUP_ROOT = 12;
    public static final int GROUP_OTHER = 13;
    public static final int GROUP_IMAGE = 14;
    public static final int GROUP_CALL = 15;

    /**
     * Read only by getActionPermission: while false, that method reports that ACTION_SEND_SMS
     * needs no permission, while getActionPermission4PermissionActivity still returns SEND_SMS.
     */
    public static boolean ENABLE_SMS = false;

    // instance variables
    public String name = "";
    /**
     * Main parameter as text, parsed on demand by getValueBoolean, getIntValue and the string
     * getters. Examples of its encoding: "60" for a timeout, "50" for a percent, "true" for a
     * switch, a phone number for SMS.
     */
    public String value = "";
    /**
     * Defaults to true on construction; nothing in the methods here reads or changes it.
     */
    public boolean bEnable = true;
    public boolean bLongShow = false;
    public String notificationTitle = "";
    public String notificationMessage = "";
    public int notificationIcon = 0;
    public boolean bNotificationHeadsUp = false;

    // input type
    public String value2 = "";
    /**
     * Starts as INPUT_TYPE_NUM until prepareAction or assignType sets it from name.
     */
    public int inputType = INPUT_TYPE_NUM;

    /**
     * Leaves name empty and inputType NUM; call prepareAction before the instance is shown or run.
     */
    public Action() {
    }

    /**
     * Builds display labels for the groups in a fixed order that differs from the numeric group
     * codes, so a position in this list must not be used as a group code. Fifteen labels are
     * always added; the root group label is appended last, and only when Util.isRooted() reports
     * true, giving sixteen.
     */
    public static ArrayList<String> getGroupStringList(Context context) {
        ArrayList<String> items = new ArrayList<String>();

        items.add(Util.getActionGroupText(context, GROUP_SCREEN));
        items.add(Util.getActionGroupText(context, GROUP_RINGTONE));
        items.add(Util.getActionGroupText(context, GROUP_VOLUME));
        items.add(Util.getActionGroupText(context, GROUP_SOUND));
        items.add(Util.getActionGroupText(context, GROUP_CALL));
        items.add(Util.getActionGroupText(context, GROUP_MESSAGE));
        items.add(Util.getActionGroupText(context, GROUP_IMAGE));
        items.add(Util.getActionGroupText(context, GROUP_NETWORK));
        items.add(Util.getActionGroupText(context, GROUP_VIBRATE));
        items.add(Util.getActionGroupText(context, GROUP_OPEN));
        items.add(Util.getActionGroupText(context, GROUP_SYNC));
        items.add(Util.getActionGroupText(context, GROUP_SEND_MESSAGE));
        items.add(Util.getActionGroupText(context, GROUP_SETTINGS));
        items.add(Util.getActionGroupText(context, GROUP_FEEDBACK));
        items.add(Util.getActionGroupText(context, GROUP_OTHER));

        // if root
        if (Util.isRooted()) {
            items.add(Util.getActionGroupText(context, GROUP_ROOT));
        }

        return items;
    }

    /**
     * Produces one selection row per offered action, each tagged with its group code and group
     * label, in insertion order. Two entries depend on the device: ACTION_SET_DND is added only
     * when Util.IsAndroid6OrLater() is true, and the three root actions only when Util.isRooted()
     * is true. Every row's code is an action name ready for prepareAction.
     */
    public static ArrayList<AdvanceSelectData> getAvailableActionList(Context context) {
        ArrayList<AdvanceSelectData> items = new ArrayList<AdvanceSelectData>();

        // screen
        items.add(createSelectData(context, Action.ACTION_SCREEN_TIMEOUT, GROUP_SCREEN));
        items.add(createSelectData(context, Action.ACTION_SCREEN_BRIGHTNESS, GROUP_SCREEN));
        items.add(createSelectData(context, Action.ACTION_SCREEN_AUTO_BRIGHTNESS, GROUP_SCREEN));
        items.add(createSelectData(context, Action.ACTION_SCREEN_KEEP_AWAKE, GROUP_SCREEN));
        items.add(createSelectData(context, Action.ACTION_SCREEN_WAKEUP, GROUP_SCREEN));
        items.add(createSelectData(context, Action.ACTION_SET_ACCEL_ROTATION_ON, GROUP_SCREEN));

        // ringtone
        items.add(createSelectData(context, Action.ACTION_SET_RINGTONE_PHONE, GROUP_RINGTONE));
        items.add(createSelectData(context, Action.ACTION_SET_RINGTONE_ALARM, GROUP_RINGTONE));
        items.add(createSelectData(context, Action.ACTION_SET_RINGTONE_NOTIFICATION, GROUP_RINGTONE));
        items.add(createSelectData(context, Action.ACTION_SET_RINGER_MODE, GROUP_RINGTONE));
        // Do-not-disturb control is offered only on Android 6 or later.
        if (Util.IsAndroid6OrLater()) {
            items.add(createSelectData(context, Action.ACTION_SET_DND, GROUP_RINGTONE));
        }

        // image
        items.add(createSelectData(context, Action.ACTION_SET_WALLPAPER, GROUP_IMAGE));

        // call
        items.add(createSelectData(context, Action.ACTION_SET_SPEAKER_PHONE_ON, GROUP_CALL));

        // volume
        items.add(createSelectData(context, Action.ACTION_RINGTONE_VOLUME, GROUP_VOLUME));
        items.add(createSelectData(context, Action.ACTION_MUSIC_VOLUME, GROUP_VOLUME));
        items.add(createSelectData(context, Action.ACTION_ALARM_VOLUME, GROUP_VOLUME));

        // sound
        items.add(createSelectData(context, Action.ACTION_PLAY_SOUND_LONG, GROUP_SOUND));
        items.add(createSelectData(context, Action.ACTION_PLAY_SOUND_SHORT, GROUP_SOUND));
        items.add(createSelectData(context, Action.ACTION_TTS_SPEAK, GROUP_SOUND));

        // Sound effect and haptic feedback rows sit under GROUP_FEEDBACK, not GROUP_SOUND, though
        // they follow the sound entries.
        items.add(createSelectData(context, Action.ACTION_SOUND_EFFECT, GROUP_FEEDBACK));
        items.add(createSelectData(context, Action.ACTION_HAPTIC_FEEDBACK, GROUP_FEEDBACK));

        items.add(createSelectData(context, Action.ACTION_SET_AUTO_SYNC, GROUP_SYNC));

        // message
        items.add(createSelectData(context, Action.ACTION_TOAST_MESSAGE, GROUP_MESSAGE));
        items.add(createSelectData(context, Action.ACTION_SHOW_NOTIFICATION, GROUP_MESSAGE));
        items.add(createSelectData(context, Action.ACTION_EXPAND_NOTIFICATION_PANEL, GROUP_MESSAGE));

        // network
        items.add(createSelectData(context, Action.ACTION_SET_WIFI, GROUP_NETWORK));
        items.add(createSelectData(context, Action.ACTION_TOGGLE_WIFI, GROUP_NETWORK));
        items.add(createSelectData(context, Action.ACTION_SET_BLUETOOTH, GROUP_NETWORK));

        // vibrate
        items.add(createSelectData(context, Action.ACTION_VIBRATE, GROUP_VIBRATE));

        // send message
        items.add(createSelectData(context, Action.ACTION_SEND_SMS, GROUP_SEND_MESSAGE));

        // open
        items.add(createSelectData(context, Action.ACTION_OPEN_URL, GROUP_OPEN));
        items.add(createSelectData(context, Action.ACTION_OPEN_APP, GROUP_OPEN));
        items.add(createSelectData(context, Action.ACTION_GO_HOME, GROUP_OPEN));
        items.add(createSelectData(context, Action.ACTION_SHOW_COMPOSE_EMAIL_UI, GROUP_OPEN));

        // settings
        items.add(createSelectData(context, Action.ACTION_SHOW_VOICE_COMMAND, GROUP_SETTINGS));
        items.add(createSelectData(context, Action.ACTION_SHOW_DIALER, GROUP_SETTINGS));
        items.add(createSelectData(context, Action.ACTION_SHOW_SETTINGS, GROUP_SETTINGS));
        items.add(createSelectData(context, Action.ACTION_SHOW_SETTINGS_LOCATION, GROUP_SETTINGS));
        items.add(createSelectData(context, Action.ACTION_SHOW_SETTINGS_BLUETOOTH, GROUP_SETTINGS));
        items.add(createSelectData(context, Action.ACTION_SHOW_SETTINGS_SECURITY, GROUP_SETTINGS));
        items.add(createSelectData(context, Action.ACTION_SHOW_SETTINGS_LOCALE, GROUP_SETTINGS));

        // ROOT
        if (Util.isRooted()) {
            items.add(createSelectData(context, Action.ACTION_SET_AIRPLANE_MODE, GROUP_ROOT));
            items.add(createSelectData(context, Action.ACTION_FORCE_CLOSE_APP, GROUP_ROOT));
            items.add(createSelectData(context, Action.ACTION_REBOOT, GROUP_ROOT));
        }


        items.add(createSelectData(context, Action.ACTION_WAIT, GROUP_OTHER));


        return items;
    }

    /**
     * code holds the action name string, which later becomes Action.name through prepareAction.
     */
    private static AdvanceSelectData createSelectData(Context context, String action, int actionGroup) {
        // text and groupText are both resolved from the context at build time, so the rows carry
        // labels in the current locale.
        AdvanceSelectData selectData = new AdvanceSelectData();
        selectData.code = action;
        selectData.text = Util.getActionText(context, action);
        selectData.group = actionGroup;
        selectData.groupText = Util.getActionGroupText(context, actionGroup);
        return selectData;
    }

    /**
     * Order matters: name is set first, then defaults are optionally written, then assignType runs
     * last, so its inputType overrides whatever setDefaultValues chose. With setDefaultValues
     * false, the existing value and value2 are kept and only name and inputType change. Example:
     * ACTION_WAIT with defaults gets value "1", and inputType ends as INPUT_TYPE_NONE because
     * assignType runs after the NUM set by the defaults.
     */
    public void prepareAction(String act, boolean setDefaultValues) {
        this.name = act;
        setDefaultValues(act, setDefaultValues);
        assignType(act);
    }

    // assign the input type of the action
    public void assignType(String act) {
        // Maps each known name to its input type through an equals chain; an unmatched name leaves
        // inputType as it was. act must be non-null, since act.equals is called on it.
        if (act.equals(ACTION_SCREEN_TIMEOUT)) {
            inputType = INPUT_TYPE_NUM;
        } else if (act.equals(ACTION_SCREEN_BRIGHTNESS)) {
            inputType = INPUT_TYPE_PERCENT;
        } else if (act.equals(ACTION_SCREEN_AUTO_BRIGHTNESS)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_SCREEN_KEEP_AWAKE)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_SCREEN_WAKEUP)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SET_ACCEL_ROTATION_ON)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_SCREEN_OFF_DEVICE_ADMIN)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SET_RINGTONE_PHONE)) {
            inputType = INPUT_TYPE_PHONE_RINGTONE;
        } else if (act.equals(ACTION_SET_RINGTONE_ALARM)) {
            inputType = INPUT_TYPE_ALERT_RINGTONE;
        } else if (act.equals(ACTION_SET_RINGTONE_NOTIFICATION)) {
            inputType = INPUT_TYPE_NOTIFICATION_RINGTONE;
        } else if (act.equals(ACTION_RINGTONE_VOLUME)) {
            inputType = INPUT_TYPE_PERCENT;
        } else if (act.equals(ACTION_MUSIC_VOLUME)) {
            inputType = INPUT_TYPE_PERCENT;
        } else if (act.equals(ACTION_ALARM_VOLUME)) {
            inputType = INPUT_TYPE_PERCENT;
        } else if (act.equals(ACTION_PLAY_SOUND_LONG)) {
            // Here the long sound maps to the phone ringtone type and the short one to the
            // notification type; because prepareAction calls this method last, these are the types
            // that remain after defaults are applied.
            inputType = INPUT_TYPE_PHONE_RINGTONE;
        } else if (act.equals(ACTION_PLAY_SOUND_SHORT)) {
            inputType = INPUT_TYPE_NOTIFICATION_RINGTONE;
        } else if (act.equals(ACTION_TTS_SPEAK)) {
            inputType = INPUT_TYPE_TTS;
        } else if (act.equals(ACTION_SOUND_EFFECT)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_HAPTIC_FEEDBACK)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_SET_AUTO_SYNC)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_SET_RINGER_MODE)) {
            inputType = INPUT_TYPE_SPECIAL_SET;
        } else if (act.equals(ACTION_SET_SPEAKER_PHONE_ON)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SET_AIRPLANE_MODE)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_SET_DND)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_TOAST_MESSAGE)) {
            inputType = INPUT_TYPE_TOAST_MESSAGE;
        } else if (act.equals(ACTION_SHOW_NOTIFICATION)) {
            inputType = INPUT_TYPE_NOTIFICATION_MESSAGE;
        } else if (act.equals(ACTION_EXPAND_NOTIFICATION_PANEL)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SET_WIFI)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_TOGGLE_WIFI)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SET_BLUETOOTH)) {
            inputType = INPUT_TYPE_BOOLEAN;
        } else if (act.equals(ACTION_VIBRATE)) {
            inputType = INPUT_TYPE_FP;
        } else if (act.equals(ACTION_OPEN_URL)) {
            inputType = INPUT_TYPE_STRING;
        } else if (act.equals(ACTION_DELETE_FILE)) {
            inputType = INPUT_TYPE_STRING;
        } else if (act.equals(ACTION_MOVE_FILE)) {
            inputType = INPUT_TYPE_STRING2;
        } else if (act.equals(ACTION_COPY_FILE)) {
            inputType = INPUT_TYPE_STRING2;
        } else if (act.equals(ACTION_OPEN_APP)) {
            inputType = INPUT_TYPE_APPS;
        } else if (act.equals(ACTION_SEND_SMS)) {
            inputType = INPUT_TYPE_STRING2;
        } else if (act.equals(ACTION_FORCE_CLOSE_APP)) {
            inputType = INPUT_TYPE_APPS;
        } else if (act.equals(ACTION_GO_HOME)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_REBOOT)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_VOICE_COMMAND)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_DIALER)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS_LOCATION)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS_LOCALE)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS_BLUETOOTH)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS_SECURITY)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_COMPOSE_EMAIL_UI)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_WAIT)) {
            // ACTION_WAIT is NONE here, so its summary text comes only from the ACTION_WAIT
            // post-processing in getActionValueDesc.
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_CUSTOM_INTENT)) {
            inputType = INPUT_TYPE_CUSTOM_INTENT;
        } else if (act.equals(ACTION_SET_WALLPAPER)) {
            inputType = INPUT_TYPE_IMAGE;
        }
        else if (act.equals(Action.ACTION_REJECT_CALL)) {
            inputType = INPUT_TYPE_NONE;
        }
    }

    /**
     * Writes starting parameters for a newly chosen action and returns at once when the flag is
     * false. Not every branch touches value: toast, notification and the no-parameter screens
     * leave value unchanged, and value2 is cleared only for the two-string actions. The inputType
     * set here is provisional, since prepareAction calls assignType afterwards.
     */
    private void setDefaultValues(String act, boolean setDefaultValues) {
        if (false == setDefaultValues) {
            return;
        }

        if (act.equals(ACTION_SCREEN_TIMEOUT)) {
            inputType = INPUT_TYPE_NUM;
            // Timeout default is "60"; getActionValueDesc appends the seconds unit to this value
            // for display.
            value = "60";
        } else if (act.equals(ACTION_SCREEN_BRIGHTNESS)) {
            inputType = INPUT_TYPE_PERCENT;
            value = "50";
        } else if (act.equals(ACTION_SCREEN_AUTO_BRIGHTNESS)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_SCREEN_KEEP_AWAKE)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_SCREEN_WAKEUP)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SET_ACCEL_ROTATION_ON)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_SCREEN_OFF_DEVICE_ADMIN)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SET_RINGTONE_PHONE)) {
            inputType = INPUT_TYPE_PHONE_RINGTONE;
            value = "";
        } else if (act.equals(ACTION_SET_RINGTONE_ALARM)) {
            inputType = INPUT_TYPE_ALERT_RINGTONE;
            value = "";
        } else if (act.equals(ACTION_SET_RINGTONE_NOTIFICATION)) {
            inputType = INPUT_TYPE_NOTIFICATION_RINGTONE;
            value = "";
        } else if (act.equals(ACTION_RINGTONE_VOLUME)) {
            inputType = INPUT_TYPE_PERCENT;
            value = "100";
        } else if (act.equals(ACTION_MUSIC_VOLUME)) {
            inputType = INPUT_TYPE_PERCENT;
            value = "100";
        } else if (act.equals(ACTION_ALARM_VOLUME)) {
            inputType = INPUT_TYPE_PERCENT;
            value = "100";
        } else if (act.equals(ACTION_PLAY_SOUND_LONG)) {
            // These provisional ringtone types for the two play-sound actions are the reverse of
            // what assignType sets next, so the pair ends as phone ringtone for long and
            // notification for short.
            inputType = INPUT_TYPE_NOTIFICATION_RINGTONE;
            value = "";
        } else if (act.equals(ACTION_PLAY_SOUND_SHORT)) {
            inputType = INPUT_TYPE_PHONE_RINGTONE;
            value = "";
        } else if (act.equals(ACTION_TTS_SPEAK)) {
            inputType = INPUT_TYPE_TTS;
            value = "";
        } else if (act.equals(ACTION_SOUND_EFFECT)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_HAPTIC_FEEDBACK)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_SET_AUTO_SYNC)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_SET_RINGER_MODE)) {
            inputType = INPUT_TYPE_SPECIAL_SET;
            value = "";
        } else if (act.equals(ACTION_SET_SPEAKER_PHONE_ON)) {
            inputType = INPUT_TYPE_NONE;
            value = "";
        } else if (act.equals(ACTION_SET_AIRPLANE_MODE)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_SET_DND)) {
            inputType = INPUT_TYPE_BOOLEAN;
            // Do-not-disturb starts as "false", unlike the other switches here, which default to
            // "true".
            value = "false";
        } else if (act.equals(ACTION_TOAST_MESSAGE)) {
            inputType = INPUT_TYPE_TOAST_MESSAGE;
        } else if (act.equals(ACTION_SHOW_NOTIFICATION)) {
            inputType = INPUT_TYPE_NOTIFICATION_MESSAGE;
        } else if (act.equals(ACTION_EXPAND_NOTIFICATION_PANEL)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SET_WIFI)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_TOGGLE_WIFI)) {
            inputType = INPUT_TYPE_NONE;
            // Toggle Wi-Fi gets "true" even though its type is NONE and doAction passes only the
            // context to toggleWifi, so this value is never consulted by the calls shown.
            value = "true";
        } else if (act.equals(ACTION_SET_BLUETOOTH)) {
            inputType = INPUT_TYPE_BOOLEAN;
            value = "true";
        } else if (act.equals(ACTION_VIBRATE)) {
            inputType = INPUT_TYPE_FP;
            // Vibration default "0.5" is shown with the seconds unit by getActionValueDesc.
            value = "0.5";
        } else if (act.equals(ACTION_OPEN_URL)) {
            inputType = INPUT_TYPE_STRING;
            // The URL default is only the scheme prefix, leaving the user to complete the address.
            value = "http://";
        } else if (act.equals(ACTION_DELETE_FILE)) {
            inputType = INPUT_TYPE_STRING;
            value = "";
        } else if (act.equals(ACTION_MOVE_FILE)) {
            inputType = INPUT_TYPE_STRING2;
            value = "";
            value2 = "";
        } else if (act.equals(ACTION_COPY_FILE)) {
            inputType = INPUT_TYPE_STRING2;
            value = "";
            value2 = "";
        } else if (act.equals(ACTION_OPEN_APP)) {
            inputType = INPUT_TYPE_APPS;
            value = "";
        } else if (act.equals(ACTION_SEND_SMS)) {
            // SMS uses the two-string type: value holds the number checked in getActionValueDesc
            // and value2 the second text field.
            inputType = INPUT_TYPE_STRING2;
            value = "";
            value2 = "";
        } else if (act.equals(ACTION_FORCE_CLOSE_APP)) {
            inputType = INPUT_TYPE_APPS;
            value = "";
        } else if (act.equals(ACTION_GO_HOME)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_REBOOT)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_VOICE_COMMAND)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_DIALER)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS_LOCATION)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS_LOCALE)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS_BLUETOOTH)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_SETTINGS_SECURITY)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_SHOW_COMPOSE_EMAIL_UI)) {
            inputType = INPUT_TYPE_NONE;
        } else if (act.equals(ACTION_WAIT)) {
            inputType = INPUT_TYPE_NUM;
            // Wait defaults to "1", the same figure getActionValueDesc shows when value is empty
            // or non-numeric.
            value = "1";
        } else if (act.equals(ACTION_CUSTOM_INTENT)) {
            inputType = INPUT_TYPE_CUSTOM_INTENT;
            value = "";
        } else if (act.equals(ACTION_SET_WALLPAPER)) {
            inputType = INPUT_TYPE_IMAGE;
            value = "";
        }
        else if (act.equals(Action.ACTION_REJECT_CALL)) {
            inputType = INPUT_TYPE_NONE;
        }
    }

    /**
     * Builds the one-line summary for an action in two passes. The switch on inputType sets a base
     * text, starting from the raw value; then name-based post-processing may replace it entirely.
     * Example: ACTION_SCREEN_BRIGHTNESS with value "50" and type PERCENT yields "50" followed by
     * BGService.percentText, and no post-step applies. Some texts carry the BGService HTML error
     * prefix and postfix, so the caller's view must render HTML.
     */
    public static String getActionValueDesc(Context context, Action action) {
        String actionValueDesc = action.value;

        switch (action.inputType) {
            case Action.INPUT_TYPE_NONE:
                // Parameterless actions show a fixed direct-action label; actions such as
                // ACTION_WAIT and ACTION_REJECT_CALL overwrite it further down.
                actionValueDesc = BGService.directActionText;
                break;
            case Action.INPUT_TYPE_APPS:
                if (action.name.equals(Action.ACTION_OPEN_APP)) {
                    // For ACTION_OPEN_APP, an empty value or the literal "music_player_pk" counts
                    // as no app chosen and produces the HTML error text; other values are resolved
                    // to an app label through Util.getAppName with BGService.unknownText as the
                    // alternative text.
                    if (action.value.equals("music_player_pk") || action.value.equals("")) {
                        actionValueDesc = BGService.HTMLErrorPrefix + context.getString(R.string.app_not_defined) + BGService.HTMLPostfix;
                    } else {
                        actionValueDesc = Util.getPrependedText(Util.getAppName(context, action.getStringValue()), "", BGService.unknownText);
                    }
                } else {
                    // Other app-typed actions, such as force close, skip the not-defined check and
                    // go straight to the app-name lookup on the trimmed value.
                    actionValueDesc = Util.getPrependedText(Util.getAppName(context, action.getStringValue()), "", BGService.unknownText);
                }
                break;
            case Action.INPUT_TYPE_BOOLEAN:
                actionValueDesc = Util.getActionBooleanValue(context, action.value);
                break;
            case Action.INPUT_TYPE_PHONE_RINGTONE:
            case Action.INPUT_TYPE_ALERT_RINGTONE:
            case Action.INPUT_TYPE_NOTIFICATION_RINGTONE:
                // A null value is replaced on the passed action itself, so this summary call also
                // normalizes the object for later equals calls.
                if (action.value == null) {
                    action.value = "";
                }
                if (action.value.equals("")) {
                    actionValueDesc = context.getString(R.string.unknown);
                } else {
                    actionValueDesc = Util.getRingtoneTitle(context, action.value);
                }
                break;
            case Action.INPUT_TYPE_PERCENT:
                actionValueDesc += BGService.percentText;
                break;
            case Action.INPUT_TYPE_SPECIAL_SET:
                if (action.name.equals(Action.ACTION_SET_RINGER_MODE)) {
                    // Ringer mode value "0", "1" or "2" picks the matching entry of
                    // Util.types_ringer_mode; any other text, including empty, falls back to entry
                    // 0. Example: "2" shows types_ringer_mode[2], "7" shows types_ringer_mode[0].
                    if (action.value.equals("0")) {
                        actionValueDesc = Util.types_ringer_mode[0];
                    } else if (action.value.equals("1")) {
                        actionValueDesc = Util.types_ringer_mode[1];
                    } else if (action.value.equals("2")) {
                        actionValueDesc = Util.types_ringer_mode[2];
                    } else {
                        actionValueDesc = Util.types_ringer_mode[0];
                    }
                }
                break;
            // Plain string actions keep the raw value as their summary unless a name-based step
            // below rewrites it.
            case Action.INPUT_TYPE_STRING:
                break;
            case Action.INPUT_TYPE_NOTIFICATION_MESSAGE:
                actionValueDesc = Util.getPrependedText(action.value, "", BGService.unknownText);
                break;
            case Action.INPUT_TYPE_TOAST_MESSAGE:
                actionValueDesc = Util.getPrependedText(action.value, "", BGService.unknownText);
                break;
            case Action.INPUT_TYPE_STRING2:
                // Two-string actions need both parts: if either value or value2 is empty the
                // summary is unknownText, otherwise the from_x_to_y resource is formatted with
                // value then value2.
                if (action.value.equals("") || action.value2.equals("")) {
                    actionValueDesc = BGService.unknownText;
                } else {
                    actionValueDesc = context.getString(R.string.from_x_to_y, action.value, action.value2);
                }
                break;
            case Action.INPUT_TYPE_TTS:
                actionValueDesc = Util.getPrependedText(action.value, "", BGService.unknownText);
                break;
            default:
                break;
        }

        // post process for some action
        if (action.name.equals(Action.ACTION_SCREEN_TIMEOUT)) {
            actionValueDesc = Util.getAppendedText(action.value, context.getString(R.string.second), BGService.unknownText);
        }
        if (action.name.equals(Action.ACTION_VIBRATE)) {
            actionValueDesc = Util.getAppendedText(action.value, context.getString(R.string.second), BGService.unknownText);
        }
        if (action.name.equals(Action.ACTION_DELETE_FILE)) {
            actionValueDesc = Util.getPrependedText(action.value, context.getString(R.string.file) + BGService.sepText, BGService.unknownText);
        }
        if (action.name.equals(Action.ACTION_SEND_SMS)) {
            // An SMS with no number, or with the ten-zero literal, shows an HTML error; otherwise
            // the number is shown after the send_to label and separator.
            if (action.value.equals("") || action.value.equals("0000000000")) {
                actionValueDesc = BGService.HTMLErrorPrefix + context.getString(R.string.sms_number_not_entered) + BGService.HTMLPostfix;
            } else {
                actionValueDesc = Util.getPrependedText(action.value, context.getString(R.string.send_to) + BGService.sepText + " ", BGService.unknownText);
            }
        }
        if (action.name.equals(Action.ACTION_SET_WALLPAPER)) {
            actionValueDesc = Util.getPrependedText(action.value, "", BGService.unknownText);
        }
        if (action.name.equals(Action.ACTION_WAIT)) {
            // The stored value is shown in seconds, as doAction waits: "7" is displayed as 7 plus
            // the second unit, while empty or non-numeric text shows 1.
            if (action.value == null || action.value.equals("") || !Util.isNumeric(action.value)) {
                // Checking for empty and non-numeric first keeps Integer.parseInt from being
                // reached with input it cannot parse.
                actionValueDesc = "1" + context.getString(R.string.second);
            } else {
                // Parsing and re-printing drops formatting such as leading zeros, so "007" is
                // shown as 7.
                int seconds = Integer.parseInt(action.value);
                actionValueDesc = seconds + context.getString(R.string.second);
            }
        }
        if (action.name.equals(Action.ACTION_CUSTOM_INTENT)) {
            // Custom intents always show this fixed literal regardless of value.
            actionValueDesc = "CUSTOM INTENT";
        }
        if (action.name.equals(Action.ACTION_REJECT_CALL)) {
            actionValueDesc = context.getString(R.string.action_reject_call);
        }

        return actionValueDesc;
    }

    // Return permission name if needed
    // Return empty "" if no permission needed
    public String getActionPermission() {
        // Maps the action to the runtime permission it needs, or "" when none. ACTION_SET_DND
        // returns the app-defined marker "set_dnd_permission" rather than an Android permission
        // name, so callers must treat that string specially. SEND_SMS yields its permission only
        // while ENABLE_SMS is true.
        String permission = "";
        if (name.equals(Action.ACTION_SEND_SMS)) {
            if (ENABLE_SMS) {
                permission = "android.permission.SEND_SMS";
            } else {
                permission = "";
            }
        } else if (name.equals(Action.ACTION_SET_WALLPAPER)) {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        } else if (name.equals(Action.ACTION_PLAY_SOUND_LONG)) {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        } else if (name.equals(Action.ACTION_PLAY_SOUND_SHORT)) {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        } else if (name.equals(Action.ACTION_SET_SPEAKER_PHONE_ON)) {
            permission = "android.permission.READ_PHONE_STATE";
        } else if (name.equals(Action.ACTION_SET_DND)) {
            permission = "set_dnd_permission";
        } else {
            permission = "";
        }

        return permission;
    }

    // Return permission name that should display in pop up permission dialog
    public String getActionPermission4PermissionActivity() {
        // Unlike getActionPermission, every name gets a non-empty answer: the four listed cases
        // map to their specific permissions, SEND_SMS ignores ENABLE_SMS, and all other names,
        // including ACTION_SET_DND, fall back to WRITE_SETTINGS.
        String permission = "";
        if (name.equals(Action.ACTION_SEND_SMS)) {
            permission = "android.permission.SEND_SMS";
        } else if (name.equals(Action.ACTION_SET_WALLPAPER)) {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        } else if (name.equals(Action.ACTION_PLAY_SOUND_LONG)) {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        } else if (name.equals(Action.ACTION_PLAY_SOUND_SHORT)) {
            permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        } else if (name.equals(Action.ACTION_SET_SPEAKER_PHONE_ON)) {
            permission = "android.permission.READ_PHONE_STATE";
        } else {
            permission = "android.permission.WRITE_SETTINGS";
        }

        return permission;
    }

    /**
     * Runs the action by dispatching on name to ActionExecuter or Util helpers, passing this so
     * they can read value and value2 through the getters. If Util.getContext yields null nothing
     * runs. A name that matches no branch returns without any effect, as do names such as
     * ACTION_CUSTOM_INTENT or ACTION_REJECT_CALL that have no branch here.
     */
    public void doAction(Context context) {
        Context appContext = Util.getContext(context);
        if (null == appContext) {
            return;
        }
        // device
        if (name.equals(ACTION_SCREEN_TIMEOUT)) {
            ActionExecuter.setScreenTimeout(appContext, this);
        } else if (name.equals(ACTION_SCREEN_BRIGHTNESS)) {
            ActionExecuter.setScreenBrightness(appContext, this);
        } else if (name.equals(ACTION_SCREEN_AUTO_BRIGHTNESS)) {
            ActionExecuter.setScreenBrightnessAuto(appContext, this);
        } else if (name.equals(ACTION_SCREEN_KEEP_AWAKE)) {
            ActionExecuter.setScreenKeepAwake(appContext, this);
        } else if (name.equals(ACTION_SCREEN_WAKEUP)) {
            ActionExecuter.setScreenWakeup(appContext, this);
        } else if (name.equals(ACTION_SET_ACCEL_ROTATION_ON)) {
            ActionExecuter.setAutoOrientation(appContext, this);
        }

        // ringtone
        else if (name.equals(ACTION_SET_RINGTONE_PHONE)) {
            ActionExecuter.setRingtonePhone(appContext, this);
        } else if (name.equals(ACTION_SET_RINGTONE_ALARM)) {
            ActionExecuter.setRingtoneAlarm(appContext, this);
        } else if (name.equals(ACTION_SET_RINGTONE_NOTIFICATION)) {
            ActionExecuter.setRingtoneNotification(appContext, this);
        }

        // volume
        else if (name.equals(ACTION_RINGTONE_VOLUME)) {
            // One ringtone-volume action sets both the ringtone and the notification streams from
            // the same value.
            ActionExecuter.setVolumeRingtone(appContext, this);
            ActionExecuter.setVolumeNotification(appContext, this);
        } else if (name.equals(ACTION_MUSIC_VOLUME)) {
            // The music-volume action is routed to setVolumeSystem.
            ActionExecuter.setVolumeSystem(appContext, this);
        } else if (name.equals(ACTION_ALARM_VOLUME)) {
            ActionExecuter.setVolumeAlarm(appContext, this);
        }

        // sound
        else if (name.equals(ACTION_PLAY_SOUND_LONG)) {
            // Long sounds are played directly with fixed flags, while short sounds go through the
            // variant that decides for itself whether a notification is needed.
            ActionExecuter.playSound(appContext, this, true, false);
        } else if (name.equals(ACTION_PLAY_SOUND_SHORT)) {
            ActionExecuter.playSoundAutoDetermineNotificationRequired(appContext, this, true);
        } else if (name.equals(ACTION_TTS_SPEAK)) {
            ActionExecuter.speakIt(appContext, this);
        }

        // sound effect & haptic feedback
        else if (name.equals(ACTION_SOUND_EFFECT)) {
            ActionExecuter.setSoundEffectOnOff(appContext, this);
        } else if (name.equals(ACTION_HAPTIC_FEEDBACK)) {
            ActionExecuter.setHapaticFeedbackOnOff(appContext, this);
        }

        // sync
        else if (name.equals(ACTION_SET_AUTO_SYNC)) {
            ActionExecuter.setAutoSyncOnOff(appContext, this);
        }

        // ringer mode
        else if (name.equals(ACTION_SET_RINGER_MODE)) {
            ActionExecuter.setRingerMode(appContext, this);
        }

        // speaker phone
        else if (name.equals(ACTION_SET_SPEAKER_PHONE_ON)) {
            ActionExecuter.setSpeakerPhone(appContext, this);
        }

        // other
        else if (name.equals(ACTION_SET_AIRPLANE_MODE)) {
            ActionExecuter.setAirplaneMode(appContext, this);
        } else if (name.equals(ACTION_SET_DND)) {
            ActionExecuter.setDNDMode(appContext, this);
        } else if (name.equals(ACTION_TOAST_MESSAGE)) {
            ActionExecuter.showToastMessage(appContext, this);
        } else if (name.equals(ACTION_SHOW_NOTIFICATION)) {
            ActionExecuter.showNotification(appContext, this);
        } else if (name.equals(ACTION_EXPAND_NOTIFICATION_PANEL)) {
            ActionExecuter.showNotificationPanel(appContext, this);
        } else if (name.equals(ACTION_SET_WIFI)) {
            ActionExecuter.setWifiOnOff(appContext, this);
        } else if (name.equals(ACTION_TOGGLE_WIFI)) {
            // Toggle Wi-Fi passes only the context, so its stored value does not affect the
            // result.
            ActionExecuter.toggleWifi(appContext);
        } else if (name.equals(ACTION_SET_BLUETOOTH)) {
            // Bluetooth is the only executor call here that receives no context, only the action.
            ActionExecuter.setBluetoothOnOff(this);
        } else if (name.equals(ACTION_VIBRATE)) {
            ActionExecuter.vibrate(appContext, this);
        } else if (name.equals(ACTION_OPEN_URL)) {
            ActionExecuter.openUrl(appContext, this);
        } else if (name.equals(ACTION_OPEN_APP)) {
            ActionExecuter.openApp(appContext, this);
        } else if (name.equals(Action.ACTION_SEND_SMS)) {
            ActionExecuter.sendSms(appContext, this);
        } else if (name.equals(Action.ACTION_FORCE_CLOSE_APP)) {
            ActionExecuter.closeAppRoot(appContext, this);
        } else if (name.equals(Action.ACTION_GO_HOME)) {
            Util.goHome(appContext);
        } else if (name.equals(Action.ACTION_REBOOT)) {
            ActionExecuter.rebootRoot(appContext);
        } else if (name.equals(Action.ACTION_SHOW_VOICE_COMMAND)) {
            Util.showVoiceCommand(appContext);
        } else if (name.equals(Action.ACTION_SHOW_DIALER)) {
            Util.showDialer(appContext);
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS)) {
            Util.showSettings(appContext);
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS_LOCATION)) {
            Util.showLocationSettings(appContext);
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS_LOCALE)) {
            Util.showLocaleSettings(appContext);
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS_BLUETOOTH)) {
            Util.showBluetoothSetting(appContext);
        } else if (name.equals(Action.ACTION_SHOW_SETTINGS_SECURITY)) {
            Util.showSecuritySettings(appContext);
        } else if (name.equals(Action.ACTION_SHOW_COMPOSE_EMAIL_UI)) {
            Util.showComposeEmailUI(appContext);
        } else if (name.equals(Action.ACTION_WAIT)) {
            // The raw value string is passed through without trimming or variable substitution.
            Util.waitForNSecond(value);
        } else if (name.equals(Action.ACTION_SET_WALLPAPER)) {
            // The wallpaper value is passed untrimmed, unlike the getter-based calls.
            Util.setWallpaper(appContext, value);
        } else if (name.equals(Action.ACTION_NETMON_PRO_ON)) {
            // The NETMON_PRO actions ignore value; only the context is forwarded.
            ActionExecuter.netmonProOnRequest(appContext);
        } else if (name.equals(Action.ACTION_NETMON_PRO_OFF)) {
            ActionExecuter.netmonProOffRequest(appContext);
        }
    }

    public boolean getValueBoolean() {
        // Lowercases with Locale.US before trimming so that letter rules of the device locale
        // cannot change the comparison, and treats null as empty.
        String valueLC = (value == null ? "" : value).toLowerCase(Locale.US).trim();

        // return false
        if (valueLC.equals("") ||
                valueLC.equals("0") ||
                valueLC.equals("false") ||
                valueLC.equals("f") ||
                valueLC.equals("no") ||
                valueLC.equals("n")
                ) {
            return false;
        }

        // return true
        if (valueLC.equals("1") ||
                valueLC.equals("yes") ||
                valueLC.equals("y") ||
                valueLC.equals("true") ||
                valueLC.equals("t") ||
                valueLC.equals("ok")
                ) {
            return true;
        }

        // default return false
        return false;
    }

    public String getStringValue() {
        // Null is read as empty, and surrounding whitespace is removed; no variable substitution
        // is done here.
        return (value == null ? "" : value).trim();
    }

    /**
     * Returns the trimmed value with each supported user variable replaced by its current value.
     * The list is scanned only when the text contains "#". Replacements happen in list order, one
     * variable at a time, so text inserted for an earlier variable is still scanned for later
     * ones. On any exception the stored value is returned as it was, untrimmed and possibly null.
     */
    public String getStringValueWithVariable(Context context) {
        String value_bak = value;
        try {
            String value_new = "";
            if (value == null) {
                value_new = "";
            } else {
                value_new = value.trim();
            }

            // check variable
            if (value_new.contains("#")) {
                ArrayList<String> vars = UserVariables.getSupportedVariableList();
                for (int i = 0; i != vars.size(); i++) {
                    String varStr = vars.get(i);
                    if (value_new.contains(varStr)) {
                        String replacementStr = UserVariables.getValue(context, varStr);
                        // String.replace swaps every occurrence of the token at once, so repeated
                        // variables are all substituted.
                        value_new = value_new.replace(varStr, replacementStr);
                    }
                }
            }

            return value_new;
        } catch (Exception e) {
            e.printStackTrace();
            return value_bak;
        }
    }

    /**
     * Same substitution as getStringValueWithVariable, applied to value2, with the same fallback
     * to the raw value2 when an exception occurs.
     */
    public String getStringValueWithVariable2(Context context) {
        String value2_bak = value2;
        try {
            String value_new = "";
            if (value2 == null) {
                value_new = "";
            } else {
                value_new = value2.trim();
            }

            // check variable
            if (value_new.contains("#")) {
                ArrayList<String> vars = UserVariables.getSupportedVariableList();
                for (int i = 0; i != vars.size(); i++) {
                    String varStr = vars.get(i);
                    if (value_new.contains(varStr)) {
                        String replacementStr = UserVariables.getValue(context, varStr);
                        value_new = value_new.replace(varStr, replacementStr);
                    }
                }
            }

            return value_new;
        } catch (Exception e) {
            e.printStackTrace();
            return value2_bak;
        }
    }

    /**
     * Null is read as empty and whitespace trimmed, without variable substitution.
     */
    public String getStringValue2() {
        return (value2 == null ? "" : value2).trim();
    }

    /**
     * Returns value as an int, or 0 when it is null, empty or not accepted by Util.isNumeric. Any
     * parse exception is caught and also gives 0, so callers cannot tell a stored "0" from
     * unreadable input. Example: " 42 " becomes 42 and "abc" gives 0.
     */
    public int getIntValue() {
        try {
            String valueLC = (value == null ? "" : value).toLowerCase(Locale.US).trim();

            // process number
            if (Util.isNumeric(valueLC)) {
                return Integer.parseInt(valueLC);
            }

            // default return 0
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True only when name equals ACTION_SEND_SMS; ENABLE_SMS is not consulted here.
     */
    public boolean IsSendSMS() {
        if (name.equals(Action.ACTION_SEND_SMS)) {
            return true;
        } else {
            return false;
        }
    }

}
