/*
 * Turns system broadcasts into rule checks. For an incoming intent it finds the first active event
 * in BGService.availableEventList whose name equals the intent action, builds an event key and
 * calls BGService.checkRules with it. The key is the action name, or the name plus "#OFF" for the
 * off state of airplane mode, headset, location, network and Bluetooth. Every broadcast is dropped
 * while PrefsUtil.bIndicator is false, and also within 3 seconds of service start or 2 seconds of
 * the last receiver registration.
 */
package info.selmevia.autotask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

public class ActionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (PrefsUtil.bIndicator == false)
			return;

		// Both windows use the current time. Any broadcast arriving inside either window is
		// dropped below, including one delivered at the moment of registration.
		final boolean recentlyServiceStarted = Util.IsABWithinCSecondLong(BGService.serviceStartTimeLong, System.currentTimeMillis(), 3);
		final boolean bReceiversRegisteredTooRecently = Util.IsABWithinCSecondLong(BGService.lastRegisterReceivers4SchedulerTime, System.currentTimeMillis(), 2);

		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				if (recentlyServiceStarted || bReceiversRegisteredTooRecently)
				{
					return;
				}
				
				if (BGService.availableEventList == null || BGService.availableEventList.size() <= 0)
					return;

				// The loop breaks on the first matching entry, so duplicate entries for one action
				// run the rules once.
				for (int i = 0; i != BGService.availableEventList.size(); i++)
				{
					final DataEventType eventType = BGService.availableEventList.get(i);
					// Only entries with enablenum 1 and typenum 1 can match; any other number
					// counts as inactive.
					boolean bActive = eventType.enablenum == 1 ? true : false;
					boolean bTypeTrue = eventType.typenum == 1 ? true : false;

					// Battery and screen entries are never matched by this receiver.
					if (eventType.eventname.equals("android.intent.action.BATTERY_CHANGED")
					 || eventType.eventname.equals("android.intent.action.SCREEN_ON")
					 || eventType.eventname.equals("android.intent.action.SCREEN_OFF"))
					{
						continue;
					}


					if (!bActive || !bTypeTrue)
						continue;

					final String eventName = eventType.eventname;
					if (action != null && action.equals(eventName))
					{
						if (action.equals("android.intent.action.AIRPLANE_MODE"))
						{
							boolean airplaneModeOn = Util.isAirplaneModeOn(context);
							if (airplaneModeOn)
							{
								Util.debugToast(context, "Airplane mode enabled");
								BGService.checkRules(context, false, "android.intent.action.AIRPLANE_MODE", -1, "");
							}
							else
							{
								Util.debugToast(context, "Airplane mode disabled");
								BGService.checkRules(context, false, "android.intent.action.AIRPLANE_MODE#OFF", -1, "");
							}
							break;
						}
						else if (action.equals("android.intent.action.HEADSET_PLUG"))
						{
							// event fired before service onCreate. need to prevent it
							if (recentlyServiceStarted == true || bReceiversRegisteredTooRecently == true)
								break;

							// A state of 0 means unplugged and 1 means plugged. A missing extra
							// gives -1 and runs no rules.
							int state = intent.getIntExtra("state", -1);
							switch (state)
							{
							case 0:
								Util.debugToast(context, "Unplugged");
								BGService.checkRules(context, false, "android.intent.action.HEADSET_PLUG#OFF", -1, "");
								break;
							case 1:
								Util.debugToast(context, "Plugged");
								BGService.checkRules(context, false, "android.intent.action.HEADSET_PLUG", -1, "");
								break;
							default:
								break;
							}
							break;
						}
						else if (action.equals("android.location.PROVIDERS_CHANGED"))
						{
							boolean bNetworkEnabled = Util.IsLocationServiceNetworkEnabled(context);
							boolean bGpsEnabled = Util.IsLocationServiceGpsEnabled(context);
							// Location counts as off only when both the network and GPS providers
							// are disabled. Either one enabled sends the plain event.
							if (bNetworkEnabled == false && bGpsEnabled == false)
							{
								Util.debugToast(context, "Location Service Disabled");
								BGService.checkRules(context, false, "android.location.PROVIDERS_CHANGED#OFF", -1, "");
							}
							else
							{
								Util.debugToast(context, "Location Service Enabled");
								BGService.checkRules(context, false, "android.location.PROVIDERS_CHANGED", -1, "");
							}
							break;
						}
						else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
						{
							// event fired before service onCreate. need to prevent it
							if (recentlyServiceStarted == true || bReceiversRegisteredTooRecently == true)
								break;

							if (Util.IsNetworkConnected(context))
							{
								BGService.checkRules(context, false, "android.net.conn.CONNECTIVITY_CHANGE", -1, "");
							}
							else
							{
								Util.debugToast(context, "No Network");
								BGService.checkRules(context, false, "android.net.conn.CONNECTIVITY_CHANGE#OFF", -1, "");
							}
							break;
						}
						else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
						{
							// Reads the "state" extra and falls back to
							// BluetoothAdapter.EXTRA_STATE when it is absent.
							int state = intent.getIntExtra("state", -1);
							if (state == -1)
							{
								state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
							}
							
							// The rules run once the adapter is off or on, not on the way there.
							switch(state)
							{
							case BluetoothAdapter.STATE_OFF:
								Util.debugToast(context, "BT Disconnected");
								BGService.checkRules(context, false, BluetoothAdapter.ACTION_STATE_CHANGED + "#OFF", -1, "");
								break;
							case BluetoothAdapter.STATE_ON:
								Util.debugToast(context, "BT Connected");
								BGService.checkRules(context, false, BluetoothAdapter.ACTION_STATE_CHANGED, -1, "");
								break;
							default:
								break;
							}
							break;
						}
						else if (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
								|| action.equals(Intent.ACTION_SHUTDOWN))
						{
							// SMSReceiver and ShutdownReceiver (manifest) run these rules.
							break;
						}
						else if (eventName.equals(Intent.ACTION_SCREEN_OFF))
						{
							// Stops playback and releases keep-awake, then falls through to the
							// shared checkRules call below.
							Player.stopPlayback(context);
							
							BGService.keepScreenAwakeOff(context);
						}

						if (eventName.equals("android.bluetooth.device.action.ACL_CONNECTED")
							|| eventName.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
						{
							// For ACL connect and disconnect, the device name is passed as the
							// last checkRules argument. It stays empty when the device extra is
							// missing.
							BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							String deviceName = "";
							if (btDevice != null)
								deviceName = btDevice.getName();
							BGService.checkRules(context, false, action, -1, deviceName);
						}
						else
						{
							BGService.checkRules(context, false, action, -1, "");
						}						

						Util.debugToast(context, "Event: " + eventName);
						break;
					}

				} // end: for
			}
		}//end : if (intent != null)
	}

}
