/*
 * Toggle whose checked state means the microphone is muted; every change of that state, whether
 * from a tap or from setMicMuted, is applied to the Linphone core.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import org.linphone.LinphoneManager;

public class XM_MuteMicButton extends ToggleButton implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public XM_MuteMicButton(Context context,AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The microphone is enabled when the button is unchecked.
		LinphoneManager.getCore().enableMic(!isChecked());
	}

	public void setMicMuted(boolean mute) {
		if (mute != isChecked()) {
			setChecked(mute);
		}
	}
}
