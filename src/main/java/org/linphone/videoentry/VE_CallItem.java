/*
 * Row layout that carries its list position, which VE_ContactListActivity.onLongClick uses to move
 * the adapter's cursor to the pressed contact.
 */
package org.linphone.videoentry;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class VE_CallItem extends RelativeLayout
{
    private int position;

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public VE_CallItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
