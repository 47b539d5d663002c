/*
 * Toggle that pauses the current call or resumes the one paused call, reporting each change
 * through LinphoneActivity.sendCallEvent. The subject and call id saved at pause are reused for
 * the resume event.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.KeyUtils;
import org.linphone.core.Call;
import org.linphone.core.Core;

public class XM_HoldCallButton extends ToggleButton implements View.OnClickListener {

	private OnClickListener externalClickListener;
	/**
	 * Static, so these fields are shared by every instance and keep their values until the next
	 * pause overwrites them.
	 */
	private static String callId="";
	private static String subject="";
	public XM_HoldCallButton(Context context,AttributeSet attrs) {

		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Core core=LinphoneManager.getCore();
		Call call = core.getCurrentCall();
		if (call != null) {
			setChecked(true);
			subject=call.getSubject();
			callId=LinphoneActivity.instance().getCallId(core,call);
			LinphoneActivity.instance().sendCallEvent(subject,"2","1","0","0", callId);
			call.pause();
		} else {
			setChecked(false);
			List<Call> pausedCalls = KeyUtils.getCallsInState(core,
					Arrays.asList(Call.State.Paused));

			// Resumes only when exactly one call is paused. With none or several paused, nothing
			// is resumed and no event is sent, but the toggle is still unchecked.
			if (pausedCalls.size() == 1) {
				call = pausedCalls.get(0);
				call.resume();
				LinphoneActivity.instance().sendCallEvent(subject,"3","1","0","0", callId);
			}
		}
		if (externalClickListener != null) {
			externalClickListener.onClick(v);
		}
	}

	public void setExternalClickListener(OnClickListener extListener) {
		externalClickListener = extListener;
	}
}
