/*
 * Runs HandleCall.ProcessCall on the IntentService worker thread for each intent it receives, one
 * at a time.
 */
package bll;

import android.app.IntentService;
import android.content.Intent;

public class InternetServerCall extends IntentService {

	public InternetServerCall() {
		super("InternetServerCall");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		HandleCall.ProcessCall(intent,this);
	}
}
