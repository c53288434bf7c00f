/*
 * Keeps the current value in a field and persists it as soon as the initial value is set. Each
 * dialog gets a newly built seek bar. The value changes only when the dialog closes positively and
 * the change listener accepts it.
 */
package ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int preference, as SpeechTxt reads it with getInt, chosen with a seek bar in a dialog from
 * 0 to android:max (100 when not given).
 */
public class PercentPreference extends DialogPreference {
	private final int max;
	private int value;
	SeekBar seekBar;

	public PercentPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Gives the android:defaultValue from XML as an int, or 0 when none is set, so
		// onSetInitialValue can cast it to Integer.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		// Persisting at once writes the default into preferences, so code that reads it with
		// getInt sees it before the dialog is ever opened.
		persistInt(value);
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setProgress(value);
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Reads the seek bar from the last onCreateDialogView, so the dialog must have been built
		// before it closes.
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			value = seekBar.getProgress();
			persistInt(value);
		}
	}
}
