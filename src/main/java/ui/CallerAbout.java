/*
 * Shows the about screen, whose content comes only from the caller_about layout.
 */
package ui;

import android.app.Activity;
import android.os.Bundle;

import info.dodata.callernametalker.R;

public class CallerAbout extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caller_about);
	}
}
