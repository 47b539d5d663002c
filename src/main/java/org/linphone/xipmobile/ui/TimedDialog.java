package org.linphone.xipmobile.ui;

import android.content.Context;

/**
 * Base dialog that also carries a timestamp, reset on dismiss.
 *
 */
public class TimedDialog extends BaseDialog {

	@Override
	public void dismiss() {
		// -1 means no timestamp is set; the base dismiss then resets id too.
		timestamp = -1;
		super.dismiss();
	}

	public long timestamp = -1;

	public TimedDialog(Context context) {
		super(context);
	}

}
