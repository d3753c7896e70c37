/*
 * Listens to posted notifications and, on Android 8 (API 26) and later, handles those from the
 * "android" package. Both new posts and the notifications already active when the listener
 * connects go through handleNotification, which snoozes matching system notifications for an hour
 * and records in NotifyingStatus that one was raised. Static helpers check whether this app holds
 * notification-listener access, open the settings page for it, toggle the service component, and
 * poll in the background until access is granted before reopening MainActivity.
 */
package info.selmevia.autotask;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.Date;
import java.util.Set;

@SuppressLint("NewApi")
public class NLService extends NotificationListenerService
{
	/**
	 * Set to true only by the polling task once access is seen; nothing here sets it back to
	 * false.
	 */
	public static boolean bNotificationAccessGranted;

	/**
	 * Static and tied to the service lifecycle: set in onCreate and cleared in onUnbind, so it is
	 * null while the service is unbound.
	 */
	public static Context ctx;


	public NLService()
	{

	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("autotask", "*** NLService: onCreate");
		ctx = this;
	}

	/**
	 * Runs only on Android 8 and later; each active notification goes through the same handling as
	 * a new post, and any exception is printed rather than thrown.
	 */
	private void reprocessActiveNotifications()
	{
				try
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						StatusBarNotification[] sbns = getActiveNotifications();
						if(sbns != null)
						{
							for(int i=0; i != sbns.length; i++)
							{
								handleNotification(sbns[i]);
							}
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

	}

	@Override
	public void onListenerConnected()
	{
		super.onListenerConnected();
		// Replaying at connect time catches notifications posted before the listener was bound.
		reprocessActiveNotifications();
	}

	@Override
	public void onListenerDisconnected()
	{
		super.onListenerDisconnected();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		ctx = null;

		Log.d("autotask", "*** NLService: onUnbind");

		return super.onUnbind(intent);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// skip logging for notifications raised by our own packages
			if(!sbn.getPackageName().contains("selmevia"))
			{
				Log.d("autotask", "*** NLService: onNotificationPosted - " + " " + sbn.getPackageName());
			}


			// Handling does not depend on the package check above; only the log line is skipped.
			handleNotification(sbn);


		}

	}

