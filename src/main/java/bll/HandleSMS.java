package bll;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import model.MSms;

/**
 * Speaks incoming SMS from numbers allowed by the "SMSOption" preference.
 */
public class HandleSMS {
	/**
	 * handle sms content and spoke the result
	 *
	 * @param intent    intent info
	 * @param myContext
	 */
	public static void ProcessSMS(Intent intent, Context myContext) {
		MSms myMSms = new MSms();

		HandleSMS.SetOrGetIntentExtra(intent, myMSms, false);

		// This is the same flag StopSpeak clears, so after speech is stopped SMS are also silent
		// until the flag is true again.
		if (PublicParFun.IsSpeakCallerName) {
			if (HandleSMS.IsAllowSpeakSMS(myContext, myMSms)) {
				PublicParFun.ShowMainUI(myContext);
				HandleSMS.SpeakSMS(myContext, myMSms);
			}
		}
	}

	/**
	 * process intent extra
	 *
	 * @param msgIntent
	 * @param myMSms
	 * @param isSet
	 */
	public static void SetOrGetIntentExtra(Intent msgIntent, MSms myMSms, boolean isSet) {
		// All three fields travel under fixed keys; absent extras read back as null.
		if (isSet)//if isSet is true,then put sms info to extra
		{
			msgIntent.putExtra("address", myMSms.address);
			msgIntent.putExtra("body", myMSms.body);
			msgIntent.putExtra("contactName", myMSms.contactName);
		} else {
			myMSms.address = msgIntent.getStringExtra("address");
			myMSms.body = msgIntent.getStringExtra("body");
			myMSms.contactName = msgIntent.getStringExtra("contactName");
		}
	}

	/**
	 * enable or disable SMS Monitor
	 *
	 * @param myContext
	 * @param isEnable
	 */
	public static void EnableOrDisableSMSMonitor(Context myContext, boolean isEnable) {
		PublicParFun.EnableOrDisableBroadcastReceiver(myContext, isEnable, ReceiverSMS.class);
	}

	/**
	 * judge is allow spoke sms content
	 *
	 * @param context
	 * @param myMSms
	 * @return boolean
	 */
	private static boolean IsAllowSpeakSMS(Context context, MSms myMSms) {
		// false selects the "SMSOption" preference.
		return PublicParFun.IsAllowNumber(context, myMSms.address, PublicParFun.GetAllowNumberType(context, false));
	}


	/**
	 * spoke sms content
	 *
	 * @param context
	 * @param myMSms
	 */
	private static void SpeakSMS(Context context, MSms myMSms) {

		SharedPreferences myShare = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isOnlySMSName = myShare.getBoolean("OnlySpeakSMSName", false);
		String afterText = myShare.getString("SMSSpeakAfter", "");

		// contactName is whatever the sender filled in; GetArraySMS fills it with the Unknown
		// string when no contact matches.
		String nameAndInfo = myMSms.contactName;
		if (afterText.trim().length() >= 1) {
			nameAndInfo += " " + afterText;
		}

		// With OnlySpeakSMSName on, only the name and suffix are read. Otherwise the body follows
		// after one space, e.g. "Ann", "sent", "hi" gives "Ann sent hi".
		if (isOnlySMSName) {
			SpeechTxt.SpeakOut(context, nameAndInfo);
		} else {
			SpeechTxt.SpeakOut(context, nameAndInfo + " " + myMSms.body);
		}
	}

	/**
	 * create or get sms array
	 *
	 * @param intent
	 * @param myContext
	 * @return MSms array
	 */
	public static MSms[] GetArraySMS(Intent intent, Context myContext) {
		// One MSms is built per PDU in the "pdus" extra. A message split into several PDUs gives
		// several entries, each holding its own part of the body and its own contact lookup.
		Bundle myBundle = intent.getExtras();
		Object[] pdus = (Object[]) myBundle.get("pdus");

		SmsMessage[] messages = new SmsMessage[pdus.length];
		MSms[] arraySms = new MSms[pdus.length];

		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

			arraySms[i] = new MSms();

			arraySms[i].address = messages[i].getOriginatingAddress();
			arraySms[i].body = messages[i].getMessageBody();

			arraySms[i].contactName = PublicParFun.GetUserNameByTelNumber(myContext, arraySms[i].address);
		}

		return arraySms;
	}
}
