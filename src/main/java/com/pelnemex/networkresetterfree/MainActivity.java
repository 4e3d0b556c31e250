/*
 * Runs the main screen of a network-reset app: a tabbed pager with a manual/automation page
 * (Fragment_1) and, until pro is bought, a pro-upgrade page (Fragment_3). The activity binds to
 * the Play in-app billing service, and once it connects it fetches prices and restores owned
 * purchases on background threads. New purchases return through onActivityResult, which records
 * them and restarts the activity so every view rebuilds in pro mode. The private preferences file
 * PREF_NAME is the shared state: a launch counter drives the rate and pro popups, the first-open
 * time drives a two-hour sale window, and data_pref gates analytics and the data SDK. Fragment_1's
 * reconnect button switches the radio through hidden APIs, pauses Wi-Fi and sync, and undoes all
 * of it nine seconds later on the static handler.
 */
package com.pelnemex.networkresetterfree;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.plus.PlusOneButton;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.ticlock.Drizzle;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the pager, billing connection, ad and analytics setup, popups and the back-key exit guard;
 * the two fragments reach back into it through getActivity() casts.
 */
public class MainActivity extends AppCompatActivity 
{
    /**
     * Private preferences file that the activity and both fragments open by this name; every
     * purchase, sale, launch and automation flag keyed below is stored in it.
     */
    public static final String PREF_NAME="prf_654hfg";
	SharedPreferences shPref;
    static final int SAY_WHAT_INT=6;
    
    
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    
    private AlertDialog alert;
    
    /**
     * Billing binder, set in onServiceConnected and cleared on disconnect; it stays null until
     * binding completes, so billing calls made before then fail and land in their catch blocks.
     */
    IInAppBillingService mService;
    
    /**
     * Keys into the PREF_NAME file. NO_OF_LAUNCHES is bumped on each onCreate and read by
     * showPopups; AUTO_* hold the three automation switches; SALE_ON is read with a default of
     * true, so the sale counts as running until something writes false.
     */
    public static final String NO_OF_LAUNCHES="prf_nl986g";
    public static final String AUTO_ONOFF="prf_75ghj";
    public static final String AUTO_ONOFF_PERIODIC="prf_54fho";
    public static final String AUTO_ONOFF_SMART="prf_0ht";
    public static final String FIRST_LAUNCH_NOTIF="prf_uy87fyu";
    public static final String HAS_RATED="prf_hrtd5h";
    public static final String PURCHASED_PRO="prf_priuvn";
    public static final String SALE_ON="prf_slon76g";
    public static final String FIRST_OPEN_TIME="prf_fropf7";
    public static final String SHOW_PRO="prf_pruytrnv87";
    public static final String SAY_WHAT="say_what79fuy76";	
    
    /**
     * Product ids for the discounted and the regular pro item; both are queried for prices,
     * matched against owned items and compared in the purchase result.
     */
    public static final String PRO_SKU_SALE="flpursesle";
    public static final String PRO_SKU_NORMAL="flpurnrml";
    /**
     * Display prices shown by Fragment_3; getInAppPrices overwrites them from the store's price
     * details, so a page built before that query finishes shows these defaults.
     */
    public static String pro_sale_price="1.99$";
    public static String pro_normal_price="3.99$";
    
	
    public static final boolean IS_SAY_WHAT_ENABLED=true;
	
	InterstitialAd mInterstitialAd;
	/**
	 * Static handler shared by the back-key timeout, the reconnect restore and the sale countdown;
	 * it is bound to the thread that first loads the class.
	 */
	static Handler mHandler=new Handler();
	
	/**
	 * Counts interstitials shown in this process; it is static, so it is not reset when the
	 * activity is recreated.
	 */
	static int interstitialCount=0;
	
	public Tracker mTracker;
	boolean isPartnerAdLoaded=false;
	
	/**
	 * Page count reported by SectionsPagerAdapter: 2 normally, 1 for pro users so the upgrade page
	 * is hidden. It is decided only in onCreate, which is why a purchase is followed by a restart.
	 */
	int tab_count=2;
	
