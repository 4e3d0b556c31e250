/*
 * Robolectric tests of what a person meets when opening the app. They cover the tabs and the About
 * dialog of the first start, the rating and Pro prompts that follow the launch count, the
 * usage-data checkbox, the phone-state permission flow through Dexter, and the ads of the free
 * version. Preferences persist between launches within one test, so the order of launches inside a
 * test decides what shows.
 */
package com.pelnemex.networkresetterfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.ads.AdView;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void startShowsBothTabsAndTheAboutDialogOnlyTheFirstTime()
	{
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();

		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Manual", tabs.getTabAt(0).getText().toString());
		assertEquals("Pro", tabs.getTabAt(1).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_data));

		// Clearing the record of shown dialogs means that a null afterwards shows the second
		// launch opened none.
		ShadowDialog.reset();
		TestApp.launch();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theSeventhLaunchAsksForARatingAndTheTenthOffersPro()
	{
		TestApp.bindBilling();
		// This loop makes six launches, numbered 1 to 6, so the next launch is the seventh.
		for (int launch = 1; launch < 7; launch++)
			TestApp.launch();
		ShadowDialog.reset();
		MainActivity seventh = TestApp.launch().get();
		assertEquals(seventh.getString(R.string.rate_sum), TestApp.message(ShadowDialog.getLatestDialog()));

		// the prompt counts as a launch
		TestApp.launch();
		ShadowDialog.reset();
		// This is the ninth launch, and it shows no prompt.
		TestApp.launch();
		assertEquals(null, ShadowDialog.getLatestDialog());
		MainActivity tenth = TestApp.launch().get();
		assertEquals(tenth.getString(R.string.prostr_help) + tenth.getString(R.string.prostr),
				TestApp.message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void aboutFromTheMenuSavesTheUsageDataChoice()
	{
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();
		// The first start's About dialog is closed here, so the latest dialog below is the one the
		// menu opens.
		ShadowDialog.getLatestDialog().dismiss();

		shadowOf(activity).clickMenuItem(R.id.action_about);
		CheckBox data = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_data);
		// Usage data starts on, and a single click turns it off and stores that at once.
		assertTrue(data.isChecked());
		data.performClick();

		// The default of true makes this pass only if false was actually written.
		assertFalse(activity.shPref.getBoolean("data_pref", true));
	}

	@Test
	public void phoneStateIsAskedAgainWhenDeniedButNotOnceDeniedForGood()
	{
		TestApp.bindBilling();
		// The activity is built without TestApp.launch, so the permission is not granted and the
		// app starts Dexter's request; idle runs what the start posted to the main looper.
		Robolectric.buildActivity(MainActivity.class).setup();
		TestApp.idle();

		// a plain denial: Android would still show a rationale, and the app asks again
		DexterActivity dexter = answerPermissionRequest(PackageManager.PERMISSION_DENIED, true);
		// After the answer, Dexter's screen closes, and the next started activity, checked in the
		// second call, is a new Dexter request.
		assertTrue(dexter.isFinishing());
		// denied for good: no rationale, and Android answers each request at once, so the app stops asking
		answerPermissionRequest(PackageManager.PERMISSION_DENIED, false);
		// the last start is Android's own request, and no new one of the app's
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	// accepts the app's rationale where Android shows one, answers, and sets whether Android shows one after that
	private static DexterActivity answerPermissionRequest(int answer, boolean rationale)
	{
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Each request the app makes shows up as a started DexterActivity.
		assertEquals(DexterActivity.class.getName(), started.getComponent().getClassName());
		DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, started).setup().get();
		// If no permission has been asked yet, Dexter is showing the app's rationale dialog, and
		// its positive button goes on to Android's request.
		if (shadowOf(dexter).getLastRequestedPermission() == null)
		{
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			TestApp.idle();
		}
		String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
		// Whether Android would show a rationale on the next request decides whether the app asks
		// again or gives up.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], rationale);
		// The answer goes straight to Dexter's result handler.
		dexter.onRequestPermissionsResult(42, asked, new int[] {answer});
		TestApp.idle();
		return dexter;
	}

	@Test
	public void adsShowWhileNotPro()
	{
		TestApp.bindBilling();
		MainActivity activity = TestApp.launch().get();

		AdView banner = (AdView) activity.findViewById(R.id.adView);
		// The banner shows only without Pro; the Pro case, where it is gone, is covered in
		// ProOfferTest.
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(activity.getString(R.string.banner_ad_unit_id), banner.getAdUnitId());
		assertEquals(activity.getString(R.string.interstitial_ad_unit_id), activity.mInterstitialAd.getAdUnitId());
	}
}
