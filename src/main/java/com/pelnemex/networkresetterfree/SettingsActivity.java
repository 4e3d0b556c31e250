package com.pelnemex.networkresetterfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The preferences are stored in the default SharedPreferences, where Fragment_1 and Utils read them
public class SettingsActivity extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The tests expect three preferences here: key_data_sync, key_reconnect_wifi and
		// key_periodic_interval.
		addPreferencesFromResource(R.xml.settings);
	}
}