	/**
	 * Order matters here: preferences are opened first because the sale window, the tab count, the
	 * launch counter and the ad setup all read them before the popups and analytics at the end.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_main);
	        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);   
	       
	        shPref=getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	        
	        // Explicit package binding to the Play billing service; mServiceConn reacts when it
	        // connects, and onDestroy unbinds it.
	        Intent serviceIntent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        
	    
	        
	        // Stores the first-open time once, on the first launch where it is still 0; the sale
	        // check below and Fragment_3's countdown both measure from it.
	        if(shPref.getLong(FIRST_OPEN_TIME,0)==0)
		    	shPref.edit().putLong(FIRST_OPEN_TIME,System.currentTimeMillis()).commit();   
		    // Ends the sale once more than 7,200,000 ms (two hours) have passed since first open.
		    // Example: first opened at T and relaunched at T+3h gives 10,800,000 > 7,200,000, so
		    // SALE_ON is written false.
		    if(System.currentTimeMillis()-shPref.getLong(FIRST_OPEN_TIME,System.currentTimeMillis())>7200000)
		    	shPref.edit().putBoolean(SALE_ON,false).commit();   
		    	
		    	
		    // Pro users see only the manual page.
		    if(shPref.getBoolean(PURCHASED_PRO,false))
		    	tab_count=1;
	        
	        // Create the adapter that will return a fragment for each of the
	        // sections of the activity.
	        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

	        // Set up the ViewPager with the sections adapter.
	        mViewPager = (ViewPager) findViewById(R.id.container);
	        mViewPager.setAdapter(mSectionsPagerAdapter);

	        // Only page selection matters; the other two callbacks are left empty.
	        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int pos) {
					// Index 1 is the pro page, so swiping to it tries to show an interstitial.
					if(pos==1)
					{
						showInterstitial();					
					}
				}
	        });	        
	        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
	        tabLayout.setupWithViewPager(mViewPager);
	        
	        // Increments the launch count before showPopups reads it, so the first launch is
	        // counted as 1.
	        shPref.edit().putLong(NO_OF_LAUNCHES, shPref.getLong(NO_OF_LAUNCHES, 0)+1).commit();        
	        
	        // The about dialog, with its data-sharing checkbox, appears once on the very first
	        // launch; the flag is set right after so later launches skip it.
	        boolean first_about_shown=shPref.getBoolean("first_about_shown", false);	        
	        if(!first_about_shown)
	        {
	        	showAbout(this,this);
	        	shPref.edit().putBoolean("first_about_shown", true).commit();
	        }
	        
	        // The Drizzle SDK starts only while data_pref is true, which is its default; any error
	        // from it is swallowed so it cannot stop the screen from opening.
	        if(shPref.getBoolean("data_pref", true))
			{
				try 
				{
					Drizzle.start(this);					
				} catch (Throwable e) {					
				}
			}
	        
	        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
	        
	        // SHOW_PRO is a one-shot request: it is cleared before the dialog opens so it fires
	        // only once. Place 1 picks the widget wording in pro().
	        if(shPref.getBoolean(SHOW_PRO, false))
	        {
	        	shPref.edit().putBoolean(SHOW_PRO, false).commit();
	        	pro(this,1);
	        	mViewPager.setCurrentItem(2, true);
	        }
	        
	        // Interstitials are created only for non-pro users; showInterstitial and
	        // requestNewInterstitial depend on this object existing.
	        if(!shPref.getBoolean(PURCHASED_PRO, false))
	        {
	        	mInterstitialAd = new InterstitialAd(this);
	            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
				// Reloads an ad each time one is closed, so the next showInterstitial finds a
				// loaded ad.
				mInterstitialAd.setAdListener(new AdListener()
				{
					@Override
					public void onAdClosed() 
					{						
						requestNewInterstitial();
					}
				});
	            requestNewInterstitial();
	        }
			
			// Runs after the launch counter was bumped above, so it sees this launch's count.
			showPopups();			
			
			// The tracker is fetched with the data_pref flag, and a screen view is sent only while
			// that flag is true.
			MainApplication application = (MainApplication) getApplication();
			mTracker = application.getDefaultTracker(shPref.getBoolean("data_pref", true));
			
			if(mTracker!=null)
			{
				// Set screen name.
				mTracker.setScreenName("MainActivity");

				// Send a screen view.
				if(shPref.getBoolean("data_pref", true))
					mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
    }
	
	/**
	 * Rationale dialog for the permission request. Cancel abandons the request and closes the
	 * activity, OK resumes it; the dialog cannot be cancelled, so one of the two buttons must be
	 * pressed.
	 */
	public void showPermissionRationale(final PermissionToken token) {
		new AlertDialog.Builder(this)
			.setTitle("Permissions required!")
			.setMessage(getString(R.string.app_name) + " requires certain permissions to work."
				+ " Please grant them for correct functionality.")
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					token.cancelPermissionRequest();
					finish();
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					token.continuePermissionRequest();
				}
			})
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(DialogInterface dialog) {
					token.cancelPermissionRequest();
				}
			})
			.setCancelable(false)
			.show();
	}
	
	/**
	 * Asks for READ_PHONE_STATE on every start on API 23 and above, where runtime permissions
	 * apply; older versions get it at install.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
		{
			Dexter
					.withActivity(this)
					.withPermissions(
						Manifest.permission.READ_PHONE_STATE
							
					)
					.withListener(new SampleMultiplePermissionListener(this))
					.check();
		}
	}
	
	/**
	 * Permission callbacks: a temporary denial restarts the same check at once, so the user is
	 * asked again until they grant it or deny it permanently.
	 */
	public class SampleMultiplePermissionListener implements MultiplePermissionsListener {
		
		private final MainActivity activity;
		
		public SampleMultiplePermissionListener(MainActivity activity) {
			this.activity = activity;
		}
		
		/**
		 * Re-asks only when something was denied and nothing was denied permanently; a permanent
		 * denial ends the loop.
		 */
		@Override public void onPermissionsChecked(MultiplePermissionsReport report) {
			if (report.getDeniedPermissionResponses().size() > 0 && !report.isAnyPermissionPermanentlyDenied()) {
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
					Dexter
							.withActivity(MainActivity.this)
							.withPermissions(
									Manifest.permission.READ_PHONE_STATE
							)
							.withListener(new SampleMultiplePermissionListener(MainActivity.this))
							.check();
			}
		}
		
		/**
		 * Delegates to the activity's dialog, which either continues or cancels the pending
		 * request through the token.
		 */
		@Override public void onPermissionRationaleShouldBeShown(
			List<PermissionRequest> permissions, PermissionToken token) {
			activity.showPermissionRationale(token);
		}
	}
	
	public void showAbout(Context cont,Activity act)
	{
		// If the version lookup fails, the whole prefix is dropped, not just the version number.
		String version="\nVersion: ";
		
		try
		{
			version+=cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0).versionName;
		}catch(Throwable e)
		{
			version="";
		}
		
		String s=version+cont.getResources().getString(R.string.about_copyright);
		
		View checkBoxView = View.inflate(act, R.layout.chechbox_dialog, null);
		
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox_data);
		
		TextView tv_privacy=(TextView) checkBoxView.findViewById(R.id.text_about_privacy);
		
		tv_privacy.setPaintFlags(tv_privacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Shows the current data_pref state; an unset value counts as sharing allowed.
		checkBox.setChecked(shPref.getBoolean("data_pref", true));
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		    	 shPref.edit().putBoolean("data_pref",isChecked).commit();   	
		    }
		});
		
		
		AlertDialog.Builder builder=new AlertDialog.Builder(act);
		builder.setTitle(R.string.app_name);
		builder.setMessage(s).setView(checkBoxView)			      
			   .setCancelable(false).setPositiveButton(android.R.string.ok,null).show();		
	}
	
	/**
	 * Shows an interstitial only for non-pro users and only when an ad has finished loading;
	 * otherwise it does nothing, and any error is swallowed.
	 */
	public void showInterstitial()
	{
		try
		{
			if(!shPref.getBoolean(PURCHASED_PRO,false))
			{				
				if (mInterstitialAd != null && mInterstitialAd.isLoaded()) 
				{
					interstitialCount++;
					mInterstitialAd.show();	
				}
			}
		}catch(Throwable e){}
	}
	
    /**
     * Chooses the launch popups from the launch count n: when n%12==7 it shows the rate dialog
     * unless the user already rated, and when n%13==11 it shows the pro dialog unless pro was
     * bought. Both tests use the value read at entry.
     */
    public void showPopups()
	{
		long m_numused=shPref.getLong(NO_OF_LAUNCHES, 0);
		boolean hasrated=shPref.getBoolean(HAS_RATED, false);
	    // Example: n=7 shows the rate dialog and the extra increment makes the stored count 8. At
	    // n=115, 115%12==7 and 115%13==11, so both dialogs open and the count rises by two.
	    if(m_numused%12==7)
			if(!hasrated)
			{
				rate();
				shPref.edit().putLong(NO_OF_LAUNCHES, shPref.getLong(NO_OF_LAUNCHES, 0)+1).commit();     
			}
	    if(m_numused%13==11)
	    	if(!shPref.getBoolean(PURCHASED_PRO,false))
	    	{
				pro(this,0); 
				shPref.edit().putLong(NO_OF_LAUNCHES, shPref.getLong(NO_OF_LAUNCHES, 0)+1).commit();
	    	}
	}
    
    /**
     * Starts a new unpooled thread for each call and returns it already running; an exception from
     * the runnable ends only that thread.
     */
    public static Thread performOnBackgroundThread( final Runnable runnable) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                
                    runnable.run();
                
            }
        };
        t.start();
        return t;
    }
    
    /**
     * Runs two billing queries at the same time on separate threads: one refreshes the displayed
     * prices and one restores earlier purchases.
     */
    public void getInAppPrices()
    {    	
 	    final Runnable getPrice= new Runnable() {
        		
			@Override
			public void run() {
				
			try
			{
				
				// Asks for details of both pro items using billing API version 3 and the "inapp"
				// type.
				ArrayList<String> skuList = new ArrayList<String> ();

				skuList.add(PRO_SKU_NORMAL);
				skuList.add(PRO_SKU_SALE);

				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				Bundle skuDetails = mService.getSkuDetails(3,getPackageName(),"inapp",querySkus);

				// A RESPONSE_CODE of 0 is success; on any other code the defaults stay in place.
				int response = skuDetails.getInt("RESPONSE_CODE");
				if(response==0)
				{
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

					// Each DETAILS_LIST entry is a JSON string; productId decides which static
					// price is replaced, and a malformed entry is skipped without affecting the
					// others.
					for (String thisResponse : responseList)
					{
					    JSONObject object=null;
						try
						{
							object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
						    String price = object.getString("price");
						    if(sku.equals(PRO_SKU_NORMAL))
						    	pro_normal_price=price;
						    else if(sku.equals(PRO_SKU_SALE))
						    	pro_sale_price=price;					
						} catch (JSONException e) {
						    e.printStackTrace();
						}
						
					}
				}
					
			} catch (Throwable e) {			
				e.printStackTrace();			
			}	
			}
        };
        
        // Restores pro from items the account already owns, so a reinstall or a new device regains
        // pro without buying again.
        final Runnable restorePurcahses= new Runnable() {
        	
			@Override
			public void run() {
			try
			{
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
				   ArrayList<String> ownedSkus =
				      ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				   
				   // Either pro item unlocks the same state: pro is recorded, the sale is ended,
				   // the adapter is notified and the restart dialog is offered.
				   for (int i = 0; i < ownedSkus.size(); ++i) {
				     String sku = ownedSkus.get(i);
				    				     
				     if(sku.equals(PRO_SKU_NORMAL))
				     {
				    	 shPref.edit().putBoolean(PURCHASED_PRO, true).commit();
				    	 shPref.edit().putBoolean(SALE_ON, false).commit();
				    	 
				    	 mSectionsPagerAdapter.notifyDataSetChanged();
				    	 
				    	 showUpgradedMessage();
				     }				     
				     else if(sku.equals(PRO_SKU_SALE))
				     {
				    	 shPref.edit().putBoolean(PURCHASED_PRO, true).commit();
				    	 shPref.edit().putBoolean(SALE_ON, false).commit();
				    	 
				    	 mSectionsPagerAdapter.notifyDataSetChanged();
				    	 
				    	 showUpgradedMessage();
				     }
				   }
				}
			}catch (Throwable e) {
		    	Toast.makeText(MainActivity.this, "Error restoring purchases! Try later.", Toast.LENGTH_LONG).show();
			}
			}
        };
        
       performOnBackgroundThread(getPrice);
       performOnBackgroundThread(restorePurcahses);
    }	
	
	/**
	 * Tracks the billing binder; pro users make no billing calls after connecting, since there is
	 * nothing left to price or restore.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	       
	       // Price and restore queries need the live binder, so they start only here, after the
	       // connection is made.
	       if(!shPref.getBoolean(PURCHASED_PRO, false))
		   	{
			   getInAppPrices();
		   	}
	   }
	};
	
	/**
	 * Starts a purchase of the given item through the billing service's buy intent, with request
	 * code 1011, which onActivityResult answers.
	 */
	public void buyIAP(String sid)
	{
		try
		{
			// The payload embeds the item id, and it is saved under that same id so the result
			// handler can check that the returned payload matches this request.
			String pl="bGoa+V7g/yq78DXvKRqq+JT"+sid+"Fn4uQZbPiQJo4pf9RzJ";
			shPref.edit().putString(sid, pl).commit();
			
			// A null binder or a missing BUY_INTENT throws here and is reported by the error toast
			// below.
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),sid, "inapp", pl);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), 1011, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		}catch(Throwable e){
			Toast.makeText(this, "Error in purchasing!", Toast.LENGTH_LONG).show();
		}
	}
	
	   /**
	    * Handles only request 1011 with RESULT_OK. It parses the returned purchase JSON and
	    * unlocks pro only when the developerPayload equals the one buyIAP stored for that item id.
	    */
	   @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	   {
		   try
		   {
		       if (requestCode == 1011)
		       {           
		           if (resultCode == RESULT_OK)
		           {
		                data.getIntExtra("RESPONSE_CODE", 0);
		                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		                data.getStringExtra("INAPP_DATA_SIGNATURE");

		                JSONObject jo;
		                
						jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
		                
		                String payload = jo.getString("developerPayload");
		                // An item with no stored payload compares against "" and is not unlocked
		                // unless the returned payload is also empty.
		                if(shPref.getString(sku, "").equals(payload))
		                {
			                if(sku.equals(PRO_SKU_SALE))
			                {
			            	   shPref.edit().putBoolean(PURCHASED_PRO, true).commit();
			            	   shPref.edit().putBoolean(SALE_ON, false).commit();	
			            	   


								try
								{
									mSectionsPagerAdapter.notifyDataSetChanged();
									String spricestr="";
									
									// The event label falls back to the fixed price text whenever
									// the string is empty or a single character.
									if(spricestr==null||spricestr.length()<=1)
										spricestr="1.99 $";
									
									if(mTracker!=null)
								    	if(shPref.getBoolean("data_pref", true))
								    	{
											mTracker.send(new HitBuilders.EventBuilder()
												    .setCategory("Purchase 1.99$")
												    .setAction("Sale")
												    .setLabel(spricestr)
												    .build());
											
											// Index 0 selects the sale figures in
											// SendPurchaseEvent; the normal branch passes 1.
											SendPurchaseEvent(0,sku);
								    	}
								}catch(Throwable e){e.printStackTrace();}           		   
			                	
			                	 showUpgradedMessage();         	   
			               }
			               else if(sku.equals(PRO_SKU_NORMAL))
			               {
			            	   shPref.edit().putBoolean(PURCHASED_PRO, true).commit();
			            	   shPref.edit().putBoolean(SALE_ON, false).commit();
			            	   	
								try
								{

			            	   	
			            		   mSectionsPagerAdapter.notifyDataSetChanged();
			            
			            		   String spricestr="";

									if(spricestr==null||spricestr.length()<=1)
										spricestr="3.99 $";
			            	   
			            		   if(mTracker!=null)
			            			   if(shPref.getBoolean("data_pref", true))
			            			   {
			            				   mTracker.send(new HitBuilders.EventBuilder()
			            					   .setCategory("Purchase 3.99$")
			            					   .setAction("Normal Sale")
			            					   .setLabel(spricestr)
			            					   .build());
			            			   
			            				   SendPurchaseEvent(1,sku);
			            			   }
								}catch(Throwable e){}
			            	   
			                	showUpgradedMessage();
			               }
		                }
		            }
		        }
		   }catch(Throwable e)
		   {
			   Toast.makeText(this, "Error in purchasing!", Toast.LENGTH_LONG).show();
		   }
	    }
	   
	   /**
	    * Reports a purchase as an ecommerce hit. n picks the figures: 0 gives 1.99 with
	    * transaction "T199", 1 gives 3.99 with "T399", and any other value leaves the price and id
	    * unset. The hit is sent only with a tracker and data_pref true.
	    */
	   public void SendPurchaseEvent(int n,String sku)
	   {
		   try
		   {
			   Product product = new Product()
			   .setCategory("Purchase")
			   .setBrand("NorthWind")
			   .setCouponCode("Whers My Signal")
			   .setQuantity(1);

			   ProductAction productAction = new ProductAction("purchase")
			   .setTransactionTax(0.00d)
			   .setTransactionShipping(0.00d)
			   .setTransactionCouponCode("Whers My Signal");
			
			   productAction.setTransactionAffiliation("Google Play");
			   
			   // Product and action are built before the switch, so only the price, id, name and
			   // revenue vary by case.
			   switch(n)
			   {
			   	   case 0: 
				   				   product.setPrice(1.99d).setId(sku).setName("Purchase Sale");
				   				   productAction.setTransactionId("T199").setTransactionRevenue(1.99d); 
				   				   break;				   
			   	   case 1: 
							   	   product.setPrice(3.99d).setId(sku).setName("Purchase Normal");
							   	   productAction.setTransactionId("T399").setTransactionRevenue(3.99d); 
							   	   break;
			   }
			          

			   HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);
			
			   if(mTracker!=null)
			   if(shPref.getBoolean("data_pref", true))
			   {
				   mTracker.setScreenName("transaction");	
				   // Values set on the tracker persist, so this screen name and currency also
				   // apply to any later hits from the same tracker.
				   mTracker.set("&cu","USD");
				   mTracker.send(builder.build());
			   }
		   }catch(Throwable e){}
		   		   
	   }
	   
	   /**
	    * Tells the user that pro is active. OK finishes this activity and starts a fresh one 500
	    * ms later, so onCreate re-reads PURCHASED_PRO: one tab, no ads and the pro menu.
	    */
	   void showUpgradedMessage()
	   {
		   try
		   {
			   new AlertDialog.Builder(this)
			   .setTitle(R.string.button_upgrade)
			   .setMessage(getResources().getString(R.string.message_restart)+" "+getResources().getString(R.string.app_name))
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int which)
	    			   {
	    				   // Relaunch the activity shortly after finishing this one
	    				   Handler mhandler=new Handler();
	    				   // The delay is posted before finish() on a handler tied to the main
	    				   // thread, so it still runs after the activity closes; CLEAR_TOP with
	    				   // NEW_TASK brings up a single new instance.
	    				   mhandler.postDelayed(new Runnable()
	    				   {

		    					@Override
		    					public void run() 
		    					{
		    						try 
				    			    {
				    			    	if(MainActivity.this!=null)
				    			    	{
				    			    		Intent in = new Intent(MainActivity.this, MainActivity.class);
				    			    		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				    			    		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    			    		startActivity(in);
				    			    	}
				    					} catch (Exception e) {}
		    						
		    						}					    						
	    				   }, 500);	    												    				    					       
	    					    	
	    				   finish();
	    			   }
	    			   })	        		
	    			   .show();
	    					   
		   }catch(Exception e){}
	   }
	
	/**
	 * Picks one of two menu resources based on whether pro was bought.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		boolean purchased=shPref.getBoolean(PURCHASED_PRO, false);
		if(!purchased)
			getMenuInflater().inflate(R.menu.menu_main2, menu);
		else
			getMenuInflater().inflate(R.menu.menu_main3, menu);
		return true;
	}

	/**
	 * Settings opens the settings screen and then tries an interstitial; rate and about reuse the
	 * shared helpers; other ids go to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		
		boolean toR=true;
		int id = item.getItemId();
		switch(id)
		{
			case R.id.action_settings: Intent sett=new Intent(this,SettingsActivity.class);
											  startActivity(sett);
											  showInterstitial();
											  break;
			// HAS_RATED is set as soon as the store opens, whether or not a rating is left, which
			// stops the launch-count rate prompt.
			case R.id.action_rate:	LaunchGP(this,this.getPackageName());
									shPref.edit().putBoolean(HAS_RATED, true).commit();
									break;
			
			case R.id.action_about:	showAbout(this,this);
											  break;
				
			default: toR=super.onOptionsItemSelected(item);
					 break;
		}
		
		return toR;
	}
	
	/**
	 * Opens the app's store page: first through the market: scheme, then through the web URL if
	 * that throws, and finally a toast if both fail.
	 */
	public static void LaunchGP(Context con,String packageName)
    {
		int flags=Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
		
		 try 
		 {
		    // NEW_TASK is needed because con may be a non-activity context; NO_HISTORY and
		    // EXCLUDE_FROM_RECENTS keep the store page out of the back stack and recents.
		    Intent ratein = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));	    	       	   	    	    	    	   
		    ratein.addFlags(flags);
		    con.startActivity(ratein);	    	       
		 } catch (Exception e)
		 {	    	       
		    try 
		    {
		    	// Web fallback when no app handles the market link.
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		    	
	    		browserIntent.addFlags(flags);
		    	con.startActivity(browserIntent);
		    } catch (Throwable e1) 
		    {	    	           
		    	Toast.makeText(con.getApplicationContext(), "Rating not supported", Toast.LENGTH_LONG).show();   
		    }
		 }	    	    
    }
	
	/**
	 * Switches the phone radio through hidden platform members found by reflection; Fragment_1
	 * calls it with true when a reset starts and with false nine seconds later.
	 */
	public static void toggleN(Context context,boolean enabled) 
	{	
		// Before Lollipop it uses the connectivity service's private binder; on Lollipop and later
		// it uses the telephony service's internal interface.
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP)
		{
		    try 
		    {
		        ConnectivityManager conman = (ConnectivityManager)
		                context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        // Reads the manager's private mService field and looks up its setRadio(int,
		        // boolean) method; a device without either ends in the silent catches.
		        Class conmanClass = Class.forName(conman.getClass().getName());
		        Field iConnectivityManagerField = 
		                conmanClass.getDeclaredField("mService");
		        iConnectivityManagerField.setAccessible(true);
		        Object iConnectivityManager = 
		                iConnectivityManagerField.get(conman);
		        Class iConnectivityManagerClass =
		                Class.forName(iConnectivityManager.getClass().getName());
		        Method setRadiosMethod =
		                iConnectivityManagerClass.getDeclaredMethod("setRadio", 
		                        Integer.TYPE, Boolean.TYPE);
		        setRadiosMethod.setAccessible(true);
		        // The flag is inverted: enabled=true calls setRadio(0, false) and enabled=false
		        // calls setRadio(0, true).
		        setRadiosMethod.invoke(iConnectivityManager, 0, !enabled);
		    } catch (SecurityException e) {
		    } catch (IllegalArgumentException e) {
		    } catch (ClassNotFoundException e) {
		    } catch (NoSuchFieldException e) {
		    } catch (IllegalAccessException e) {
		    } catch (NoSuchMethodException e) {
		    } catch (InvocationTargetException e) {
		    }
		}
		else
		{		
			// Only the listed reflection exceptions are swallowed; any other runtime exception
			// reaches the caller, where toggleAero catches it.
			try 
			{				
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
					Class c = Class.forName(tm.getClass().getName());
					Method m = c.getDeclaredMethod("getITelephony");
					m.setAccessible(true);
					// Get the internal ITelephony object
					Object telephonyService = m.invoke(tm);
					c = Class.forName(telephonyService.getClass().getName());
					m = c.getDeclaredMethod("setCellInfoListRate",
							Integer.TYPE);
					m.setAccessible(true);
					// Passes 0 when enabled is false and 10 when it is true.
					if (!enabled) {
						m.invoke(telephonyService, 0);
					} else {
						m.invoke(telephonyService, 10);
					}
			    } catch (SecurityException e) {
			    }
			    catch (IllegalArgumentException e) {
			    } catch (ClassNotFoundException e) {
			    } catch (IllegalAccessException e) {
			    } catch (NoSuchMethodException e) {
			    } catch (InvocationTargetException e) {
			    }
		}
	}
	
	/**
	 * Rate prompt: the positive button records the rating and opens the store, while Later does
	 * nothing, so the prompt returns on the next launch whose count qualifies.
	 */
	private void rate()
    {
		try
		{
			new AlertDialog.Builder(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.app_name)  
				.setMessage(R.string.rate_sum)		         
				.setPositiveButton(R.string.action_rate_app, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						shPref.edit().putBoolean(HAS_RATED, true).commit();       		   
						LaunchGP(MainActivity.this,getPackageName());
					}
				})
				.setNegativeButton(R.string.button_later, null).show();
		}catch(Exception e){}	
    }
	
	/**
	 * Pro upsell dialog. proClickPlace picks the opening text (1 widget, 2 automation, anything
	 * else general help), always followed by the shared pro text.
	 */
	public void pro(Context cont, int proClickPlace)
    {
		try
		{
			String s=getResources().getString(R.string.prostr_help)+getResources().getString(R.string.prostr);
			// Place 0 and any unknown value keep the default help text set above.
			switch(proClickPlace)
			{
				case 1:s=getResources().getString(R.string.prostr_wid)+getResources().getString(R.string.prostr);
					   break;
				case 2:s=getResources().getString(R.string.prostr_auto)+getResources().getString(R.string.prostr);
					   break;
			}
			
			new AlertDialog.Builder(cont)
			.setIcon(R.mipmap.ic_launcher)
			.setTitle(R.string.app_name_pro) 
			.setMessage(s)		         
			.setPositiveButton(R.string.button_upgrade, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{				
					// SALE_ON defaults to true here, so before any write the discounted item is
					// the one bought.
					if(shPref.getBoolean(SALE_ON, true))
						buyIAP(PRO_SKU_SALE);
					else
						buyIAP(PRO_SKU_NORMAL);						
				}
			})
			.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
						
				}
			}).show();		
		}catch(Throwable e){}	
    }
	
	/**
	 * Double-press exit guard: true means the next Back only warns; run_exit resets it after the
	 * timeout.
	 */
	boolean mUseBackKey=true;
	
	/**
	 * Re-arms the warning once the timeout passes.
	 */
	final Runnable run_exit=new Runnable()
	{
		@Override
		public void run() 
		{
			mUseBackKey=true;
		}
	};
	
	/**
	 * The first Back shows a toast and starts a 3000 ms window, and a second Back inside it
	 * finishes the activity. Example: presses at 0 s and 2 s exit; presses at 0 s and 4 s give two
	 * warnings.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
        boolean toreturn=false;
        
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mUseBackKey){
        	
            Toast.makeText(this, getResources().getString(R.string.exit_toast), Toast.LENGTH_SHORT).show();
            mUseBackKey = false;
            mHandler.postDelayed(run_exit , 3000);
        
        }
        else if ((keyCode == KeyEvent.KEYCODE_BACK) && !mUseBackKey)
        {
        	finish();
            
        	toreturn=true;
        }
        else
        	toreturn=super.onKeyDown(keyCode, event);
        
        return toreturn;
    }
    
    /**
     * When a non-pro user leaves the screen, schedules a reminder notification through
     * Utils.startNotif. The very first stop uses a short interval; later stops schedule only while
     * the sale has ended.
     */
    @Override
	public void onStop()
	{
		super.onStop();
		 if(!shPref.getBoolean(PURCHASED_PRO,false))
			try
			{
				Random r=new Random();
				// Default interval is 720 to 1439 (720 plus 0..719), in whatever unit
				// Utils.startNotif expects.
				int interval=720+r.nextInt(720);
				
				// The first stop ever clears the flag and uses 4 to 29 (4 plus 0..25) instead.
				if(shPref.getBoolean(FIRST_LAUNCH_NOTIF, true))
				{
					shPref.edit().putBoolean(FIRST_LAUNCH_NOTIF, false).commit();
					
					interval=4+r.nextInt(26);
					
					Utils.startNotif(this,interval);
				}
				else
				{
					// Schedules only when SALE_ON was actually written false; an unset flag counts
					// as true and skips scheduling.
					if(!shPref.getBoolean(SALE_ON,true))
						Utils.startNotif(this,interval);
				}
			} catch (Throwable e)
			{
		
			}
	}
    
    /**
     * unbindService throws if the service was never bound, so it is wrapped before the superclass
     * teardown.
     */
    @Override
	protected void onDestroy() 
	{
		try
		{ 
		    unbindService(mServiceConn);
		}catch(Throwable e){}
		
		super.onDestroy();
	}
    
    @Override
    protected void onNewIntent(Intent intent) 
    {
    	super.onNewIntent(intent);
    }
    
    private String thanks="Thanks ";
    
    /**
     * Marks pro and ends the sale the same way a purchase does, then shows a confirmation whose OK
     * leads to the restart dialog; alert is assigned by create() before any click can dismiss it.
     */
    private void redeem()
    {
    	shPref.edit().putBoolean(PURCHASED_PRO, true).commit();
    	shPref.edit().putBoolean(SALE_ON, false).commit();
    	
    	mSectionsPagerAdapter.notifyDataSetChanged();
    	
		try
		{		   
		   alert = null;
		   String fr="";		
		    
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   
		   builder.setTitle(R.string.app_name_pro)
		          .setMessage("\n\n"+getResources().getString(R.string.pro_pack)+"\n\n"+thanks+fr)
		          .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		          {
		              public void onClick(DialogInterface dialog, int which) 
		              {        		 
		          	     showUpgradedMessage();
		            	 alert.dismiss();
		              }
		          });
		          
		   alert = builder.create();	          
		   alert.show();
		}catch(Throwable e){}
    }	    

    //ADMOB ADS
    
	private void requestNewInterstitial() 
	{
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("2D9D42AF5331FF8C3725041667082C71").build();
		mInterstitialAd.loadAd(adRequest);      
	}
	
	/**
	 * Plain message dialog with a single OK button that only closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}
    
    /**
     * Supplies the pager's pages from tab_count, so with one tab only the manual page exists.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        /**
         * Position 0 is the manual page, 1 the pro page, and anything else falls back to the
         * manual page; each gets position+1 as its section number.
         */
        @Override
        public Fragment getItem(int position) {
        	Fragment f;
        	switch (position) {
        	case 0: f = Fragment_1.newInstance(position + 1);
                    break;
            case 1: f = Fragment_3.newInstance(position + 1);
                    break;  
            default: f = Fragment_1.newInstance(position + 1);
                    break;
        	}
        	
        	return f;
        }

        /**
         * Read on every call, so the count follows tab_count as it is when the pager asks.
         */
        @Override
        public int getCount() {
        	
            return tab_count;
        }

        /**
         * Positions other than 0 and 1 get a null title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String s=null;
            switch (position) {
                case 0:
                    s = getResources().getString(R.string.tab_manual);
                    break;
                case 1:
                    s = getResources().getString(R.string.tab_pro);
                    break;
                
            }
            
            return s;
        }
    }
    
    /**
     * Manual page: a reconnect button that cycles the radio, Wi-Fi and sync, three automation
     * switches limited to pro, a live signal-strength label and a banner ad for non-pro users.
     */
    public static class Fragment_1 extends Fragment 
    {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        
        
		SwitchCompat sw_automate,sw_smart,sw_periodic;	
		
		PlusOneButton mPlusOneButton;
        
        ScrollView scv;
        Button netRecon;
        SharedPreferences shPref;
        MainActivity act;
        TextView health;
        TextView provider;
        TextView tv_periodic_summary;
        String healtStr="NORMAL";
        PhoneStateListener mSignalListener;
        private TelephonyManager mTelManager;
        Snackbar snackBar;
        /**
         * Record what Refresh turned off, so mToggleRef turns back on only those.
         */
        boolean wifiIsDisabled=false;
        boolean syncDisabled=false;
        
        View rootView;
        
        /**
         * Set once the user touches any automation switch; onDestroy restarts automation only when
         * this stayed false and AUTO_ONOFF is on.
         */
        boolean isServicesStarted=false;
        
        private static final int PLUS_ONE_REQUEST_CODE = 0;
        
        /**
         * Keeps saved automation running after the page goes away, unless the user changed a
         * switch during this page's life, since the switch listeners already started or stopped
         * it.
         */
        @Override
    	public void onDestroy()
    	{
        	super.onDestroy();
        	if(!isServicesStarted)
        		if(shPref.getBoolean(AUTO_ONOFF, false))
            	{
        			Utils.MasterStartAuto(act.getApplicationContext());
            	}        	
    	}
        
        public static Fragment_1 newInstance(int sectionNumber) {
            Fragment_1 fragment = new Fragment_1();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public Fragment_1() {
        }

        /**
         * Re-entry guard: setChecked on another switch inside a listener fires that switch's
         * listener at once, and the flag makes that nested call return without acting. Example:
         * turning automate off unchecks smart, and the smart listener sees the flag and skips.
         */
        boolean isSwitchAlreadyClicked=false;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	// Assumes the host is MainActivity; the fragment calls its pro(), preferences and
        	// package helpers.
        	act=((MainActivity)getActivity());
          
            
        	// If inflating the main layout throws InflateException, the layout without the +1
        	// button is used; mPlusOneButton then stays null, which onResume checks.
        	try
            {
        		rootView = inflater.inflate(R.layout.fragment_1, container, false);
            }catch(InflateException e)
            {
	        	rootView = inflater.inflate(R.layout.fragment_1_without_gplus, container, false);
	        }
        	
        	
        	shPref=act.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        	
        	mSignalListener=new AndroidPhoneStateListener();
        	mTelManager = (TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);
              	
        	scv=(ScrollView) rootView.findViewById(R.id.scrollView_1); 
        	
        	netRecon=(Button) rootView.findViewById(R.id.force_reconnect_button);
        	health=(TextView) rootView.findViewById(R.id.info_network_health_summary);
        	provider=(TextView) rootView.findViewById(R.id.info_provider_summary);
        	
        	// The operator name replaces the layout text only when it has more than one character.
        	String ntProvider=getNetworkName(act);
        	if(ntProvider!=null&&ntProvider.length()>1)
        		provider.setText(ntProvider);
        	
        	health.setText(healtStr);
        	netRecon.setOnClickListener(new View.OnClickListener() 
        	{					
				@Override
				public void onClick(View v) 
				{
					Refresh(act);
					
					// Indefinite snackbar that stays until mToggleRef dismisses it when the reset
					// finishes.
					snackBar=Snackbar.make(v, getResources().getString(R.string.force_reconnect_status), Snackbar.LENGTH_INDEFINITE).setAction("Action", null);
					snackBar.show();
				}				
				
			});
        	
        	//ADMOB BANNER
        	AdView mAdView = (AdView) rootView.findViewById(R.id.adView);

        	// Non-pro users get a banner; for pro users it is hidden.
        	if(!shPref.getBoolean(PURCHASED_PRO, false))
        	{
	        	AdRequest adRequest = new AdRequest.Builder().addTestDevice("2D9D42AF5331FF8C3725041667082C71").build();
	    		
	        	mAdView.loadAd(adRequest);    		    	
        	}
        	else
        	{
        		mAdView.setVisibility(View.GONE);
        	}
        	
        	
        	//ASSIGN LISTENER
        	mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        	
        	
        	sw_automate=(SwitchCompat) rootView.findViewById(R.id.automate_button);
        	sw_smart=(SwitchCompat) rootView.findViewById(R.id.automate_smart);
        	sw_periodic=(SwitchCompat) rootView.findViewById(R.id.automate_periodic_button);
        	mPlusOneButton = (PlusOneButton) rootView.findViewById(R.id.plus_one_button);
        	
        	
        	// States are restored before the listeners are attached, so restoring them does not
        	// trigger any start or stop.
        	sw_automate.setChecked(shPref.getBoolean(AUTO_ONOFF, false));
        	sw_smart.setChecked(shPref.getBoolean(AUTO_ONOFF_SMART, false));
        	sw_periodic.setChecked(shPref.getBoolean(AUTO_ONOFF_PERIODIC, false));
        	
        	// Master switch, pro only. On: sets AUTO_ONOFF and smart true, checks smart and starts
        	// automation. Off: clears all three flags, unchecks both sub-switches and stops the
        	// service. For non-pro users it reverts the switch and shows the pro dialog at place
        	// 2.
        	sw_automate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
                {        	
                	if(!isSwitchAlreadyClicked)
                	{
                		isSwitchAlreadyClicked=true;
                		isServicesStarted=true;
                        if(shPref.getBoolean(PURCHASED_PRO, false))
                        {     
                        	shPref.edit().putBoolean(AUTO_ONOFF, isChecked).commit();
                        	shPref.edit().putBoolean(AUTO_ONOFF_SMART, isChecked).commit();
                        	
                        	if(shPref.getBoolean(AUTO_ONOFF, false))
                        	{
                        		sw_smart.setChecked(true);
                        		
                        		Utils.MasterStartAuto(act.getApplicationContext());                        		             

                        	}
                        	else
                        	{
                        		sw_smart.setChecked(false);
                        		sw_periodic.setChecked(false);
                        		shPref.edit().putBoolean(AUTO_ONOFF_PERIODIC, false).commit();
                        		
                        		Utils.MasterStopAutoService(act.getApplicationContext());
                        	}
                        }              
                        else
                        {
                        	sw_automate.setChecked(false);
                        	act.pro(act, 2);
                        }
                        
                        isSwitchAlreadyClicked=false;
                	}
                }
            });   
        	
        	// Smart switch, pro only. On: forces the master on and starts automation. Off: stops
        	// smart mode, and the master goes off only if periodic is also off, so AUTO_ONOFF
        	// stays true while either mode is on.
        	sw_smart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
                {        	
                	if(!isSwitchAlreadyClicked)
                	{
                		isSwitchAlreadyClicked=true;
                		isServicesStarted=true;
                        if(shPref.getBoolean(PURCHASED_PRO, false))
                        {     
                        	shPref.edit().putBoolean(AUTO_ONOFF_SMART, isChecked).commit();
                        	
                        	if(shPref.getBoolean(AUTO_ONOFF_SMART, false))
                        	{
                        		shPref.edit().putBoolean(AUTO_ONOFF, isChecked).commit();
                        		
                        		sw_automate.setChecked(true);
                        		
                        		Utils.StartAuto(act.getApplicationContext());
                        	}
                        	else
                        	{
                        		Utils.stopAutoSmart(act.getApplicationContext());
                        		
                        		if(!shPref.getBoolean(AUTO_ONOFF_PERIODIC, false))
                        		{
                        			shPref.edit().putBoolean(AUTO_ONOFF, isChecked).commit();
                        			
                        			sw_automate.setChecked(false);
                        		}
                        	}
                        }           
                        else
                        {
                        	sw_smart.setChecked(false);
                        	act.pro(act, 2);
                        }
                        
                        isSwitchAlreadyClicked=false;
                	}
                }
            });   
        	
        	// Periodic switch, pro only. On: forces the master on, keeps smart off if it was off,
        	// and starts automation. Off: stops periodic mode, and the master goes off only if
        	// smart is also off.
        	sw_periodic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
                {        	
                	if(!isSwitchAlreadyClicked)
                	{
                		isSwitchAlreadyClicked=true;
                		isServicesStarted=true;
                        if(shPref.getBoolean(PURCHASED_PRO, false))
                        {     
                        	shPref.edit().putBoolean(AUTO_ONOFF_PERIODIC, isChecked).commit();
                        	
                        	if(shPref.getBoolean(AUTO_ONOFF_PERIODIC, false))
                        	{
                        		// Remembers whether smart was off before, so that turning on
                        		// periodic leaves smart off in both the switch and its stored
                        		// flag.
                        		boolean flagForSmart=false;
                        		if(!shPref.getBoolean(AUTO_ONOFF_SMART, false))
                        		{
                        			flagForSmart=true;
                        		}
                        		
                        		shPref.edit().putBoolean(AUTO_ONOFF, isChecked).commit();
                        		
                        		sw_automate.setChecked(true);
                        		
                        		if(flagForSmart)
                        		{
                        			sw_smart.setChecked(false);
                        			shPref.edit().putBoolean(AUTO_ONOFF_SMART, false).commit();
                        		}
                        		Utils.StartAuto(act.getApplicationContext());
                        	}
                        	else
                        	{
                        		Utils.stopAutoPeriodic(act.getApplicationContext());
                        		
                        		if(!shPref.getBoolean(AUTO_ONOFF_SMART, false))
                        		{
                        			shPref.edit().putBoolean(AUTO_ONOFF, isChecked).commit();
                        			
                        			sw_automate.setChecked(false);
                        		}
                        	}
                        }            
                        else
                        {
                        	sw_periodic.setChecked(false);
                        	act.pro(act, 2);
                        }
                        
                        isSwitchAlreadyClicked=false;
                	}
                }
            });   
        	
        	tv_periodic_summary=(TextView) rootView.findViewById(R.id.automate_periodic_summary);
          
            // Interval in minutes, stored as a string with default "1440"; parseInt throws on
            // non-numeric text.
            int interval=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(act).getString("key_periodic_interval", "1440"));	
            
            // Above 60 it is shown in whole hours by integer division: 1440 gives 24 and 90 gives
            // 1. Values of 60 or less are shown as minutes.
            if(interval>60)
            {
            	interval=interval/60;
            	
            	tv_periodic_summary.setText(act.getResources().getString(R.string.automate_periodic_force_connect_summary_hours, interval));
            }
            else
            {
            	tv_periodic_summary.setText(act.getResources().getString(R.string.automate_periodic_force_connect_summary_minutes, interval));
            }            	
            
            return rootView;
        }
        
        /**
         * Signal updates are received only while the page is started; onStop unregisters them.
         */
        @Override
        public void onStart()
        {
        	super.onStart();
        	mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        
        /**
         * LISTEN_NONE drops every subscription this listener holds.
         */
        @Override
        public void onStop()
        {
        	super.onStop();
        	try
    		{
        		mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
    		}catch(Exception e)
        	{}
        }
        
        /**
         * Starts a reset: disables the button, calls toggleN(true), optionally turns off master
         * sync and connected Wi-Fi, schedules the restore nine seconds later and calls
         * ServiceReset.NotificationReset. The button stays disabled until the restore runs, so
         * resets cannot overlap.
         */
        public void Refresh(Context cont)
    	{        		
    		netRecon.setEnabled(false);
    		
    		toggleAero(act,1);
    		
	        try
	        {
	        	// Both options default to true when the settings were never saved.
	        	boolean sync=PreferenceManager.getDefaultSharedPreferences(cont).getBoolean("key_data_sync",true);
	        	boolean wiFi=PreferenceManager.getDefaultSharedPreferences(cont).getBoolean("key_reconnect_wifi",true);
	        	        	         	
	        	if(sync)
	        	{
	        		disableAutoSync();
	        		syncDisabled=true;
	        	}
	
	        	if(wiFi)
	        	{
	        		ConnectivityManager conMgr = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);   	
	        		// Wi-Fi is turned off only when it is connected or connecting, so a Wi-Fi
	        		// radio that was already idle is not switched on afterwards.
	        		if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
	        	            || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING) 
	        		{
	        			WifiManager wifiManager = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
	        			wifiManager.setWifiEnabled(false);
	        			wifiIsDisabled=true;
	        		}  	        						    	
	        	}
	        }catch(Throwable e){}
	        	
	        // A failure in the try above skips the remaining sync or Wi-Fi steps, but the restore
	        // is still scheduled here.
	        mHandler.postDelayed(mToggleRef, 9000);
	    	    
	        ServiceReset.NotificationReset(act);
   		}
        
        /**
         * Undoes Refresh: calls toggleN(false), turns Wi-Fi and sync back on if Refresh turned
         * them off, re-enables the button, dismisses the snackbar and shows a wait toast.
         */
        private Runnable mToggleRef=new Runnable()
    	{				
    		@Override
    		public void run() 
    		{
    			toggleAero(act,0);
    			
    			if(wifiIsDisabled)
    			{
    				WifiManager wifiManager = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
    				wifiManager.setWifiEnabled(true);
    			}
    			
    			if(syncDisabled)
    				enableAutoSync();
    			
    			// Drops any other pending copy of this runnable from the shared static handler.
    			mHandler.removeCallbacks(mToggleRef);
    			
    			if(netRecon!=null)
    				netRecon.setEnabled(true);
    			
    			if(snackBar!=null)
    				snackBar.dismiss();
    			
    			Toast.makeText(act, R.string.please_wait, Toast.LENGTH_LONG).show();
    		}
    	};	
        
        /**
         * Changes the device-wide master sync setting for all accounts, not just this app's.
         */
        public void enableAutoSync()
	  	{	
	  		ContentResolver.setMasterSyncAutomatically(true);
	  	}
	  	
	  	public void disableAutoSync()
	  	{
	  		ContentResolver.setMasterSyncAutomatically(false);  	    			
	  	}
	  	
	  	/**
	  	 * Returns the operator name reported by the telephony service, which can be empty when
	  	 * there is no network.
	  	 */
	  	String getNetworkName(Context cont)
	  	{		
	  		TelephonyManager manager=(TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE);
	  		String carrierName=manager.getNetworkOperatorName();
	  		
	  		return carrierName;
	  	}
	  	
	  	/**
	  	 * Recomputes the interval summary, since the interval may have changed in
	  	 * SettingsActivity, and sets up the +1 button with the app's store URL when that view
	  	 * exists.
	  	 */
	  	@Override
	  	public void onResume()
	  	{
	  		super.onResume();
	  		
	  		int interval=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(act).getString("key_periodic_interval", "1440"));
	  		
	  		if(interval>60)
	  		{
	  			interval=interval/60;
	  			
	  			tv_periodic_summary.setText(act.getResources().getString(R.string.automate_periodic_force_connect_summary_hours, interval));
	  		}
	  		else
	  		{
	  			tv_periodic_summary.setText(act.getResources().getString(R.string.automate_periodic_force_connect_summary_minutes, interval));
	  		}
	  		
	  		String url="https://play.google.com/store/apps/details?id="+act.getPackageName();
	  		if(mPlusOneButton!=null)
	  		{
	  			try
	  			{
	  				mPlusOneButton.initialize(url, PLUS_ONE_REQUEST_CODE);
	  			}catch(Throwable e){}
	  		}
	  	}
        
        /**
         * Turns each signal update into a level from 0 to 4 and writes a weak, normal or strong
         * label, along with a refreshed operator name.
         */
        public class AndroidPhoneStateListener extends PhoneStateListener
	 	{ 
	    	        public int signalStrengthValue; 
	    	
	    	        @Override
	    	public void onSignalStrengthsChanged(SignalStrength signalStrength) 
	    	        { 
	    	        	try
	    	        	{
	    	           
	    	           // Get the RSSI / signal strength  
	    	         super.onSignalStrengthsChanged(signalStrength);  
	    	            
	    	         String ntProvider=getNetworkName(act);
	    	         if(ntProvider!=null&&ntProvider.length()>1)
	    	             provider.setText(ntProvider);
	    	         
	    			     // Level 2 is the default whenever no valid reading exists.
	    			     int levelb = 2;
	    			     if (signalStrength.isGsm()) {
	    			         signalStrengthValue=signalStrength.getGsmSignalStrength();
	    			         
	    			         // GSM ASU runs from 0 to 31, and 99 means unknown. Example: ASU 10
	    			         // reaches the >=8 branch and gives level 3 (normal); ASU 2 gives 0
	    			         // (weak); 99 or a negative value keeps level 2.
	    			         if(signalStrengthValue>=0&&signalStrengthValue!=99)	
	    			         {
	    			        	 int asu = signalStrength.getGsmSignalStrength();
	    			        	 
	    			        	 if(asu>2&&asu!=99)
	    			        	 {
	    			        		 if(asu>=12)
	    			        			 levelb = 4;
	    			        		 else if(asu>=8)
	    			        			 levelb = 3;
	    			        		 else if(asu>=5)
	    			        			 levelb = 2;
	    			        		 else
	    			        			 levelb = 1;
	    			        	 }
	    			        	 else
	    			        	 {
	    			        		 levelb = 0;
	    			        	 }
		    			     } 
	    			     }  
	    	          /** Else it is CDMA...compute accordingly */  
	    	         else 
	    	         {  
	    	              
	    	        	 // CDMA level is scored separately for dBm and Ec/Io, and the lower score
	    	        	 // wins.
	    	        	 int levelDbm = 2;
    	        	     int levelEcio = 2;

    	        	     int cdmaDbm = signalStrength.getCdmaDbm();
    	        	     int cdmaEcio = signalStrength.getCdmaEcio();
	    	        	 
	    	        	 // Scored only when at least one reading is negative; otherwise the level
	    	        	 // stays 2.
	    	        	 if(cdmaDbm < 0 || cdmaEcio < 0) 
	    	        	 {
	    			         if(cdmaDbm >= -75) 
	    			         {
	    			        	 levelDbm = 4;
	    			         } 
	    			         else if(cdmaDbm >= -85) 
	    			         {
	    			        	 levelDbm = 3;
	    			         } 
	    			         else if(cdmaDbm >= -95) 
	    			         {
	    			        	 levelDbm = 2;
	    			         } 
	    			         else if(cdmaDbm >= -100) 
	    			         {
	    			        	 levelDbm = 1;
	    			         }
	    			         else
	    			        	 levelDbm = 0;
	    			         // Ecio
	    			         if(cdmaEcio >= -90) 
	    			         {
	    			        	 levelEcio = 4;
	    			         } 
	    			         else if(cdmaEcio >= -110) 
	    			         {
	    			        	 levelEcio = 3;
	    			         } 
	    			         else if(cdmaEcio >= -130) 
	    			         {
	    			        	 levelEcio = 2;
	    			         } 
	    			         else if(cdmaEcio >= -150) 
	    			         {
	    			        	 levelEcio = 1;
	    			         } 
	    			         else
	    			        	 levelEcio = 0;  
	    			         
	    			         // Example: dBm -90 scores 2 and Ec/Io -100 scores 3, so the level is
	    			         // 2, shown as normal.
	    			         levelb = (levelDbm < levelEcio) ? levelDbm : levelEcio;  	            	
	    		         } 
	    	         }
	    	         
	    	         // Levels 0-1 are weak, 2-3 normal, and 4 or anything else strong.
	    	         switch (levelb) 
	    	         {
		                 case 0:
		                    	health.setText(R.string.info_network_health_weak);
		                    	break;
		                 case 1:
		                       health.setText(R.string.info_network_health_weak);
		                       break;
	                     case 2:
	                    	health.setText(R.string.info_network_health_normal);
	                    	break;
	                     case 3:
	                    	health.setText(R.string.info_network_health_normal);
	                    	break;
	                     case 4:
	                    	health.setText(R.string.info_network_health_strong);
	                    	break;
	                     default:
	                    	health.setText(R.string.info_network_health_strong);
	                    	break;
	                 }
	    	         
	    	        	}catch(Exception e){}
	    	    } 
	 	};
	 	
	 	/**
	 	 * Maps tog 1 to radio enabled=true and any other value to false; exceptions are swallowed
	 	 * so a reset continues on devices without the hidden members.
	 	 */
	 	private void toggleAero(Context cont,int tog)
		{		
			try
			{
				MainActivity.toggleN(cont, tog==1);
			}catch(Exception e){}
		}
	 	
	 	
	 	
    }

	/**
	 * Pro page: shows either a sale card with a struck-through normal price and a live countdown,
	 * or only the normal-price button; both are hidden once pro is bought.
	 */
	public static class Fragment_3 extends Fragment 
	{
	   /**
	    * The fragment argument representing the section number for a fragment.
	    */
	   private static final String ARG_SECTION_NUMBER = "section_number";
	   View rootView;
	   
	   SharedPreferences shPref;
	   MainActivity act;
	   /**
	    * Returns a new instance of this fragment for the given section
	    * number.
	    */
	   public static Fragment_3 newInstance(int sectionNumber) {
	       Fragment_3 fragment = new Fragment_3();
	       Bundle args = new Bundle();
	       args.putInt(ARG_SECTION_NUMBER, sectionNumber);
	       fragment.setArguments(args);
	       return fragment;
	   }

	   public Fragment_3() {
	       
	   }
	   
	   TextView tv_ends;
	   
	
	
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
	           Bundle savedInstanceState) {
	       
		   rootView = inflater.inflate(R.layout.fragment_3, container, false);
		    act=((MainActivity)getActivity());
		    
	       shPref=act.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	       
           TextView tv_sale=(TextView) rootView.findViewById(R.id.pro_sale_button); 
	       CardView cv_sale=(CardView) rootView.findViewById(R.id.pro_sale_cardlayout);
	       CardView cv_button=(CardView) rootView.findViewById(R.id.pro_button_cardlayout);
	       
	       // The sale defaults to on when the flag was never written, matching the activity's
	       // checks.
	       if(shPref.getBoolean(SALE_ON, true))
        	{
	    	   	cv_sale.setVisibility(View.VISIBLE);
	    	    
	    	   //Strike through text view
	    	   final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
	    	   TextView tv_original=(TextView) rootView.findViewById(R.id.pro_sale_original_price);	    	   
	    	   // Setting the text as SPANNABLE makes getText() return a Spannable, which the cast
	    	   // below needs; the strike covers the whole price string.
	    	   tv_original.setText(pro_normal_price, TextView.BufferType.SPANNABLE);
	    	   
	    	        Spannable spannable = (Spannable) tv_original.getText();
	    	        spannable.setSpan(
	    	           STRIKE_THROUGH_SPAN, 0, pro_normal_price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	        
	    	        
	    	   tv_sale.setText(pro_sale_price);
	    	    
	    	   tv_ends=(TextView) rootView.findViewById(R.id.pro_sale_ends); 
	    	    
	    	   // During the sale both the card and the main button buy the discounted item.
	    	   cv_sale.setOnClickListener(new View.OnClickListener() 
	       		{
	   				
	   				@Override
	   				public void onClick(View v) 
	   				{
	   					act.buyIAP(PRO_SKU_SALE);					
	   				}
	   			});	    	   
	    	    
	    	   cv_button.setOnClickListener(new View.OnClickListener() 
		       	{
		   			
		   			@Override
		   			public void onClick(View v) 
		   			{
		   				act.buyIAP(PRO_SKU_SALE);													
		   			}
		   		});
	    	   
	    	    // The first countdown tick runs after one second and re-posts itself from then on.
	    	    mHandler.postDelayed(updateEnds, 1000);
        	}        
        	else
        	{
        		// Without a sale the card is hidden and the button buys the regular item at the
        		// regular price.
        		cv_sale.setVisibility(View.GONE);     
			    	
        		cv_button.setOnClickListener(new View.OnClickListener() 
		       	{
		   			
		   			@Override
		   			public void onClick(View v) 
		   			{
		   				act.buyIAP(PRO_SKU_NORMAL);											
		   			}
		   		});
        		
				tv_sale.setText(pro_normal_price);
        	}
	        
	       // Applied last, so pro users lose both cards whichever branch ran above.
	       if(shPref.getBoolean(PURCHASED_PRO, false))
	       {
	    	   cv_sale.setVisibility(View.GONE);
	    	   cv_button.setVisibility(View.GONE);
	       }
	       
	         
	       
	       return rootView;
	   }
	   
	   /**
	    * Countdown tick: while the sale flag is true and the countdown view exists, it shows the
	    * time left and re-posts itself every second; once the flag is false it removes itself.
	    */
	   Runnable updateEnds=new Runnable()
	   {
		 @Override
		public void run() 
		{			
			if(shPref.getBoolean(SALE_ON, true))
			{
				if(tv_ends!=null)
				{
					// Seconds left of the two-hour sale window
					long diff=System.currentTimeMillis()-shPref.getLong(FIRST_OPEN_TIME,System.currentTimeMillis());
					// Example: 30 minutes after first open, elapsed is 1,800,000 ms, leaving
					// 5,400,000 ms, or 5400 s, shown as 01:30:00. An unset first-open time counts
					// as now, showing 02:00:00.
					diff=7200000 - diff;
					diff=diff/1000;
					
			        
			        // Hours come from the seconds divided by 3600, minutes from the remainder
			        // divided by 60, and seconds from the remainder modulo 60.
			        tv_ends.setText(String.format("%02d:%02d:%02d", 
			        		diff / 3600, 
			                        (diff % 3600) / 60, 
			                        (diff % 60)));
			        
					// When time runs out the sale flag is written false, so the next tick stops
					// the countdown.
					if(diff<=0)
				    	shPref.edit().putBoolean(SALE_ON,false).commit();   	
			        
			        mHandler.postDelayed(updateEnds, 1000);
				}
			}
			else
				mHandler.removeCallbacks(updateEnds);
		}		   
	   };
	   
	   @Override
	   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
	       super.onViewCreated(view, savedInstanceState);	       
	   }
	   
	   @Override
		public void onResume()
		{			
			super.onResume();
		}
	   
	   /**
	    * Removes pending ticks so the shared static handler stops updating a view that no longer
	    * exists.
	    */
	   @Override
	   public void onDestroyView()
	   {
		   super.onDestroyView();
		   mHandler.removeCallbacks(updateEnds);
	   }
	}
}
