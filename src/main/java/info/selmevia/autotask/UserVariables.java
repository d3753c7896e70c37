/*
 * Defines the placeholder names, each starting with "#", and resolves each one to current text.
 * getSupportedVariableList gives the order the names are offered in. getValue maps one name to a
 * string by reading the clock, battery, storage, network, SMS, location, telephony or package
 * state. Unknown names, lookups that throw, and several empty values all return the variable name
 * itself. getBestLastLocation chooses between the last GPS and network fixes for #last_location.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class UserVariables {

    public static String VARIABLE_TIME = "#time";
    public static String VARIABLE_DATE = "#date";
    public static String VARIABLE_WEEKDAY = "#weekday";
    public static String VARIABLE_WEEK_NO = "#week_no";
    public static String VARIABLE_AVAILABLE_RAM = "#ram";
    public static String VARIABLE_BATTERY_PERCENT = "#battery_percent";
    public static String VARIABLE_BATTERY_TEMPERATURE = "#battery_temp";
    public static String VARIABLE_STORAGE_USED_PERCENT = "#storage_used_percent";
    public static String VARIABLE_STORAGE_FREE_PERCENT = "#storage_free_percent";
    public static String VARIABLE_LAST_SMS_SENDER = "#last_sms_sender";
    public static String VARIABLE_LAST_SMS_MESSAGE = "#last_sms_message";
    public static String VARIABLE_IP = "#ip_address";
    public static String VARIABLE_WIFI_SSID = "#wifi_ssid";
    public static String VARIABLE_LAST_REPORT_LOCATION = "#last_location";
    public static String VARIABLE_OPERATOR = "#operator";
    public static String VARIABLE_UPTIME = "#uptime"; // Device on time
    public static String VARIABLE_INSTALL_APP_NUM = "#install_app_no"; // app installed number
    public static String VARIABLE_CELL_ID = "#cell_id";

    /**
     * Returns a new list on each call, with all 18 names in the fixed order that
     * UserVariableActivity displays.
     */
    public static ArrayList<String> getSupportedVariableList(){
        ArrayList<String> list = new ArrayList<String>();
        list.add(VARIABLE_TIME);
        list.add(VARIABLE_DATE);
        list.add(VARIABLE_WEEKDAY);
        list.add(VARIABLE_WEEK_NO);
        list.add(VARIABLE_AVAILABLE_RAM);
        list.add(VARIABLE_BATTERY_PERCENT);
        list.add(VARIABLE_BATTERY_TEMPERATURE);
        list.add(VARIABLE_STORAGE_USED_PERCENT);
        list.add(VARIABLE_STORAGE_FREE_PERCENT);
        list.add(VARIABLE_LAST_SMS_SENDER);
        list.add(VARIABLE_LAST_SMS_MESSAGE);
        list.add(VARIABLE_IP);
        list.add(VARIABLE_WIFI_SSID);
        list.add(VARIABLE_LAST_REPORT_LOCATION);

        list.add(VARIABLE_OPERATOR);
        list.add(VARIABLE_UPTIME);
        list.add(VARIABLE_INSTALL_APP_NUM);
        list.add(VARIABLE_CELL_ID);

        return list;
    }

    /**
     * Compares the name with equals against each constant in turn; a null name throws inside the
     * try, so the method returns null.
     */
    public static String getValue(Context context,String variableName){
        try{
            if(variableName.equals(UserVariables.VARIABLE_TIME)){
                // 12 or 24 hour
                long now = Calendar.getInstance().getTimeInMillis();
                return DateUtils.formatDateTime(context, now, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
            }
            else if(variableName.equals(UserVariables.VARIABLE_DATE)){
                long now = Calendar.getInstance().getTimeInMillis();
                return DateUtils.formatDateTime(context, now, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            else if(variableName.equals(UserVariables.VARIABLE_WEEKDAY)){
                Calendar cal = Calendar.getInstance();

                // The pattern "EEEE" gives the full weekday name in the default locale.
                SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");
                return simpleDateformat.format(cal.getTime());
            }
            else if(variableName.equals(UserVariables.VARIABLE_WEEK_NO)){
                // The week number follows the default locale's Calendar rules for week boundaries.
                int wn = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                return wn+"";
            }
            else if(variableName.equals(UserVariables.VARIABLE_AVAILABLE_RAM)){
                long v = Util.getAvailableRam(context);
                return Util.formatFileSize(v,2);
            }
            else if(variableName.equals(UserVariables.VARIABLE_BATTERY_PERCENT)){
                double v = Util.getBatteryLevel(context);
                // Rounds up to a whole percent: a level of 0.453 becomes 45.3, then 46.
                return (int)(Math.ceil(v*100))+"";
            }
            else if(variableName.equals(UserVariables.VARIABLE_BATTERY_TEMPERATURE)){
                int temp = Util.getBatteryTemp(context);
                String s = null;
                if(PrefsUtil.tempUnitIndex == 0){
                    s = temp + context.getString(R.string.degree) + "C";
                }
                else{

                    // Celsius to Fahrenheit: the product is truncated and 32 is added before the
                    // string concatenation, so 21 gives 37.8, then 37 + 32 = 69 followed by the
                    // degree sign and F.
                    float convert = temp * 1.8f;

                    s = (int)(convert) + 32 + context.getString(R.string.degree) + "F";
                }


                return s;
            }
            else if(variableName.equals(UserVariables.VARIABLE_LAST_SMS_SENDER)){
                // An empty sender returns the name itself; the message branch below works the same
                // way.
                if(SMSReceiver.lastSmsSender.equals("")){
                    return variableName;
                }
                else{
                    return SMSReceiver.lastSmsSender+"";
                }
            }
            else if(variableName.equals(UserVariables.VARIABLE_LAST_SMS_MESSAGE)){
                if(SMSReceiver.lastSmsMessage.equals("")){
                    return variableName;
                }
                else{
                    return SMSReceiver.lastSmsMessage+"";
                }
            }
            else if(variableName.equals(UserVariables.VARIABLE_IP)){

                StringBuilder sb = new StringBuilder();

                ArrayList<String> ipList = Util.getIPAddress(true);
                // Joins addresses with commas and strips the trailing comma below, so two
                // addresses a and b give "a,b".
                for(int i=0; i != ipList.size(); i++){
                    String ipAddr = ipList.get(i);
                    sb.append(ipAddr);
                    sb.append(",");
                }

                String ips = sb.toString();
                if(ips.endsWith(",")){
                    ips = ips.substring(0, ips.length()-1);
                }

                // With no address at all, the name is returned.
                if(ips.trim().equals("")){
                    return variableName;
                }

                return ips;
            }
            else if(variableName.equals(UserVariables.VARIABLE_WIFI_SSID)){

                String wifiSSID = Checker.getWifiSSIDName(context);
                if(wifiSSID.equals("")){
                    return variableName;
                }
                else{
                    return wifiSSID;
                }
            }
            else if(variableName.equals(UserVariables.VARIABLE_LAST_REPORT_LOCATION)){
                Location location = getBestLastLocation(context);
                if(location == null){
                    return variableName;
                }

                double lat = location.getLatitude();
                double lng = location.getLongitude();

                // The address lookup uses BGService.ctx, not the context argument.
                return FusedLocationHelper.getAddress(BGService.ctx,lat,lng);

            }
            else if(variableName.equals(UserVariables.VARIABLE_STORAGE_USED_PERCENT)){

                double free = Util.getExternalFreeDouble(context);
                double used = Util.getExternalUsedDouble(context);

                // Truncated percentage: 30 free and 70 used gives 70; if both are 0 the division
                // gives NaN and the int cast gives 0.
                double usedPercent = used / (free + used) * 100f;

                return (int)usedPercent+"";
            }
            else if(variableName.equals(UserVariables.VARIABLE_STORAGE_FREE_PERCENT)){

                double free = Util.getExternalFreeDouble(context);
                double used = Util.getExternalUsedDouble(context);

                double freePercent = free / (free + used) * 100f;

                return (int)freePercent+"";
            }
            else if(variableName.equals(UserVariables.VARIABLE_OPERATOR)){

                return Checker.getOperatorName(context);

            }
            else if(variableName.equals(UserVariables.VARIABLE_UPTIME)){

                long uptime = Util.getUptimeLong(context);

                // Formats as hours:minutes; 3,723,000 ms gives 1 hour and 62 - 60 = 2 minutes,
                // i.e. "01:02". Hours do not wrap at 24, so 26 hours shows "26".
                return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toHours(uptime),
                        TimeUnit.MILLISECONDS.toMinutes(uptime) - TimeUnit.HOURS.
                                toMinutes(TimeUnit.MILLISECONDS.toHours(uptime)));

            }
            else if(variableName.equals(UserVariables.VARIABLE_INSTALL_APP_NUM)){

                int num = Util.getNumInstalledApps(context);

                return num+"";

            }
            else if(variableName.equals(UserVariables.VARIABLE_CELL_ID)){

                // An unknown cell ID is shown as "Unknown".
                if(BGService.currentCID == KFPhoneStateListener.UNKNOWN_CELL_ID){
                    return "Unknown";

                }
                else{
                    return BGService.currentCID+"";
                }

            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }


        // Reached for any unmatched name and after a caught exception.
        return variableName;
    }

    // get location, which is within GPS update time and is the better one
    public static Location getBestLastLocation(Context context){

        // A null context returns null without querying either provider.
        if(context == null) return null;

        Location location = null;
        Location locationCurrent_gps = null;
        Location locationCurrent_network = null;

        // network provider
        locationCurrent_network =	ProximityHelper.getLastKnownNetworkLocation(context);
        // gps provider
        locationCurrent_gps = ProximityHelper.getLastKnownGPSLocation(context);


        // If one provider has no fix, the other's fix is returned even when old; with neither, the
        // result is null.
        if(locationCurrent_gps == null){
            return locationCurrent_network;
        }

        if(locationCurrent_network == null){
            return locationCurrent_gps;
        }

        // All available
        // update time in recent 5 min
        long timeDif = 300000;
        // A fix timed strictly before this cutoff counts as too old, so one exactly 300000 ms old
        // still counts as recent.
        long time_recent = System.currentTimeMillis() - timeDif;

        // Check time
        boolean timeTooOld_gps = (locationCurrent_gps.getTime() < time_recent)?true:false;
        boolean timeTooOld_network = (locationCurrent_network.getTime() < time_recent)?true:false;

        // A recent GPS fix wins over any network fix.
        if(timeTooOld_gps == false){
            // latest
            return locationCurrent_gps;
        }

        if(timeTooOld_network == false){
            // latest
            return locationCurrent_network;
        }

        // If here, timeTooOld_gps, timeTooOld_network == true;
        if(locationCurrent_gps.getAccuracy() < locationCurrent_network.getAccuracy()){
            // With both fixes old, the smaller accuracy radius wins and a tie goes to network; GPS
            // at 20 m against network at 500 m returns GPS.
            location = locationCurrent_gps;

        }
        else{
            location = locationCurrent_network;

        }

        return location;
    }

	
}
