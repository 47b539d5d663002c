package org.linphone.xipmobile.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog carrying some public state fields; the id is reset on dismiss.
 *
 */
public class BaseDialog extends Dialog {

	public String title;
	public String message;
	public String number;
	public long id = -1;
	public int index = -1;
	public boolean checked = false;

	@Override
	public void dismiss() {
		// -1 means no id. Only id is reset on dismiss; title, message, number, index and checked
		// keep their values.
		id = -1;
		super.dismiss();
	}

	public BaseDialog(Context context) {
		super(context);
	}

}
