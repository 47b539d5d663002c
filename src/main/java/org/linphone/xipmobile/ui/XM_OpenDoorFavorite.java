package org.linphone.xipmobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.came.videoentry.R;

/**
 * Image view whose favorite flag picks its drawable. It reports presses made while disabled to a
 * separate listener and carries an int position.
 */
public class XM_OpenDoorFavorite extends ImageView {

     /**
      * Gets the favorite flag.
      * 
      * @return the favorite flag
      */
     public boolean getIsFavorite() {
          return favorite;
     }

     /**
      * Gets the position id of the open door favorite.
      * 
      * @return the position int id of the open door favorite
      */
     public int getPosition() {
          return position;
     }

     /**
      * Notifies the disabled-click listener when the view is pressed while
      * disabled, then lets the view handle the event as usual.
      * 
      * @see android.view.View#onTouchEvent(android.view.MotionEvent)
      */
     @Override
     public boolean onTouchEvent(MotionEvent event) {
          // Only ACTION_DOWN is reported, because a disabled view gets no click callbacks; this
          // makes one press fire the listener once.
          if (!isEnabled() && (event.getAction() == MotionEvent.ACTION_DOWN))
               if (disabledClickListener != null)
                    disabledClickListener.onClick(this);
          return super.onTouchEvent(event);
     }

     /**
      * Sets the favorite flag and switches the image accordingly.
      * 
      * @param favorite
      *        the favorite flag
      */
     public void setFavorite(boolean favorite) {

          this.favorite = favorite;

          // The image is set on every call, even when the flag does not change.
          if (this.favorite)
               this.setImageResource(R.drawable.ic_open_door);
          else
               this.setImageResource(R.drawable.ic_open_door_transparent);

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
      * Sets the open door favorite position.
      * 
      * @param position
      *        the position int id
      */
     public void setPosition(int position) {
          this.position = position;
     }

     /**
      * Instantiates a new Open Door Favorite.
      * 
      * @param context
      *        the context
      * @param attrs
      *        the attribute set
      */
     public XM_OpenDoorFavorite(Context context, AttributeSet attrs) {
          super(context, attrs);
     }

     /** The favorite flag */
     private boolean favorite = false;
     
     /**
      * While null, presses on the disabled view are ignored.
      */
     private OnClickListener disabledClickListener = null;
     
     /** The position int id */
     private int position;

}
