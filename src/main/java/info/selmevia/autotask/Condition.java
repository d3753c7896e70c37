/*
 * Describes one user-configurable trigger condition: a name chosen from a fixed set of keys, an
 * operator, a textual value and a type, plus an enable flag and set membership. The caller first
 * calls prepareCondition to set the name, optional default op/value and the type. testCondition
 * then reads live device state, mostly through Util, Checker and static fields of BGService, and
 * compares it using the evaluate methods. getConditionValueDesc turns the same fields into display
 * text, and testConditionDebugResult returns the raw reading. Battery readings are shared with
 * BGService: a static field holding 0 is refilled here and written back for later calls.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.content.Context;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.Calendar;

public class Condition
{
    /**
     * Values for the type field. assignType sets it, and getConditionValueDesc uses it to pick a
     * formatting branch. testCondition ignores type and chooses its comparison only by name, so a
     * new name needs a branch in every name-based chain, not just a type.
     */
    public static final int TYPE_NUM_POSITIVE = 0;// 0-x, can not be negative number,
    public static final int TYPE_PERCENT = 1; // 0-100
    public static final int TYPE_FP = 2;// floating point
    public static final int TYPE_STRING = 3;// string is return of getXXXX function. Allow = or !=
    public static final int TYPE_BOOLEAN = 4;// yes/no. Allow = or !=
    public static final int TYPE_TIME = 5;// time
    public static final int TYPE_MONTH = 6;// month
    public static final int TYPE_DAY_OF_MONTH = 7;// day of the month
    public static final int TYPE_WEEKDAY = 8;
    public static final int TYPE_SPECIAL_SET = 9;
    
    /**
     * Each key goes in name and in AdvanceSelectData.code. Every method here matches it with
     * equals, so a name that differs by one character falls through all chains: no default, no
     * type change, and a false test result.
     */
    public static final String BATTERY_PERCENT = "batteryPercent";
    public static final String BATTERY_VOLTAGE = "batteryVoltage";
    public static final String BATTERY_TEMP_C = "batteryTempC";
    public static final String BATTERY_STATUS = "batteryStatus";
    public static final String BATTERY_HEALTH = "batteryHealth";
    public static final String BATTERY_PLUG = "batteryPlug";
    public static final String IP = "ip";
    public static final String OPERATOR = "operator";
    public static final String WIFI_NAME = "wifiName";
    public static final String WIFI_NAME_NOT_EQ = "wifiNameNotEq";
    public static final String WIFI_CONNECTION = "wifiConnection";
    public static final String MOBILE_CONNECTION = "mobileConnection";
    public static final String TIME = "time";
    public static final String DAY_OF_MONTH = "dayOfMonth";
    public static final String DAY_OF_WEEK = "dayOfWeek";// 1-7: 1 is Sunday
    public static final String MONTH = "month";
    public static final String DAYTIME = "dayTime";
    public static final String BT_ENABLED = "btEnabled";
    public static final String NFC_ENABLED = "nfcEnabled";
    public static final String GLOBAL_VOLUME = "globalVolume";
    public static final String GPS_ENABLED = "gpsEnabled";
    public static final String STORAGE_PERCENT = "storagePercent";
    public static final String VPN_CONNECTED = "vpnConnected";
    public static final String AVAILABLE_RAM_PERCENT = "availableRamPercent";
    public static final String UPTIME = "uptime";
    public static final String DEEP_SLEEP_PERCENT = "deepSleepPercent";
    public static final String INSTALL_APP_NUM = "installAppNum";
    public static final String PHONE_UNLOCKED_STATE = "phoneUnlockState";
    public static final String PHONE_SCREEN_FACING = "screenFacing";
    public static final String PHONE_ORIENTATION = "phoneOrientation";
    public static final String PHONE_ACTIVITY_RECONGITION = "phoneActivityRecongition";
    public static final String FLIGHT_MODE = "flightMode";

    /**
     * Group ids passed to Util.getConditionGroupText. getAvailableConditionList tags each entry
     * with one of these. getGroupStringList lists their texts in its own order.
     */
    public static final int GROUP_BATTERY = 0;
    public static final int GROUP_NET = 1;
    public static final int GROUP_CONNECT = 2;
    public static final int GROUP_DATETIME = 3;
    public static final int GROUP_SCREEN = 4;
    public static final int GROUP_VOLUME = 5;
    public static final int GROUP_SYSTEM = 6;
    public static final int GROUP_APPS = 7;
    public static final int GROUP_ORIENTATION = 8;
    
    public String name = "";// condition name
    /**
     * Kept as text and parsed again by each evaluator on every test. Where the integer or float
     * parse fails, the stack trace is printed and the comparison runs against 0.
     */
    public String value = "";// condition value
    /**
     * The int, float and percent evaluators handle "=", ">", "<" and BGService.notEqual. The
     * String and boolean ones handle only "=" and BGService.notEqual. Any other operator makes the
     * evaluator return false.
     */
    public String op = "";// operator being applied
    public int type = Condition.TYPE_NUM_POSITIVE;// type
    public boolean bEnable = true;
    public int setId = -1;
    /**
     * Read only through IsSetSatisfyAnd, which treats anything other than "or" as "and".
     */
    public String setSatisfy = "and";// if the set satisfy: and/or
    
    /**
     * The order is fixed: name is set first, then the defaults (only when bDefault is true), then
     * the type. A name not in the chains leaves op, value and type as they were, for example the
     * field defaults "", "" and TYPE_NUM_POSITIVE on a fresh object.
     */
    public void prepareCondition(String conditionName, boolean bDefault){
    	this.name = conditionName;
    	applyDefaultValue(conditionName, bDefault);
    	assignType(conditionName);
    }
    
    /**
     * Does nothing when bDefault is false, so an edited condition keeps its own op and value.
     * Every known key except DAY_OF_WEEK... gets a value that its evaluator in testCondition can
     * parse.
     */
    private void applyDefaultValue(String conditionName, boolean bDefault){
    	if (bDefault == true){
    		if (conditionName.equals(BATTERY_PERCENT)){
    			this.op = "<";
    			this.value = "50";
    		} else if (conditionName.equals(BATTERY_VOLTAGE)){
    			this.op = "<";
    			this.value = "4";
    		} else if (conditionName.equals(BATTERY_TEMP_C)){
    			this.op = ">";
    			this.value = "50";
    		} else if (conditionName.equals(BATTERY_STATUS)){
    			// BatteryManager codes are stored as decimal strings. testCondition compares them
    			// with evaluateValue(int), and getConditionValueDesc turns them back into an index
    			// through getBatteryStatusValueIndex.
    			this.op = "=";
    			this.value = String.valueOf(BatteryManager.BATTERY_STATUS_CHARGING);
    		} else if (conditionName.equals(BATTERY_HEALTH)){
    			this.op = "=";
    			this.value = String.valueOf(BatteryManager.BATTERY_HEALTH_COLD);
    		} else if (conditionName.equals(BATTERY_PLUG)){
    			this.op = "=";
    			this.value = String.valueOf(BatteryManager.BATTERY_PLUGGED_AC);			
    		} else if (conditionName.equals(IP)){
    			this.op = "=";
    			this.value = "192.168.1.1";			
    		} else if (conditionName.equals(OPERATOR)){
    			this.op = "=";
    			this.value = "Operator Name";			
    		} else if (conditionName.equals(WIFI_NAME)){
    			this.op = "=";
    			this.value = "WIFI NAME";			
    		} else if (conditionName.equals(WIFI_NAME_NOT_EQ)){
    			this.op = "=";
    			this.value = "WIFI NAME NOT EQ";
    		} else if (conditionName.equals(WIFI_CONNECTION)){
    			this.op = "=";
    			this.value = "yes";			
    		} else if (conditionName.equals(MOBILE_CONNECTION)){
    			this.op = "=";
    			this.value = "yes";			
    		} else if (conditionName.equals(BT_ENABLED)){
    			this.op = "=";
    			this.value = "yes";
    		} else if (conditionName.equals(NFC_ENABLED)){
    			this.op = "=";
    			this.value = "yes";
    		} else if (conditionName.equals(GPS_ENABLED)){
    			this.op = "=";
    			this.value = "yes";
    		} else if (conditionName.equals(VPN_CONNECTED)){
    			this.op = "=";
    			this.value = "yes";
    		} else if (conditionName.equals(TIME)){
    			this.op = ">";
    			this.value = "11:12";
    		} else if (conditionName.equals(DAY_OF_MONTH)){
    			this.op = "=";
    			this.value = "5";
    		} else if (conditionName.equals(DAY_OF_WEEK)){
    			this.op = "=";
    			this.value = "1";
    		} else if (conditionName.equals(MONTH)){
    			this.op = "=";
    			this.value = "2";
    		} else if (conditionName.equals(DAYTIME)){
    			this.op = "=";
    			this.value = "yes";
    		} else if (conditionName.equals(GLOBAL_VOLUME)){
    			this.op = "=";
    			this.value = "100";
    		} else if (conditionName.equals(STORAGE_PERCENT)){
    			this.op = ">";
    			this.value = "50";
    		} else if (conditionName.equals(AVAILABLE_RAM_PERCENT)){
    			this.op = "<";
    			this.value = "50";			
    		} else if (conditionName.equals(UPTIME)){
    			this.op = ">";
    			this.value = "100";				
    		} else if (conditionName.equals(DEEP_SLEEP_PERCENT)){
    			this.op = "<";
    			this.value = "50";				
    		} else if (conditionName.equals(INSTALL_APP_NUM)){
    			this.op = ">";
    			this.value = "200";		
    		} else if (conditionName.equals(PHONE_ORIENTATION)){
    			this.op = "=";
    			this.value = "1";		
    		} else if (conditionName.equals(PHONE_ACTIVITY_RECONGITION)){
    			this.op = "=";
    			this.value = "0";	
    		} else if (conditionName.equals(PHONE_UNLOCKED_STATE)){
    			this.op = "=";
    			this.value = "yes";		
    		} else if (conditionName.equals(PHONE_SCREEN_FACING)){
    			this.op = "=";
    			this.value = "1";				
    		} else if (conditionName.equals(FLIGHT_MODE)){
    			this.op = "=";
    			this.value = "yes";				
    		}
    	}
    }
    
    /**
     * Returns the permission string only for the two Wi-Fi name keys, and only when
     * Util.IsAndroid8OrLater is true. In every other case it returns "". Callers must treat "" as
     * "no permission needed".
     */
    public String getConditionPermission(){
    	
    	String result = "";
    	if (Util.IsAndroid8OrLater())
    	{
	    	if (name.equals(WIFI_NAME)){
				result = Manifest.permission.ACCESS_FINE_LOCATION;
			} else 	if (name.equals(WIFI_NAME_NOT_EQ)){
				result = Manifest.permission.ACCESS_FINE_LOCATION;
			} 			
    	}
    	
    	return result;
    }
    
    /**
     * Follows the same key and version test as getConditionPermission, so the two always agree on
     * which conditions need location.
     */
    public boolean IsConditionRequireLocationService() {
    	boolean result = false;
    	if (Util.IsAndroid8OrLater())
    	{
	    	if (name.equals(WIFI_NAME)){
	    		result = true;
			} else 	if (name.equals(WIFI_NAME_NOT_EQ)){
				result = true;
			}
    	}
		return result;
	}

	/**
	 * Unknown names leave type unchanged. Both Wi-Fi name keys are TYPE_STRING, but
	 * getConditionValueDesc formats them by name after its switch.
	 */
	public void assignType(String conditionName){
    	if (conditionName.equals(BATTERY_PERCENT)){
    		this.type = Condition.TYPE_PERCENT;
    	} else if (conditionName.equals(BATTERY_VOLTAGE)){
    		this.type = Condition.TYPE_FP;
    	} else if (conditionName.equals(BATTERY_TEMP_C)){
    		this.type = Condition.TYPE_NUM_POSITIVE;
    	} else if (conditionName.equals(BATTERY_STATUS)){
    		this.type = Condition.TYPE_SPECIAL_SET;// Has 5 options: unknown, charging, discharging, not_charging, full
    	} else if (conditionName.equals(BATTERY_HEALTH)){
    		this.type = Condition.TYPE_SPECIAL_SET;// health
    	} else if (conditionName.equals(BATTERY_PLUG)){
    		this.type = Condition.TYPE_SPECIAL_SET;// battery plug type: AC, USB, wireless
    	} else if (conditionName.equals(IP)){
    		this.type = Condition.TYPE_STRING;
    	} else if (conditionName.equals(OPERATOR)){
    		this.type = Condition.TYPE_STRING;
    	} else if (conditionName.equals(WIFI_NAME)){
    		this.type = Condition.TYPE_STRING;
    	} else if (conditionName.equals(WIFI_NAME_NOT_EQ)){
    		this.type = Condition.TYPE_STRING;
    	} else if (conditionName.equals(WIFI_CONNECTION)){
    		this.type = Condition.TYPE_BOOLEAN;

    	} else if (conditionName.equals(MOBILE_CONNECTION)){
    		this.type = Condition.TYPE_BOOLEAN;			
    	} else if (conditionName.equals(BT_ENABLED)){
    		this.type = Condition.TYPE_BOOLEAN;
    	} else if (conditionName.equals(NFC_ENABLED)){
    		this.type = Condition.TYPE_BOOLEAN;
    	} else if (conditionName.equals(GPS_ENABLED)){
    		this.type = Condition.TYPE_BOOLEAN;
    	} else if (conditionName.equals(VPN_CONNECTED)){
    		this.type = Condition.TYPE_BOOLEAN;
    	} else if (conditionName.equals(TIME)){
    		this.type = Condition.TYPE_TIME;
    	} else if (conditionName.equals(DAY_OF_MONTH)){
    		this.type = Condition.TYPE_DAY_OF_MONTH;
    	} else if (conditionName.equals(DAY_OF_WEEK)){
    		this.type = Condition.TYPE_WEEKDAY;
    	} else if (conditionName.equals(MONTH)){
    		this.type = Condition.TYPE_MONTH;
    	} else if (conditionName.equals(DAYTIME)){
    		this.type = Condition.TYPE_BOOLEAN;
    	} else if (conditionName.equals(GLOBAL_VOLUME)){
    		this.type = Condition.TYPE_PERCENT;
    	} else if (conditionName.equals(STORAGE_PERCENT)){
    		this.type = Condition.TYPE_PERCENT;
    	} else if (conditionName.equals(AVAILABLE_RAM_PERCENT)){
    		this.type = Condition.TYPE_PERCENT;
    	} else if (conditionName.equals(UPTIME)){
    		this.type = TYPE_NUM_POSITIVE;
    	} else if (conditionName.equals(DEEP_SLEEP_PERCENT)){
    		this.type = Condition.TYPE_PERCENT;			
    	} else if (conditionName.equals(INSTALL_APP_NUM)){
    		this.type = TYPE_NUM_POSITIVE;			
    	} else if (conditionName.equals(PHONE_ORIENTATION)){
    		this.type = Condition.TYPE_SPECIAL_SET;	
    	} else if (conditionName.equals(PHONE_ACTIVITY_RECONGITION)){
    		this.type = Condition.TYPE_SPECIAL_SET;	
    	} else if (conditionName.equals(PHONE_UNLOCKED_STATE)){
    		this.type = Condition.TYPE_BOOLEAN;	
    	} else if (conditionName.equals(PHONE_SCREEN_FACING)) {
    		this.type = Condition.TYPE_SPECIAL_SET;	
    	} else if (conditionName.equals(FLIGHT_MODE)) {
    		this.type = Condition.TYPE_BOOLEAN;	
    	}
    }
    
    /**
     * Builds the picker list in display order, one entry per key, with code set to the key.
     * PHONE_ACTIVITY_RECONGITION is added only when BGService.bActivityRecognitionRequired is true
     * at call time, so the list length depends on that static flag.
     */
    public static ArrayList<AdvanceSelectData> getAvailableConditionList(Context context){

    	ArrayList<AdvanceSelectData> result = new ArrayList<>();

    	result.add(createSelectData(context, BATTERY_PERCENT, GROUP_BATTERY));
    	result.add(createSelectData(context, BATTERY_VOLTAGE, GROUP_BATTERY));
    	result.add(createSelectData(context, BATTERY_TEMP_C, GROUP_BATTERY));
    	result.add(createSelectData(context, BATTERY_STATUS, GROUP_BATTERY));
    	result.add(createSelectData(context, BATTERY_HEALTH, GROUP_BATTERY));
    	result.add(createSelectData(context, BATTERY_PLUG, GROUP_BATTERY));
    	result.add(createSelectData(context, IP, GROUP_NET));
    	result.add(createSelectData(context, OPERATOR, GROUP_CONNECT));
    	result.add(createSelectData(context, WIFI_NAME, GROUP_CONNECT));
    	result.add(createSelectData(context, WIFI_NAME_NOT_EQ, GROUP_CONNECT));
    	result.add(createSelectData(context, WIFI_CONNECTION, GROUP_CONNECT));
    	result.add(createSelectData(context, MOBILE_CONNECTION, GROUP_CONNECT));
    	result.add(createSelectData(context, BT_ENABLED, GROUP_CONNECT));
    	result.add(createSelectData(context, NFC_ENABLED, GROUP_CONNECT));
    	result.add(createSelectData(context, GPS_ENABLED, GROUP_CONNECT));
    	result.add(createSelectData(context, VPN_CONNECTED, GROUP_CONNECT));
    	result.add(createSelectData(context, FLIGHT_MODE, GROUP_CONNECT));
    	result.add(createSelectData(context, TIME, GROUP_DATETIME));
    	result.add(createSelectData(context, DAY_OF_MONTH, GROUP_DATETIME));
    	result.add(createSelectData(context, DAY_OF_WEEK, GROUP_DATETIME));
    	result.add(createSelectData(context, MONTH, GROUP_DATETIME));
    	result.add(createSelectData(context, DAYTIME, GROUP_DATETIME));
    	result.add(createSelectData(context, GLOBAL_VOLUME, GROUP_VOLUME));
    	result.add(createSelectData(context, STORAGE_PERCENT, GROUP_SYSTEM));
    	result.add(createSelectData(context, AVAILABLE_RAM_PERCENT, GROUP_SYSTEM));
    	result.add(createSelectData(context, UPTIME, GROUP_SYSTEM));
    	result.add(createSelectData(context, DEEP_SLEEP_PERCENT, GROUP_SYSTEM));
    	result.add(createSelectData(context, INSTALL_APP_NUM, GROUP_APPS));
    	result.add(createSelectData(context, PHONE_UNLOCKED_STATE, GROUP_SCREEN));	
    	result.add(createSelectData(context, PHONE_SCREEN_FACING, GROUP_ORIENTATION));
    	result.add(createSelectData(context, PHONE_ORIENTATION, GROUP_ORIENTATION));
    	if (BGService.bActivityRecognitionRequired == true)
    		result.add(createSelectData(context, PHONE_ACTIVITY_RECONGITION, GROUP_ORIENTATION));
    	
    	return result;
    }
    
    /**
     * The text and group labels are resolved through Util using the given context, so the entries
     * hold localized strings at the time they are built.
     */
    private static AdvanceSelectData createSelectData(Context context, String name, int group){
    	AdvanceSelectData data = new AdvanceSelectData();
    	data.code = name;
    	data.text = Util.getConditionText(context, data.code);
    	data.group = group;
    	data.groupText = Util.getConditionGroupText(context, group);
    	return data;
    }
    
    /**
     * Converts a BatteryManager health code to a position in getBatteryHealthArray. Both arrays
     * must stay in the same order. A code not in the table falls back to 0, the first label. For
     * example, HEALTH_GOOD gives 2, and an unlisted code gives 0.
     */
    public static int getBatteryHealthValueIndex(int healthCode){
    	int result = 0; 
    	try{
        	int map[] = {
        			BatteryManager.BATTERY_HEALTH_COLD,
        			BatteryManager.BATTERY_HEALTH_DEAD,
        			BatteryManager.BATTERY_HEALTH_GOOD,
        			BatteryManager.BATTERY_HEALTH_OVERHEAT,
        			BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE,
        			BatteryManager.BATTERY_HEALTH_UNKNOWN
        	};
        	       	
        	// Stops at the first match, so the result is the first index whose code equals the
        	// input.
        	for (int k=0; k!=map.length; k++){
        		if (healthCode == map[k]){
        			result = k;
        			break;
        		}
        	}
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     * Same lookup as the health version, paired with getBatteryPlugArray (AC 0, USB 1, wireless
     * 2). A plug code of 0 is not in the table, so it yields 0 and would show the AC label.
     */
    public static int getBatteryPlugValueIndex(int plugCode){
    	int result = 0; 
    	try{
        	int map[] = {
        			BatteryManager.BATTERY_PLUGGED_AC,
        			BatteryManager.BATTERY_PLUGGED_USB,
        			BatteryManager.BATTERY_PLUGGED_WIRELESS,
        			
        	};
        	       	
        	for (int k=0; k!=map.length; k++){
        		if (plugCode == map[k]){
        			result = k;
        			break;
        		}
        	}
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     * Its order must match getBatteryStatusArray: FULL is 0, DISCHARGING 1, CHARGING 2,
     * NOT_CHARGING 3, UNKNOWN 4. Unmatched codes give 0.
     */
    public static int getBatteryStatusValueIndex(int statusCode){
    	int result = 0; 
    	try{
        	int map[] = {
        			BatteryManager.BATTERY_STATUS_FULL,
        			BatteryManager.BATTERY_STATUS_DISCHARGING,
        			BatteryManager.BATTERY_STATUS_CHARGING,
        			BatteryManager.BATTERY_STATUS_NOT_CHARGING,
        			BatteryManager.BATTERY_STATUS_UNKNOWN,
        	};
        	       	
        	for (int k=0; k!=map.length; k++){
        		if (statusCode == map[k]){
        			result = k;
        			break;
        		}
        	}
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     * Labels are listed by the index that getBatteryHealthValueIndex returns. If any getString
     * throws, the method returns null, and the caller's indexing then throws into its own catch.
     */
    public static String[] getBatteryHealthArray(Context context){
    	String result[] = null;
    	try{ 
    	String array[] = { 
    			context.getString(R.string.health_cold),
    			context.getString(R.string.health_dead),
    			context.getString(R.string.health_good),
    			context.getString(R.string.health_overheat),
    			context.getString(R.string.health_over_voltage),
    			context.getString(R.string.health_unknown)
    	};   
    		result = array;
    	}catch(Exception e){   	
    		e.printStackTrace();   		
    	}   	
    	return result;
    }
    
    /**
     * Index order follows getBatteryStatusValueIndex. Returns null if a string lookup throws.
     */
    public static String[] getBatteryStatusArray(Context context){
    	String result[] = null;
    	try{ 
    	String array[] = { 
    			context.getString(R.string.status_full),
    			context.getString(R.string.status_discharging),
    			context.getString(R.string.status_charging),
    			context.getString(R.string.status_not_charging),
    			context.getString(R.string.status_unknown),
    			
    	};
    		result = array;
    	}catch(Exception e){
    		e.printStackTrace();
    	}   	
    	return result;
    }
    
    /**
     * Index order follows getBatteryPlugValueIndex.
     */
    public static String[] getBatteryPlugArray(Context context){
    	String result[] = null;
    	try{ 
    	String array[] = {  
    			context.getString(R.string.plug_ac),
    			context.getString(R.string.plug_usb),
    			context.getString(R.string.plug_wireless)
    	};   	
    	result = array;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return result;
    }

    /**
     * Builds the text shown for a condition. bConditionSetFirst drops the operator prefix, but
     * only in the boolean, weekday and special-set branches. The other branches, and the
     * name-based overrides after the switch, always begin with op.
     */
    public static String getConditionValueDesc(Context context, Condition condition, 
			boolean bConditionSetFirst){
		// The prefix used by the branches that honor bConditionSetFirst. It is emptied when the
		// flag is true.
		String op = condition.op + " ";

		if (bConditionSetFirst == true)
			op = "";
		
		// This fallback "op value" is what TYPE_STRING, TYPE_NUM_POSITIVE, TYPE_MONTH,
		// TYPE_DAY_OF_MONTH and failed special-set lookups end up returning. For example, a month
		// rule gives "= 2".
		String result = condition.op + " " + condition.value;
		
		switch (condition.type){
			// For example, BATTERY_PERCENT with "<" and "50" becomes "< 50%".
			case TYPE_PERCENT:
				result = condition.op + " " + condition.value + "%";
				break;
			// Only the exact value "yes" shows the yes label. Any other value, including "1" or
			// "true" that evaluateValue(boolean) treats as true, shows no.
			case TYPE_BOOLEAN: 
				if (condition.value.equals("yes")){
					result = op + context.getString(R.string.yes);
				} else {
					result = op + context.getString(R.string.no);
				}      				
				break;
			// For "11:12", each side is parsed as an int and passed through Util.dig. If a part is
			// not a number, or there is no minute part, the catch restores "op value". A value
			// with no colon keeps the fallback.
			case TYPE_TIME:
				if (condition.value != null && condition.value.contains(":")){
					try{
						String parts[] = condition.value.split(":");
						String timeText = Util.dig(Integer.parseInt(parts[0])) + ":" + 
								Util.dig(Integer.parseInt(parts[1]));
						result = condition.op + " " + timeText;
					}catch(Exception e){
						e.printStackTrace();
						result = condition.op + " " + condition.value;
					}
				}
				break;
			// Maps "1" through "7" to Sunday through Saturday, following the DAY_OF_WEEK
			// numbering.
			case TYPE_WEEKDAY:
				String dayText = condition.op + " " + condition.value;
				if (condition.value.equals("1")){
					dayText = context.getString(R.string.sunday);
				} else if (condition.value.equals("2")){
					dayText = context.getString(R.string.monday);
				} else if (condition.value.equals("3")){
					dayText = context.getString(R.string.tuesday);
				} else if (condition.value.equals("4")){
					dayText = context.getString(R.string.wednesday);
				} else if (condition.value.equals("5")){
					dayText = context.getString(R.string.thursday);
				} else if (condition.value.equals("6")){
					dayText = context.getString(R.string.friday);
				} else if (condition.value.equals("7")){
					dayText = context.getString(R.string.saturday);
				}

				result = op + dayText;

				break;
			// For battery keys, the stored BatteryManager code goes through the matching index
			// function into the label array. The other keys pass the number to Util text helpers.
			// If the value is not numeric, or anything throws, result stays at the "op value"
			// fallback.
			case TYPE_SPECIAL_SET:
				if (condition.name.equals(BATTERY_HEALTH)){
					try{
						if (Util.isNumeric(condition.value)){
							int i = getBatteryHealthValueIndex(Integer.parseInt(condition.value));
							result = getBatteryHealthArray(context)[i];
							result = op + result;						
						}
						
					}catch(Exception ex){
						ex.printStackTrace();
					}
				} else if (condition.name.equals(BATTERY_STATUS)){
					try{
						if (Util.isNumeric(condition.value)){
							int i = getBatteryStatusValueIndex(Integer.parseInt(condition.value));
							result = getBatteryStatusArray(context)[i];
							result = op + result;		
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				} else if (condition.name.equals(BATTERY_PLUG)){
					try{
						if (Util.isNumeric(condition.value)){
							int i = getBatteryPlugValueIndex(Integer.parseInt(condition.value));
							result = getBatteryPlugArray(context)[i];
							result = op + result;		
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}					
				} else if (condition.name.equals(PHONE_ORIENTATION)){
					try{
						if (Util.isNumeric(condition.value)){
							result = Util.getOrientationText(context, Integer.parseInt(condition.value));
							result = op + result;			
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}						
				} else if (condition.name.equals(PHONE_SCREEN_FACING)){
					try{
						if (Util.isNumeric(condition.value)){
							result = Util.getPhoneFacingText(context, Integer.parseInt(condition.value));
							result = op + result;		
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}		
				} else if (condition.name.equals(PHONE_ACTIVITY_RECONGITION)){
					try{
						if (Util.isNumeric(condition.value)){
							result = Util.getActivityText(context, Integer.parseInt(condition.value));
							result = op + result;		
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}		
				} 
				break;
			case TYPE_NUM_POSITIVE:
			default:
				break;
		}

		// These name checks run after the switch and overwrite its result. The unit letter follows
		// PrefsUtil.tempUnitIndex, the same setting that makes evaluateTempValue convert readings
		// to Fahrenheit, so the shown unit matches the compared unit.
		if (condition.name.equals(BATTERY_TEMP_C)){
			if (PrefsUtil.tempUnitIndex == 0){
				result = condition.op + " " + condition.value + context.getString(R.string.degree) + "C";
			} else {
				result = condition.op + " " + condition.value + context.getString(R.string.degree) + "F";
			}
		}

		if (condition.name.equals(BATTERY_VOLTAGE)){
			result = condition.op + " " + condition.value + context.getString(R.string.volt);
		}

        // UPTIME is compared in whole hours by testCondition, so the hour unit label matches what
        // the value means.
        if (condition.name.equals(UPTIME)){
            result = condition.op + " " + condition.value + context.getString(R.string.hour);
        }

		// An empty or null Wi-Fi name is shown as an error message wrapped in
		// BGService.HTMLErrorPrefix and HTMLPostfix, so the caller must render this text as HTML.
		if (condition.name.equals(WIFI_NAME)){
			if (condition.value != null && !condition.value.equals("")){
				result = condition.op + " " + condition.value;
			} else {
				result = condition.op + " " + BGService.HTMLErrorPrefix + context.getString(R.string.wifi_ssid_not_defined) +
						BGService.HTMLPostfix;
			}
		}

		if (condition.name.equals(WIFI_NAME_NOT_EQ)){
			if (condition.value != null && !condition.value.equals("")){
				result = condition.op + " " + condition.value;
			} else {
				result = condition.op + " " + BGService.HTMLErrorPrefix + context.getString(R.string.wifi_ssid_not_defined) +
						BGService.HTMLPostfix;
			}
		}
		
    	return result;
    	
    }
    
    /**
     * Reads the current state for the condition's name and compares it. Null context or condition,
     * or an unknown name, gives false. The parseInt calls in the orientation, activity and facing
     * branches are not caught, so a non-numeric value throws out of this method.
     */
    public static boolean testCondition(Context context, Condition condition){
    	boolean result = false;
    	if (context == null)
    		return false;
    	if (condition == null)
    		return false;
    	
    	// Caching pattern shared by every battery branch: a BGService field of 0 is treated as not
    	// yet read, so it is fetched and stored back into the static field. A real reading of 0 is
    	// therefore fetched again on every call.
    	if (condition.name.equals(BATTERY_PERCENT)){
    		if (BGService.prevBatteryPct == 0)
    			BGService.prevBatteryPct = Util.getBatteryLevel(context);
    		// The stored level is scaled by 100 and truncated. If it holds a fraction such as
    		// 0.425, the compared percentage is 42.
    		result = condition.evaluatePercent_max100((int)(BGService.prevBatteryPct * 100));
    	} else if (condition.name.equals(BATTERY_VOLTAGE)){
    		if (BGService.prevBatteryVoltage == 0)
    			BGService.prevBatteryVoltage = Util.getBatteryVoltage(context);
    		result = condition.evaluateValue((float)BGService.prevBatteryVoltage);
    	} else if (condition.name.equals(BATTERY_TEMP_C)){
    		if (BGService.prevBatteryTemp == 0)
    			BGService.prevBatteryTemp = Util.getBatteryTemp(context);
			result = condition.evaluateTempValue(BGService.prevBatteryTemp);
    	} else if (condition.name.equals(BATTERY_STATUS)){
    		if (BGService.prevBatteryStatus == 0)
    			BGService.prevBatteryStatus = Util.getBatteryStatus(context);
    		result = condition.evaluateValue(BGService.prevBatteryStatus);
    	} else if (condition.name.equals(BATTERY_HEALTH)){
    		if (BGService.prevBatteryHealth == 0)
    			BGService.prevBatteryHealth = Util.getBatteryHealth(context);
    		result = condition.evaluateValue(BGService.prevBatteryHealth);    		
    	} else if (condition.name.equals(BATTERY_PLUG)){
    		if (BGService.prevBatteryPlugged == 0){
    			BGService.prevBatteryPlugged = Util.getBatteryPlug(context);
    		}
    		// Still 0 after a fresh read: if Util.IsABWithinCSecondLong accepts the saved time and
    		// now with a limit of 3, the earlier saved plug code is tested. Otherwise the 0
    		// reading is tested.
    		if (BGService.prevBatteryPlugged == 0){
    			// shortly after a plug change, use the saved plug state
        		boolean bWithinTimeRange = Util.IsABWithinCSecondLong(BGService.savedBatteryPluggedTime, System.currentTimeMillis(), 3);
        		if (bWithinTimeRange){
        			result = condition.evaluateValue(BGService.savedBatteryPlugged);  
        		} else {
            		result = condition.evaluateValue(BGService.prevBatteryPlugged);   
            	}
    		} else {
    			result = condition.evaluateValue(BGService.prevBatteryPlugged);  
    		}
    		
    	} else if (condition.name.equals(IP)){
    		// The string conditions are matched inside Checker. Only the Wi-Fi name pair uses
    		// negation, and WIFI_NAME_NOT_EQ ignores op by design of this chain, as the result is
    		// always the inverse of a match.
    		result = Checker.IsMatchIP(condition.value);
    	} else if (condition.name.equals(OPERATOR)){
    		result = Checker.IsMatchOperatorName(context, condition.value);
    	} else if (condition.name.equals(WIFI_NAME)){
    		result = Checker.IsMatchWifiSSIDName(context, condition.value);
    	} else if (condition.name.equals(WIFI_NAME_NOT_EQ)){
    		result = !Checker.IsMatchWifiSSIDName(context, condition.value);
    	} else if (condition.name.equals(WIFI_CONNECTION)){
    		result = getTrueFalseEvaluation(condition, Util.IsWifiConnected(context)); 
    	} else if (condition.name.equals(MOBILE_CONNECTION)){
    		result = getTrueFalseEvaluation(condition, Util.IsMobileConnected(context)); 			
    	} else if (condition.name.equals(BT_ENABLED)){
     		result = getTrueFalseEvaluation(condition, Checker.IsBlueToothEnabled(context));  
    	} else if (condition.name.equals(NFC_ENABLED)){
    		result = getTrueFalseEvaluation(condition, Checker.IsNFCEnabled(context));  
    	} else if (condition.name.equals(GPS_ENABLED)){
    		result = getTrueFalseEvaluation(condition, Checker.IsGPSEnabled(context));  
    	} else if (condition.name.equals(VPN_CONNECTED)){
    		result = getTrueFalseEvaluation(condition, Checker.IsVPNConnected());
    	} else if (condition.name.equals(FLIGHT_MODE)){
    		result = getTrueFalseEvaluation(condition, Checker.IsAirplaneModeEnabled(context));
    	} else if (condition.name.equals(TIME)){
    		result = Checker.IsTimeCompareOK(condition.op, condition.value);			
    	} else if (condition.name.equals(DAY_OF_MONTH)){
			// Calendar.getInstance uses the device's default time zone and locale, so date rules
			// follow the phone's local clock.
			Calendar c = Calendar.getInstance();
	      	int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
    		result = condition.evaluateValue(dayOfMonth);		
    	} else if (condition.name.equals(DAY_OF_WEEK)){
    		result = Checker.IsMatchWeekday(condition.value);
    	} else if (condition.name.equals(MONTH)){
			Calendar c = Calendar.getInstance();
	      	int month = c.get(Calendar.MONTH) + 1;// 0: January -> need to plus 1      	
    		result = condition.evaluateValue(month);		
    	} else if (condition.name.equals(DAYTIME)){
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			
			// True from 06:00 up to and including 18:00 exactly. For example, 17:59 and 18:00 give
			// true, while 18:01 and 05:59 give false.
			boolean bInner6To6Plus = false;
			
			if (hour >= 6 && hour < 18)
				bInner6To6Plus = true;
			
			if (hour == 18 && minute == 0)
				bInner6To6Plus = true;
				
			result = getTrueFalseEvaluation(condition, bInner6To6Plus);		
    	} else if (condition.name.equals(GLOBAL_VOLUME)){
    		result =  condition.evaluatePercent_max100(Util.getVolumePercent(context));
    	} else if (condition.name.equals(STORAGE_PERCENT)){
    		double freeDouble = Util.getExternalFreeDouble(context);
    		double initUsed = Util.getExternalUsedDouble(context);
    		
    		// The used share of external storage, truncated to an int. For 30 used and 70 free, 30
    		// / 100 * 100 gives 30. If both are 0, the division yields NaN and the cast gives 0.
    		double percent = initUsed / (freeDouble + initUsed);
    		percent = percent * 100;
    		int percentInt = (int)percent;    
    		
    		result = condition.evaluatePercent_max100(percentInt);
    	} else if (condition.name.equals(AVAILABLE_RAM_PERCENT)){
    		int percentage = Util.getAvailableRamPercentage(context);
    		result = condition.evaluatePercent_max100(percentage);
    	} else if (condition.name.equals(UPTIME)){
    		double uptimeMS = Util.getUptime(context);
    		// Milliseconds are converted to whole hours by truncation. For example, 5,400,000 ms
    		// is 1.5 h, compared as 1.
    		int hour = (int) (uptimeMS / 60 / 60 / 1000);    		
    		result = condition.evaluateValue(hour);
    	} else if (condition.name.equals(DEEP_SLEEP_PERCENT)){
    		double percentage = Util.getDeepSleepPercentage(context);
    		int percentageInt = (int)percentage;    		
    		result = condition.evaluatePercent_max100(percentageInt);
    	} else if (condition.name.equals(INSTALL_APP_NUM)){
    		int numberOfInstallApps = Util.getNumInstalledApps(context);
    		result = condition.evaluateValue(numberOfInstallApps);
    	} else if (condition.name.equals(PHONE_ORIENTATION)){
    		// Orientation, activity and facing are equality-only: op is not consulted, and the
    		// parsed value is compared with the latest value that BGService or
    		// ActivityRecognizedService stored in a static field.
    		int value = Integer.parseInt(condition.value);
    		result = BGService.currentOrientation == value ? true : false;
    	} else if (condition.name.equals(PHONE_ACTIVITY_RECONGITION)){
    		int value = Integer.parseInt(condition.value);
    		result = ActivityRecognizedService.lastBestActivity == value ? true : false;
    	} else if (condition.name.equals(PHONE_UNLOCKED_STATE)){
    		result = getTrueFalseEvaluation(condition, !Checker.IsDeviceLocked(context));
    	} else if (condition.name.equals(PHONE_SCREEN_FACING)){
    		int value = Integer.parseInt(condition.value);
    		result = BGService.prevCheckScreenFacing == value ? true : false;
    	}
    	    	
    	return result;
    }
    
    /**
     * Returns the raw reading that testCondition would compare, as text, for debugging. It uses
     * the same BGService caching and plug fallback, so calling it can also fill those static
     * fields.
     */
    public static String testConditionDebugResult(Context context, Condition condition){
    	String result = "";
    	if (context == null)
    		return "";
    	if (condition == null)
    		return "";
    	
    	if (condition.name.equals(BATTERY_PERCENT)){
    		if (BGService.prevBatteryPct == 0)
    			BGService.prevBatteryPct = Util.getBatteryLevel(context);
    		result = "" + BGService.prevBatteryPct;
    	} else if (condition.name.equals(BATTERY_VOLTAGE)){
    		if (BGService.prevBatteryVoltage == 0)
    			BGService.prevBatteryVoltage = Util.getBatteryVoltage(context);
    		result = "" + BGService.prevBatteryVoltage;
    	} else if (condition.name.equals(BATTERY_TEMP_C)){
    		if (BGService.prevBatteryTemp == 0)
    			BGService.prevBatteryTemp = Util.getBatteryTemp(context);
    		result = "" + BGService.prevBatteryTemp;
    	} else if (condition.name.equals(BATTERY_STATUS)){
    		if (BGService.prevBatteryStatus == 0)
    			BGService.prevBatteryStatus = Util.getBatteryStatus(context);
    		result = "" + BGService.prevBatteryStatus;
    	} else if (condition.name.equals(BATTERY_HEALTH)){
    		if (BGService.prevBatteryHealth == 0)
    			BGService.prevBatteryHealth = Util.getBatteryHealth(context);
    		result = "" + BGService.prevBatteryHealth;    		
    	} else if (condition.name.equals(BATTERY_PLUG)){
    		if (BGService.prevBatteryPlugged == 0){
    			BGService.prevBatteryPlugged = Util.getBatteryPlug(context);
    		}
    		if (BGService.prevBatteryPlugged == 0){
        		boolean bWithinTimeRange = Util.IsABWithinCSecondLong(BGService.savedBatteryPluggedTime, System.currentTimeMillis(), 3);
        		if (bWithinTimeRange){
        			result = "" + BGService.savedBatteryPlugged;  
        		} else {
        			result = "" + BGService.prevBatteryPlugged;
            	}
    		} else {
    			result = "" + BGService.prevBatteryPlugged;
    		}    		
    	} else if (condition.name.equals(IP)){
    		result = Checker.getIPList();
    	} else if (condition.name.equals(OPERATOR)){
    		result = Checker.getOperatorName(context);
    	} else if (condition.name.equals(WIFI_NAME)){
    		result = Checker.getWifiSSIDName(context);
    	} else if (condition.name.equals(WIFI_NAME_NOT_EQ)){
    		result = Checker.getWifiSSIDName(context);
    	} else if (condition.name.equals(WIFI_CONNECTION)){
    		result = Util.IsWifiConnected(context) + ""; 
    	} else if (condition.name.equals(MOBILE_CONNECTION)){
    		result = Util.IsMobileConnected(context) + ""; 			
    	} else if (condition.name.equals(BT_ENABLED)){
     		result = Checker.IsBlueToothEnabled(context) + "";  
    	} else if (condition.name.equals(NFC_ENABLED)){
    		result = Checker.IsNFCEnabled(context) + "";  
    	} else if (condition.name.equals(GPS_ENABLED)){
    		result = Checker.IsGPSEnabled(context) + "";  
    	} else if (condition.name.equals(VPN_CONNECTED)){
    		result = Checker.IsVPNConnected() + "";
    	} else if (condition.name.equals(TIME)){
    		// Date and time keys return this fixed marker instead of a reading.
    		result = "TIME";
    	} else if (condition.name.equals(DAY_OF_MONTH)){
    		result = "TIME";
    	} else if (condition.name.equals(DAY_OF_WEEK)){
    		result = "TIME";
    	} else if (condition.name.equals(MONTH)){
    		result = "TIME";
    	} else if (condition.name.equals(DAYTIME)){
    		result = "TIME";
    	} else if (condition.name.equals(GLOBAL_VOLUME)){
    		result =  Util.getVolumePercent(context) + "";
    	} else if (condition.name.equals(STORAGE_PERCENT)){
    		double freeDouble = Util.getExternalFreeDouble(context);
    		double initUsed = Util.getExternalUsedDouble(context);
    		
    		double percent = initUsed / (freeDouble + initUsed);
    		percent = percent * 100;
    		int percentInt = (int)percent;    
    		
    		result = percentInt + "";
    	} else if (condition.name.equals(AVAILABLE_RAM_PERCENT)){
    		int percentage = Util.getAvailableRamPercentage(context);
    		result = percentage + "";
    	} else if (condition.name.equals(UPTIME)){
    		// Uses Util.getUptimeLong and float math instead of testCondition's Util.getUptime
    		// double. Both truncate to whole hours.
    		float uptime = Util.getUptimeLong(context);
    		int uptimeInt = (int) (uptime / 60.0F / 60.0F / 1000.0F);
    		result += uptimeInt;
    	} else if (condition.name.equals(DEEP_SLEEP_PERCENT)){
    		double percentage = Util.getDeepSleepPercentage(context);
    		int percentageInt = (int)percentage;    		
    		result += percentageInt;
    	} else if (condition.name.equals(INSTALL_APP_NUM)){
    		int numberOfInstallApps = Util.getNumInstalledApps(context);
    		result += numberOfInstallApps;
    	} else if (condition.name.equals(PHONE_ORIENTATION)){
    		int value = Integer.parseInt(condition.value);
    		result += BGService.currentOrientation;
    	} else if (condition.name.equals(PHONE_ACTIVITY_RECONGITION)){
    		int value = Integer.parseInt(condition.value);
    		result += ActivityRecognizedService.lastBestActivity;
    	} else if (condition.name.equals(PHONE_UNLOCKED_STATE)){
    		if (Checker.IsDeviceLocked(context)){
    			result = "Locked";
    		} else {
    			result = "Unlocked";
    		}
    	} else if (condition.name.equals(PHONE_SCREEN_FACING)){
    		int value = Integer.parseInt(condition.value);
    		result += BGService.prevCheckScreenFacing;
    	}
    	    	
    	return result;
    }
    
    /**
     * Routes a device boolean to evaluateValue(boolean), so the stored value words decide the
     * expected state.
     */
    public static boolean getTrueFalseEvaluation(Condition condition, boolean bTrueFalse){
    	return condition.evaluateValue(bTrueFalse);
    }
    
    /**
     * Equality only: with op "=", it returns true when value equals s, and with BGService.notEqual
     * it returns true when they differ. Any other op gives false.
     */
    public boolean evaluateValue(String s){
    	boolean result = false;
    	if (op.equals("=")){
    		if (value.equals(s)){
    			result = true;	
    		}
    	} else if (op.equals(BGService.notEqual)){
    		if (!value.equals(s)){
    			result = true;	
    		}
    	}    	
    	return result;
    }
    
    /**
     * Treats exactly "ok", "yes", "true" or "1" as true and every other value as false, then
     * compares with b under "=" or BGService.notEqual. For example, value "yes", op "=" and b
     * false give false.
     */
    public boolean evaluateValue(boolean b){
    	boolean result = false;    	
    	boolean bEvaluateValue = false;
    	
    	if (value.equals("ok")){
    		bEvaluateValue = true;
    	} else if (value.equals("yes")){
    		bEvaluateValue = true;    		
    	} else if (value.equals("true")){
    		bEvaluateValue = true;    		
    	} else if (value.equals("1")){
    		bEvaluateValue = true;    		
    	} else {
    		bEvaluateValue = false;
    	}
    	
    	if (op.equals("=")){
    		if (bEvaluateValue == b){
    			result = true;	
    		}
    	} else if (op.equals(BGService.notEqual)){
    		if (bEvaluateValue != b){
    			result = true;	
    		}
    	}    	
    	return result;
    }
    
    /**
     * For example, DAY_OF_MONTH with ">" and "5" is true on day 6 and later. If the value does not
     * parse, the comparison runs against 0, so a ">" rule is then true for any positive input.
     */
    public boolean evaluateValue(int inputValue){
    	boolean result = false;
    	int itemValue = 0;
    	try{
    		itemValue = Integer.parseInt(value);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	if (op.equals("=")){
    		if (inputValue == itemValue){
    			result = true;	
    		}
    	} else if (op.equals(">")){
    		if (inputValue > itemValue){
    			result = true;	
    		}
    	} else if (op.equals("<")){
    		if (inputValue < itemValue){
    			result = true;	
    		}
    	} else if (op.equals(BGService.notEqual)){
    		if (inputValue != itemValue){
    			result = true;	
    		} 
    	}
    	return result;
    }
    
    /**
     * The reading arrives in Celsius. When PrefsUtil.tempUnitIndex is not 0, it is converted with
     * Util.celsius2Fahrenheit before comparing, so value must be written in the unit the user
     * sees. For example, a stored "122" with ">" in Fahrenheit mode fires above 50 °C.
     */
    public boolean evaluateTempValue(int inputValue){
    	boolean result = false;

    	if (PrefsUtil.tempUnitIndex != 0){
    		inputValue = Util.celsius2Fahrenheit(inputValue);
    	}
    	
    	int itemValue = 0;
    	try{
    		itemValue = Integer.parseInt(value);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	if (op.equals("=")){
    		if (inputValue == itemValue){
    			result = true;	
    		}
    	} else if (op.equals(">")){
    		if (inputValue > itemValue){
    			result = true;	
    		}
    	} else if (op.equals("<")){
    		if (inputValue < itemValue){
    			result = true;	
    		}
    	} else if (op.equals(BGService.notEqual)){
    		if (inputValue != itemValue){
    			result = true;	
    		} 
    	}    	
    	return result;
    }
    
	/**
	 * Compares exactly as floats, so "=" rarely matches a measured voltage. For example, value "4"
	 * with "<" is true for a 3.9 V reading.
	 */
	public boolean evaluateValue(float inputValue){
    	boolean result = false;
    	float itemValue = 0;
    	try{
    		itemValue = Float.parseFloat(value);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	if (op.equals("=")){
    		if (inputValue == itemValue){
    			result = true;	
    		}
    	} else if (op.equals(">")){
    		if (inputValue > itemValue){
    			result = true;	
    		}
    	} else if (op.equals("<")){
    		if (inputValue < itemValue){
    			result = true;	
    		}
    	} else if (op.equals(BGService.notEqual)){
    		if (inputValue != itemValue){
    			result = true;	
    		} 
    	}
    	return result;
    }
    
    /**
     * Same comparison as evaluateValue(int). Nothing here enforces the 0 to 100 range; callers
     * pass percentages that are already computed.
     */
    public boolean evaluatePercent_max100(int inputPercentage){
    	boolean result = false;
    	int itemValue = 0;
    	try{
    		itemValue = Integer.parseInt(value);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	if (op.equals("=")){
    		if (inputPercentage == itemValue){
    			result = true;	
    		}
    	} else if (op.equals(">")){
    		if (inputPercentage > itemValue){
    			result = true;	
    		}
    	} else if (op.equals("<")){
    		if (inputPercentage < itemValue){
    			result = true;	
    		}
    	} else if (op.equals(BGService.notEqual)){
    		if (inputPercentage != itemValue){
    			result = true;	
    		} 
    	}    	
    	return result;
    }
    
    /**
     * Labels in a fixed index order. Returns null if any string lookup throws.
     */
    public static String[] getActivityRecongitionArray(Context context){
    	String result[] = null;
    	try{
		String[] statusArray = {
				context.getString(R.string.activity_in_vehicle),
				context.getString(R.string.activity_on_bicycle),
				context.getString(R.string.activity_on_foot),
				context.getString(R.string.activity_still),
				context.getString(R.string.activity_unknown),
				context.getString(R.string.activity_tilting)
		};
		result = statusArray;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
	/**
	 * Only two entries, so an index outside 0 to 1 is outside the array.
	 */
	public static String[] getOrientationArray(Context context){
		String result[] = null;
		try{
		String[] statusArray = {
				context.getString(R.string.orientation_portrait),
				context.getString(R.string.orientation_landscape),
		};
		result = statusArray;
		}catch(Exception e){
			e.printStackTrace();
		}
    	
    	return result;
    }
	
	public static String[] getPhoneFacingArray(Context context){
		String result[] = null;
		try{
		String[] statusArray = {
				context.getString(R.string.phone_facing_up),
				context.getString(R.string.phone_facing_down),
		};
		result = statusArray;
		}catch(Exception e){
			e.printStackTrace();
		}
    	
    	return result;
    }
	
	/**
	 * Lists GROUP_SCREEN before GROUP_DATETIME, so an index in this list equals the group constant
	 * except at positions 3 and 4.
	 */
	public static ArrayList<String> getGroupStringList(Context context){
		ArrayList<String> result = new ArrayList<String>();

		result.add(Util.getConditionGroupText(context, GROUP_BATTERY));
		result.add(Util.getConditionGroupText(context, GROUP_NET));
		result.add(Util.getConditionGroupText(context, GROUP_CONNECT));
		result.add(Util.getConditionGroupText(context, GROUP_SCREEN));
		result.add(Util.getConditionGroupText(context, GROUP_DATETIME));
		result.add(Util.getConditionGroupText(context, GROUP_VOLUME));
		result.add(Util.getConditionGroupText(context, GROUP_SYSTEM));
		result.add(Util.getConditionGroupText(context, GROUP_APPS));
		result.add(Util.getConditionGroupText(context, GROUP_ORIENTATION));

		return result;
	}

	/**
	 * Returns false only for exactly "or". Null, empty, "and" and any other text all count as
	 * "and".
	 */
	public boolean IsSetSatisfyAnd() {
		if (setSatisfy == null || setSatisfy.equals("") || setSatisfy.equals("and"))
			return true;
		if (setSatisfy.equals("or"))
			return false;
		return true;
	}

	/**
	 * True only for PHONE_SCREEN_FACING, whose test reads BGService.prevCheckScreenFacing.
	 */
	public boolean IsRequireFacingDetection() {
		boolean result = false;
			if (name.equals(PHONE_SCREEN_FACING)) {
				result = true;
			}
		return result;
	}

	/**
	 * Marks both keys that are checked through Checker.IsMatchWifiSSIDName, unlike
	 * IsConditionRequireLocationService, which does not depend on the Android version.
	 */
	public boolean IsWifiSSIDCheck() {
		boolean result = false;
			if (name.equals(WIFI_NAME)) {
				result = true;
			} else 	if (name.equals(WIFI_NAME_NOT_EQ)){
				result = true;
			}
		return result;
	}

	/**
	 * Returns false for every condition; location needs are reported by
	 * IsConditionRequireLocationService and getConditionPermission instead.
	 */
	public boolean IsRequireLocation() {
		return false;
	}

}
