/*
 * Builds two custom views straight from attribute sets, as layout inflation would, and drives them
 * on Robolectric. SeekBarPreference maps a stored integer between minValue and maxValue onto a
 * SeekBar that starts at zero, and formats that integer into its summary. It writes the value back
 * only when the dialog's positive button is pressed. XM_SlidingDrawer's measured size is checked
 * against its handle, its top offset and its content.
 */
package org.linphone.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.came.videoentry.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppScreens;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The views the app's XML may name: each made from its XML attributes, as an inflater makes it, and used.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlComponentsTest {

    @Test
    public void seekBarPreferenceEditsAnIntegerInItsRangeAndShowsItInItsSummary() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Range 50–150 with default 100. The summary pattern "%d %%" gets the integer in place of
        // %d, and %% becomes a literal percent sign.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "ring_volume")
                .addAttribute(android.R.attr.summary, "%d %%")
                .addAttribute(android.R.attr.defaultValue, "100")
                .addAttribute(R.attr.minValue, "50")
                .addAttribute(R.attr.maxValue, "150").build();
        SeekBarPreference volume = new SeekBarPreference(activity, attrs);
        // PreferenceManager has no public constructor, so one is built by reflection to host a
        // PreferenceScreen. Adding the preference to that screen attaches it to the default shared
        // preferences that the assertions later read.
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ClassParameter.from(Activity.class, activity), ClassParameter.from(int.class, 100));
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        screen.addPreference(volume);
        // Nothing is stored yet, so the summary shows the default: 100 gives "100 %".
        assertEquals("100 %", volume.getSummary().toString());

        volume.performClick(screen);
        AlertDialog dialog = (AlertDialog) volume.getDialog();
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        // The bar spans the width of the range, 150 − 50 = 100. It starts at the value minus the
        // minimum, 100 − 50 = 50.
        assertEquals(100, bar.getMax());
        assertEquals(50, bar.getProgress());
        // The min label shows fixed text, not the number 50.
        assertEquals("Min", ((TextView) dialog.findViewById(R.id.min_value)).getText().toString());
        // Progress 30 is stored as 30 + 50 = 80 once the positive button is pressed.
        // AppScreens.idle lets the posted work finish before the value is read.
        bar.setProgress(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppScreens.idle();

        assertEquals(80, PreferenceManager.getDefaultSharedPreferences(activity).getInt("ring_volume", 0));
        assertEquals("80 %", volume.getSummary().toString());

        // moved, then cancelled: the stored value stays
        volume.performClick(screen);
        dialog = (AlertDialog) volume.getDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(10);
        // Progress 10 would have meant 60, but the negative button discards it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppScreens.idle();
        assertEquals(80, PreferenceManager.getDefaultSharedPreferences(activity).getInt("ring_volume", 0));
        assertEquals("80 %", volume.getSummary().toString());
    }

    @Test
    public void slidingDrawerIsAsLargeAsItsHandleOffsetAndContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.handle, "@android:id/button1")
                .addAttribute(android.R.attr.content, "@android:id/content")
                .addAttribute(android.R.attr.topOffset, "10px").build();
        // The attributes name the handle and content by id and put a 10 px gap above the handle.
        XM_SlidingDrawer drawer = new XM_SlidingDrawer(activity, attrs);
        View handle = new View(activity);
        handle.setId(android.R.id.button1);
        // Children are added in code with fixed sizes: the handle is 40 by 20, and the content is
        // a frame around a 100 by 300 view.
        drawer.addView(handle, new ViewGroup.LayoutParams(40, 20));
        FrameLayout content = new FrameLayout(activity);
        content.setId(android.R.id.content);
        content.addView(new View(activity), new FrameLayout.LayoutParams(100, 300));
        drawer.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // onFinishInflate is protected, and an inflater calls it after adding children. Calling it
        // here puts the drawer in the same state as after inflation, with the handle and content
        // ids from its attributes already present.
        ReflectionHelpers.callInstanceMethod(drawer, "onFinishInflate");

        // AT_MOST limits of 480 by 800 are larger than needed, so the drawer takes its own size.
        drawer.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));

        // The width is the wider child: the content's 100 over the handle's 40. The height stacks
        // handle 20, top offset 10 and content 300, giving 330.
        assertEquals(100, drawer.getMeasuredWidth());
        assertEquals(20 + 10 + 300, drawer.getMeasuredHeight());
    }
}
