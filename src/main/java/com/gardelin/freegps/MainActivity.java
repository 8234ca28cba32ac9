/*
 * Runs the main GPS screen, which shows heading, speed, distance and the current waypoint's name,
 * an arrow turned toward that waypoint and a compass turned against the device heading. onCreate
 * initializes GPSInfo, loads the banner and interstitial ads, and hides the splash view after four
 * seconds. onResume makes this activity GPSInfo's listener, starts updates, redraws and
 * re-attaches the banner to parentView, while onStop hands updates back and stops them. Click
 * handlers open the waypoint, map and info screens without animation.
 */
package com.gardelin.freegps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelvera.XoneManager;

public class MainActivity extends Activity implements GPSDisplay {


	/**
	 * Set to the latest created instance on every onCreate.
	 */
	static MainActivity mainActivity;
	/**
	 * Static so onResume can detach the banner from whatever parent it has and re-add it to this
	 * layout.
	 */
	static AdView adView;
	/**
	 * When true, the banner still loads but is set GONE.
	 */
	static boolean screenshots = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mainActivity = this;
		
		if(getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

        // Must run before onResume, which calls setListener and startUpdates; the application
        // context is passed rather than the activity.
        GPSInfo.initialize(getApplicationContext());
		

		// Look up the AdView as a resource and load a request.
		adView = (AdView) this.findViewById(R.id.adView);
        
         AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("YOUR_TEST_DEVICE_ID_1")
		        .addTestDevice("YOUR_TEST_DEVICE_ID_2")
				.build();

        adView.loadAd(adRequest);
        if (screenshots) adView.setVisibility(View.GONE);
        else adView.setVisibility(View.VISIBLE);

        
		InterstitialHelper.initializeInterstitialAds();
		
		
		// Hide the splash screen after a short delay.
		Handler handler = new Handler();
		// The Handler was built on the UI thread in onCreate, so after 4000 ms the splash is
		// hidden on that thread.
		handler.postDelayed(new Runnable() {
		  public void run() {
			    System.out.println("run!");
			  	resetAfterSplashScreen();
			  	}
			}, 4000);

		if (getResources().getBoolean(R.bool.isTablet))
		{
		}
		// OrientationListener reads this activity's display rotation to correct the azimuth.
		GPSInfo.currentActivity = this;

	}

	/********************************/
	@Override
	public void onStart() {
		super.onStart();

		//xone
		XoneManager.init(this, "YOUR_XONE_APP_KEY");
        XoneManager.enableAutoTips(this, null);
		//End xone
        
        //Check bluetooth LE support
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
             System.out.println("No LE!");
        }
        else {
             System.out.println("LE Enabled!");
        }
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume MainActivity");

		// The listener is set before updates start, so the first update reaches this activity.
		GPSInfo.setListener(this);
		GPSInfo.startUpdates();
		GPSInfo.mainResponsibleForUpdates = true;
		
		updateDisplay();
		InterstitialHelper.callInterstitialAd();
		
		// A view that already has a parent cannot be added to another, and addView would throw
		// IllegalStateException.
		if (adView.getParent() != null) {
			ViewManager viewManager = (ViewManager) adView.getParent();
			viewManager.removeView(adView);
		}
		
		//We detect whether the parentView is a linear or relative layout so we can 
		//use the correct type of object to hold the AdView.
		if (findViewById(R.id.parentView) instanceof LinearLayout) {
			LinearLayout linearParent = (LinearLayout) findViewById(R.id.parentView);
			linearParent.addView(adView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// Both checks are independent; if parentView is neither layout type, the banner stays
		// detached.
		if (findViewById(R.id.parentView) instanceof RelativeLayout) {
			RelativeLayout relativeParent = (RelativeLayout) findViewById(R.id.parentView);
			relativeParent.addView(adView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();

		// The flag is cleared before updates stop, the reverse of the order in onResume.
		GPSInfo.mainResponsibleForUpdates = false;
		GPSInfo.stopUpdates();
		System.out.println("onStop() MainActivity");

		System.out.println("stop in MainActivity");

	}

	/**
	 * Takes a View because it is wired as a click handler; the flag skips the transition
	 * animation.
	 */
	public void showWaypoints(View view) {

		Intent intent = new Intent(this, DisplayWaypointsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);

	}
	
	public void showMap(View view) {

		Intent intent = new Intent(this, GPSMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);

	}
	
	public void showInfo(View view) {

		Intent intent = new Intent(this, InfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);		
		startActivity(intent);
	}

	@Override
	public void updateDisplay() {
		// Until a first fix arrives nothing is redrawn, and the views keep their earlier content.
		if (GPSInfo.currentLocation == null)
			return;

		TextView headingTextView = (TextView) findViewById(R.id.headingDisplayTextView);
		headingTextView.setText(GPSInfo.stringCurrentBearing());
		TextView speedTextView = (TextView) findViewById(R.id.speedDisplayTextView);
		speedTextView.setText(GPSInfo.stringCurrentSpeed());

		TextView distanceTextView = (TextView) findViewById(R.id.distanceTextView);
		distanceTextView.setText(GPSInfo.stringDistanceToCurrentWaypoint());

		ImageView arrow = (ImageView) findViewById(R.id.imageView1);
		ImageView compass = (ImageView) findViewById(R.id.imageView2);

		// Bearing to the waypoint minus the device heading: a waypoint at 90 with heading 30 gives
		// 60.
		float arrowRotation = (float) GPSInfo.headingToCurrentWaypoint();
		// Not wrapped: a waypoint at 10 with heading 350 gives -340, which setRotation draws like
		// 20.
		arrowRotation -= GPSInfo.currentHeading();

		arrow.setRotation(arrowRotation);

		// Turning by minus the heading keeps the compass's north fixed: a heading of 30 rotates it
		// by -30.
		compass.setRotation((float) -GPSInfo.currentHeading());

		TextView currentWaypointTextView = (TextView) findViewById(R.id.currentWaypointTextView);

		currentWaypointTextView.setText(GPSInfo.stringCurrentWaypointName());
	}

	
	public void resetAfterSplashScreen() {
		
		System.out.println("resetAfterSplashScreen!");
		findViewById(R.id.splashScreen).setVisibility(View.GONE);
		

	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	 
}
