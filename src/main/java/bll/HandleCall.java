package bll;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import info.dodata.callernametalker.R;

import java.lang.reflect.Method;

import model.MCall;

/**
 * Handles an incoming call. For numbers allowed by the "CallOption" preference it speaks the
 * caller's name; for other numbers it can post a missed-call notification and end the call.
 */
public class HandleCall {
	/**
	 * Fixed ID, so each new missed-call notification replaces the previous one instead of
	 * stacking.
	 */
	private static int MissedCallNotificationID = 457812;//notification ID

	/**
	 * handle the call information
	 *
	 * @param intent   intent info
	 * @param myContext the context
	 */
	public static void ProcessCall(Intent intent, Context myContext)
	{
		MCall myMCall = new MCall();

		// false means read: the "telNumber" extra is copied into the fresh MCall.
		HandleCall.SetOrGetIntentExtra(intent, myMCall, false);

		if (HandleCall.IsAllowSpeakCall(myContext, myMCall)) {
			// The prompt SMS is sent before the announcement starts, and only when
			// "ISSendMessagePrompt" is on.
			HandleCall.SendPromptMessage(myContext, myMCall);//call

			PublicParFun.ShowMainUI(myContext);
			// Repeats until StopSpeak clears IsSpeakCallerName or 8 rounds pass, with a 2000 ms
			// pause after each round (up to 16 s of sleeping). If the flag is already false, the
			// loop never runs.
			int i = 0;
			int maxCount = 8;
			while (PublicParFun.IsSpeakCallerName && i < maxCount) {
				HandleCall.SpeakCallerInfo(myContext, myMCall);
				i++;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Ending the call is on by default when the preference has never been saved.
			boolean isHangUp = PreferenceManager.getDefaultSharedPreferences(myContext).getBoolean("ISHangUpCall", true);
			if (isHangUp) {
				// The notification is posted even if ending the call fails, since killCall ignores
				// every exception.
				HandleCall.ShowMissCallNotification(myContext);
				killCall(myContext);
			}
		}
	}


	/**
	 * process soure telephone number
	 * @param msgIntent
	 * @param myMCall
	 * @param isSet
	 */
	public static void SetOrGetIntentExtra(Intent msgIntent, MCall myMCall, boolean isSet) {
		// Both directions use the same "telNumber" key; reading an absent extra gives null.
		if (isSet)//if isSet is true,then put tel number to extra
		{
			msgIntent.putExtra("telNumber", myMCall.telNumber);
		} else {
			myMCall.telNumber = msgIntent.getStringExtra("telNumber");
		}
	}

	/**
	 * enable or disable Call Monitor
	 * @param myContext
	 * @param isEnable
	 */
	public static void EnableOrDisableCallMonitor(Context myContext, boolean isEnable)
	{
		PublicParFun.EnableOrDisableBroadcastReceiver(myContext, isEnable, ReceiverCall.class);
	}


	/**
	 * judge if it's allowed spoke caller information
	 * @param context
	 * @param myCall
	 * @return boolean
	 */
	private static boolean IsAllowSpeakCall(Context context, MCall myCall) {
		// true selects the "CallOption" preference rather than "SMSOption".
		return PublicParFun.IsAllowNumber(context, myCall.telNumber, PublicParFun.GetAllowNumberType(context, true));
	}

	/**
	 * spoke caller information
	 * @param context
	 * @param myCall
	 */
	private static void SpeakCallerInfo(Context context, MCall myCall) {
		String myInfo = PreferenceManager.getDefaultSharedPreferences(context).getString("CallSpeakAfter", "");


		// A space is inserted only when the suffix has visible text, so a blank setting adds
		// nothing. Example: name "Ann" and suffix "calling" give "Ann calling".
		if (myInfo.trim().length() >= 1) {
			myInfo = " " + myInfo;
		}
		String callerName = PublicParFun.GetUserNameByTelNumber(context, myCall.telNumber);
		SpeechTxt.SpeakOut(context, callerName + myInfo);
	}

	/**
	 * Ends the active call by reflection through getITelephony and endCall. Any failure is
	 * swallowed and the call is left as it was.
	 */
	private static void killCall(Context context) {
		try {
			TelephonyManager telephonyService = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Uses the runtime class, because getDeclaredMethod only finds methods declared on
			// that exact class.
			Class<?> classTelephony = Class.forName(telephonyService.getClass().getName());
			Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
			methodGetITelephony.setAccessible(true);
			Object telephonyInterface = methodGetITelephony.invoke(telephonyService);
			// Get the endCall method from ITelephony
			Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
			Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
			methodEndCall.invoke(telephonyInterface);

		} catch (Exception ex) { // Many things can go wrong with reflection.
		}
	}

	@SuppressWarnings("deprecation")
	private static void ShowMissCallNotification(Context myContext) {
		NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(android.R.drawable.sym_call_missed, myContext.getString(R.string.app_name), System.currentTimeMillis());//点击后自动移除
		notification.flags |= Notification.FLAG_AUTO_CANCEL;


		CharSequence contentTitle = myContext.getString(R.string.MissedCallTitle);
		CharSequence contentText = myContext.getString(R.string.MissedCallText);

		Intent notificationIntent = new Intent();
		//修改为点击通知后跳转到通话记录界面
		notificationIntent.setAction(Intent.ACTION_VIEW);
		// Tapping the notification opens the call log, which is chosen by the
		// CallLog.Calls.CONTENT_TYPE type.
		notificationIntent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
		// each notification.
		PendingIntent contentIntent = PendingIntent.getActivity(myContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		notification.setLatestEventInfo(myContext, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(MissedCallNotificationID, notification);
	}

	/**
	 * send message at first when incoming call
	 * @param context
	 * @param myMCall
	 */
	private static void SendPromptMessage(Context context, MCall myMCall) {
		SharedPreferences myShared = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the MessageDefault string when no custom text is saved.
		String content = myShared.getString("MessageContent", context.getString(R.string.MessageDefault));

		boolean isSend = myShared.getBoolean("ISSendMessagePrompt", false);

		if(isSend) {
			SendMessage(context, myMCall.telNumber, content);
		}
	}

	/**
	 * send message by SmsManager
	 * @param myContext
	 * @param toNumber
	 * @param toContent
	 */
	private static void SendMessage(Context myContext, String toNumber, String toContent) {
		SmsManager smsMgr = SmsManager.getDefault();
		// No sent or delivery intents are given, so success or failure is never reported back.
		smsMgr.sendTextMessage(toNumber, null, toContent, null, null);

		// Written to the Sent box right after the hand-off, whether or not delivery succeeds.
		SaveToSentBox(myContext, toNumber, toContent);

	}

	/**
	 * save the sent message to system db
	 * @param myContext
	 * @param toNumber
	 * @param toContent
	 */
	private static void SaveToSentBox(Context myContext, String toNumber, String toContent) {
		ContentValues myContentValues = new ContentValues();
		myContentValues.put("address", toNumber);
		myContentValues.put("body", toContent);
		// Only address and body are set; other columns take the provider's defaults.
		myContext.getContentResolver().insert(Uri.parse("content://sms/sent"), myContentValues);
	}
}
