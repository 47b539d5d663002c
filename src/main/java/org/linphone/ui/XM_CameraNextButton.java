/*
 * Image button whose click does nothing by itself and only forwards to an optional external
 * listener; the click is ignored while no listener is set.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class XM_CameraNextButton extends ImageButton implements View.OnClickListener {
	private OnClickListener externalClickListener;
	
	public XM_CameraNextButton(Context context,AttributeSet attrs) {
		super(context, attrs);
		// The button registers itself as its own click listener, so calling setOnClickListener
		// from outside would replace this forwarding.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (externalClickListener != null) {
			externalClickListener.onClick(v);
		}
	}

	public void setExternalClickListener(OnClickListener extListener) {
		externalClickListener = extListener;
	}
}
