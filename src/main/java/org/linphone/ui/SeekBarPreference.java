/*
 * Dialog preference that edits one persisted integer with a SeekBar between minValue and maxValue.
 * The SeekBar itself counts from 0, so onCreateDialogView shifts the stored value down by minValue
 * and onProgressChanged shifts it back up. The value is written only when the dialog closes with a
 * positive result.
 */
package org.linphone.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.came.videoentry.R;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private final int defaultValue, minValue, maxValue;

	private SeekBar seekBar;
	private int currentValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		String namespace = "http://schemas.android.com/apk/res-auto";
		// The range comes from the app's attributes minValue and maxValue and defaults to 0..150.
		// The default value comes from android:defaultValue, or 100 if absent.
		minValue = attrs.getAttributeIntValue(namespace, "minValue", 0);
		maxValue = attrs.getAttributeIntValue(namespace, "maxValue", 150);

		namespace = "http://schemas.android.com/apk/res/android";
		defaultValue = attrs.getAttributeIntValue(namespace, "defaultValue", 100);
	}

	@Override
	public CharSequence getSummary() {
		// The summary text must hold a format placeholder such as %d, which is filled with the
		// stored value or with the default.
		return String.format(super.getSummary().toString(), getPersistedInt(defaultValue));
	}

	@Override
	protected View onCreateDialogView() {
		currentValue = getPersistedInt(defaultValue);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_slider, null);

		((TextView) v.findViewById(R.id.min_value)).setText(R.string.min);
		((TextView) v.findViewById(R.id.max_value)).setText(R.string.max);

		seekBar = (SeekBar) v.findViewById(R.id.seek_bar);
		// Example: minValue 10 and maxValue 150 give progress 0..140, and a stored 50 shows as
		// progress 40.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);

		return v;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancelling keeps the old value, and currentValue is read again from storage when the
		// dialog next opens.
		if (positiveResult && shouldPersist())
			persistInt(currentValue);

		// Called on both outcomes so the summary shows the persisted value.
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		currentValue = newValue + minValue;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
