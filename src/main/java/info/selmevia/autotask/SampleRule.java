/*
 * Builds the catalog of ready-made rules and turns a chosen one into rule XML. Each rule is a code
 * with a localized name and description. getAvailableSampleRule creates one entry per code
 * constant through createRule. getSampleRuleXml opens the asset file named after the entry's code,
 * reads it whole and passes the text to expandResourceWords. That step swaps placeholder words for
 * localized strings, default sound URIs, a fresh event id or an installed package name, so one
 * asset yields XML fitted to the device and language.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SampleRule {
    //for geofence
    public final static String SAMPLE_RULE_ENTER_LOCATION = "SAMPLE_RULE_ENTER_LOCATION";
    public final static String SAMPLE_RULE_EXIT_LOCATION = "SAMPLE_RULE_EXIT_LOCATION";
    public final static String SAMPLE_RULE_WIFI_LOCATION = "SAMPLE_RULE_WIFI_LOCATION";

    //for headset
    public final static String SAMPLE_RULE_HEADSET_PLUG = "SAMPLE_RULE_HEADSET_PLUG";

    public final static String SAMPLE_RULE_SCHEDULE_OPEN_URL = "SAMPLE_RULE_SCHEDULE_OPEN_URL";

    public final static String SAMPLE_RULE_STOP_WIFI = "SAMPLE_RULE_STOP_WIFI";
    public final static String SAMPLE_RULE_START_WIFI = "SAMPLE_RULE_START_WIFI";

    public final static String SAMPLE_RULE_UNPLUG_REPORT_POWER = "SAMPLE_RULE_UNPLUG_REPORT_POWER";
    public final static String SAMPLE_RULE_SCHEDULE_REPORT_TIME = "SAMPLE_RULE_SCHEDULE_REPORT_TIME";

    public final static String SAMPLE_RULE_INSTALL_APP_SHOW_STORAGE = "SAMPLE_RULE_INSTALL_APP_SHOW_STORAGE";
    public final static String SAMPLE_RULE_CHARGING_COMPLETE = "SAMPLE_RULE_CHARGING_COMPLETE";
    public final static String SAMPLE_RULE_UNPLUG_NOTIFICATION = "SAMPLE_RULE_UNPLUG_NOTIFICATION";

    public final static String SAMPLE_RULE_OUTGOING_CALL_SPEAKERPHONE = "SAMPLE_RULE_OUTGOING_CALL_SPEAKERPHONE";

    public final static String SAMPLE_RULE_LOW_POWER_SMS = "SAMPLE_RULE_LOW_POWER_SMS";
    public final static String SAMPLE_RULE_SCREEN_OFF_VIBRATION = "SAMPLE_RULE_SCREEN_OFF_VIBRATION";
    public final static String SAMPLE_RULE_SCREEN_OFF_PLAYSOUND = "SAMPLE_RULE_SCREEN_OFF_PLAYSOUND";
    public final static String SAMPLE_RULE_SCREEN_ON_NOTIFICATION = "SAMPLE_RULE_SCREEN_ON_NOTIFICATION";

    /**
     * code selects the asset file, so changing a constant's value means renaming its asset. name
     * and desc hold strings already resolved, not resource ids.
     */
    public String code = "", name = "", desc = "";

    /**
     * A null context yields an empty list. Otherwise all seventeen codes are added in a fixed
     * order, each resolved against the context's current resources.
     */
    public static ArrayList<SampleRule> getAvailableSampleRule(Context ctx){
        ArrayList<SampleRule> rules = new ArrayList<>();
        if(ctx!=null){
            SampleRule enter_location = createRule(ctx, SAMPLE_RULE_ENTER_LOCATION, R.string.sample_rule_enter_location, R.string.sample_rule_enter_location_desc);
            rules.add(enter_location);

            SampleRule exit_location = createRule(ctx, SAMPLE_RULE_EXIT_LOCATION, R.string.sample_rule_exit_location, R.string.sample_rule_exit_location_desc);
            rules.add(exit_location);

            SampleRule wifi_location = createRule(ctx, SAMPLE_RULE_WIFI_LOCATION, R.string.sample_rule_wifi_location, R.string.sample_rule_wifi_location_desc);
            rules.add(wifi_location);

            SampleRule headset_plug = createRule(ctx, SAMPLE_RULE_HEADSET_PLUG, R.string.sample_rule_headset_plug, R.string.sample_rule_headset_plug_desc);
            rules.add(headset_plug);

            SampleRule schedule_open_url = createRule(ctx, SAMPLE_RULE_SCHEDULE_OPEN_URL, R.string.sample_rule_open_url, R.string.sample_rule_open_url_desc);
            rules.add(schedule_open_url);

            SampleRule stop_wifi = createRule(ctx, SAMPLE_RULE_STOP_WIFI, R.string.sample_rule_stop_wifi, R.string.sample_rule_stop_wifi_desc);
            rules.add(stop_wifi);

            SampleRule start_wifi = createRule(ctx, SAMPLE_RULE_START_WIFI, R.string.sample_rule_start_wifi, R.string.sample_rule_start_wifi_desc);
            rules.add(start_wifi);

            SampleRule unplug_report_power = createRule(ctx, SAMPLE_RULE_UNPLUG_REPORT_POWER, R.string.sample_rule_unplug_report_power, R.string.sample_rule_unplug_report_power_desc);
            rules.add(unplug_report_power);

            SampleRule report_time = createRule(ctx, SAMPLE_RULE_SCHEDULE_REPORT_TIME, R.string.sample_rule_schedule_report_time, R.string.sample_rule_schedule_report_time_desc);
            rules.add(report_time);

            SampleRule install_app_report_storage = createRule(ctx, SAMPLE_RULE_INSTALL_APP_SHOW_STORAGE, R.string.sample_rule_install_app_show_storage, R.string.sample_rule_install_app_show_storage_desc);
            rules.add(install_app_report_storage);

            SampleRule charging_complete = createRule(ctx, SAMPLE_RULE_CHARGING_COMPLETE, R.string.sample_rule_charging_complete, R.string.sample_rule_charging_complete_desc);
            rules.add(charging_complete);

            SampleRule unplug_notification = createRule(ctx, SAMPLE_RULE_UNPLUG_NOTIFICATION, R.string.sample_rule_unplug_notification, R.string.sample_rule_unplug_notification_desc);
            rules.add(unplug_notification);

            SampleRule outgoing_call_speakerphone = createRule(ctx, SAMPLE_RULE_OUTGOING_CALL_SPEAKERPHONE, R.string.sample_rule_outgoing_call_speakerphone, R.string.sample_rule_outgoing_call_speakerphone_desc);
            rules.add(outgoing_call_speakerphone);

            SampleRule sample_rule_low_power_sms = createRule(ctx, SAMPLE_RULE_LOW_POWER_SMS, R.string.sample_rule_low_power_sms, R.string.sample_rule_low_power_sms_desc);
            rules.add(sample_rule_low_power_sms);

            SampleRule sample_rule_screen_vibration = createRule(ctx, SAMPLE_RULE_SCREEN_OFF_VIBRATION, R.string.screen_off_vibration, R.string.screen_off_vibration_desc);
            rules.add(sample_rule_screen_vibration);

            SampleRule sample_rule_screen_off_playsound = createRule(ctx, SAMPLE_RULE_SCREEN_OFF_PLAYSOUND, R.string.screen_off_playsound, R.string.screen_off_playsound_desc);
            rules.add(sample_rule_screen_off_playsound);

            SampleRule sample_rule_screen_on_notification = createRule(ctx, SAMPLE_RULE_SCREEN_ON_NOTIFICATION, R.string.screen_on_notification, R.string.screen_on_notification_desc);
            rules.add(sample_rule_screen_on_notification);

        }
        return rules;
    }

    /**
     * Resolves both resource ids at once, so the strings reflect the language at call time and do
     * not follow a later change.
     */
    private static SampleRule createRule(Context ctx, String code, int nameId, int descId){
        SampleRule rule = new SampleRule();
        rule.code = code;
        rule.name = ctx.getString(nameId);
        rule.desc = ctx.getString(descId);
        return rule;
    }

    public String getSampleRuleXml(Context ctx){
        String res = "";

        if(ctx!=null){
            AssetManager am = ctx.getAssets();
            InputStream is = null;
            try {
                is = am.open(code.trim()+".xml");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    // Copies one byte at a time until read returns -1 at end of stream. If a read
                    // fails, whatever was copied so far is still expanded below.
                    int b = is.read();
                    while (b != -1) {
                        byteArrayOutputStream.write(b);
                        b = is.read();
                    }
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // toString decodes the collected bytes with the platform default charset, so
                // non-ASCII text in the asset depends on that charset matching the file's
                // encoding.
                res = expandResourceWords(ctx, byteArrayOutputStream.toString());
            } catch (IOException e) {
                e.printStackTrace();
                res = "";
            }
        }
        return res;
    }

    /**
     * Plain substring replacement, applied in the order below, and each one replaces every
     * occurrence. A placeholder also matches inside a longer word: screen_on would be rewritten
     * within screen_on_x. An empty input is returned unchanged.
     */
    private String expandResourceWords(Context ctx, String input){
        String res = input;

        if(!res.equals("")){
            if(res.contains("enter_location")){
                res = res.replace("enter_location", ctx.getString(R.string.rule_word_enter_location));
            }

            if(res.contains("exit_location")){
                res = res.replace("exit_location", ctx.getString(R.string.rule_word_exit_location));
            }

            if(res.contains("random_event_id")){
                // One id is generated for the whole text, so every random_event_id occurrence gets
                // the same value.
                res = res.replace("random_event_id", Event.generateId()+"");
            }

            if(res.contains("default_notification_sound")){
                // The default notification and alarm sound URIs are inserted as their string form.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                res = res.replace("default_notification_sound", uri.toString());
            }

            if(res.contains("default_alarm_sound")){
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                res = res.replace("default_alarm_sound", uri.toString());
            }

            if(res.contains("wifi_location")){
                res = res.replace("wifi_location", ctx.getString(R.string.rule_word_wifi_location));
            }

            if(res.contains("music_player_pk")){
                ArrayList<String> pks = new ArrayList<>();
                pks.add("com.google.android.music");
                pks.add("com.google.android.youtube");
                pks.add("com.sds.android.ttpod");

                // Takes the first installed package in list order. If none is installed, the
                // placeholder stays in the text.
                for(int i=0; i!=pks.size();i++){
                    String pk = pks.get(i);
                    if(Util.IsAppInstalled(ctx, pk)){
                        res = res.replace("music_player_pk", pk);
                        break;
                    }
                }
            }

            if(res.contains("wifi_disabled")){
                res = res.replace("wifi_disabled", ctx.getString(R.string.rule_word_wifi_disabled));
            }

            if(res.contains("wifi_enabled")){
                res = res.replace("wifi_enabled", ctx.getString(R.string.rule_word_wifi_enabled));
            }

            if(res.contains("battery_level")){
                res = res.replace("battery_level", ctx.getString(R.string.rule_word_battery_level));
            }

            if(res.contains("time_is")){
                // time_is is removed outright, leaving nothing in its place.
                res = res.replace("time_is", "");
            }

            if(res.contains("report_storage")){
                res = res.replace("report_storage", ctx.getString(R.string.report_storage));
            }

            if(res.contains("charging_complete")){
                res = res.replace("charging_complete", ctx.getString(R.string.charging_complete));
            }

            if(res.contains("speakerphone_on")){
                res = res.replace("speakerphone_on", ctx.getString(R.string.speakerphone_on));
            }

            if(res.contains("screen_on")){
                res = res.replace("screen_on", ctx.getString(R.string.screen_on));
            }
        }
        return res;
    }
}
