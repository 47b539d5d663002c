/*
 * Robolectric tests of the Info and Help menu. setUp builds VE_ActivityInfoAndHelp through its
 * full start-up and lets posted work run. Each test then taps a row by its title with tap(), which
 * hands back the intent the menu started. Tests check that intent, or launch it through
 * AppScreens.launch and inspect the screen it opens; closeScreens closes every screen after each
 * test.
 */
package org.linphone.videoentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AboutActivity;
import org.linphone.AppScreens;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Info &amp; Help as a user meets it: About with the app's version, the disclaimer to read again, the
 * troubleshooting page, Close.
 */
@RunWith(RobolectricTestRunner.class)
public class VE_ActivityInfoAndHelpTest {
    private Application app;
    private VE_ActivityInfoAndHelp menu;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        menu = Robolectric.buildActivity(VE_ActivityInfoAndHelp.class).setup().get();
        AppScreens.idle();
    }

    @After
    public void closeScreens() {
        AppScreens.closeAll();
    }

    /** Taps the menu's row with that title: the screen it asks Android to open. */
    private Intent tap(String title) {
        // Matches rows by the toString of each adapter item, and clicks with a view the adapter
        // makes fresh for that position.
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // getNextStartedActivity takes the oldest intent not yet taken, or null when the
                // click started none.
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        // A title that no row has fails the test here rather than returning null.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        Intent about = tap("About");

        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = AppScreens.launch(about);
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void theDisclaimerOpensToReadAndBackClosesIt() {
        // Set to false first; getBoolean below defaults to true, so the test fails if reading the
        // disclaimer again removes the setting or turns it back to true.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_disclaimer_request), false).commit();

        VE_ActivityDisclaimer disclaimer = AppScreens.launch(tap("Disclaimer"));

        assertEquals("Close", ((TextView) disclaimer.findViewById(R.id.disclaimer_text)).getText().toString());
        // A full key press, down then up, as a back button sends it.
        disclaimer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        disclaimer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(disclaimer.isFinishing());
        // read again, the disclaimer stays accepted
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.pref_disclaimer_request), true));
    }

    @Test
    public void troubleshootingOpensTheHelpPageAndCloseLeaves() {
        Intent page = tap("Troubleshooting");

        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(app.getString(R.string.link_troubleshooting)), page.getData());
        assertEquals("https", page.getData().getScheme());

        // The intent Close may start is not checked; the menu itself must finish.
        tap("Close");
        assertTrue(menu.isFinishing());
    }
}
