/*
 * Shared static helpers for the call and SMS handlers and the UI: contact lookups by number,
 * allow-number filtering, receiver toggling, stream volumes, the main screen, sharing, ads and the
 * trial check. IsRegistered mirrors the stored purchase flag only after LoadAndSaveBuyStatus runs
 * with Load, and IsSpeakCallerName gates speech in the handlers until SpeechTxt.StopSpeak clears
 * it. IsExpired runs that Load itself before comparing now with a per-version trial end, while
 * SetAD reads IsRegistered as it stands.
 */
package bll;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import info.dodata.callernametalker.R;

import java.util.Calendar;
import java.util.Date;

import model.MPublicPar;

import ui.CallerMain;

public class PublicParFun {
	/**
	 * Starts false, so until a Load runs the app counts as unregistered and SetAD requests ads.
	 */
	public static boolean IsRegistered = false;
	/**
	 * Cleared by SpeechTxt.StopSpeak; HandleCall.ProcessCall repeats the caller name while it
	 * stays true and HandleSMS.ProcessSMS speaks only when it is true.
	 */
	public static boolean IsSpeakCallerName = true;


	/**
	 * save or load buy status
	 *
	 * @param myContext
	 * @param myAction      enum LSAction
	 */
	public static void LoadAndSaveBuyStatus(Context myContext, LSAction myAction) {
		SharedPreferences myShared = PreferenceManager.getDefaultSharedPreferences(myContext);
		switch (myAction) {
			case Save:
				SharedPreferences.Editor myEditor = myShared.edit();

				// Save can only record the purchased state, and it leaves the static IsRegistered
				// field unchanged until the next Load.
				myEditor.putBoolean("IsRegistered", true);

				myEditor.commit();
				break;
			case Load:
				IsRegistered = myShared.getBoolean("IsRegistered", false);
				break;
		}
	}

	/**
	 * get user name by telephone number
	 *
	 * @param myContext
	 * @param phoneNum
	 * @return userName
	 */
	public static String GetUserNameByTelNumber(Context myContext, String phoneNum) {
		// Returned as is when the number is blank or no contact matches; a null number throws
		// NullPointerException at the trim.
		String userName = myContext.getResources().getString(R.string.Unknown);

		if (phoneNum.trim().length() >= 1) {
			Uri uri = Uri.parse("content://com.android.contacts/phone_lookup");
			String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
			// Encoding keeps characters such as '+', '#' or spaces from breaking the lookup path.
			uri = Uri.withAppendedPath(uri, Uri.encode(phoneNum));
			Cursor cursor = myContext.getContentResolver().query(uri, projection, null, null, null);
			if (cursor.moveToFirst()) {
				userName = cursor.getString(0);
			}
			cursor.close();
		}

		return userName;
	}

	/**
	 * enable or disable BroadcastReceiver
	 *
	 * @param myContext
	 * @param isEnable
	 * @param myClass
	 */
	public static void EnableOrDisableBroadcastReceiver(Context myContext, boolean isEnable, Class<? extends BroadcastReceiver> myClass) {
		ComponentName receiver = new ComponentName(myContext, myClass);
		PackageManager pm = myContext.getPackageManager();

		// The enabled state persists in the package manager, so the receiver stays on or off
		// across restarts.
		pm.setComponentEnabledSetting(receiver, isEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}


	/**
	 * get max volume by certain stream
	 *
	 * @param myContext
	 * @param streamType
	 * @return int maxVol
	 */
	public static int GetMaxVol(Context myContext, int streamType) {
		AudioManager mAudioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVol = mAudioManager.getStreamMaxVolume(streamType);
		return maxVol;
	}

	/**
	 * get current volume by certain stream
	 *
	 * @param myContext
	 * @param streamType
	 * @return int currentVol
	 */
	public static int GetCurrentVol(Context myContext, int streamType) {
		AudioManager mAudioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
		int currentVol = mAudioManager.getStreamVolume(streamType);
		return currentVol;
	}

	public static void SetRingVol(Context myContext, int vol) {
		SetVol(myContext, AudioManager.STREAM_RING, vol);
	}

	public static void SetPlayVol(Context myContext, int vol) {
		SetVol(myContext, AudioManager.STREAM_MUSIC, vol);
	}

	private static void SetVol(Context myContext, int streamType, int vol) {
		AudioManager mAudioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVol = mAudioManager.getStreamMaxVolume(streamType);

		// Requests above the stream maximum are clamped, e.g. max 7 and vol 10 sets 7.
		mAudioManager.setStreamVolume(streamType, vol > maxVol ? maxVol : vol, 0);    //此处的0：表示不显示系统默认的调节音量界面
	}

	/**
	 * check if it's allow
	 *
	 * @param telNumber
	 * @return boolean
	 */
	public static boolean IsAllowNumber(Context myContext, String telNumber, MPublicPar.AllowNumberType myAllowNumberType) {
		// Defaults to false, so any type not matched by a case below rejects the number.
		boolean result = false;
		switch (myAllowNumberType) {
			case AllNumber:
				result = true;
				break;
			case OnlyAddress:
				result = IsOnlyAddress(myContext, telNumber);
				break;
			case OnlyStarred:
				result = IsStarred(myContext, telNumber);
				break;
		}
		return result;
	}

	/**
	 * check if it's only address
	 *
	 * @param myContext
	 * @param phoneNum
	 * @return boolean
	 */
	private static boolean IsOnlyAddress(Context myContext, String phoneNum) {
		boolean result = false;

		// Same phone_lookup query as GetUserNameByTelNumber, but it only checks whether any
		// contact matches; a blank number is never allowed.
		if (phoneNum.trim().length() >= 1) {
			Uri uri = Uri.parse("content://com.android.contacts/phone_lookup");
			uri = Uri.withAppendedPath(uri, Uri.encode(phoneNum));
			Cursor cursor = myContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst()) {
				result = true;
			}

			cursor.close();
		}

		return result;
	}

