package com.pelnemex.networkresetterfree;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MainApplication extends Application 
{
	private Tracker mTracker;
	
	// The app's one analytics tracker; the user's usage-data choice turns analytics off
	synchronized public Tracker getDefaultTracker(boolean enabled)
	{
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// Set on every call, before the tracker check, so a changed choice also applies to the
		// tracker that already exists.
		analytics.setAppOptOut(!enabled);
		
		if(mTracker==null)
			mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
		
		return mTracker;
	}
}
