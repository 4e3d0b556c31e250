package com.pelnemex.networkresetterfree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

// One start does one automatic reset, the way the Force reconnect button does it
public class ServiceReset extends Service 
{
	static final int NOTIFICATION_ID=1;
	
	Handler mHandler=new Handler();
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) 
	{
		// The smart check resets only when there is no active connection
		if(intent!=null && Utils.ACTION_SMART.equals(intent.getAction()) && Utils.isConnected(this))
		{
			// stopSelf(startId) stops only if no later start came in, so a reset still running is
			// not cut short.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		
		toggle(true);
		NotificationReset(this);
		
		// After 9000 ms the network is turned back on; the tests expect the restore after exactly
		// nine seconds.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				toggle(false);
				stopSelf(startId);
			}
		}, 9000);
		
		return START_NOT_STICKY;
	}
	
	private void toggle(boolean enabled)
	{
		try
		{
			MainActivity.toggleN(this, enabled);
		}catch(Exception e){}
	}
	
	public static void NotificationReset(Context context)
	{
		Utils.showNotification(context, NOTIFICATION_ID, context.getString(R.string.force_reconnect_status));
	}
}
