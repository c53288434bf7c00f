/*
 * Turns one SMS broadcast into MSms records through HandleSMS.GetArraySMS, then starts
 * InternetServerSMS once for each message.
 */
package bll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import model.MSms;

/**
 * Receives incoming SMS and hands each message to InternetServerSMS.
 */
public class ReceiverSMS extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		for (MSms myMSms : HandleSMS.GetArraySMS(intent, context)) {
			// Each message gets a fresh intent, so its extras can't overwrite another message's.
			Intent serviceIntent = new Intent(context, InternetServerSMS.class);
			HandleSMS.SetOrGetIntentExtra(serviceIntent, myMSms, true);
			context.startService(serviceIntent);
		}
	}
}
