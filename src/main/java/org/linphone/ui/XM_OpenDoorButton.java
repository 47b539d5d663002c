/*
 * Image button that asks LinphoneActivity to open the door when tapped, then forwards the click.
 * While the button is disabled, it reports presses to a separate listener.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import org.linphone.LinphoneActivity;

public class XM_OpenDoorButton extends ImageButton implements View.OnClickListener {

    private OnClickListener disabledClickListener = null;
    private OnClickListener externalClickListener;
    public boolean doorOpened = false;

    public XM_OpenDoorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        LinphoneActivity.instance().openDoor();
        if (externalClickListener != null) {
            externalClickListener.onClick(v);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view never delivers clicks, so the press is caught here on ACTION_DOWN, once
        // per touch, and sent to the disabled-click listener if one is set.
        if (!isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (disabledClickListener != null)
                disabledClickListener.onClick(this);
        }

        // The event still goes through the normal handling, so an enabled button clicks as usual.
        return super.onTouchEvent(event);
    }

    public void setExternalClickListener(OnClickListener extListener) {
        externalClickListener = extListener;
    }

    public void setOnDisabledClickListener(OnClickListener extListener) {
        disabledClickListener = extListener;
    }
}
