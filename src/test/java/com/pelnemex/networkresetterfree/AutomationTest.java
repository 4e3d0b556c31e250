/*
 * Robolectric tests of the two automatic resets. They cover arming and cancelling the alarms from
 * the Pro tab switches, the Pro offer when the free version touches a switch, and what
 * ServiceReset does when an alarm fires. Alarms are found through TestApp.alarmsFor. Firing an
 * alarm means starting ServiceReset with the intent saved in the alarm's PendingIntent.
 */
package com.pelnemex.networkresetterfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Checkable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutomationTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void withProThePeriodicSwitchArmsItsAlarmAndTheMasterSwitchCancelsAll() throws InterruptedException
	{
		// This is written before launch so that StartAuto reads 30 minutes, which gives the
		// 1,800,000 ms interval checked below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_periodic_interval", "30").commit();
		MainActivity activity = TestApp.launchPro().get();

		activity.findViewById(R.id.automate_periodic_button).performClick();
		assertEquals(1, resetAlarms().size());
		assertEquals(30 * 60000L, resetAlarms().get(0).interval);
		// The second click turns the switch off and cancels the alarm.
		activity.findViewById(R.id.automate_periodic_button).performClick();
		assertEquals(0, resetAlarms().size());

		activity.findViewById(R.id.automate_periodic_button).performClick();
		activity.findViewById(R.id.automate_smart).performClick();
		// There is one alarm for the periodic reset and one for the smart check, each with its own
		// request code.
		assertEquals(2, resetAlarms().size());
		// The master switch cancels both alarms and also stores the periodic flag as off; the
		// default of true makes the check below fail unless false was stored.
		activity.findViewById(R.id.automate_button).performClick();
		assertEquals(0, resetAlarms().size());
		assertFalse(activity.shPref.getBoolean(MainActivity.AUTO_ONOFF_PERIODIC, true));
	}

	@Test
	public void withoutProASwitchTurnsBackAndOffersPro()
	{
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();

		activity.findViewById(R.id.automate_periodic_button).performClick();
		// The click is undone at once, and no alarm is left armed.
		assertFalse(((Checkable) activity.findViewById(R.id.automate_periodic_button)).isChecked());
		Dialog pro = ShadowDialog.getLatestDialog();
		assertTrue(pro.isShowing());
		assertEquals(activity.getString(R.string.prostr_auto) + activity.getString(R.string.prostr),
				TestApp.message(pro));
		assertEquals(0, resetAlarms().size());
	}

	@Test
	public void thePeriodicAlarmStartsAResetThatPostsTheNotification() throws InterruptedException
	{
		MainActivity activity = TestApp.launchPro().get();
		activity.findViewById(R.id.automate_periodic_button).performClick();

		// The periodic alarm's intent has no action, so the service resets whatever the state of
		// the connection.
		ServiceController<ServiceReset> reset = fire(resetAlarms().get(0));
		assertEquals(1, TestApp.notifications().size());
		// The service keeps running through the reset and stops itself only once the 9000 ms delay
		// has run on the main looper.
		assertFalse(shadowOf(reset.get()).isStoppedBySelf());
		TestApp.idleFor(Duration.ofSeconds(9));
		assertTrue(shadowOf(reset.get()).isStoppedBySelf());
	}

	@Test
	public void theSmartCheckResetsOnlyWithoutAConnection() throws InterruptedException
	{
		MainActivity activity = TestApp.launchPro().get();
		activity.findViewById(R.id.automate_smart).performClick();
		ScheduledAlarm smart = resetAlarms().get(0);

		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// An active, connected mobile network makes isConnected true, so the smart start ends at
		// once and posts no notification.
		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		ServiceController<ServiceReset> connected = fire(smart);
		assertTrue(shadowOf(connected.get()).isStoppedBySelf());
		assertEquals(0, TestApp.notifications().size());

		// With no active network, the same alarm now leads to a reset and its notification.
		connectivity.setActiveNetworkInfo(null);
		fire(smart);
		assertEquals(1, TestApp.notifications().size());
	}

	private static List<ScheduledAlarm> resetAlarms()
	{
		return TestApp.alarmsFor(ServiceReset.class);
	}

	// starts ServiceReset with the intent of the alarm
	private static ServiceController<ServiceReset> fire(ScheduledAlarm alarm)
	{
		// startCommand(0, 1) passes flags 0 and start id 1, which is the id the service later
		// hands to stopSelf.
		return Robolectric.buildService(ServiceReset.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
	}
}
