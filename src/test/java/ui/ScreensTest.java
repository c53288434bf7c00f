/*
 * Checks the settings, about and buy screens against what the rest of the app reads. It covers the
 * exact defaults the settings screen stores, and a changed call option and pitch reaching
 * CallerMain and the speech engine. It also checks the about text, and that buying registers the
 * app only when StoreBilling reports payment.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import bll.PublicParFun;
import bll.SpeechTxt;

import info.dodata.callernametalker.R;

import java.util.HashMap;
import java.util.Map;

import model.MPublicPar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StoreBilling;

public class ScreensTest extends AppTest {
	/** Taps the preference's row on the settings screen and returns the dialog it opens. */
	@SuppressWarnings("deprecation")
	private AlertDialog tap(CallPreference settings, String key) {
		// Finds the row by identity in the root adapter and clicks it as a tap would. A key that
		// is not on screen clicks nothing, and the last dialog shown is returned instead.
		PreferenceScreen screen = settings.getPreferenceScreen();
		Preference preference = settings.findPreference(key);
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == preference) {
				screen.onItemClick(null, null, i, 0);
			}
		}
		// Idling lets the dialog opened by the click be created before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void settingsStoreWhatTheCodeReads() {
		CallPreference settings = Robolectric.buildActivity(CallPreference.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, Object> defaults = new HashMap<String, Object>();
		defaults.put("CallOption", "AllNumber");
		defaults.put("SMSOption", "AllNumber");
		defaults.put("ISHangUpCall", true);
		defaults.put("ISSendMessagePrompt", false);
		defaults.put("MessageContent", app.getString(R.string.MessageDefault));
		defaults.put("CallSpeakAfter", "");
		defaults.put("SMSSpeakAfter", "");
		defaults.put("OnlySpeakSMSName", false);
		defaults.put("ShakeToStop", true);
		defaults.put("SpeechPitch", 100);
		defaults.put("SpeechRate", 100);
		defaults.put("SpeechVol", 10);
		// getAll must match exactly, so any extra or missing key fails. SpeechVol defaults to 10,
		// while pitch and rate default to 100.
		assertEquals(defaults, prefs.getAll());

		// Position 2 of the CallOption list is stored as OnlyStarred, as the next assertions show.
		tap(settings, "CallOption").getListView().performItemClick(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MPublicPar.AllowNumberType.OnlyStarred, PublicParFun.GetAllowNumberType(app, true));
		CallerMain main = Robolectric.buildActivity(CallerMain.class).setup().get();
		assertEquals(app.getString(R.string.CallAndSMSOptionOnlyStarred),
				((TextView) main.findViewById(R.id.tVCallMonitor)).getText().toString());

		AlertDialog pitch = tap(settings, "SpeechPitch");
		((PercentPreference) settings.findPreference("SpeechPitch")).seekBar.setProgress(150);
		// The stored value is 150, and SeekBar clamps progress to its max, so the pitch
		// preference's android:max must be at least 150.
		pitch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(150, prefs.getInt("SpeechPitch", 0));
		SpeechTxt.SpeakOut(app, "Ann");
		// mParams is private, hence reflection. TextToSpeech.setPitch stores the pitch times 100,
		// so 150 here means the stored 150 percent became a pitch of 1.5.
		Bundle engineParams = ReflectionHelpers.getField(startedEngine(), "mParams");
		assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
	}

	@Test
	public void aboutShowsItsText() {
		CallerAbout about = Robolectric.buildActivity(CallerAbout.class).setup().get();
		// The about text is the first child of the content frame, which is the layout's root.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.AboutText), text.getText().toString());
	}

	@Test
	public void buyRegistersOnlyWhenPaid() {
		CallerBuy buy = Robolectric.buildActivity(CallerBuy.class).setup().get();
		// StoreBilling starts unpaid, so the purchase fails and only a toast shows.
		buy.findViewById(R.id.btnBuy).performClick();
		assertEquals(app.getString(R.string.BuyFailed), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("IsRegistered", false));
		assertFalse(buy.isFinishing());

		StoreBilling.setPaid(true);
		buy.findViewById(R.id.btnBuy).performClick();
		assertTrue(buy.isFinishing());
		// An expired trial together with registration shows neither the ad nor the expiry dialog,
		// so registration wins over expiry.
		prefs.edit().putLong("ExpiredDate1.0", System.currentTimeMillis() - 1000).commit();
		CallerMain main = Robolectric.buildActivity(CallerMain.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
