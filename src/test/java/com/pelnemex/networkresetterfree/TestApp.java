/*
 * Helpers shared by the Robolectric tests. They bind BillingStandIn, launch MainActivity either
 * plain or as Pro, wait for background work, find alarms and notifications, and run the main
 * looper. Tests call bindBilling before launch, since the activity binds the billing service while
 * it starts.
 */
package com.pelnemex.networkresetterfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.android.vending.billing.BillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// Starts MainActivity as a person opens the app, with the billing stand-in bound where the app binds the Play Store
final class TestApp
{
	static BillingStandIn bindBilling()
	{
		Application app = RuntimeEnvironment.getApplication();
		BillingStandIn billing = new BillingStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Any bindService with this action and package now connects to this BillingStandIn, and a
		// later call registers a new one in its place; it is returned so tests can set prices,
		// sell items or own them.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), billing);
		return billing;
	}

	// with the phone-state permission granted, so that no Dexter request is left open
	static ActivityController<MainActivity> launch()
	{
		// Granting the permission before each start keeps MainActivity from opening Dexter's
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// setup runs the lifecycle up to resume, and idle then runs what the start posted to the
		// main looper, such as its dialogs.
		idle();
		return controller;
	}

	// Pro restored from an item that the billing stand-in owns, read when the service connects
	static ActivityController<MainActivity> launchPro() throws InterruptedException
	{
		// The owned item is read when the billing service connects, off the test thread, so the
		// method waits for PURCHASED_PRO.
		bindBilling().own(MainActivity.PRO_SKU_SALE);
		final ActivityController<MainActivity> controller = launch();
		await(new BooleanSupplier()
		{
			@Override
			public boolean getAsBoolean()
			{
				return controller.get().shPref.getBoolean(MainActivity.PURCHASED_PRO, false);
			}
		});
		return controller;
	}

	// for what the app does on its background threads
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Checks up to 500 times, 10 ms apart, which is about five seconds; the last check fails
		// the test with an AssertionError if the condition is still false.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	// the alarms that start the given component
	static List<ScheduledAlarm> alarmsFor(Class<?> component)
	{
		List<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>();
		Application app = RuntimeEnvironment.getApplication();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(component.getName()))
				alarms.add(alarm);
		return alarms;
	}

	static String message(Dialog dialog)
	{
		// Reads the standard message view of an AlertDialog.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(Duration duration)
	{
		// Moves the main looper's clock forward and runs the tasks that come due, which is how
		// ServiceReset's 9000 ms delay gets run.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	static List<Notification> notifications()
	{
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns every notification currently posted.
		return shadowOf(manager).getAllNotifications();
	}
}
