/*
 * Drives CallerMain through Robolectric. The tests cover the labels and ad for the stored options
 * and registration, and the on/off buttons that enable or disable the two receivers and change the
 * status notification. They also cover touch, shake and destroy stopping speech, the screens
 * started by buttons and the menu, and the buy dialog shown when the trial has expired. Tests open
 * a fresh activity after changing preferences whenever the screen reads them at creation.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import bll.PublicParFun;
import bll.ReceiverCall;
import bll.ReceiverSMS;
import bll.SpeechTxt;

import info.dodata.callernametalker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

public class CallerMainTest extends AppTest {
	private CallerMain open() {
		return Robolectric.buildActivity(CallerMain.class).setup().get();
	}

	private String label(CallerMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String notificationText() {
		// Looks up the notification with id 45687. It returns null when none is posted, which the
		// tests see when both monitors are off.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(45687);
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	private int state(Class<?> receiver) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
	}

	@Test
	public void mainScreenShowsSettingsAndAd() {
		// Only SMSOption is stored. CallOption stays unset, so the call label shows the
		// all-numbers default.
		prefs.edit().putString("SMSOption", "OnlyStarred").commit();
		CallerMain main = open();
		assertEquals(app.getString(R.string.CallAndSMSOptionAllNumber), label(main, R.id.tVCallMonitor));
		assertEquals(app.getString(R.string.CallAndSMSOptionOnlyStarred), label(main, R.id.tVSMSMonitor));
		View ad = main.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The AdView class shown shows "Ad" only after loadAd, so this proves the screen requested
		// an ad.
		assertEquals("Ad", ((TextView) ad).getText().toString());

		// Registration is read when the screen is created, so a second activity is opened to see
		// the ad hidden.
		prefs.edit().putBoolean("IsRegistered", true).commit();
		assertEquals(View.GONE, open().findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void switchesEnableReceiversAndNotify() {
		CallerMain main = open();
		// With nothing stored both monitors start on, so the first notification names both.
		assertEquals(app.getString(R.string.NotificationBothEnabled), notificationText());

		// Clicking btnCallOn disables ReceiverCall and leaves ReceiverSMS enabled. The
		// notification then names SMS only.
		main.findViewById(R.id.btnCallOn).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ReceiverCall.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(ReceiverSMS.class));
		assertEquals(app.getString(R.string.NotificationSMSEnabled), notificationText());

		main.findViewById(R.id.btnSMSOn).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ReceiverSMS.class));
		// With both monitors off, the notification is removed rather than changed.
		assertNull(notificationText());

		// btnCallOff enables ReceiverCall again, and the notification then names calls only.
		main.findViewById(R.id.btnCallOff).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(ReceiverCall.class));
		assertEquals(app.getString(R.string.NotificationCallEnabled), notificationText());
	}

	@Test
	public void touchStopsSpeakingAndClosingReleasesTheEngine() {
		// The controller is kept so the same activity can be destroyed later.
		ActivityController<CallerMain> screen = Robolectric.buildActivity(CallerMain.class).setup();
		SpeechTxt.SpeakOut(app, "Ann");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1,1) on tvTouch is enough; no ACTION_UP is sent.
		screen.get().findViewById(R.id.tvTouch).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(PublicParFun.IsSpeakCallerName);
		// One touch both clears the speak flag and stops the engine.
		assertTrue(shadowOf(tts).isStopped());

		// Destroying the screen shuts the engine down and drops it from SpeechTxt, so the next
		// SpeakOut builds another.
		screen.destroy();
		assertTrue(shadowOf(tts).isShutdown());
		SpeechTxt.SpeakOut(app, "Bob");
		assertNotSame("the next text starts a new engine", tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void shakeStopsSpeakingOnlyWhenOn() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		open();

		// A z of 9.8 gives a jolt of about -0.01, below the threshold of 6, so the flag stays set.
		shake(sm, accelerometer, 9.8f);
		assertTrue("at rest", PublicParFun.IsSpeakCallerName);
		prefs.edit().putBoolean("ShakeToStop", false).commit();
		// A z of 25 gives about 15.2, a shake, but ShakeToStop is false. Because the option
		// changes after open(), it must be read at each shake.
		shake(sm, accelerometer, 25f);
		assertTrue("option off", PublicParFun.IsSpeakCallerName);
		prefs.edit().putBoolean("ShakeToStop", true).commit();
		shake(sm, accelerometer, 25f);
		assertFalse(PublicParFun.IsSpeakCallerName);
	}

	private void shake(SensorManager sm, Sensor sensor, float z) {
		// Only z is non-zero, so the magnitude the listener sees is z itself.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[]{0f, 0f, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		CallerMain main = open();
		main.findViewById(R.id.btnSettings).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the next
		// start.
		assertEquals(CallPreference.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.MoreAbout);
		assertEquals(CallerAbout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.btnShare).performClick();
		// Share wraps its send intent in a chooser, and the text and subject sit on the inner
		// intent.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app.getString(R.string.ShareContent), share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(app.getString(R.string.ShareTitle), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// checkActivities(true) makes startActivity fail when nothing resolves the intent, and the
		// screen then shows the no-client toast.
		shadowOf(app).checkActivities(true);
		main.findViewById(R.id.btnShare).performClick();
		assertEquals(app.getString(R.string.defautlNoClient), ShadowToast.getTextOfLatestToast());
		// Turned off again, so later starts in this test are not checked.
		shadowOf(app).checkActivities(false);

		// Closing while unregistered finishes the screen and opens the buy screen.
		main.findViewById(R.id.btnClose).performClick();
		assertTrue(main.isFinishing());
		assertEquals(CallerBuy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		prefs.edit().putBoolean("IsRegistered", true).commit();
		// Once registered, closing only finishes and starts nothing.
		CallerMain registered = open();
		registered.findViewById(R.id.btnClose).performClick();
		assertTrue(registered.isFinishing());
		assertNull(shadowOf(registered).getNextStartedActivity());
	}

	@Test
	public void expiredTrialAsksToBuy() {
		open();
		assertNull("within the trial", ShadowAlertDialog.getLatestAlertDialog());

		// Stores an expiry one second in the past under ExpiredDate1.0, the key the screen reads
		// at creation.
		prefs.edit().putLong("ExpiredDate1.0", System.currentTimeMillis() - 1000).commit();
		CallerMain main = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog is not cancelable, so back can't dismiss it and the button is the only way
		// on.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(app.getString(R.string.ExpiredTitle), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// AlertDialog delivers button clicks through a handler message, so the looper is idled
		// before the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CallerBuy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
