/*
 * Passes each intent to HandleSMS.ProcessSMS on the IntentService worker thread, one intent at a
 * time.
 */
package bll;

import android.app.IntentService;
import android.content.Intent;

public class InternetServerSMS extends IntentService {
	public InternetServerSMS() {
		super("InternetServerSMS");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		HandleSMS.ProcessSMS(intent, this);
	}
}
