/*
 * Follows a phone-state or SMS broadcast through the receivers and intent services to speech,
 * reply SMS, notifications and volume changes. Contacts come from ContactsProvider, which holds
 * Ann (not starred) and Bob (starred). Each broadcast is sent and the looper idled so the receiver
 * runs. The service intent it started is then run on the test thread, so the service's effects can
 * be checked right after. The call service pauses in a timed wait, and runCall ends that pause
 * from a second thread.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import bll.HandleCall;
import bll.InternetServerCall;
import bll.InternetServerSMS;
import bll.PublicParFun;
import bll.SpeechTxt;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import info.dodata.callernametalker.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.ContactsProvider;

public class IncomingTest extends AppTest {
	private static final String ANN = "5551234";

	@Before
	public void addContacts() {
		// Registered again for each test, so every test starts from a new empty database holding
		// just these two contacts.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		addContact("Ann", ANN, false);
		addContact("Bob", "5550000", true);
	}

	private void addContact(String name, String number, boolean starred) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		contact.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
		// The insert URI returns the new row id, which links the phone row to its contact.
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
		ContentValues phone = new ContentValues();
		phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
		phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
	}

	/** Delivers a broadcast as the phone does and returns the service intent the receiver started. */
	private Intent broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// The receiver runs on the main looper, so the broadcast is delivered only when the looper
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started no service.
		return shadowOf(app).getNextStartedService();
	}

	private Intent ring(String number) {
		return broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	/** Runs the service as Android would. */
	private void run(Class<? extends IntentService> service, Intent intent) {
		// The assertions after each run, and runCall's watch on the calling thread, rely on the
		// service's work running on this thread before startCommand returns.
		Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
	}

	/** Runs InternetServerCall; the announcement is stopped in its first pause, as a touch would. */
	private void runCall(Intent intent) throws InterruptedException {
		// The worker is the test thread itself, because run executes the service on it.
		final Thread worker = Thread.currentThread();
		final AtomicBoolean done = new AtomicBoolean();
		Thread stopper = new Thread() {
			public void run() {
				// Spins until the worker enters a timed wait, which is the service's pause, or the
				// run has already finished.
				while (!done.get() && worker.getState() != Thread.State.TIMED_WAITING) {
					Thread.yield();
				}
				// If the run finished first, there is nothing to stop.
				if (!done.get()) {
					// Clears the flag as a touch would, then interrupts, so the pause ends at once
					// instead of running its full time.
					PublicParFun.IsSpeakCallerName = false;
					worker.interrupt();
				}
			}
		};
		stopper.start();
		run(InternetServerCall.class, intent);
		// Lets the stopper quit if the worker never paused.
		done.set(true);
		stopper.join();
		// Clears any interrupt that arrived after the service's wait had ended, so it can't leak
		// into the rest of the test.
		Thread.interrupted();
	}

	@Test
	public void ringingContactIsAnnounced() throws InterruptedException {
		// Ann is in contacts, so OnlyAddress lets her through. "calling" is spoken after her name,
		// the prompt sends "busy" back by SMS, and SpeechVol is a percent of the music stream's
		// maximum.
		prefs.edit().putString("CallOption", "OnlyAddress").putString("CallSpeakAfter", "calling").putBoolean("ISSendMessagePrompt", true)
				.putString("MessageContent", "busy").putInt("SpeechVol", 50).commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Known starting volumes let the test check that they are restored after speaking.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Starts false, so the next assertion proves the receiver set it back to true.
		PublicParFun.IsSpeakCallerName = false;

		Intent service = ring(ANN);
		assertEquals(InternetServerCall.class.getName(), service.getComponent().getClassName());
		assertTrue("a new call is spoken again", PublicParFun.IsSpeakCallerName);
		runCall(service);

		// The prompt goes to the caller as an SMS and is also written to the sent box.
		assertEquals("busy", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(ANN, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		List<InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals("content://sms/sent", inserts.get(inserts.size() - 1).getUri().toString());
		assertEquals(CallerMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Speech happens only after the engine reports success, which is after the service has
		// returned.
		TextToSpeech tts = startedEngine();
		assertEquals("Ann calling", shadowOf(tts).getLastSpokenText());
		// Utterance start mutes the ring and sets music to SpeechVol percent of its maximum, so 50
		// gives max/2 in integer division.
		shadowOf(tts).getUtteranceProgressListener().onStart("u");
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Utterance done puts the ring back to 5 and music back to 3.
		shadowOf(tts).getUtteranceProgressListener().onDone("u");
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void unknownNumberIsSpokenAsUnknown() throws InterruptedException {
		// No contact matches the number, so the Unknown string is spoken. The default CallOption
		// lets unknown numbers through.
		runCall(ring("5559999"));
		assertEquals(app.getString(R.string.Unknown), spoken().get(0));
		// ISSendMessagePrompt is unset in this test, so no reply SMS is sent.
		assertNull("no prompt by default", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void engineFailureOffersVoiceData() {
		SpeechTxt.SpeakOut(app, "Ann");
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
		// An init error sends the user to install voice data instead of speaking.
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void otherPhoneStatesStartNothing() {
		assertNull(broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)));
	}

	@Test
	public void disabledReceiverGetsNothing() {
		Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// One receiver answers phone state until EnableOrDisableCallMonitor(false) disables it,
		// after which none does.
		assertEquals(1, app.getPackageManager().queryBroadcastReceivers(phoneState, 0).size());
		HandleCall.EnableOrDisableCallMonitor(app, false);
		assertTrue(app.getPackageManager().queryBroadcastReceivers(phoneState, 0).isEmpty());
	}

	@Test
	public void callerNotAllowedIsRefused() throws InterruptedException {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		prefs.edit().putString("CallOption", "OnlyAddress").commit();
		runCall(ring("5559999"));
		// An unknown number under OnlyAddress posts notification 457812 and never creates a speech
		// engine.
		assertNotNull(shadowOf(nm).getNotification(457812));
		assertNull("not spoken", ShadowTextToSpeech.getLastTextToSpeechInstance());

		nm.cancelAll();
		// OnlyStarred refuses Ann, whose contact is not starred.
		prefs.edit().putString("CallOption", "OnlyStarred").commit();
		runCall(ring(ANN));
		assertNotNull("Ann is not starred", shadowOf(nm).getNotification(457812));
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

		nm.cancelAll();
		// With ISHangUpCall off, a refused caller gets no notification 457812.
		prefs.edit().putBoolean("ISHangUpCall", false).commit();
		runCall(ring(ANN));
		assertNull("no hang-up when off", shadowOf(nm).getNotification(457812));
	}

	@Test
	public void allowedCallersAreSpoken() throws InterruptedException {
		prefs.edit().putString("CallOption", "OnlyStarred").commit();
		// Bob is starred, so OnlyStarred lets him through.
		runCall(ring("5550000"));
		assertEquals("Bob", spoken().get(0));
	}

	private Intent sms() {
		Bundle extras = new Bundle();
		// One raw PDU under the pdus extra, the form in which Android's SMS broadcast delivers a
		// message.
		extras.putSerializable("pdus", new Object[]{hex("00040781551532F400004210203040500002C834")});
		return broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras));
	}

	private static byte[] hex(String s) {
		// Two hex digits make one byte, so a string of odd length would drop its last digit.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void smsIsReadOut() {
		prefs.edit().putString("SMSSpeakAfter", "says").commit();
		Intent service = sms();
		assertEquals(InternetServerSMS.class.getName(), service.getComponent().getClassName());
		run(InternetServerSMS.class, service);
		assertEquals("Ann says Hi", spoken().get(0));

		// resetApp clears the cached engine and flags but not preferences, so SMSSpeakAfter is
		// still "says".
		resetApp();
		// With this option on, only the name and suffix are spoken, without the body.
		prefs.edit().putBoolean("OnlySpeakSMSName", true).commit();
		run(InternetServerSMS.class, sms());
		assertEquals("Ann says", spoken().get(0));
	}

	@Test
	public void smsFromSenderNotAllowedIsSilent() {
		prefs.edit().putString("SMSOption", "OnlyStarred").commit();
		run(InternetServerSMS.class, sms());
		// A sender who is not allowed never causes a speech engine to be created.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}
}
