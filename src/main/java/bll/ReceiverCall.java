/*
 * Starts InternetServerCall with the ringing number whenever a phone-state broadcast reports
 * ringing, and ignores every other state. The number reaches the service inside the service
 * intent, written there by HandleCall.SetOrGetIntentExtra.
 */
package bll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import model.MCall;

/**
 * Receives the phone state; when the phone rings it hands the incoming number to
 * InternetServerCall.
 */
public class ReceiverCall extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant is compared first, so a missing state extra gives false instead of a
		// NullPointerException. IDLE and OFFHOOK fall through and start nothing.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
			// StopSpeak cleared the flag after the last announcement; a new call is spoken again.
			PublicParFun.IsSpeakCallerName = true;
			MCall myMCall = new MCall();
			myMCall.telNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			Intent serviceIntent = new Intent(context, InternetServerCall.class);
			HandleCall.SetOrGetIntentExtra(serviceIntent, myMCall, true);
			context.startService(serviceIntent);
		}
	}
}
