/*
 * Image button that ends all calls on the Linphone core when tapped, then forwards the click to an
 * optional extra listener.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import org.linphone.LinphoneManager;
import org.linphone.XM_VideoCallActivity;
import org.linphone.core.Core;

public class HangCallButton extends AppCompatImageButton implements View.OnClickListener {
	private OnClickListener externalClickListener;
	private boolean terminateAllCalls;

	public HangCallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Core core = LinphoneManager.getCore();
		XM_VideoCallActivity.endingCall = false;
		core.terminateAllCalls();
		// The external listener runs after termination, so it sees the calls already ending.
		if (externalClickListener != null) {
			externalClickListener.onClick(v);
		}
	}

	public void setExternalClickListener(OnClickListener extListener) {
		externalClickListener = extListener;
	}

	public void setTerminateAllCalls(boolean value) {
		terminateAllCalls = value;
	}
}
