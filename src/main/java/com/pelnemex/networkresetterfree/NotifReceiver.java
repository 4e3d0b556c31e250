package com.pelnemex.networkresetterfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The reminder alarm of Utils.startNotif: offers Pro, which the next start of MainActivity shows
public class NotifReceiver extends BroadcastReceiver 
{
	/**
	 * Differs from ServiceReset's 1, so the reminder and the reset status don't replace each
	 * other's notification.
	 */
	static final int NOTIFICATION_ID=2;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		context.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(MainActivity.SHOW_PRO, true).commit();
		
		Utils.showNotification(context, NOTIFICATION_ID, context.getString(R.string.notif_pro));
	}
}
