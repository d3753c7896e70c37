/*
 * Holds one trigger definition: eventName selects the kind of trigger, and the remaining public
 * fields carry the settings some kinds read, namely an hour and minute with weekday flags, a phone
 * number list, btDeviceName, placeUUID and a period. Instance methods compare eventName with fixed
 * strings to classify it, render the schedule and period as display text, test today's weekday
 * against the flags, pick a runtime permission and match an incoming number. The static methods
 * build the pickable event list and the group headings, resolving text through Util with a
 * Context. Codes ending in "#OFF" are distinct entries from their base names.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class Event implements Cloneable{
    
    /**
     * Zero until a caller assigns one, for instance from generateId.
     */
    public int id = 0;
    public int timeSchedule_hour = 0;
    public int timeSchedule_minute = 0;
    public long repeatType = 86400000L;
    /**
     * When all seven flags are false, IsEveryDay reports true, so an empty selection means every
     * day, not never.
     */
    public boolean bTimeSchedule_Sunday = false;
    public boolean bTimeSchedule_Monday = false;
    public boolean bTimeSchedule_Tuesday = false;
    public boolean bTimeSchedule_Wednesday = false;
    public boolean bTimeSchedule_Thursday = false;
    public boolean bTimeSchedule_Friday = false;
    public boolean bTimeSchedule_Saturday = false;
    /**
     * Empty matches any number in IsPhoneNumberMatch; several numbers may be joined with commas.
     */
    public String phoneNumber = "";
    public String btDeviceName = "";
    public String placeUUID = "";
    /**
     * Both -1 and 0 make getPeriodicTimeString return "-"; other values are looked up as text in a
     * resource array.
     */
    public int periodicMinuteNum = -1;
    public boolean bEnable = true;
    /**
     * Starts null; IsRepetitiveEvent, IsTimeScheduleEvent, IsIncomingSMSEvent and most branches of
     * getEventPermission call equals on it and throw a NullPointerException until it is set.
     */
    public String eventName;
    
    /**
     * Example: only bTimeSchedule_Monday set leaves b true through Sunday, turns it false at
     * Monday, and it stays false, so the result is false.
     */
    public boolean IsEveryDay(){
        boolean b = true;
        b = b && (!bTimeSchedule_Sunday);
        b = b && (!bTimeSchedule_Monday);
        b = b && (!bTimeSchedule_Tuesday);
        b = b && (!bTimeSchedule_Wednesday);
        b = b && (!bTimeSchedule_Thursday);
        b = b && (!bTimeSchedule_Friday);
        b = b && (!bTimeSchedule_Saturday);
        
        return b;
    }
    
    /**
     * Returns "" for a null context. Otherwise it starts from Util.showTime for the hour and
     * minute and, when at least one weekday is chosen, appends the chosen short day names in
     * Sunday-to-Saturday order inside parentheses.
     */
    public String getFormatDateTime(Context context){
        String result = "";
        if (context != null){
            
            result = Util.showTime(timeSchedule_hour, timeSchedule_minute);
            
            try{
                StringBuilder builder = new StringBuilder();
                boolean bEveryday = IsEveryDay();
                if (bEveryday){
                    // No weekday chosen: the bare time is returned with no day list.
                    return result;
                }else{
                    if (bTimeSchedule_Sunday){
                        builder.append(context.getString(R.string.sunday_short));
                        builder.append(", ");
                    }
    
                    if (bTimeSchedule_Monday){
                        builder.append(context.getString(R.string.monday_short));
                        builder.append(", ");
                    }
    
                    if (bTimeSchedule_Tuesday){
                        builder.append(context.getString(R.string.tuesday_short));
                        builder.append(", ");
                    }
    
                    if (bTimeSchedule_Wednesday){
                        builder.append(context.getString(R.string.wednesday_short));
                        builder.append(", ");
                    }
                    
                    if (bTimeSchedule_Thursday){
                        builder.append(context.getString(R.string.thursday_short));
                        builder.append(", ");
                    }

                    if (bTimeSchedule_Friday){
                        builder.append(context.getString(R.string.friday_short));
                        builder.append(", ");
                    }

                    if (bTimeSchedule_Saturday){
                        builder.append(context.getString(R.string.saturday_short));
                        builder.append(", ");
                    }
                    
                    // Example with Sunday and Friday chosen and short names S and F: builder holds
                    // "S, F, ", trim gives "S, F,", the next step drops the comma, and once the
                    // parentheses are added the result reads "time (S, F)".
                    String days = builder.toString().trim();
                    
                    if (days.endsWith(",")){
                        days = days.substring(0, days.length() - 1);
                    }
                    if (days.endsWith("(")){
                        days = "";
                    }

                    days = days + ")";
                    
                    // The format supplies the opening parenthesis, and days already ends with the
                    // closing one.
                    result = String.format("%s (%s", result, days);
                }
            }catch(Exception e){
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    /**
     * Maps periodicMinuteNum to display text by finding its index in R.array.periodicValueArray
     * and reading the same index of R.array.periodicTextArray, so the two arrays must stay
     * parallel. A null context, or a value of 0 or -1, gives "-".
     */
    public String getPeriodicTimeString(Context context){
        String r = "-";
        
        if (context != null){
            Resources res = context.getResources();
            String[] valueArray = res.getStringArray(R.array.periodicValueArray);
            String[] textArray = res.getStringArray(R.array.periodicTextArray);
            
            if (periodicMinuteNum != 0 && periodicMinuteNum != -1){
                int num = 0;
                
                try{
                    String wanted = "" + periodicMinuteNum;
                    // The loop never breaks, so with duplicate values the last matching index
                    // wins; with no match num stays 0 and the first text entry is shown. Example:
                    // 15 against values "5", "15", "30" gives index 1.
                    for (int i = 0; i != valueArray.length; i++){
                        String currentValue = valueArray[i];
                        currentValue = currentValue.trim();
                        wanted = wanted.trim();
                        
                        if (currentValue.equals(wanted)){
                            num = i;
                        }
                    }
                }
                catch (Exception e){
                    num = 0;
                }
                
                
                // Read outside the try, so a text array shorter than the matched index throws
                // ArrayIndexOutOfBoundsException to the caller.
                r = textArray[num];
            }
        }
        
        
        return r;
    }
    
    /**
     * Only EVENT_TIMED_SCHEDULE events can return true. With no weekday flag set any day passes;
     * otherwise the flag for today's Calendar.DAY_OF_WEEK, taken in the default time zone, must be
     * set.
     */
    public boolean IsInTimeRangeWeekday(){
        boolean bTimeOK = false;
        if (IsTimeScheduleEvent()){
            if (IsEveryDay()){
                bTimeOK = true;
            }else{
                Calendar currentC = Calendar.getInstance();
                int currentWeekday = currentC.get(Calendar.DAY_OF_WEEK);

                switch(currentWeekday){
                case Calendar.SUNDAY:
                    if (bTimeSchedule_Sunday){
                        bTimeOK = true;
                    }
                    break;
                case Calendar.MONDAY:
                    if (bTimeSchedule_Monday){
                        bTimeOK = true;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (bTimeSchedule_Tuesday){
                        bTimeOK = true;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (bTimeSchedule_Wednesday){
                        bTimeOK = true;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (bTimeSchedule_Thursday){
                        bTimeOK = true;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (bTimeSchedule_Friday){
                        bTimeOK = true;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (bTimeSchedule_Saturday){
                        bTimeOK = true;
                    }
                    break;
                }
            }
        }

        return bTimeOK; //check weekday only, not the time range
    }
    
    public boolean IsRepetitiveEvent(){
        return eventName.equals("EVENT_REPETITIVE_TASK");
    }
    
    public boolean IsTimeScheduleEvent(){
        return eventName.equals("EVENT_TIMED_SCHEDULE");
    }
    
    public boolean IsIncomingSMSEvent(){
        return eventName.equals("android.provider.Telephony.SMS_RECEIVED");
    }
    
    /**
     * The result lies between 0 and Integer.MAX_VALUE - 1, never negative, and uniqueness is not
     * checked.
     */
    public static int generateId(){
        Random r = new Random();
        return r.nextInt(Integer.MAX_VALUE);
    }
    
    /**
     * Returns one Manifest permission name for the event, or "" when none applies; the SMS event
     * yields SEND_SMS only while Action.ENABLE_SMS is true, and "" otherwise.
     */
    public String getEventPermission(){
        String permission = "";
        
        // The call check comes first and tolerates a null eventName, but a null name then reaches
        // eventName.equals in the next branch and throws.
        if (IsIncomingOutgoingCallEventWithNumber()){
            permission = Manifest.permission.READ_PHONE_STATE;
        }
        else if (eventName.equals("KF_EVENT_CELL_ID_CHANGED")){
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        else if (eventName.equals("android.location.PROVIDERS_CHANGED")){
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        else if (eventName.equals("android.location.PROVIDERS_CHANGED#OFF")){
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        else if (eventName.equals("EVENT_LOCATION_PROXIMITY_ALERT")) {
        	permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        else if (eventName.equals("EVENT_LOCATION_PROXIMITY_ALERT_EXIT")) {
        	permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        else if (eventName.equals("android.provider.Telephony.SMS_RECEIVED")){
                if (Action.ENABLE_SMS){
                    permission = Manifest.permission.SEND_SMS;
                }
        }
        
        return permission;
    }
    
    
    
    public static boolean bSupportMultipleEvent = true;
    
    /**
     * Group numbers are stored in AdvanceSelectData.group and mapped to text by
     * Util.getEventGroupText. They need not match any list position.
     */
    public static final int GROUP_TIMED_SCHEDULE = 0;
    public static final int GROUP_PHONE_CALL = 1;
    public static final int GROUP_CELL_ID = 2;
    public static final int GROUP_SCREEN = 3;
    public static final int GROUP_BOOT_SHUTDOWN = 4;
    public static final int GROUP_HEADSET = 5;
    public static final int GROUP_UPDATE_APPS = 6;
    public static final int GROUP_POWER = 7;
    public static final int GROUP_CHANGED_MODE = 8;
    public static final int GROUP_BATTERY = 9;
    public static final int GROUP_NET = 10;
    public static final int GROUP_BT = 11;
    public static final int GROUP_LOCATION_SERVICE = 12;
    public static final int GROUP_SCREENSAVER = 13;
    public static final int GROUP_SMS = 14;
    
    /**
     * Builds a new list on each call, in a fixed order. Items of one group are not always
     * adjacent: GROUP_BT entries appear before the location block and again at the end, so
     * consumers must group by the group field.
     */
    public static ArrayList<AdvanceSelectData> getAvailableEventList(Context context){
        ArrayList<AdvanceSelectData> listData = new ArrayList<AdvanceSelectData>();
        {
             // Both scheduling codes share GROUP_TIMED_SCHEDULE; the six call codes that follow
             // are exactly those IsIncomingOutgoingCallEventWithNumber accepts.
             listData.add(createSelectData(context, "EVENT_TIMED_SCHEDULE", GROUP_TIMED_SCHEDULE));
             listData.add(createSelectData(context, "EVENT_REPETITIVE_TASK", GROUP_TIMED_SCHEDULE));
             listData.add(createSelectData(context, "KF_EVENT_INCOMING_CALL_RECEIVED", GROUP_PHONE_CALL));
             listData.add(createSelectData(context, "KF_EVENT_INCOMING_CALL_ANSWERED", GROUP_PHONE_CALL));
             listData.add(createSelectData(context, "KF_EVENT_INCOMING_CALL_ENDED", GROUP_PHONE_CALL));
             listData.add(createSelectData(context, "EVENT_INCOMING_CALL_MISSED", GROUP_PHONE_CALL));
             listData.add(createSelectData(context, "KF_EVENT_OUTGOING_CALL_STARTED", GROUP_PHONE_CALL));
             listData.add(createSelectData(context, "KF_EVENT_OUTGOING_CALL_ENDED", GROUP_PHONE_CALL));
             // Listed whatever Action.ENABLE_SMS says; that flag only affects the permission
             // returned by getEventPermission.
             listData.add(createSelectData(context, "android.provider.Telephony.SMS_RECEIVED", GROUP_SMS));             
             
             listData.add(createSelectData(context, "KF_EVENT_CELL_ID_CHANGED", GROUP_CELL_ID));
            
             listData.add(createSelectData(context, Intent.ACTION_SCREEN_ON, GROUP_SCREEN));
             listData.add(createSelectData(context, Intent.ACTION_SCREEN_OFF, GROUP_SCREEN));
             
             listData.add(createSelectData(context, Intent.ACTION_BOOT_COMPLETED, GROUP_BOOT_SHUTDOWN));
             listData.add(createSelectData(context, Intent.ACTION_SHUTDOWN, GROUP_BOOT_SHUTDOWN));

             listData.add(createSelectData(context, "android.intent.action.HEADSET_PLUG", GROUP_HEADSET));
             // The #OFF code is a separate selectable entry with its own text from
             // Util.getEventText, paired with the base action above it.
             listData.add(createSelectData(context, "android.intent.action.HEADSET_PLUG#OFF", GROUP_HEADSET));
             
             listData.add(createSelectData(context, "android.intent.action.PACKAGE_ADDED", GROUP_UPDATE_APPS));
             listData.add(createSelectData(context, "android.intent.action.PACKAGE_REMOVED", GROUP_UPDATE_APPS));
             
             listData.add(createSelectData(context, "android.intent.action.ACTION_POWER_CONNECTED", GROUP_POWER));
             listData.add(createSelectData(context, "android.intent.action.ACTION_POWER_DISCONNECTED", GROUP_POWER));
             
             listData.add(createSelectData(context, "android.intent.action.AIRPLANE_MODE", GROUP_CHANGED_MODE));
             listData.add(createSelectData(context, "android.intent.action.AIRPLANE_MODE#OFF", GROUP_CHANGED_MODE));
             listData.add(createSelectData(context, "android.intent.action.INPUT_METHOD_CHANGED", GROUP_CHANGED_MODE));
             
             listData.add(createSelectData(context, "EVENT_ACTION_BATTERY_CHARGING_FULL", GROUP_BATTERY));
             listData.add(createSelectData(context, "android.intent.action.BATTERY_LOW", GROUP_BATTERY));

             listData.add(createSelectData(context, "android.bluetooth.adapter.action.STATE_CHANGED", GROUP_BT));
             listData.add(createSelectData(context, "android.bluetooth.adapter.action.STATE_CHANGED#OFF", GROUP_BT));

             listData.add(createSelectData(context, "android.net.conn.CONNECTIVITY_CHANGE", GROUP_NET));
             listData.add(createSelectData(context, "android.net.conn.CONNECTIVITY_CHANGE#OFF", GROUP_NET));
             
             {
            	 listData.add(createSelectData(context, "EVENT_LOCATION_PROXIMITY_ALERT", GROUP_LOCATION_SERVICE));
            	 listData.add(createSelectData(context, "EVENT_LOCATION_PROXIMITY_ALERT_EXIT", GROUP_LOCATION_SERVICE));

                 listData.add(createSelectData(context, "android.location.PROVIDERS_CHANGED", GROUP_LOCATION_SERVICE));
                 listData.add(createSelectData(context, "android.location.PROVIDERS_CHANGED#OFF", GROUP_LOCATION_SERVICE));
             }
             
             // The dreaming broadcasts exist from API 17 (JELLY_BEAN_MR1), so older devices never
             // see the screensaver entries, although getGroupStringList still lists that group.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                 listData.add(createSelectData(context, "android.intent.action.DREAMING_STARTED", GROUP_SCREENSAVER));
                 listData.add(createSelectData(context, "android.intent.action.DREAMING_STOPPED", GROUP_SCREENSAVER));                 
             }
             
             {
                 // Second GROUP_BT block: these codes equal BluetoothDevice.ACTION_ACL_CONNECTED
                 // and ACTION_ACL_DISCONNECTED, which IsBluetoothACLEvent checks.
                 listData.add(createSelectData(context, "android.bluetooth.device.action.ACL_CONNECTED", GROUP_BT));
                 listData.add(createSelectData(context, "android.bluetooth.device.action.ACL_DISCONNECTED", GROUP_BT));
             }
          }

        return listData;
    }
    
    /**
     * code keeps the raw event string. Only text and groupText are resolved through the context.
     */
    private static AdvanceSelectData createSelectData(Context context, String event, int groupNum){
        AdvanceSelectData asd = new AdvanceSelectData();
        
        asd.code = event;
        asd.text = Util.getEventText(context, asd.code);
        
        asd.group = groupNum;
        asd.groupText = Util.getEventGroupText(context, groupNum);
        
        return asd;
    }
    
    /**
     * Returns the heading text for all fifteen groups, each once, in display order rather than
     * numeric order. Example: index 2 holds the text for GROUP_SMS (14), while GROUP_CELL_ID (2)
     * sits at index 13.
     */
    public static List<String> getGroupStringList(Context context){
        List<String> r = new ArrayList<String>();
        r.add(Util.getEventGroupText(context, Event.GROUP_TIMED_SCHEDULE));
        r.add(Util.getEventGroupText(context, Event.GROUP_PHONE_CALL));
        r.add(Util.getEventGroupText(context, Event.GROUP_SMS));
        r.add(Util.getEventGroupText(context, Event.GROUP_SCREEN));
        r.add(Util.getEventGroupText(context, Event.GROUP_BOOT_SHUTDOWN));
        r.add(Util.getEventGroupText(context, Event.GROUP_HEADSET));
        r.add(Util.getEventGroupText(context, Event.GROUP_UPDATE_APPS));
        r.add(Util.getEventGroupText(context, Event.GROUP_BATTERY));
        r.add(Util.getEventGroupText(context, Event.GROUP_POWER));
        r.add(Util.getEventGroupText(context, Event.GROUP_CHANGED_MODE));
        r.add(Util.getEventGroupText(context, Event.GROUP_NET));
        r.add(Util.getEventGroupText(context, Event.GROUP_BT));
        r.add(Util.getEventGroupText(context, Event.GROUP_LOCATION_SERVICE));
        r.add(Util.getEventGroupText(context, Event.GROUP_CELL_ID));
        r.add(Util.getEventGroupText(context, Event.GROUP_SCREENSAVER));
        
        return r;
    }
    
    /**
     * Constant-first equals makes this and the Bluetooth, airplane, shutdown, input-method and
     * battery checks below return false, not throw, for a null eventName.
     */
    public boolean IsLocationProximityAlert() {
    	return "EVENT_LOCATION_PROXIMITY_ALERT".equals(eventName) 
    			|| "EVENT_LOCATION_PROXIMITY_ALERT_EXIT".equals(eventName);
    }
    
    public boolean IsRequireListenCellLocation() {
    	return "KF_EVENT_CELL_ID_CHANGED".contains(eventName);
    }
    
    public boolean IsBluetoothACLEvent() {
    	return BluetoothDevice.ACTION_ACL_CONNECTED.equals(eventName) 
    			|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(eventName);
    }
    
    public boolean IsBluetoothACLConnectEvent() {
    	return BluetoothDevice.ACTION_ACL_CONNECTED.equals(eventName);
    }
    
    public boolean IsBluetoothACLDisconnectEvent() {
    	return BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(eventName);
    }
    
    /**
     * True for the adapter state code in both its base and #OFF form, and for either ACL code.
     */
    public boolean IsBluetoothEvent() {
    	return BluetoothAdapter.ACTION_STATE_CHANGED.equals(eventName)
    			|| (BluetoothAdapter.ACTION_STATE_CHANGED + "#OFF").equals(eventName)
    			|| this.IsBluetoothACLEvent();
    }
    
    /**
     * Intent.ACTION_AIRPLANE_MODE_CHANGED is "android.intent.action.AIRPLANE_MODE", so this
     * matches both airplane entries offered in getAvailableEventList.
     */
    public boolean IsAirplaneMode() {
    	return Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(eventName)
    			|| "android.intent.action.AIRPLANE_MODE#OFF".equals(eventName);
    }
    
    public boolean IsShutdown() {
    	return Intent.ACTION_SHUTDOWN.equals(eventName);
    }
    
    public boolean IsInputMethodChange() {
    	return Intent.ACTION_INPUT_METHOD_CHANGED.equals(eventName);
    }
    
    public boolean IsLowBattery() {
    	return Intent.ACTION_BATTERY_LOW.equals(eventName);
    }
    
    /**
     * Null or empty eventName gives false; otherwise true only for the six phone call codes. The
     * static IsEventIncomingOutgoingCallWithNumber applies the same test to a passed name.
     */
    public boolean IsIncomingOutgoingCallEventWithNumber() {
    	if (eventName != null && !eventName.equals("")){
    		if (eventName.equals("KF_EVENT_OUTGOING_CALL_STARTED") 
    				|| eventName.equals("KF_EVENT_OUTGOING_CALL_ENDED") 
    				|| eventName.equals("KF_EVENT_INCOMING_CALL_RECEIVED")
    				|| eventName.equals("KF_EVENT_INCOMING_CALL_ANSWERED")
					|| eventName.equals("KF_EVENT_INCOMING_CALL_ENDED")
					|| eventName.equals("EVENT_INCOMING_CALL_MISSED")){
    			return true;
    		}
		}
    	
    	return false;
    }
    
    public static boolean IsEventIncomingOutgoingCallWithNumber(String eventName) {
    	if (eventName != null && !eventName.equals("")){
    		if (eventName.equals("KF_EVENT_OUTGOING_CALL_STARTED") 
    				|| eventName.equals("KF_EVENT_OUTGOING_CALL_ENDED") 
    				|| eventName.equals("KF_EVENT_INCOMING_CALL_RECEIVED")
    				|| eventName.equals("KF_EVENT_INCOMING_CALL_ANSWERED")
					|| eventName.equals("KF_EVENT_INCOMING_CALL_ENDED")
					|| eventName.equals("EVENT_INCOMING_CALL_MISSED")){
    			return true;
    		}
		}
    	
    	return false;
    }
    
    
    /**
     * Returns true when either side is blank after trimming; otherwise the trimmed input must
     * equal the stored number exactly, or equal one trimmed non-empty entry of a comma-separated
     * list. No prefix or partial match is tried.
     */
    public boolean IsPhoneNumberMatch(String inputPhoneNumber){
        final String ALL_NUMBER = "";
        
        // A null or blank input number counts as matching every event, before the stored value is
        // looked at.
        if (inputPhoneNumber == null){
            inputPhoneNumber = ALL_NUMBER;
        }
        inputPhoneNumber = inputPhoneNumber.trim();
        
        boolean isMatched = false;
        if (inputPhoneNumber.equals(ALL_NUMBER)){
            return true;
        }
        
        // Normalises the field in place, so a call leaves phoneNumber trimmed and non-null.
        if (phoneNumber == null){
            phoneNumber = ALL_NUMBER;
        }
        phoneNumber = phoneNumber.trim();
        if (phoneNumber.equals(ALL_NUMBER)){
            return true;    //inputNumber is nonempty anyway
        }
        
        if (!phoneNumber.contains(",")){
            isMatched = phoneNumber.trim().equals(inputPhoneNumber);
        }else{
            // Example: stored " 111, ,222" with input "222" splits into "111", " " and "222"; the
            // blank entry is skipped after trimming and the third returns true. A value made only
            // of commas splits to no entries and matches nothing.
            String[] array = phoneNumber.split(",");
            for (int i = 0; i != array.length; i++){
                String number = array[i];

                number = number.trim();
                if (number.equals(ALL_NUMBER)){
                    continue;
                }

                if (number.equals(inputPhoneNumber)){
                    return true;
                }
            }
        }
        
        return isMatched;
    }
}
