/*
 * Robolectric tests of the dashboard on the main screen. Each test opens LinphoneActivity through
 * AppScreens.launch and clicks the dashboard's buttons through the static
 * VE_ActivityDashboard.instance. It then lets posted work run with AppScreens.idle before checking
 * the host's current tab tag, its activity and the tab widget's visibility. The @Config shadows
 * from AppScreens take the place of the platform's tab classes. tab() reads main, so
 * openMainScreen must run first; after each test all screens close and the engine interactor shuts
 * down.
 */
package org.linphone.videoentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppProvider;
import org.linphone.AppScreens;
import org.linphone.LinphoneActivity;
import org.linphone.VideoEntryApp;
import org.linphone.xipmobile.XM_FavoriteUserListActivity;
import org.linphone.xipmobile.XM_FavoriteViewPointListActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The dashboard on the main screen: its tab buttons, back, the lost-call badge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppScreens.PlatformTabHost.class, AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class,
        AppScreens.PlatformTabActivity.class, AppScreens.NoSdkSandbox.class})
public class VE_ActivityDashboardTest {
    private Application app;
    private SharedPreferences prefs;
    private LinphoneActivity main;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // The dashboard reads its lost-call count from this store, so a value written here before
        // the screen opens is what the badge shows.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopEngine() {
        AppScreens.closeAll();
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    private void openMainScreen() {
        main = AppScreens.launch(new Intent(app, LinphoneActivity.class));
    }

    // Clicks a dashboard button; idle lets the work the click posts run before the current tab's
    // activity is read.
    private Activity tab(int button) {
        VE_ActivityDashboard.instance.findViewById(button).performClick();
        AppScreens.idle();
        return main.getCurrentActivity();
    }

    /** The activity on screen inside the tab (the history tab holds its own tabs). */
    public static Activity innermost(Activity activity) {
        // For example, the history tab gives its inner tab's activity; a plain activity comes back
        // as it is, and null stays null because null is no ActivityGroup.
        while (activity instanceof ActivityGroup) {
            activity = ((ActivityGroup) activity).getCurrentActivity();
        }
        return activity;
    }

    // Gives the description column of each adapter row, in order: rows described "A" and "B" give
    // ["A", "B"]. Every item must be a Cursor, or the cast throws.
    public static List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.xmContactList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) view.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndex("description")));
        }
        return names;
    }

    @Test
    public void tabButtonsShowTheirTabsAndBackReturnsToTheDashboardThenLeaves() {
        openMainScreen();
        View tabs = main.getTabHost().getTabWidget();
        assertSame(VE_ActivityDashboard.instance, main.getCurrentActivity());
        assertEquals(View.GONE, tabs.getVisibility());

        // Each row holds the button id, the tab tag it must select, and the class of the activity
        // that tab shows.
        Object[][] buttons = {{R.id.contactsButton, "contacts", VE_ContactListActivity.class},
                {R.id.entryButton, "viewpoints", XM_FavoriteViewPointListActivity.class},
                {R.id.favoriteButton, "favorites", XM_FavoriteUserListActivity.class},
                {R.id.historyButton, "history", VE_HistoryTabActivity.class}};
        for (Object[] button : buttons) {
            Activity shown = tab((Integer) button[0]);
            assertEquals(button[1], main.getTabHost().getCurrentTabTag());
            assertEquals(button[2], shown.getClass());
            assertEquals(View.VISIBLE, tabs.getVisibility());

            // Back goes to the innermost activity, the one on screen. Each pass must end on "home"
            // with the widget hidden, which is also the state the next row starts from.
            innermost(shown).onBackPressed();
            assertEquals("home", main.getTabHost().getCurrentTabTag());
            assertSame(VE_ActivityDashboard.instance, main.getCurrentActivity());
            assertEquals(View.GONE, tabs.getVisibility());
        }

        VE_ActivityDashboard.instance.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void lostCallBadgeShowsTheStoredCountUntilHistoryIsOpened() {
        String key = app.getString(R.string.lost_calls_count_key);
        // commit writes at once, before the screen opens, so the dashboard reads 2 when it starts.
        prefs.edit().putInt(key, 2).commit();
        openMainScreen();
        View badge = VE_ActivityDashboard.instance.findViewById(R.id.historyCounter);
        TextView count = VE_ActivityDashboard.instance.findViewById(R.id.historyCounterTxt);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", count.getText().toString());

        // a call logged to the history while the dashboard is up: it reads the count again
        prefs.edit().putInt(key, 3).commit();
        // The store already holds 3; the test expects the label to show it once idle has delivered
        // this broadcast.
        app.sendBroadcast(new Intent("it/bpt/xipmobile/SYNC_HISTORY_LIST"));
        AppScreens.idle();
        assertEquals("3", count.getText().toString());

        tab(R.id.historyButton);
        assertEquals(View.GONE, badge.getVisibility());
        // The default -1 makes a missing key fail: opening history must write 0, not just remove
        // the count.
        assertEquals(0, prefs.getInt(key, -1));
    }

    /** A missed call as the push service logs it (caller known by address and SIP URI only). */
    public static ContentValues pushedMissedCall(String sipuri, String bptl3addr, String description) {
        ContentValues call = new ContentValues();
        call.put("sipuri", sipuri);
        call.put("bptl3addr", bptl3addr);
        call.put("extension_id", 0);
        call.put("type", 0);
        call.put("description", description);
        call.put("contact_id", 0);
        call.put("call_code", "");
        call.put("main_description", "");
        call.put("inout", AppProvider.CallHistoryContract.INOUT_INCOMING);
        call.put("result", 5);
        return call;
    }

    /** A downloaded plant entry, as the sync hands it to insertContact/updateContact. */
    public static HashMap<String, String> entry(String name, String sipaccount, String bptl3addr, String callcode) {
        HashMap<String, String> values = new HashMap<>();
        values.put("name", name);
        values.put("sipaccount", sipaccount);
        values.put("bptl3addr", bptl3addr);
        values.put("callcode", callcode);
        return values;
    }
}
