/*
 * Main screen that lets the user switch call and SMS monitoring on or off, and that offers
 * settings, sharing, about and buy screens. Each switch is a pair of images, where only one is
 * visible at a time; the visible "On" image is the stored state that SetEnableStatus and
 * SetNotificationIcon read back. Toggling an image enables or disables the matching monitor and
 * then redraws a persistent status notification. onCreate must run HandleShake before onResume,
 * because onResume registers the shake listener through the sensor manager that HandleShake
 * creates. Touching a text view stops speech, and so does shaking the phone when the preference
 * allows it.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bll.HandleCall;
import bll.HandleSMS;
import bll.PublicParFun;
import bll.ShakeEventListener;
import bll.SpeechTxt;

import com.google.android.gms.ads.AdView;

import info.dodata.callernametalker.R;

import model.MPublicPar;

public class CallerMain extends Activity {
	ImageView btnCallOn, btnCallOFF, btnSMSOn, btnSMSOFF;
	
	/**
	 * Set in HandleShake and used in onResume and onPause, so it must be non-null before the first
	 * resume.
	 */
	private SensorManager mSensorManager;    // To implement the Shake event.
    private ShakeEventListener mSensorListener;
    
    private AdView adView;
	/***
	 * Used for setting preference
	 */
	private final int ForSetting = 5;
	/**
     * Generate ID for notification.
     */
    private int NotificationID = 45687; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caller_main);
		/**
		 * Load the buy status.
		 */
		PublicParFun.LoadAndSaveBuyStatus(getApplicationContext(),PublicParFun.LSAction.Load);
		/******** Get Google AD code start********/
	    // Create and configure our ad banner.
        adView= (AdView) findViewById(R.id.adView);
        PublicParFun.SetAD(adView);
        /******** Get Google AD code end********/
		
		btnCallOn = (ImageView) findViewById(R.id.btnCallOn);
		btnCallOFF = (ImageView) findViewById(R.id.btnCallOff);
		btnSMSOn = (ImageView) findViewById(R.id.btnSMSOn);
		btnSMSOFF = (ImageView) findViewById(R.id.btnSMSOff);
		TextView tv = (TextView) findViewById(R.id.tvTouch);
		tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // It stops the speaking.
                SpeechTxt.StopSpeak();
                // Returning false leaves the touch event unconsumed, so the view still gets its
                // normal handling.
                return false;
             }
         });
		
		// it handles the on/off switches.
		SetSwitch();
		
		// Reads the switch images as the layout left them, so the notification matches the initial
		// on/off state.
		SetNotificationIcon();
		
		SetButtons();
		
		HandleShake();
		
		// Runs last, so an expiry dialog shows over a fully set up screen.
		PromptBuyWhenExpired();
	}
	
	
	@SuppressWarnings("deprecation")
	private void HandleShake()
	{
		/**
		 * Support of implementing shaking the phone to stop speaking.
		 */
    	mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        
        mSensorListener = new ShakeEventListener();
        
        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
          public void onShake() {
        	  /**
        	   * Determine if the shake-to-stop is enabled.
        	   */
        	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			  // When the preference has never been saved, it defaults to true, so shaking stops
			  // speech.
			  boolean bl = prefs.getBoolean("ShakeToStop", true);
        	  if(bl)
        	  {
        		  SpeechTxt.StopSpeak();  
        	  }
          }
        });
	}
	
	@Override
	protected void onResume() {		
		// Refreshed on every resume so the labels reflect any change made in the settings screen.
		SetMonitorInfo();
		super.onResume();
		// Registration here is paired with unregistration in onPause, so the accelerometer is only
		// read while the screen is in the foreground.
		mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
		if(adView != null)
		{
			adView.resume();
		}
	}
	
	@Override
	protected void onPause() {
		if(adView != null)
		{
			adView.pause();
		}
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
	  if(adView!=null) adView.destroy();
	  // Speech is shut down together with this screen.
	  SpeechTxt.destroyTTS();
	  super.onDestroy();
	}
	
	/***
	 * Setup the status for SMS and phone call. Whether allow to read from all phone
	 * numbers, only numbers with address or all starred numbers. 
	 */
	private void SetMonitorInfo()
	{
		/**
		 * phone call.
		 */
		MPublicPar.AllowNumberType pCall = PublicParFun.GetAllowNumberType(this.getApplicationContext(), true);
		// Passing true selects the call setting, and passing false selects the SMS setting below.
		TextView tv = (TextView) findViewById(R.id.tVCallMonitor);
		tv.setText(GetStringByAllowNumberType(pCall));
		/**
		 * SMS.
		 */
		MPublicPar.AllowNumberType pSMS = PublicParFun.GetAllowNumberType(this.getApplicationContext(), false);
		tv = (TextView) findViewById(R.id.tVSMSMonitor);
		tv.setText(GetStringByAllowNumberType(pSMS));		
	}
	
	private String GetStringByAllowNumberType(MPublicPar.AllowNumberType input)
	{
		// Stays empty if no case matches; a null input makes the switch throw a
		// NullPointerException.
		String s = "";
		switch (input)
		{
		case AllNumber:
			s = getString(R.string.CallAndSMSOptionAllNumber);
			break;
		case OnlyAddress:
			s = getString(R.string.CallAndSMSOptionOnlyAddress);
			break;	
		case OnlyStarred:
			s = getString(R.string.CallAndSMSOptionOnlyStarred);
			break;	
		}
		
		return s;
	}
	
	
	private void ShowSettingUI()
	{
		Intent intent = new Intent();
        intent.setClass(getApplicationContext(), CallPreference.class);
        // The request code is ForSetting; the labels are refreshed by onResume when the user
        // returns.
        startActivityForResult(intent, ForSetting);
	}
	
	private void ShowShareUI()
	{
		PublicParFun.ShareAPP(this);
	}
	
	private void ShowAboutUI()
	{
		Intent intent = new Intent();
        intent.setClass(getApplicationContext(), CallerAbout.class);
        startActivity(intent);
	}
	
	private void SetButtons()
	{
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				ShowSettingUI();
			}
		});
		
		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				ShowShareUI();
			}
		});		
		
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// finish only schedules the close, so the buy screen below is still started when
				// the app is not registered.
				finish();
				/**
				 * if the app is not be bought.
				 */
				if(PublicParFun.IsRegistered == false)
				{
					Intent intent = new Intent();
			        intent.setClass(getApplicationContext(), CallerBuy.class);
			        startActivity(intent);
				}
			}
		});
	}
	
	
		
	/***
	 * handle the on/off switch.
	 */
	private void SetSwitch()
	{
		// handle the call on switch.
		btnCallOn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Clicking the visible "On" image hides it, so SetEnableStatus then sees the
				// switch as off and disables call monitoring.
				btnCallOn.setVisibility(View.GONE);
				btnCallOFF.setVisibility(View.VISIBLE);
				SetEnableStatus();
			}
		}); 
		
		// handle the call off switch.
		btnCallOFF.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Showing the "On" image again makes SetEnableStatus enable call monitoring.
				btnCallOn.setVisibility(View.VISIBLE);
				btnCallOFF.setVisibility(View.GONE);
				SetEnableStatus();
			}
		});
		
		// handle the sms on switch.
		btnSMSOn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Same toggle logic as the call switch, applied to SMS.
				btnSMSOn.setVisibility(View.GONE);
				btnSMSOFF.setVisibility(View.VISIBLE);
				SetEnableStatus();
			}
		});
		
		// handle the sms off btn.
		btnSMSOFF.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				btnSMSOn.setVisibility(View.VISIBLE);
				btnSMSOFF.setVisibility(View.GONE);
				SetEnableStatus();
			}
		});	
	}
	
	/**
	 * Derives both monitor states only from which "On" images are visible, then redraws the
	 * notification to match.
	 */
	private void SetEnableStatus()
	{
		// Enable the receiver.
		if(btnCallOn.getVisibility() == View.VISIBLE)
		{
			// Enable the call monitor
			HandleCall.EnableOrDisableCallMonitor(this.getApplicationContext(),true);
		}
		else
		{
			// Disable the call monitor.
			HandleCall.EnableOrDisableCallMonitor(this.getApplicationContext(),false);
		}
		
		// Enable the SMS receiver
		if(btnSMSOn.getVisibility() == View.VISIBLE)
		{
			// Enable the SMS monitor.
			HandleSMS.EnableOrDisableSMSMonitor(this.getApplicationContext(),true);
		}
		else
		{
			// Disable the SMS monitor.
			HandleSMS.EnableOrDisableSMSMonitor(this.getApplicationContext(),false);
		}
		// Runs after both monitors are updated, so the notification text matches the new state.
		SetNotificationIcon();
	}	
	
	private void SetNotificationIcon()
	{
		// Later checks overwrite the text: call only gives the call text, SMS only gives the SMS
		// text, and both on gives the combined text.
		Boolean ShowIcon = false;
		String StatusText = "";
		if(btnCallOn.getVisibility() == View.VISIBLE)
		{
			ShowIcon = true;			
			StatusText = getString(R.string.NotificationCallEnabled);
		}		
		if(btnSMSOn.getVisibility() == View.VISIBLE)
		{
			ShowIcon = true;
			StatusText = getString(R.string.NotificationSMSEnabled);
		}
		// Needed because the SMS check above would otherwise leave only the SMS text when both are
		// enabled.
		if(btnCallOn.getVisibility() == View.VISIBLE &&
				btnSMSOn.getVisibility() == View.VISIBLE)
		{
			ShowIcon = true;
			StatusText = getString(R.string.NotificationBothEnabled);
		}
		
		// With both switches off, the notification is cancelled instead of being shown with empty
		// text.
		if(!ShowIcon)
		{
			ClearIcon(this);
		}
		else
		{
			DisplayIcon(this, StatusText);
		}
	}
	
	private void DisplayIcon(Context myContext, String myContentText)
	{
		NotificationManager mNotificationManager = 
	    		 (NotificationManager) myContext.getSystemService(
	    		 	Context.NOTIFICATION_SERVICE);
	    
	     //Instantiate the Notification:
	     int icon = R.drawable.callernamespeaker;
	     CharSequence tickerText = myContext.getString(R.string.app_name);
	     long when = System.currentTimeMillis();
	
	     // Uses the older Notification constructor together with setLatestEventInfo, which the
	     // deprecation suppression elsewhere also reflects.
	     Notification notification = new Notification(icon, tickerText, when);
	     
	     // Used for ongoing event
	     notification.flags |= Notification.FLAG_ONGOING_EVENT;   
	     // Keeps the notification when the user clears all notifications.
	     notification.flags |= Notification.FLAG_NO_CLEAR;
	
	     //Define the notification's message and PendingIntent:	
	     
	     CharSequence contentTitle = getString(R.string.NotificationTitle);
	     Intent notificationIntent = new Intent(myContext, CallerMain.class);
	     // Tapping the notification reopens this screen; the request code and flags are both 0.
	     PendingIntent contentItent = PendingIntent.getActivity(myContext, 0, notificationIntent, 0);
	
	     notification.setLatestEventInfo(myContext, contentTitle, myContentText, contentItent);
	
	     //Pass the Notification to the NotificationManager:
	
	     mNotificationManager.notify(NotificationID, notification);
	}
	
	private void ClearIcon(Context myContext)
	{
		NotificationManager mNotificationManager = 
     		 (NotificationManager) myContext.getSystemService(
     		 	Context.NOTIFICATION_SERVICE);
     	mNotificationManager.cancel(NotificationID);
	}
	
	/**
	 * Implementation for setting menu.
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.caller_settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bl = true;
		// Each of the three known items opens a screen and reports the item as handled; other
		// items go to the superclass.
		switch(item.getItemId()){
		case R.id.MoreSetting:
			ShowSettingUI();
			break;
		case R.id.MoreShare:
			ShowShareUI();
			break;			
		case R.id.MoreAbout:
			ShowAboutUI();
			break;
		default:
			// The superclass decides whether an unknown item is handled.
			bl = super.onOptionsItemSelected(item);
		}
		
		return bl;
	}
	
	/**
	 * Prompt a dialog to let user go to buy when expired.
	 */
	private void PromptBuyWhenExpired()
	{
		if(PublicParFun.IsExpired(getApplicationContext()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getString(R.string.ExpiredWarning));
	        builder.setTitle(getString(R.string.ExpiredTitle));
	         
            // The dialog cannot be cancelled and has only a Yes button, so the user must accept it
            // to go on.
            builder.setCancelable(false);
	        builder.setPositiveButton(getString(R.string.BtnYes), 
	            new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	Intent intent = new Intent();
			        intent.setClass(getApplicationContext(), CallerBuy.class);
			        startActivity(intent);
			        // The main screen closes after the buy screen is started, so the user leaves
			        // the expired app.
			        finish();
	            }
	        });
	        
	        builder.create().show();	
		}		
	}
}