	private void handleNotification(StatusBarNotification sbn)
	{
		try
		{
			Notification n = null;
			String packageName = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				n = sbn.getNotification();
				packageName = sbn.getPackageName();
				if(n != null && packageName != null)
				{

					// Only notifications posted by the "android" package are handled; all others
					// are ignored.
					if(sbn.getPackageName().equals("android"))
					{
						snoozeSystemNotifications(sbn);

						// Logging and the NotifyingStatus update happen for every "android"
						// notification, whether it was snoozed or not.
						logNotificationRaised(n, packageName);
					}

				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void snoozeSystemNotifications(StatusBarNotification sbn)
	{
		Notification n = null;
		String packageName = null;
		String channelId = null;
		if(sbn == null)
		{
			return;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			n = sbn.getNotification();
			packageName = sbn.getPackageName();
			if(n != null && packageName.equals("android"))
			{
				channelId = n.getChannelId();
				if(channelId != null)
				{
					// Channel ids are matched by prefix here but by exact equality for
					// FOREGROUND_SERVICE below.
					if(channelId.startsWith("com.android.server.wm.AlertWindowNotification"))
					{
						// snooze
						snoozeNotification(sbn.getKey(), 1 * 60 * 60 * 1000);
						Log.d("autotask", "*** NLService: Snooze notification - "+ packageName);
					}
					else if(channelId.equals("FOREGROUND_SERVICE"))
					{
						// snooze
						if(n.extras != null)
						if(n.extras.containsKey("android.foregroundApps"))
						{
							// Snoozing happens only when the extras hold a non-empty
							// "android.foregroundApps" string array.
							String[] arrPackage = n.extras.getStringArray("android.foregroundApps");
							if(arrPackage.length > 0)
							{
								snoozeNotification(sbn.getKey(), 1 * 60 * 60 * 1000);
								Log.d("autotask", "*** NLService: Snooze notification - "+ packageName);
							}
						}


					}
				}

			}

		}
	}

	private void logNotificationRaised(Notification n, String packageName)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Log.d("autotask", "*** NLService: raiseNotification: " + packageName + " - " + n.getChannelId());
		}
		else
		{
			Log.d("autotask", "*** NLService: raiseNotification: " + packageName);
		}

		// now we know a notification is raised
		NotifyingStatus.bNewNotificationFired = true;
		NotifyingStatus.notifyDate = new Date();
	}




	@Override
	public void onNotificationRemoved(StatusBarNotification sbn)
	{
		Log.d("autotask", "*** NLService: onNotificationRemoved");
	}


	/**
	 * Starts an AsyncTask that checks access every 800 ms off the main thread. When access is
	 * granted, onAccessChecked on the main thread sets bNotificationAccessGranted and opens
	 * MainActivity. It does nothing below Lollipop or when c is null.
	 */
	public static void startReturnMainActivityLogic_notificationAccess(final Context c)
	{
		try
		{

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				if(c == null)
				{
					return;
				}

				new AsyncTask()
				{
					// The background loop writes this flag and onPostExecute reads it; AsyncTask
					// makes the write visible to the main thread.
					public boolean accessGranted = false;
					public int retryCount = 0;

					@Override
					protected Object doInBackground(Object[] params)
					{
						return pollNotificationAccess((Integer[])params);
					}

					@Override
					protected void onPostExecute(Object o)
					{

						onAccessChecked((Void)o);
					}

					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
					}

					protected Void pollNotificationAccess(Integer... params)
					{
						try
						{
							boolean next = true;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							{
								while(next)
								{


									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
									{
										accessGranted = isNotificationAccessGiven(c);

										if(accessGranted)
										{
											break;
										}
										else
										{
											// Each failed check waits 800 ms; stopping after
											// retryCount exceeds 180 means 181 waits, about 144.8
											// seconds.
											Thread.sleep(800);
											retryCount ++;
											if(retryCount > 180)	//stop polling after 180 retries, assume access was not given
											{
												next = false;
											}
										}


									}

									if(!next)
									{
										break;
									}
								}
							}


						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						// The result is always null; the outcome travels in accessGranted.
						return null;
					}

					protected void onAccessChecked(Void result)
					{
						super.onPostExecute(result);


						try
						{
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							{
								if(accessGranted)
								{
									bNotificationAccessGranted = true;

									if(c != null)
									{
										Intent mainIntent = new Intent();
										mainIntent.setClass(c, info.selmevia.autotask.MainActivity.class);
										// NEW_TASK is needed because c may not be an Activity, and
										// CLEAR_TOP closes any activities above an existing
										// MainActivity.
										mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
										c.startActivity(mainIntent);
									}

									System.gc();

								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();

							Log.d("autotask", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}



					}


				}.execute(new Integer[]{0});
			}


		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d("autotask", "*** Cannot show MainActivity... " + e.getMessage());
		}

	}

	/**
	 * On Android 8 and later, disables and then re-enables this service component, with
	 * DONT_KILL_APP keeping the app process alive through both calls.
	 */
	public static void restartNotificationService4Android8(final Context c)
	{
		try
		{
			if(Util.IsAndroid8OrLater())
			{
				if(c == null)
				{
					return;
				}

				Log.d("autotask", "*** NLService restartNotificationService4Android8() called");


						ComponentName thisComponent = new ComponentName(c, info.selmevia.autotask.NLService.class);
						PackageManager packageManager = c.getPackageManager();

						//toggle our service
						packageManager.setComponentEnabledSetting(thisComponent,
								PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
						packageManager.setComponentEnabledSetting(thisComponent,
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
								PackageManager.DONT_KILL_APP);

			}


		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Error error)
		{
			error.printStackTrace();
		}
	}

	public static boolean isNotificationAccessGiven(Context context)
	{
		if (context == null)
		{
			return false;
		}
		Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);

		boolean given = false;
		for (String packageName : packageNames)
		{
			// A match uses contains rather than equality; with no enabled listener packages the
			// loop does not run and the result is false.
			if (packageName.contains(context.getPackageName()))
			{
				given = true;
			}
		}
		return given;

	}

	public static void showNotificationAccessPage(final Context context)
	{
		if(context == null)
		{
			return;
		}
		// Opens the system notification-listener settings, where the user can grant access;
		// returns quietly on a null context.
		context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
	}


}
