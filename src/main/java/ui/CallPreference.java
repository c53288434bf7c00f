/*
 * Builds the settings screen from R.xml.preferences. Keys and defaults live in that XML, and the
 * framework writes the defaults to the default shared preferences when the screen loads.
 */
package ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import info.dodata.callernametalker.R;

/**
 * The settings screen: every preference the app reads, with the app's own defaults.
 */
public class CallPreference extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
