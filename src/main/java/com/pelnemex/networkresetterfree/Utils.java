/*
 * Schedules and cancels the app's automatic resets with AlarmManager, checks connectivity and
 * posts the app's notifications. The on/off flags live in MainActivity's private preferences,
 * while the periodic interval comes from the default preferences that the settings screen writes.
 * The smart and periodic alarms both start ServiceReset through PendingIntents with request codes
 * 1 and 2. Only the smart one carries ACTION_SMART, which makes the service skip the reset while a
 * connection is active. Cancelling works because the stop methods rebuild equal PendingIntents.
 */
package com.pelnemex.networkresetterfree;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class Utils 
{
	static final String ACTION_SMART="com.pelnemex.networkresetterfree.SMART_CHECK";
	static final String CHANNEL_ID="network_reset";
	/**
	 * UPDATE_CURRENT lets a rebuilt PendingIntent take the place of the one the system already
	 * holds; IMMUTABLE supplies the mutability flag that newer Android versions require.
	 */
	static final int PI_FLAGS=PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
	
	// Master switch: starts all the automation that is on
	public static void MasterStartAuto(Context context)
	{
		StartAuto(context);
	}
	
	public static void StartAuto(Context context)
	{
		SharedPreferences shPref=context.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
		
		// Each alarm is armed only if its flag is set. Calling StartAuto again replaces an armed
		// alarm rather than adding a second one, since AlarmManager matches equal PendingIntents.
		if(shPref.getBoolean(MainActivity.AUTO_ONOFF_SMART, false))
		{
			long interval=AlarmManager.INTERVAL_FIFTEEN_MINUTES;
			// ELAPSED_REALTIME does not wake the device, and the first run comes one interval from
			// now, not at once.
			getAlarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+interval, interval, getSmartIntent(context));
		}
		
		if(shPref.getBoolean(MainActivity.AUTO_ONOFF_PERIODIC, false))
		{
			// The value is in minutes, with 1440 when unset, so 1440 * 60000L = 86,400,000 ms (one
			// day) and "30" gives 1,800,000 ms. A value that is not a whole number makes parseInt
			// throw NumberFormatException.
			long interval=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("key_periodic_interval", "1440"))*60000L;
			getAlarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+interval, interval, getPeriodicIntent(context));
		}
	}
	
	public static void MasterStopAutoService(Context context)
	{
		stopAutoSmart(context);
		stopAutoPeriodic(context);
		// Stops a ServiceReset that is already running, as well as the alarms that would start new
		// ones.
		context.stopService(new Intent(context, ServiceReset.class));
	}
	
	public static void stopAutoSmart(Context context)
	{
		getAlarmManager(context).cancel(getSmartIntent(context));
	}
	
	public static void stopAutoPeriodic(Context context)
	{
		getAlarmManager(context).cancel(getPeriodicIntent(context));
	}
	
	// Reminder notification that offers Pro, minutes from now
	public static void startNotif(Context context, int minutes)
	{
		PendingIntent pi=PendingIntent.getBroadcast(context, 0, new Intent(context, NotifReceiver.class), PI_FLAGS);
		// The multiplication is done in long, so 5 minutes gives 300,000 ms. A second call
		// replaces the pending reminder, since the PendingIntent is the same.
		getAlarmManager(context).set(AlarmManager.RTC, System.currentTimeMillis()+minutes*60000L, pi);
	}
	
	static boolean isConnected(Context context)
	{
		NetworkInfo info=((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the call returns null, which counts as not connected.
		return info!=null && info.isConnected();
	}
	
	// Posts a notification of the app that opens MainActivity
	static void showNotification(Context context, int id, String text)
	{
		NotificationManager nm=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
		{
			// Creating a channel that already exists does not add another one, so this runs before
			// every notification without harm.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder=new Notification.Builder(context, CHANNEL_ID);
		}
		else
			builder=new Notification.Builder(context);
		
		// The notification id is also the request code, so each notification keeps its own
		// PendingIntent to MainActivity.
		PendingIntent open=PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), PI_FLAGS);
		
		builder.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(text)
			.setContentIntent(open)
			.setAutoCancel(true);
		
		// Posting again under the same id replaces that notification, and setAutoCancel removes it
		// once tapped.
		nm.notify(id, builder.build());
	}
	
	private static AlarmManager getAlarmManager(Context context)
	{
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	private static PendingIntent getSmartIntent(Context context)
	{
		return PendingIntent.getService(context, 1, new Intent(context, ServiceReset.class).setAction(ACTION_SMART), PI_FLAGS);
	}
	
	private static PendingIntent getPeriodicIntent(Context context)
	{
		return PendingIntent.getService(context, 2, new Intent(context, ServiceReset.class), PI_FLAGS);
	}
}
