/*
 * Speaks text through one lazily created, shared TextToSpeech engine. Texts that arrive while the
 * engine starts wait in a list that onInit flushes after the first text, and each spoken text uses
 * the stored pitch, rate and volume settings. Ring and music volumes are saved before speaking,
 * the speech volume applied, and the saved values restored when an utterance ends.
 */
package bll;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SpeechTxt {
	/**
	 * Used only below API 15: stops a second queued utterance from overwriting the saved volumes
	 * with the speech volume before completion restores them.
	 */
	private static boolean isNeedBackup = true;
	private static int currentRing;
	private static int currentPlay;

	private static TextToSpeech sTts;
	// Texts that come while the engine is starting; null once onInit has run.
	private static ArrayList<String> sWaiting;

	public static void SpeakOut(final Context context, final String txt) {
		// Application context, since the engine outlives the service that first calls this.
		final Context appContext = context.getApplicationContext();

		if (sTts == null) {
			// The listener holds this list by reference, so texts added before onInit are still
			// spoken.
			final ArrayList<String> waiting = sWaiting = new ArrayList<String>();
			sTts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
				public void onInit(int status) {
					synchronized (SpeechTxt.class) {
						if (status == TextToSpeech.SUCCESS) {
							speak(appContext, txt);
							for (String later : waiting) {
								speak(appContext, later);
							}
						} else {
							// On init failure none of the texts are spoken and the install-data
							// screen is offered.
							loadText2SpeechData(appContext);
						}
						// Clears only its own list, so a list made for a newer engine after
						// destroyTTS stays.
						if (sWaiting == waiting) sWaiting = null;
					}
				}
			});
		} else {
			synchronized (SpeechTxt.class) {
				if (sWaiting != null) {
					sWaiting.add(txt);
					return;
				}
			}
			speak(appContext, txt);
		}
	}

	public static void destroyTTS() {
		// Skipped while speaking, so a call mid-utterance leaves the engine alive.
		if (sTts != null && !sTts.isSpeaking()) {
			sTts.shutdown();
			sTts = null;
		}
	}

	public static void StopSpeak() {
		PublicParFun.IsSpeakCallerName = false;
		if (sTts != null) {
			sTts.stop();
		}
	}

	private static void speak(Context context, String txt) {
		if (sTts != null) {
			// Any result other than the listed ones, such as LANG_NOT_SUPPORTED, speaks nothing.
			switch (sTts.setLanguage(Locale.getDefault())) {
				case TextToSpeech.LANG_MISSING_DATA:
					loadText2SpeechData(context);
					break;

				case TextToSpeech.LANG_AVAILABLE:
				case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
					speakWhenOK(context, txt);
					break;
			}
		}
	}

	@SuppressLint("NewApi")
	private static void speakWhenOK(Context context, String txt) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		int pitch = setting.getInt("SpeechPitch", 100);
		int rate = setting.getInt("SpeechRate", 100);

		// Stored as percentages: 100 gives 1.0, 150 gives 1.5.
		sTts.setPitch((float) (pitch / 100.0));
		sTts.setSpeechRate((float) (rate / 100.0));

		HashMap<String, String> param = new HashMap<String, String>();
		// An utterance ID is needed for the progress and completion callbacks to fire.
		param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(Math.random()));

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			sTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

				@Override
				public void onStart(String utteranceId) {
					BackupOrRestoreCurrent(context, true);
					SetSpeakVol(context);
				}

				@Override
				public void onDone(String utteranceId) {
					BackupOrRestoreCurrent(context, false);
				}

				@Override
				public void onError(String utteranceId) {
					BackupOrRestoreCurrent(context, false);
				}
			});
		}
		else {
			if (isNeedBackup) {
				BackupOrRestoreCurrent(context, true);
				isNeedBackup = false;
			}
			SetSpeakVol(context);

			sTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					BackupOrRestoreCurrent(context, false);
					isNeedBackup = true;
				}
			});
		}

		sTts.speak(txt, TextToSpeech.QUEUE_ADD, param);
	}

	private static void BackupOrRestoreCurrent(Context myContext, boolean isBackup) {
		if (isBackup) {
			currentRing = PublicParFun.GetCurrentVol(myContext, AudioManager.STREAM_RING);
			currentPlay = PublicParFun.GetCurrentVol(myContext, AudioManager.STREAM_MUSIC);
		} else {
			PublicParFun.SetRingVol(myContext, currentRing);
			PublicParFun.SetPlayVol(myContext, currentPlay);
		}
	}

	private static void SetSpeakVol(Context myContext) {
		PublicParFun.SetRingVol(myContext, 0);
		int myVol = PublicParFun.GetMaxVol(myContext, AudioManager.STREAM_MUSIC);

		int rate = PreferenceManager.getDefaultSharedPreferences(myContext).getInt("SpeechVol", 10);
		// Integer percent of the max: max 15 and the default 10 give 15*10/100 = 1.
		PublicParFun.SetPlayVol(myContext, myVol * rate / 100);
	}


	private static void loadText2SpeechData(Context context) {
		try {
			Intent intent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
