/*
 * Carries out configured rule actions on the device. Each method reads an Action's value as a
 * number, boolean or string and hands it to Util, BGService, Player, SpeakUtil or the Android
 * platform; a few methods take only a Context. Most methods return silently on a null action or
 * context and catch every exception with a printed stack trace, so one failing action does not
 * stop the caller. Many also do nothing when the action's bEnable flag is false. The root-only
 * actions (reboot, force-stop, airplane mode) write commands to a su shell and show a toast when
 * root is missing or the command fails.
 */
package info.selmevia.autotask;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;

public class ActionExecuter
{
	
	/**
	 * Intent action names for the two broadcasts built in netmonProOnRequest and
	 * netmonProOffRequest.
	 */
	public static final String netmonProRulebotOn = "info.selmevia.android.TrafficIndicatorPro.rulebot.control.on";
	public static final String netmonProRulebotOff = "info.selmevia.android.TrafficIndicatorPro.rulebot.control.off";

	/**
	 * Reads the value as a whole number of seconds for Util.setScreenTimeoutSec. A value
	 * Util.isNumeric rejects is ignored, and a parseInt failure lands in the catch below.
	 */
	public static void setScreenTimeout(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			if (action.bEnable == true)
			{
				if (Util.isNumeric(action.value))
				{
					int intScreenTimeoutSec = Integer.parseInt(action.value);
					Util.setScreenTimeoutSec(context.getContentResolver(), intScreenTimeoutSec);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setScreenBrightness(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			if (action.bEnable == true)
			{
				if (Util.isNumeric(action.value))
				{
					// Auto brightness is switched off first, so the fixed level written below is
					// the one in use.
					if (Util.IsAutoBrightnessOn(context.getContentResolver()))
					{
						Util.setScreenBrightnessAuto(context.getContentResolver(), false);
					}

					int intScreenBrightness = Integer.parseInt(action.value);
					// A level of 0 is raised to 1, so the lowest level written is 1: value "0"
					// writes 1, value "120" writes 120.
					if (intScreenBrightness == 0)
						intScreenBrightness = 1;
					Util.setScreenBrightness(context.getContentResolver(), intScreenBrightness);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setScreenBrightnessAuto(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			if (action.bEnable == true)
			{
				boolean onOff = action.getValueBoolean();
				
				Util.setScreenBrightnessAuto(context.getContentResolver(), onOff);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setScreenKeepAwake(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			// The value is parsed before the bEnable check, so a malformed value reaches the catch
			// even when the action is disabled.
			boolean onOff = action.getValueBoolean();

			// skip when action disabled in configuration
			if (action.bEnable == true)
			{
				if (onOff)
				{
					BGService.keepScreenAwakeOn(context);
				}
				else
				{
					BGService.keepScreenAwakeOff(context);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setAutoOrientation(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			boolean onOff = action.getValueBoolean();

			// skip when action disabled in configuration
			if (action.bEnable == true)
			{
				BGService.setAutoOrientation(context, onOff);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setBluetoothOnOff(Action action)
	{
		if (action == null)
			return;

		try
		{
			boolean onOff = action.getValueBoolean();

			if (action.bEnable == true)
			{
				BGService.setBluetoothOnOff(onOff);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setWifiOnOff(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			boolean onOff = action.getValueBoolean();

			if (action.bEnable == true)
			{
				BGService.setWifiOnOff(context, onOff);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The new state comes from Util.IsWifiConnected, not from whether the radio is on. A connected
	 * state turns Wi-Fi off, and any other state turns it on.
	 */
	public static void toggleWifi(Context context)
	{
		if (context == null)
			return;

		try
		{
			boolean bWifiConnected = Util.IsWifiConnected(context);
			if (bWifiConnected)
			{
				BGService.setWifiOnOff(context, false);
			}
			else
			{
				BGService.setWifiOnOff(context, true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The value goes to Util.setRingtone unchanged, whatever bEnable holds. The four ringtone
	 * methods differ only in the RingtoneManager type they pass, and setRingtoneAll uses TYPE_ALL.
	 */
	public static void setRingtonePhone(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String value = action.getStringValue();
			Util.setRingtone(context, value, RingtoneManager.TYPE_RINGTONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setRingtoneNotification(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String value = action.getStringValue();
			Util.setRingtone(context, value, RingtoneManager.TYPE_NOTIFICATION);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setRingtoneAlarm(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String value = action.getStringValue();
			Util.setRingtone(context, value, RingtoneManager.TYPE_ALARM);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setRingtoneAll(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String value = action.getStringValue();
			Util.setRingtone(context, value, RingtoneManager.TYPE_ALL);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The value is a percentage, and only 0 to 100 inclusive reaches Util.setVolume, so "150" or
	 * "-5" does nothing. This method sets STREAM_MUSIC, and the three volume methods after it
	 * differ only in the stream.
	 */
	public static void setVolumeSystem(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String sVolumePercentage = action.getStringValue();
			if (Util.isNumeric(sVolumePercentage))
			{
				int volumePercentage = Integer.parseInt(sVolumePercentage);
				if (volumePercentage >= 0 && volumePercentage <= 100)
					Util.setVolume(context, volumePercentage, AudioManager.STREAM_MUSIC);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setVolumeAlarm(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String sVolumePercentage = action.getStringValue();
			if (Util.isNumeric(sVolumePercentage))
			{
				int volumePercentage = Integer.parseInt(sVolumePercentage);
				if (volumePercentage >= 0 && volumePercentage <= 100)
					Util.setVolume(context, volumePercentage, AudioManager.STREAM_ALARM);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setVolumeNotification(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String sVolumePercentage = action.getStringValue();
			if (Util.isNumeric(sVolumePercentage))
			{
				int volumePercentage = Integer.parseInt(sVolumePercentage);
				if (volumePercentage >= 0 && volumePercentage <= 100)
					Util.setVolume(context, volumePercentage, AudioManager.STREAM_NOTIFICATION);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setVolumeRingtone(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String sVolumePercentage = action.getStringValue();
			if (Util.isNumeric(sVolumePercentage))
			{
				int volumePercentage = Integer.parseInt(sVolumePercentage);
				if (volumePercentage >= 0 && volumePercentage <= 100)
					Util.setVolume(context, volumePercentage, AudioManager.STREAM_RING);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The value is in seconds and may be fractional: "1.5" becomes 1500 ms. Values outside 0 to 15
	 * are ignored, so the longest vibration is 15000 ms.
	 */
	public static void vibrate(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			String sVibrateTimeSecond = action.getStringValue();
			if (Util.isNumeric(sVibrateTimeSecond))
			{
				double vibrateTimeSecond = Double.parseDouble(sVibrateTimeSecond);
				if (vibrateTimeSecond >=0 && vibrateTimeSecond <= 15)
				{
					int vibrateTimeMS = (int)(vibrateTimeSecond * 1000);
					Util.vibrate(context, vibrateTimeMS);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void playSoundAutoDetermineNotificationRequired(final Context context, Action action, boolean bNotificationStream)
	{
		Context ctx = Util.getContext(context);
		if (action == null || ctx == null)
		{
			if (ctx == null)
			{
				Log.d("autotask", "Playsound: context is null");
			}
			return;
		}

		try
		{
			String value = action.getStringValue();
			
			boolean bNotificationRequired = false;
			// A measuring failure leaves bNotificationRequired false but still lets the sound play
			// below.
			try
			{
				if (value.startsWith("content://") == false)
				{
					long sec = getAudioFileDurationSecond(new File(value));
					Log.d("autotask", "*** Audio duration: " + sec);
					if (sec > 10)
					{
						bNotificationRequired = true;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			Log.d("autotask", "Playsound: value is " + value);
			// An empty value plays nothing. A null value throws on startsWith, which the inner
			// catch absorbs, and then again here, where the outer catch takes it.
			if (!value.equals(""))
				Player.playSound(ctx, value, bNotificationRequired, bNotificationStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the duration in whole seconds, truncated: 10999 ms gives 10, which the caller does
	 * not treat as long. An IllegalArgumentException yields 0. That covers a bad path given to
	 * setDataSource, and also the NumberFormatException parseLong throws when the duration
	 * metadata is missing or not a number.
	 */
	public static long getAudioFileDurationSecond(File file)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(file.getAbsolutePath());
			return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Runs on every path, including the early return above, so the retriever is always
				// released.
				retriever.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Same flow as playSoundAutoDetermineNotificationRequired, but the caller supplies
	 * bNotificationRequired and no duration is measured.
	 */
	public static void playSound(final Context context, Action action, boolean bNotificationRequired, boolean bNotificationStream)
	{
		Context ctx = Util.getContext(context);
		if (action == null || ctx == null)
		{
			if (ctx == null)
			{
				Log.d("autotask", "Playsound: context is null");
			}
			return;
		}

		try
		{
			String value = action.getStringValue();
			Log.d("autotask", "Playsound: value is " + value);
			if (!value.equals(""))
				Player.playSound(ctx, value, bNotificationRequired, bNotificationStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setSoundEffectOnOff(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			boolean onOff = action.getValueBoolean();
			// The three toggles below share one pattern: read a boolean value, then apply it only
			// when bEnable is true.
			if (action.bEnable == true)
				Util.setSoundEffectEnabled(context.getContentResolver(), onOff);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setHapaticFeedbackOnOff(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			boolean onOff = action.getValueBoolean();
			if (action.bEnable == true)
				Util.setHapticFeedbackEnabled(context.getContentResolver(), onOff);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setAutoSyncOnOff(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			boolean onOff = action.getValueBoolean();
			if (action.bEnable == true)
				Util.setMasterSyncEnable(onOff);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps the integer value to Util.setMute arguments. Any value other than 1 or 2 gets the same
	 * call as 0.
	 */
	public static void setRingerMode(Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			int mode = action.getIntValue();
			if (action.bEnable == true)
			{
				switch (mode)
				{
				case 0: // sound
					Util.setMute(context, false, true);
					break;
				case 1: // switch to silence mode
					Util.setMute(context, true, false);
					break;
				case 2: // switch to silent and vibrate mode
					Util.setMute(context, true, true);
					break;
				default:
					Util.setMute(context, false, true);
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * bLongShow picks the toast length. When BGService.ctx is set, the toast goes through
	 * BGService.showToastForIntentService, whose second argument is true for short, so a long
	 * toast passes false. Otherwise a plain Toast is shown on the given context.
	 */
	public static void showToastMessage(Context context, Action action)
	{
		if (context == null)
			return;

		// skip when action disabled in configuration
		if (action.bEnable == true)
		{
			String msg = action.getStringValueWithVariable(context);
			// The message has its variables substituted first, and an empty result shows nothing.
			if (!msg.equals(""))
			{
				if (action.bLongShow)
				{
					if (BGService.ctx != null)
					{
						BGService.showToastForIntentService(msg, false);
					}
					else
					{
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					if (BGService.ctx != null)
					{
						BGService.showToastForIntentService(msg, true);
					}
					else
					{
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Content comes from the first value and the URL target from the second, both with variables
	 * substituted. Empty content skips the notification even when a URL target is set.
	 */
	public static void showNotification(Context context, Action action)
	{
		if (context == null)
			return;

		// skip when action disabled in configuration
		if (action.bEnable == true)
		{
			String content = action.getStringValueWithVariable(context);
			String urlTarget = action.getStringValueWithVariable2(context);
			int notificationIcon = action.notificationIcon;
			if (!content.equals(""))
				BGService.prepareUserNotification(context, content, urlTarget, notificationIcon, action.bNotificationHeadsUp);
		}
	}

	// call the Webpage
	public static void openUrl(Context context, Action action)
	{
		if (context == null)
			return;

		try
		{
			String url = action.getStringValue();
			// URLs containing this one stream path are opened with type video/mp4 so a media
			// player handles them, and every other URL gets a plain view intent.
			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
			// not an activity.
			if (url.contains("stm.rthk.hk/radio"))
			{
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), "video/mp4");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			else
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void showNotificationPanel(Context context, Action action)
	{
		if (context == null)
			return;

		if (action.bEnable)
		{
			Util.expandNotificationPanel(context);
		}
	}

	/**
	 * Passes the plain first value and the variable-expanded second value straight to
	 * Util.sendSMS. There are no null checks and no try block here.
	 */
	public static void sendSms(Context context, Action action)
	{
		Util.sendSMS(context, action.getStringValue(), action.getStringValueWithVariable2(context));
	}

	public static void openApp(Context context, Action action)
	{
		if (context == null)
			return;

		try
		{
			String sPackageName = action.getStringValue();
			// An empty value or the value music_player_pk launches nothing. Otherwise the
			// package's launch intent from the PackageManager is started, and any failure is
			// caught below.
			if (!sPackageName.equals("") && !sPackageName.equals("music_player_pk"))
				context.startActivity(context.getPackageManager().getLaunchIntentForPackage(action.getStringValue()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs reboot through su -c and waits for it. A failure to run the command shows reboot_error,
	 * and a device that is not rooted gets reboot_require_root. The outer catch hides even a toast
	 * failure.
	 */
	public static void rebootRoot(Context context)
	{
		try
		{
			if (Util.isRooted() == true)
			{
				try
				{
					Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot" });
					process.waitFor();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(context, context.getString(R.string.reboot_error), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(context, context.getString(R.string.reboot_require_root), Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e)
		{ }
	}

	public static void closeAppRoot(Context context, Action action)
	{
		try
		{
			if (Util.isRooted() == true)
			{
				// The root check comes before this argument check, so a device without root shows
				// the toast even for empty input.
				if (context == null || action == null || action.value == null || action.value.equals(""))
					return;

				// value holds one package name or several separated by ';'
				ArrayList<String> packageNameList = new ArrayList<String>();

				if (action.value.contains(";") == false)
				{
					packageNameList.add(action.value);
				}
				else
				{
					// Splits on ';' and trims each name, so "a; b" yields "a" and "b". A single
					// name without ';' is added untrimmed.
					String[] array = action.value.split(";");
					for (int index = 0; index != array.length; index++)
					{
						packageNameList.add(array[index].trim());
					}
				}

				// Each package gets its own su process and try block. A failure on one package
				// shows failed_to_close_app and the loop moves on to the next.
				for (int index = 0; index != packageNameList.size(); index++)
				{
					try
					{
						String pkgName = packageNameList.get(index);
						Process process = Runtime.getRuntime().exec("su");
						DataOutputStream os = new DataOutputStream(process.getOutputStream());
						os.writeBytes("adb shell" + "\n");
						os.flush();
						os.writeBytes("am force-stop " + pkgName + "\n");
						os.flush();
						// The shell ends at the end of its input.
						os.close();
						process.waitFor();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(context, context.getString(R.string.failed_to_close_app), Toast.LENGTH_SHORT).show();
					}
				}
			}
			else
			{
				Toast.makeText(context, context.getString(R.string.force_close_app_require_root), Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setAirplaneMode(Context context, Action action)
	{
		// A null action shows the same root-required toast as a device without root.
		if (Util.isRooted() == false
				|| action == null)
		{
			Toast.makeText(context, context.getString(R.string.toggle_airplane_mode_require_root), Toast.LENGTH_SHORT).show();
			return;
		}

		// value: 0 – disable airplane mode; 1 – enable airplane mode
		int value = 0;
		if (action.getValueBoolean() == true)
			value = 1;
		try
		{
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			// Writes the global setting first, then broadcasts AIRPLANE_MODE with the same 0 or 1
			// state, so receivers see the stored value when the broadcast arrives.
			String command = "settings put global airplane_mode_on " + value;
			String command2 = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " + value;
			os.writeBytes(command + "\n");
			os.writeBytes(command2 + "\n");
			os.flush();
			// The shell ends at the end of its input.
			os.close();
			process.waitFor();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.cannot_toggle_airplane_mode), Toast.LENGTH_SHORT).show();
		}
	}

	public static void setScreenWakeup(final Context context, Action action)
	{
		if (action == null)
			return;

		if (context == null)
			return;

		try
		{
			if (action.bEnable == true)
			{
				// Passes 10 to BGService.wakeUpScreen as given.
				BGService.wakeUpScreen(context, 10);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void speakIt(Context context, Action action)
	{
		if (action == null)
			return;

		try
		{
			// Variables are expanded with the given context, but the text is spoken through
			// BGService.ctx.
			String sSpeakMsg = action.getStringValueWithVariable(context);
			if (sSpeakMsg != null && !sSpeakMsg.equals(""))
			{
				SpeakUtil.speakIt(BGService.ctx, sSpeakMsg);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setSpeakerPhone(Context context, Action action)
	{
		if (action == null)
			return;

		try
		{
			// Always turns the speakerphone on; the action's value is never read.
			Util.setSpeakerPhone(context, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void netmonProOnRequest(Context context)
	{
		if (context == null)
			return;

		// An explicit broadcast to a named component in another package.
		// FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that app even while it is in the stopped
		// state.
		Intent it = new Intent();
		it.setAction(netmonProRulebotOn);
		it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); 
		it.setComponent(new ComponentName("info.selmevia.android.TrafficIndicatorPro", "info.selmevia.android.TrafficIndicatorPro.RulebotReceiver"));
		context.sendBroadcast(it);
	}

	public static void netmonProOffRequest(Context context)
	{
		if (context == null)
			return;
		
		Intent it = new Intent();
		it.setAction(netmonProRulebotOff);
		it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); 
		it.setComponent(new ComponentName("info.selmevia.android.TrafficIndicatorPro", "info.selmevia.android.TrafficIndicatorPro.RulebotReceiver"));
		context.sendBroadcast(it);
	}
	
	/**
	 * Needs Android M or later and notification policy access; without access nothing changes and
	 * no message is shown. A true value sets INTERRUPTION_FILTER_NONE and false sets
	 * INTERRUPTION_FILTER_ALL. The filter is written only when it differs from the current one.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void setDNDMode(Context context, Action action)
	{
		if (action == null)
		{
			Toast.makeText(context, context.getString(R.string.require_dnd_permission), Toast.LENGTH_SHORT).show();
			return;
		}
		
		boolean bDND = action.getValueBoolean();
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        
		        if (mNotificationManager != null)
		        {
		            int currentInterruptionFilter = mNotificationManager.getCurrentInterruptionFilter();
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mNotificationManager.isNotificationPolicyAccessGranted())
		            {
		                if (bDND)
		                {
		                	if (currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_NONE)
		                	{
		                		mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
               		        }
		                }
		                else
		                {
		                	if (currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL)
		                	{
		                		mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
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
	}
}
