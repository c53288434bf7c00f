/*
 * Base for the Robolectric tests. Before each test it fetches the application and its default
 * preferences and puts PublicParFun's flags and StoreBilling back to their starting values. It
 * also clears SpeechTxt's cached engine, so the next SpeakOut builds a new one. Subclasses read
 * what was spoken through startedEngine, which completes the engine's start by hand.
 */
package ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import bll.PublicParFun;
import bll.SpeechTxt;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import standin.StoreBilling;

/**
 * Resets the app's statics, which live across tests in one JVM, and plays the speech engine's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		PublicParFun.IsRegistered = false;
		PublicParFun.IsSpeakCallerName = true;
		// The field is private, hence reflection. Without this, an engine made or shut down in an
		// earlier test would still be cached.
		ReflectionHelpers.setStaticField(SpeechTxt.class, "sTts", null);
		StoreBilling.setPaid(false);
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
	}

	/** The engine SpeechTxt made, after it reports a successful start. */
	protected TextToSpeech startedEngine() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Calling onInit with SUCCESS by hand completes the start, so SpeechTxt goes on to speak.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Idling runs anything SpeechTxt posted to the main looper in response to the start.
		shadowOf(Looper.getMainLooper()).idle();
		return tts;
	}

	protected List<String> spoken() {
		// This goes through startedEngine, so it also completes the start of the last engine made.
		return shadowOf(startedEngine()).getSpokenTextList();
	}
}