	/**
	 * check if it's stared
	 *
	 * @param myContext
	 * @param phoneNum
	 * @return boolean
	 */
	private static boolean IsStarred(Context myContext, String phoneNum) {
		boolean result = false;

		final ContentResolver content = myContext.getContentResolver();
		// Lists every starred contact, then queries that contact's phone rows by contact ID.
		Cursor cur = content.query(ContactsContract.Contacts.CONTENT_URI, null, "starred='1'", null, null);
		while (cur.moveToNext()) {
			String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phones = content.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
			while (phones.moveToNext()) {
				String myNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Exact string comparison, so a stored "+1 555 0100" does not match "5550100"; the
				// break ends only this contact's phone loop, and result stays true while the outer
				// loop continues.
				if (myNumber.equals(phoneNum)) {
					result = true;
					break;
				}
			}
			phones.close();
		}

		cur.close();
		return result;
	}

	/**
	 * get AllowNumberType
	 *
	 * @param myContext
	 * @param isCallOption
	 * @return AllowNumberType
	 */
	public static MPublicPar.AllowNumberType GetAllowNumberType(Context myContext, boolean isCallOption) {
		String key = "CallOption";
		if (!isCallOption) {
			key = "SMSOption";
		}

		// An unset key means AllNumber; valueOf throws IllegalArgumentException for a stored
		// string naming no enum constant.
		String myOption = PreferenceManager.getDefaultSharedPreferences(myContext).getString(key, "AllNumber");
		return MPublicPar.AllowNumberType.valueOf(myOption);
	}


	/**
	 * 主动弹出主界面
	 *
	 * @param myContext
	 */
	public static void ShowMainUI(Context myContext) {
		Intent intent = new Intent().setClass(myContext, CallerMain.class);
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
		// such as the IntentServices.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		myContext.startActivity(intent);
	}

	/**
	 *  share the application based on intent
	 * @param myContext
	 */
	public static void ShareAPP(Context myContext) {
		Intent intent = new Intent(Intent.ACTION_SEND);


		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		intent.putExtra(Intent.EXTRA_TITLE, myContext.getString(R.string.ShareTitle));
		intent.putExtra(Intent.EXTRA_SUBJECT, myContext.getString(R.string.ShareTitle));
		intent.putExtra(Intent.EXTRA_TEXT, myContext.getString(R.string.ShareContent));
		try {
			myContext.startActivity(Intent.createChooser(intent, myContext.getString(R.string.defautlClient)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(myContext, myContext.getString(R.string.defautlNoClient), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * set AD view
	 *
	 * @param adView
	 */
	public static void SetAD(AdView adView) {
		if (!IsRegistered) {
			// Ads are requested only while unregistered; the emulator is marked as a test device.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * check it's expired
	 *
	 * @param myContext
	 * @return boolean
	 */
	public static boolean IsExpired(Context myContext) {
		boolean isExpired = false;

		// Refreshes IsRegistered from preferences first, so a purchase overrides the trial
		// regardless of the date.
		PublicParFun.LoadAndSaveBuyStatus(myContext, PublicParFun.LSAction.Load);

		if (!PublicParFun.IsRegistered) {
			Date currentDate = new Date(System.currentTimeMillis());
			if (currentDate.after(GetExpiredDate(myContext))) {
				isExpired = true;
			}
		}
		return isExpired;
	}

	/**
	 * get ExpiredDate by currentDate
	 *
	 * @param myContext
	 * @return Date expiredDate
	 */
	private static Date GetExpiredDate(Context myContext) {
		String version = "";
		try {
			// If the version lookup fails, version stays empty and the key becomes plain
			// ExpiredDate, so each version name otherwise gets its own trial.
			version = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String key = "ExpiredDate" + version;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(myContext);  
		long longExpiredDate = settings.getLong(key, 0);

		// Zero means no end stored yet for this version, so the first check fixes it at now plus
		// TrialDay days and later checks reuse it; TrialDay 7 ends the trial seven days after that
		// first check.
		if (longExpiredDate == 0) {
			longExpiredDate = getDateAfter(new Date(System.currentTimeMillis()), myContext.getResources().getInteger(R.integer.TrialDay)).getTime();
			SharedPreferences.Editor myEditor = settings.edit();
			myEditor.putLong(key, longExpiredDate);
			myEditor.commit();
		}
		return new Date(longExpiredDate);
	}

	private static Date getDateAfter(Date d, int day) {
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// Calendar is lenient by default, so day 28 plus 7 in a 30-day month rolls over to day 5
		// of the next month.
		now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
		return now.getTime();
	}

	/**
	 * Chooses whether LoadAndSaveBuyStatus writes the purchase flag or reads it into IsRegistered.
	 */
	public enum LSAction {
		Save, Load,
	}


}
