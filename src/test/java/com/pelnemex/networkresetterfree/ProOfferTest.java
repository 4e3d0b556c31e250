/*
 * Robolectric tests of the Pro offer. They cover the two-hour sale countdown, prices fetched from
 * BillingStandIn, restoring an owned item, purchases and the check of their developer payload, the
 * reminder notification, rating, and leaving with a double back press. Prices live in
 * MainActivity's static fields, so each launch shows whatever an earlier launch's billing query
 * stored.
 */
package com.pelnemex.networkresetterfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProOfferTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theSaleCountsDownAndEndsTwoHoursAfterTheFirstStart()
	{
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();
		// While the sale lasts, the original price is struck through and the sale button shows the
		// sale price.
		TextView original = (TextView) activity.findViewById(R.id.pro_sale_original_price);
		assertEquals(MainActivity.pro_normal_price, original.getText().toString());
		// A single StrikethroughSpan covers the whole text.
		assertEquals(1, ((Spanned) original.getText()).getSpans(0, original.length(), StrikethroughSpan.class).length);
		assertEquals(MainActivity.pro_sale_price, text(activity, R.id.pro_sale_button));

		// Moving the clock on by one second lets the countdown tick at least once.
		TestApp.idleFor(Duration.ofSeconds(1));
		// whole seconds left, rounded down
		assertTrue(text(activity, R.id.pro_sale_ends).matches("01:59:5[89]"));
		// Two more hours pass the sale's end, measured from the first start, so the end time must
		// carry over to the next launch.
		TestApp.idleFor(Duration.ofHours(2));

		MainActivity later = TestApp.launch().get();
		assertEquals(View.GONE, later.findViewById(R.id.pro_sale_cardlayout).getVisibility());
		// After the sale, the remaining button offers the normal price.
		assertEquals(MainActivity.pro_normal_price, text(later, R.id.pro_sale_button));
	}

	@Test
	public void pricesFromTheStoreShowOnTheProTab() throws InterruptedException
	{
		BillingStandIn billing = TestApp.bindBilling();
		billing.setPrice(MainActivity.PRO_SKU_NORMAL, "4.49 €");
		billing.setPrice(MainActivity.PRO_SKU_SALE, "2.29 €");
		TestApp.launch();
		// The prices arrive on a background thread, so the test polls the static fields rather
		// than checking the first screen.
		TestApp.await(new BooleanSupplier()
		{
			@Override
			public boolean getAsBoolean()
			{
				return MainActivity.pro_normal_price.equals("4.49 €") && MainActivity.pro_sale_price.equals("2.29 €");
			}
		});

		// Only a launch made after the prices arrived shows them.
		MainActivity next = TestApp.launch().get();
		assertEquals("4.49 €", text(next, R.id.pro_sale_original_price));
		assertEquals("2.29 €", text(next, R.id.pro_sale_button));
	}

	@Test
	public void anOwnedProItemIsRestored() throws InterruptedException
	{
		MainActivity activity = TestApp.launchPro().get();
		// Owning the item also turns the sale flag off.
		assertFalse(activity.shPref.getBoolean(MainActivity.SALE_ON, true));

		MainActivity next = TestApp.launch().get();
		// The Pro version has a single tab and no banner.
		assertEquals(1, ((TabLayout) next.findViewById(R.id.tabs)).getTabCount());
		assertEquals(View.GONE, next.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void buyingFromTheUnpaidStandInFails()
	{
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();

		// Without sell() the purchase fails, the app shows an error toast, and Pro stays off.
		activity.findViewById(R.id.pro_sale_cardlayout).performClick();
		assertEquals("Error in purchasing!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.shPref.getBoolean(MainActivity.PURCHASED_PRO, false));
	}

	@Test
	public void aPurchaseWithItsOwnPayloadMakesProAndRelaunches() throws Exception
	{
		// sell() lets BillingStandIn complete purchases.
		TestApp.bindBilling().sell();
		MainActivity activity = TestApp.launch().get();
		activity.findViewById(R.id.pro_button_cardlayout).performClick();
		// Sending the captured IntentSender starts the purchase screen, whose intent carries the
		// purchase data returned to the app.
		shadowOf(activity).getLastIntentSenderRequest().send();
		Intent store = shadowOf(app).getNextStartedActivity();

		JSONObject purchase = new JSONObject(store.getStringExtra("INAPP_PURCHASE_DATA"));
		assertEquals(MainActivity.PRO_SKU_SALE, purchase.getString("productId"));
		// This is the same purchase with a developer payload other than the app's own, and the app
		// must leave Pro off for it.
		Intent forged = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase.put("developerPayload", "other").toString());
		shadowOf(activity).callOnActivityResult(1011, Activity.RESULT_OK, forged);
		assertFalse(activity.shPref.getBoolean(MainActivity.PURCHASED_PRO, false));

		// The unchanged purchase, with the app's own payload, turns Pro on.
		shadowOf(activity).callOnActivityResult(1011, Activity.RESULT_OK, store);
		assertTrue(activity.shPref.getBoolean(MainActivity.PURCHASED_PRO, false));
		AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
		restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The relaunch happens after a short delay on the main looper, and 500 ms covers it here.
		TestApp.idleFor(Duration.ofMillis(500));
		assertTrue(activity.isFinishing());

		Intent relaunch = shadowOf(app).getNextStartedActivity();
		// The MainActivity started from the relaunch intent already shows the Pro layout.
		MainActivity pro = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
		assertEquals(1, ((TabLayout) pro.findViewById(R.id.tabs)).getTabCount());
	}

	@Test
	public void theReminderOffersProAtTheNextStart()
	{
		TestApp.bindBilling();
		ActivityController<MainActivity> first = TestApp.launch();
		long now = ShadowSystem.currentTimeMillis();
		first.pause().stop();

		// The first launch schedules one reminder for NotifReceiver, between 4 and 29 minutes
		// ahead.
		ScheduledAlarm reminder = TestApp.alarmsFor(NotifReceiver.class).get(0);
		assertTrue(reminder.triggerAtTime >= now + 4 * 60000 && reminder.triggerAtTime <= now + 29 * 60000);
		// Firing it sets SHOW_PRO and posts the reminder notification.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(reminder);
		TestApp.idle();
		assertEquals(1, TestApp.notifications().size());

		MainActivity next = TestApp.launch().get();
		Dialog pro = ShadowDialog.getLatestDialog();
		assertEquals(next.getString(R.string.prostr_wid) + next.getString(R.string.prostr),
				TestApp.message(pro));
		// The next start shows the reminder's offer and turns the pager to its second page, the
		// Pro tab.
		assertEquals(1, ((ViewPager) next.findViewById(R.id.container)).getCurrentItem());
		((AlertDialog) pro).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		// The negative button only dismisses the offer.
		assertFalse(pro.isShowing());
	}

	@Test
	public void rateOpensTheStorePageAndIsRemembered()
	{
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();

		shadowOf(activity).clickMenuItem(R.id.action_rate);
		// Rating opens the app's details page through a market URI.
		assertEquals("market://details?id=com.pelnemex.networkresetterfree",
				shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(activity.shPref.getBoolean(MainActivity.HAS_RATED, false));

		// nothing can open the store or the web page
		shadowOf(app).checkActivities(true);
		// With checkActivities(true), starting an activity that nothing handles throws, and the
		// app turns that into a toast.
		shadowOf(activity).clickMenuItem(R.id.action_rate);
		assertEquals("Rating not supported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backClosesOnlyWhenPressedTwiceWithinThreeSeconds()
	{
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(activity.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
		// Three seconds end the window, so the next press counts as a first press again.
		TestApp.idleFor(Duration.ofSeconds(3));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		// A press right after the previous one closes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
