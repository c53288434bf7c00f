/*
 * A click runs Buy, which asks StoreBilling.purchase. Only on success does it save the
 * registration through PublicParFun and close the screen.
 */
package ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import bll.PublicParFun;

import info.dodata.callernametalker.R;

import standin.StoreBilling;

/**
 * The buy screen. A paid purchase is saved as the registration, which ends the ads and the trial.
 */
public class CallerBuy extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caller_buy);
		findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Buy();
			}
		});
	}

	private void Buy() {
		if (StoreBilling.purchase()) {
			PublicParFun.LoadAndSaveBuyStatus(getApplicationContext(), PublicParFun.LSAction.Save);
			// The screen closes only after the save. A failed purchase leaves it open, so the user
			// can try again.
			finish();
		} else {
			// The app stays unregistered.
			Toast.makeText(this, getString(R.string.BuyFailed), Toast.LENGTH_SHORT).show();
		}
	}
}
