/*
 * Static probes that read the current device and clock state on demand: battery, IP addresses, VPN
 * interface, mobile operator, Wi-Fi SSID, radios, volume, time of day, weekday, location, lock
 * screen and airplane mode. Most methods either return a raw value or compare the live value with
 * a reference string and return a boolean. No state is kept between calls, so each call queries
 * the system service again. Many methods answer false, 0 or "" when the context is null or a
 * caught exception occurs. detectLocation is the only asynchronous path: it registers a listener
 * that outlives the call.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Checker {
    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
     * battery intent without subscribing, so every public battery getter takes a fresh snapshot
     * through this method. It returns null only for a null context.
     */
    private static BatteryResult getBatteryResult(Context context){
        if (context != null) {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);

            // These extras are copied unchanged; temperature is in tenths of a degree Celsius, so
            // 312 means 31.2 °C, and any missing extra becomes -1.
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,-1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
            int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);

            // Integer division truncates the percentage: raw level 7 on scale 9 gives 700 / 9 =
            // 77.
            int level = (rawlevel * 100) / scale;

            BatteryResult br = new BatteryResult();
            br.batteryPercent = level;
            br.batteryTemperature = temp;
            br.batteryScale = scale;
            br.batteryRawLevel = rawlevel;
            br.batteryHealth = health;
            br.batteryStatus = status;
            br.batteryPlug = plug;

            return br;
        }
        return null;
    }
    /**
     * Returns the unscaled raw level extra from the snapshot, widened to float, and 0 for a null
     * context.
     */
    public static float getBatteryVoltage(Context context){
        if (context != null) {
            BatteryResult br =  getBatteryResult(context);
            if(br != null){
                return br.batteryRawLevel;
            }
        }

        return 0;
    }

    /**
     * The percentage is already an int, so the float result is always a whole number such as 77.0.
     */
    public static float getBatteryPct(Context context){
        if (context != null) {
            BatteryResult br =  getBatteryResult(context);
            if(br != null){
                return br.batteryPercent;
            }
        }

        return 0;
    }

    /**
     * Raw tenths of a degree, for example 312.0 for 31.2 °C; 0 for a null context.
     */
    public static float getBatteryTemp(Context context){
        if (context != null) {
            BatteryResult br =  getBatteryResult(context);
            if(br != null){
                return br.batteryTemperature;
            }
        }

        return 0;
    }

    /**
     * Returns a BatteryManager health constant, -1 when the extra is absent, or 0 for a null
     * context.
     */
    public static int getBatteryHealth(Context context){
        if (context != null) {
            BatteryResult br =  getBatteryResult(context);
            if(br != null){
                return br.batteryHealth;
            }
        }

        return 0;
    }

    /**
     * Returns a BatteryManager status constant, with the same -1 and 0 fallbacks as the health
     * getter.
     */
    public static int getBatteryStatus(Context context){
        if (context != null) {
            BatteryResult br =  getBatteryResult(context);
            if(br != null){
                return br.batteryStatus;
            }
        }

        return 0;
    }

    /**
     * Returns the EXTRA_PLUGGED value as reported, with -1 when absent and 0 for a null context.
     */
    public static int getBatteryPlug(Context context){
        if (context != null) {
            BatteryResult br =  getBatteryResult(context);
            if(br != null){
                return br.batteryPlug;
            }
        }

        return 0;
    }

    /**
     * Matches only on exact string equality against each address from Util.getIPAddress(true); any
     * exception is printed and the result is false.
     */
    public static boolean IsMatchIP(String refIp)
    {
        try {
            ArrayList<String> ip_list = Util.getIPAddress(true);
            for (int i = 0; i != ip_list.size(); i++) {
                if (ip_list.get(i).equals(refIp) == true) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Every address is followed by ", ", including the last, so two addresses give "a, b, " and an
     * empty list gives "". Exceptions are not caught here.
     */
    public static String getIPList()
    {
        ArrayList<String> ip_list = Util.getIPAddress(true);
        StringBuilder sb = new StringBuilder();
        for(int i=0; i!=ip_list.size(); i++){
            sb.append(ip_list.get(i));
            sb.append(", ");
        }
        return sb.toString();
    }


    /**
     * A VPN is reported only when an interface named exactly "tun0" exists; other interface names
     * do not count.
     */
    public static boolean IsVPNConnected(){
        try {
            ArrayList<String> interfaces = Util.getInterfaceNameList();
            if(interfaces.indexOf("tun0") > -1){
                return true;
            }
            else{
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Both names are lower-cased in Locale.US and trimmed, so " Carrier " matches "carrier". A
     * null refOn throws inside the try, which is caught, so the result is false.
     */
    public static boolean IsMatchOperatorName(Context context, String refOn){
        if (context != null) {
            try{
                TelephonyManager telephonyManager = (TelephonyManager) context.
                        getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    String opName = telephonyManager.getNetworkOperatorName();
                    if(opName != null){
                        if(opName.toLowerCase(Locale.US).trim().
                                equals(refOn.toLowerCase(Locale.US).trim())){
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Yields the network operator name, or "" when there is no context, no telephony service, a
     * null name or an exception.
     */
    public static String getOperatorName(Context context){
        String opName = "";
        if (context != null) {
            try{
                TelephonyManager telephonyManager = (TelephonyManager) context.
                        getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    opName = telephonyManager.getNetworkOperatorName();
                    if(opName != null){
                        return opName;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return "";
    }

    /**
     * Mixes data and messages in one String: callers get either the normalized SSID or a localized
     * hint. Permission is checked before the location service, so a missing permission with
     * location off yields the combined message. When Wi-Fi is on but not connected, the result is
     * "".
     */
    public static String getWifiSSIDName(Context context) {

        if (context != null) {
            boolean IsLocationEnabled = Util.IsLocationEnabled(context);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                return (IsLocationEnabled ? context.getString(R.string.please_grant_location_permission) : context.getString(R.string.please_grant_location_permission_and_enable_location_service));
            }
            else {
                if(IsLocationEnabled == false){
                    return context.getString(R.string.please_enable_location_service);
                }
                else{
                    WifiManager wam = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String ssid = "";
                    if (wam.isWifiEnabled()) {
                        WifiInfo connectionInfo = wam.getConnectionInfo();
                        if (connectionInfo != null) {
                            NetworkInfo.DetailedState connectionStatus = WifiInfo
                                    .getDetailedStateOf(connectionInfo.getSupplicantState());

                            // OBTAINING_IPADDR is treated as connected, so an SSID is returned
                            // while DHCP is still running.
                            if (connectionStatus == NetworkInfo.DetailedState.CONNECTED ||
                                    connectionStatus == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                                if (connectionInfo != null) {
                                    // get current router Name in wifi
                                    ssid = connectionInfo.getSSID();
                                    // Quotes are stripped and the name lower-cased and trimmed, so
                                    // "\"Home Net\"" becomes "home net".
                                    return ssid.replace("\"", "").toLowerCase(Locale.US).trim();
                                }
                            }
                        }
                    }
                    else {
                        // Dashes mark the disabled state so it reads as a status rather than a
                        // network name.
                        return "-" + context.getString(R.string.wifi_disabled) + "-";
                    }
                }
            }
        }

        return "";
    }

    /**
     * Both sides get the same quote stripping, lower-casing and trimming, so "\"Office\"" matches
     * "office". Unlike getWifiSSIDName, no permission or location-service check is made first.
     */
    public static boolean IsMatchWifiSSIDName(Context context, String refName)
    {
        if (context != null) {

            WifiManager wam = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wam.isWifiEnabled()) {

                WifiInfo connectionInfo = wam.getConnectionInfo();
                if (connectionInfo != null) {
                    NetworkInfo.DetailedState connectionStatus = WifiInfo
                            .getDetailedStateOf(connectionInfo.getSupplicantState());

                    // As in getWifiSSIDName, a link still obtaining an IP address counts as
                    // connected for matching.
                    if (connectionStatus == NetworkInfo.DetailedState.CONNECTED ||
                            connectionStatus == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        if (connectionInfo != null) {
                            // get current router Name in wifi
                            String ssid = connectionInfo.getSSID();

                            if(ssid.replace("\"","").toLowerCase(Locale.US).trim().equals(
                                    refName.replace("\"","").toLowerCase(Locale.US).trim())){
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Delegates to Util after the null guard.
     */
    public static boolean IsWifiConnected(Context context){
        if (context != null) {
            return Util.IsWifiConnected(context);
        }

        return false;
    }

    /**
     * Delegates to Util after the null guard.
     */
    public static boolean IsMobileConnected(Context context){
        if (context != null) {
            return Util.IsMobileConnected(context);
        }
        return false;
    }

    /**
     * The context is used only for the null guard; the default adapter is global. A device without
     * Bluetooth yields false.
     */
    public static boolean IsBlueToothEnabled(Context context){
        if (context != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null)
                return false;
            else if (bluetoothAdapter.isEnabled())
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * A device without an NFC adapter yields false.
     */
    public static boolean IsNFCEnabled(Context context){
        if (context != null) {

            NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = manager.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                return true;
            }
            else{
                return false;
            }

        }

        return false;
    }

    /**
     * Any exception from the provider query is printed and treated as disabled.
     */
    public static boolean IsGPSEnabled(Context context){
        if (context != null) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return gps_enabled;
        }

        return false;
    }

    /**
     * Day of the month, from 1 to 31, in the default time zone.
     */
    public static int getDayOfMonth(){
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
    /**
     * Calendar numbering: 1 is Sunday through 7 for Saturday. IsMatchWeekday compares against the
     * same numbering.
     */
    public static int getWeekday(){
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }
    /**
     * Calendar.MONTH counts from 0, so January becomes 1 here.
     */
    public static int getMonthOneBased(){
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }
    /**
     * Float division avoids integer truncation before scaling; the final cast truncates, so 5 of 7
     * gives 71.
     */
    public static int getSystemVolumePct(Context context){
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return (int)((((float)audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)) * 100));
        }

        return 0;
    }

    /**
     * refTime must be "H:mm" in 24-hour form; a parse failure or missing colon is caught and
     * yields false, as does an unknown op. Seconds are ignored, so "=" holds for the whole minute.
     * ">" and "<" compare the hour first and the minute only on a tie, and both are strict: at
     * 14:05, ">" with "14:00" is true, but ">" with "14:05" is false.
     */
    public static boolean IsTimeCompareOK(String op, String refTime){
        try {
            Calendar cal_now = Calendar.getInstance();
            int curHour, curMinute;

            curHour = cal_now.get(Calendar.HOUR_OF_DAY);
            curMinute = cal_now.get(Calendar.MINUTE);

            String[] refTimeStrArrs = refTime.split(":");
            int refHour = Integer.parseInt(refTimeStrArrs[0]);
            int refMinute = Integer.parseInt(refTimeStrArrs[1]);

            if(op.equals("=") == true){
                if(curHour == refHour && curMinute == refMinute){
                    return true;
                }
                else{
                    return false;
                }
            }
            else if(op.equals(BGService.notEqual) == true){
                if(curHour != refHour || curMinute != refMinute) {
                    return true;
                }
                else{
                    return false;
                }
            }
            else if(op.equals(">")){
                // Ordering is within a single day, so "<" with "00:30" is never true after half
                // past midnight.
                if(curHour > refHour){
                    return true;
                }
                else if(curHour < refHour){
                    return false;
                }
                else{
                    if(curMinute > refMinute){
                        return true;
                    }
                    else if(curMinute < refMinute){
                        return false;
                    }
                    else{
                        // equal
                        return false;
                    }
                }
            }
            else if(op.equals("<")){
                if(curHour < refHour){
                    return true;
                }
                else if(curHour > refHour){
                    return false;
                }
                else{
                    if(curMinute < refMinute){
                        return true;
                    }
                    else if(curMinute > refMinute){
                        return false;
                    }
                    else{
                        // equal
                        return false;
                    }
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        return false;
    }

    /**
     * refWeekday is a numeric string in Calendar.DAY_OF_WEEK numbering, so "2" matches a Monday.
     * An empty string yields false, and a null or non-numeric value is caught and also yields
     * false.
     */
    public static boolean IsMatchWeekday(String refWeekday) {
        int currentWeekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        try {
            if (refWeekday.equals("") == false) {
                if(Integer.parseInt(refWeekday) == currentWeekday){
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Requests live location updates only when fine or coarse permission is held and either GPS
     * location is enabled or Wi-Fi is connected. Otherwise it returns without registering
     * anything. The listener only logs the coordinates and removes itself after the first non-null
     * fix.
     */
    @SuppressLint("MissingPermission")
    public static void detectLocation(Context context){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = Util.IsLocationServiceGpsEnabled(context);
        boolean wifiEnabled = Util.IsWifiConnected(context);
        if(gpsEnabled == false && wifiEnabled == false){
            return;
        }

        // The listener captures the context and the manager so it can unregister itself from
        // inside the callback.
        LocationListener ll = new LocationListener() {

            @Override
            public void onLocationChanged(Location loc) {
                Log.i("autotask", "onLocationChanged. loc: " + loc);

                if(loc != null){
                    Log.i("autotask", "onLocationChanged. latitude: " + loc.getLatitude() + " , longtitude: " + loc.getLongitude());

                    // removeUpdates is guarded by the same permission check because permission can
                    // change between registration and the callback.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }

                    // a single fix is enough
                    locationManager.removeUpdates(this);
                }
                else{

                    // A null location keeps the listener registered and shows a short toast
                    // instead.
                    Toast.makeText(context, "Your current location is temporarily unavailable.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }
        };

        // Provider choice: GPS alone uses GPS_PROVIDER and Wi-Fi alone uses NETWORK_PROVIDER. When
        // both are available, the second block picks GPS if it has a last known fix, and the
        // network provider otherwise.
        String provider = "";
        if(gpsEnabled){
            if(wifiEnabled == false){
                Location locGps = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                provider = LocationManager.GPS_PROVIDER;
            }
        }
        else{
            if(wifiEnabled == true){
                Location locIp = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                provider = LocationManager.NETWORK_PROVIDER;
            }
        }

        if(gpsEnabled){
            if(wifiEnabled == true){
                Location locGps = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(locGps == null){
                    Location locIp = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    provider = LocationManager.NETWORK_PROVIDER;
                }
                else{
                    provider = LocationManager.GPS_PROVIDER;
                }
            }
        }

        // The provider stays empty only when neither branch above chose one.
        if(TextUtils.isEmpty(provider) == false){
            // Updates arrive at most every 60000 ms and only after moving at least 100 m.
            locationManager.requestLocationUpdates(provider,
                    60000, 100, ll);
        }
    }

    /**
     * distanceTo works in meters; the comparison is strict, so a point exactly 100 m away is
     * outside a 100 m radius.
     */
    public static boolean IsLocationInCircleRadius(Location loc1, Location loc2, float radiusInMeter) {
        float distanceInMeters = loc1.distanceTo(loc2);
        return (distanceInMeters < radiusInMeter);
    }

    /**
     * Reports locked when the keyguard restricts input, meaning the lock screen is showing.
     */
    public static boolean IsDeviceLocked(Context context){
        if (context != null) {
            KeyguardManager kgMgr =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isDeviceLocked = kgMgr.inKeyguardRestrictedInputMode();
            if(isDeviceLocked){
                return true;
            }
        }

        return false;
    }

    public static boolean IsAirplaneModeEnabled(Context context){
        if (context != null) {
            // Before API 17 the setting is read through Settings.System, and from then on through
            // Settings.Global, using the same key name. Any nonzero value means on, and a missing
            // value defaults to 0, or off.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
                if (Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                    return true;
                }
            }
            else{
                if (Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
