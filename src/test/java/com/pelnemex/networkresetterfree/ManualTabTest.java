/*
 * Robolectric tests of the Manual tab. They cover the force-reconnect button with its notification
 * and its nine-second restore, the network health text that follows signal-strength changes, and
 * the periodic interval chosen in settings as it shows in the tab's summary.
 */
package com.pelnemex.networkresetterfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ManualTabTest
{
	@Test
	public void forceReconnectPausesSyncAndWifiAndRestoresThemAfterNineSeconds()
	{
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, with Wi-Fi and master sync both on, gives the reconnect
		// something to switch off and back on.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();

		Button reconnect = (Button) activity.findViewById(R.id.force_reconnect_button);
		reconnect.performClick();
		// The button stays disabled while the reset runs.
		assertFalse(reconnect.isEnabled());
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertFalse(wifi.isWifiEnabled());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// "android.text" is the key of Notification.EXTRA_TEXT, which holds the text given to
		// setContentText.
		assertEquals(activity.getString(R.string.force_reconnect_status),
				shadowOf(notifications).getNotification(ServiceReset.NOTIFICATION_ID).extras.getString("android.text"));

		// Moving the main looper's clock on by nine seconds runs the delayed restore.
		TestApp.idleFor(Duration.ofSeconds(9));
		assertTrue(reconnect.isEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void healthFollowsTheSignalStrength()
	{
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name is set before launch, so it is there when the provider line is shown.
		shadowOf(telephony).setNetworkOperatorName("Test Mobile");
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();
		TextView health = (TextView) activity.findViewById(R.id.info_network_health_summary);

		// Each setSignalStrength reaches the activity at once, so the text can be checked straight
		// after it; an ASU of 4 reads WEAK, 7 reads NORMAL and 12 reads STRONG.
		shadowOf(telephony).setSignalStrength(gsm(4));
		assertEquals("Test Mobile", ((TextView) activity.findViewById(R.id.info_provider_summary)).getText().toString());
		assertEquals("WEAK", health.getText().toString());
		shadowOf(telephony).setSignalStrength(gsm(12));
		assertEquals("STRONG", health.getText().toString());
		shadowOf(telephony).setSignalStrength(gsm(7));
		assertEquals("NORMAL", health.getText().toString());
		// 99 is GSM's "unknown"
		shadowOf(telephony).setSignalStrength(gsm(12));
		shadowOf(telephony).setSignalStrength(gsm(99));
		assertEquals("NORMAL", health.getText().toString());

		// CDMA takes the weaker of its dBm and Ec/Io levels
		shadowOf(telephony).setSignalStrength(cdma(-70, -140));
		// A dBm of -70 alone rates STRONG, as the third case shows, but the Ec/Io of -140 pulls
		// the level down to WEAK.
		assertEquals("WEAK", health.getText().toString());
		shadowOf(telephony).setSignalStrength(cdma(-80, -80));
		// With both values at -80 the level falls in the middle band.
		assertEquals("NORMAL", health.getText().toString());
		shadowOf(telephony).setSignalStrength(cdma(-70, -80));
		assertEquals("STRONG", health.getText().toString());
		shadowOf(telephony).setSignalStrength(cdma(-105, -155));
		// Both values are poor here, so the result is WEAK whichever one is taken.
		assertEquals("WEAK", health.getText().toString());
	}

	private static SignalStrength gsm(final int asu)
	{
		// An anonymous SignalStrength that overrides only isGsm and the GSM getter; every other
		// getter keeps the base class's behaviour.
		return new SignalStrength()
		{
			@Override public boolean isGsm() { return true; }
			@Override public int getGsmSignalStrength() { return asu; }
		};
	}

	private static SignalStrength cdma(final int dbm, final int ecio)
	{
		// Fixes the network type as CDMA and returns the given dBm and Ec/Io values; the other
		// getters keep the base class's behaviour.
		return new SignalStrength()
		{
			@Override public boolean isGsm() { return false; }
			@Override public int getCdmaDbm() { return dbm; }
			@Override public int getCdmaEcio() { return ecio; }
		};
	}

	@Test
	public void settingsHoldTheThreePreferencesAndTheIntervalShowsOnTheManualTab()
	{
		TestApp.bindBilling();
		ActivityController<MainActivity> main = TestApp.launch();
		TextView summary = (TextView) main.get().findViewById(R.id.automate_periodic_summary);
		// This matches the 1440-minute default that Utils also falls back on.
		assertEquals("Resets every 24 hours", summary.getText().toString());

		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		// Pausing and stopping the main screen mirrors it going behind the settings screen, which
		// is what lets the restart below refresh it.
		main.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		// The three preferences are data sync, Wi-Fi reconnect and the periodic interval.
		assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
		assertTrue(settings.findPreference("key_data_sync") != null && settings.findPreference("key_reconnect_wifi") != null);
		((ListPreference) settings.findPreference("key_periodic_interval")).setValue("30");

		// setValue stores the choice in the default preferences; after the restart the same
		// summary view shows 30 minutes.
		main.restart().start().resume();
		assertEquals("Resets every 30 minutes", summary.getText().toString());
	}
}
