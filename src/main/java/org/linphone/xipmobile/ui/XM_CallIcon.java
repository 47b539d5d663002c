package org.linphone.xipmobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view that reports presses made while it is disabled to a separate listener, and carries an
 * int position set by its owner.
 */
public class XM_CallIcon extends ImageView {

     /**
      * Gets the position id of the call icon.
      * 
      * @return the position int id of the call icon
      */
     public int getPosition() {
          return position;
     }

     /**
      * Notifies the disabled-click listener when the icon is pressed while
      * disabled, then lets the view handle the event as usual.
      * 
      * @see android.view.View#onTouchEvent(android.view.MotionEvent)
      */
     @Override
     public boolean onTouchEvent(MotionEvent event) {
          // A disabled view gets no click callbacks, so only ACTION_DOWN is reported here, which
          // makes one press fire the listener once.
          if (!isEnabled() && (event.getAction() == MotionEvent.ACTION_DOWN))
               if (disabledClickListener != null)
                    disabledClickListener.onClick(this);
          return super.onTouchEvent(event);
     }

     /**
      * Registers a callback to be invoked when this view is pressed while it
      * is disabled.
      * 
      * @param l
      *        The callback that will run
      */
     public void setOnDisabledClickListener(OnClickListener l) {
          disabledClickListener = l;
     }

     /**
      * Sets the call icon position.
      * 
      * @param position
      *        the position int id
      */
     public void setPosition(int position) {
          this.position = position;
     }

     /**
      * Instantiates a new Call Icon.
      * 
      * @param context
      *        the context
      * @param attrs
      *        the attribute set
      */
     public XM_CallIcon(Context context, AttributeSet attrs) {
          super(context, attrs);
     }

     /**
      * While null, presses on the disabled view are ignored.
      */
     private OnClickListener disabledClickListener = null;

     /** The position int id */
     private int position;

}
