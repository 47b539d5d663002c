/*
 * SlidingDrawer that measures itself to fit its handle and content instead of taking the whole
 * space the parent offers. The constructor reads orientation and topOffset from the layout
 * attributes. onMeasure then gives the content what is left after the handle and topOffset along
 * the sliding axis.
 */
package org.linphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class XM_SlidingDrawer extends SlidingDrawer {
    final String androidNamespace = "http://schemas.android.com/apk/res/android";
    private boolean vertical;
    private int topOffset;

    public XM_SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing orientation counts as vertical, matching SlidingDrawer's default.
        int orientation = attrs.getAttributeIntValue(androidNamespace, "orientation", ORIENTATION_VERTICAL);
        // topOffset is a dimension: read in pixels as SlidingDrawer reads it
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.topOffset});
        topOffset = a.getDimensionPixelSize(0, 0);
        a.recycle();
        vertical = (orientation == ORIENTATION_VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize =MeasureSpec.getSize(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
        }

        final View handle = getHandle();
        final View content = getContent();
        // The handle is measured first because its size is subtracted from the space given to the
        // content.
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        if (vertical) {
            // Example: an 800 px height, a 60 px handle and a topOffset of 20 give the content 740
            // px with the parent's mode; if the content measures 500 px, the drawer is 580 px
            // tall.
            int height = heightSpecSize - handle.getMeasuredHeight() - topOffset;
            content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, heightSpecMode));

            heightSpecSize = handle.getMeasuredHeight() + topOffset + content.getMeasuredHeight();
            widthSpecSize = content.getMeasuredWidth();
            // The width is the larger of the content width and the handle width.
            if (handle.getMeasuredWidth() > widthSpecSize) {
                widthSpecSize = handle.getMeasuredWidth();
            }
        } else {
            // The horizontal case mirrors the vertical one, with topOffset taken from the width.
            int width = widthSpecSize - handle.getMeasuredWidth() - topOffset;
            getContent().measure(MeasureSpec.makeMeasureSpec(width, widthSpecMode), heightMeasureSpec);
            widthSpecSize = handle.getMeasuredWidth() + topOffset + content.getMeasuredWidth();
            heightSpecSize = content.getMeasuredHeight();
            if (handle.getMeasuredHeight() > heightSpecSize) {
                heightSpecSize = handle.getMeasuredHeight();
            }
        }
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }
}
