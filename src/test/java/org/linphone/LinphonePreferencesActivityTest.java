/*
 * Exercises the settings screen end to end. The main screen is opened with a SIP account already
 * in the default preferences, and the settings are reached through the dashboard's button. A
 * preference is then changed through the real list and dialog widgets, and the settings' result is
 * handed back to the main screen by hand, as Android would. Account state is read from the running
 * core's default proxy config, so registration assertions rely on iterate() giving the main looper
 * time to process core events. setUp seeds the credentials and a connected network before any
 * screen starts, and tearDown closes screens before shutting the engine down.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.plx.PlxConfigActivity;
import org.linphone.videoentry.VE_ActivityDashboard;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * The settings screen as a user meets it: opened by the dashboard's settings button, a changed account setting that
 * the next registration uses, and the way back from the Wi-Fi door unit wizard to the account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppScreens.PlatformTabHost.class, AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class,
        AppScreens.PlatformTabActivity.class, AppScreens.NoSdkSandbox.class})
public class LinphonePreferencesActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The account is stored before any screen opens, so the core the main screen builds starts
        // on domain intercom.local; the first test checks that address before changing it.
        prefs.edit().putString(app.getString(R.string.pref_username_key), "001000000001")
                .putString(app.getString(R.string.pref_passwd_key), "secret")
                .putString(app.getString(R.string.pref_domain_key), "intercom.local")
                .putString(app.getString(R.string.pref_proxy_key), "cloud.example").commit();
        // Connected mobile data is reported as the active network, so connectivity checks in the
        // app see a network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopEngine() {
        AppScreens.closeAll();
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    // Wraps the launched main screen in a controller so the second test can pause and resume it as
    // Android would.
    private ActivityController<LinphoneActivity> openMainScreen() {
        ActivityController<LinphoneActivity> main = AppScreens.controller(
                AppScreens.launch(new Intent(app, LinphoneActivity.class)));
        // The main screen's startup and the core's first iterations run before the caller inspects
        // any state.
        iterate();
        return main;
    }

    private static void iterate() {
        // idleFor advances the looper clock by 100 ms, so tasks posted with delays up to that long
        // also run, not only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ProxyConfig account() {
        return LinphoneManager.getCore().getDefaultProxyConfig();
    }

    /** Taps the row of the preference with that key in the list. */
    private static Preference tap(ListView list, String key) {
        // Walks the adapter rather than the visible child views, so a row is found even when it is
        // off screen. getView builds the row view that performItemClick needs.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                iterate();
                return (Preference) row;
            }
        }
        // A missing key fails with its name instead of failing later on a null cast.
        throw new AssertionError("no row " + key);
    }

    // Same search as tap() without a click, used to check which rows a given variant of the screen
    // lists.
    private static boolean hasRow(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                return true;
            }
        }
        return false;
    }

    /** The settings screen that Android opens for the intent. */
    private static ActivityController<LinphonePreferencesActivity> openSettings(Intent intent) {
        // The intent must name the settings activity, and the screen is built from that exact
        // intent so the caller's extras reach it.
        assertEquals(LinphonePreferencesActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LinphonePreferencesActivity> settings =
                Robolectric.buildActivity(LinphonePreferencesActivity.class, intent).setup();
        iterate();
        // isVisible is a static flag on the activity that must be set once it has resumed.
        assertTrue(LinphonePreferencesActivity.isVisible());
        return settings;
    }

    /** Android closes the screen that finished. */
    private static void close(ActivityController<LinphonePreferencesActivity> settings) {
        // The screen must already have finished itself. The controller then takes it through
        // pause, stop and destroy, after which the static flag must be cleared.
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        assertFalse(LinphonePreferencesActivity.isVisible());
    }

    @Test
    public void aDomainChangedInTheSettingsIsWhereTheAccountRegistersNext() {
        ActivityController<LinphoneActivity> main = openMainScreen();
        assertEquals("sip:intercom.local", account().getServerAddr());

        // The dashboard is reached through its static instance. Its button must start the settings
        // for a result on the main screen, not on the dashboard.
        VE_ActivityDashboard.instance.findViewById(R.id.settingsButton).performClick();
        Intent request = shadowOf((Activity) main.get()).getNextStartedActivityForResult().intent;
        ActivityController<LinphonePreferencesActivity> screen = openSettings(request);
        LinphonePreferencesActivity settings = screen.get();
        // While the settings are open, the account is expected to be unregistered, which shows as
        // Cleared.
        assertEquals(RegistrationState.Cleared, account().getState());

        // Account → Local server: the user types the new domain and confirms
        PreferenceScreen accountPart = (PreferenceScreen) tap(settings.getListView(),
                app.getString(R.string.pref_accounts_key));
        // The accounts row is a nested PreferenceScreen whose rows live in the dialog it opens, so
        // the domain row is looked up in that dialog's list.
        EditTextPreference domain = (EditTextPreference) tap(
                accountPart.getDialog().findViewById(android.R.id.list), app.getString(R.string.pref_domain_key));
        // The edit box starts with the stored domain; pressing the positive button saves the typed
        // text under the domain key, which is then read back from prefs.
        assertEquals("intercom.local", domain.getEditText().getText().toString());
        domain.getEditText().setText("pbx.home");
        ((AlertDialog) domain.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        iterate();
        assertEquals("pbx.home", prefs.getString(app.getString(R.string.pref_domain_key), ""));

        // back to the dashboard
        accountPart.getDialog().dismiss();
        // The nested dialog is dismissed first so the back press reaches the settings activity,
        // which must finish with RESULT_OK.
        settings.onBackPressed();
        close(screen);
        // The hidden dispatchActivityResult delivers a result to the embedded activity named by
        // the who string, here the dashboard's mEmbeddedID. It is called with request code 0, the
        // settings' result code and no data or caller.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Android hands the result to the main screen, for its tab that asked: the dashboard
        ReflectionHelpers.callInstanceMethod(main.get(), "dispatchActivityResult",
                ClassParameter.from(String.class, ReflectionHelpers.getField(VE_ActivityDashboard.instance, "mEmbeddedID")),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, shadowOf(settings).getResultCode()),
                ClassParameter.from(Intent.class, null), ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "result"));
        iterate();

        assertEquals("sip:pbx.home", account().getServerAddr());
        assertEquals("sip:001000000001@pbx.home", account().getIdentityAddress().asStringUriOnly());
        assertEquals(RegistrationState.Ok, account().getState());
    }

    @Test
    public void theWizardEndsAtTheAccountAndTheDashboardThenReopensTheSettings() {
        ActivityController<LinphoneActivity> main = openMainScreen();
        VE_ActivityDashboard.instance.findViewById(R.id.settingsButton).performClick();
        ActivityController<LinphonePreferencesActivity> settings =
                openSettings(shadowOf((Activity) main.get()).getNextStartedActivityForResult().intent);

        // the wizard's row: the wizard takes the settings' place
        main.pause();
        // The main screen was paused first, as it would be under the wizard, so that resuming it
        // later is what triggers the settings to reopen.
        tap(settings.get().getListView(), app.getString(R.string.pref_plx_wizard_key));
        // Tapping the wizard row must start the wizard and finish the settings, which close() then
        // checks.
        assertEquals(PlxConfigActivity.class.getName(), AppScreens.nextStarted().getComponent().getClassName());
        close(settings);

        // the wizard ends by opening the settings from the app, at its accounts step
        Intent fromWizard = new Intent(app, LinphonePreferencesActivity.class).putExtra("PlxWizardConfig", 1638);
        // With the PlxWizardConfig extra set, the settings must open on the account rows, listing
        // username and domain but not the wizard row.
        ActivityController<LinphonePreferencesActivity> accountPart = openSettings(fromWizard);
        ListView rows = accountPart.get().getListView();
        assertTrue(hasRow(rows, app.getString(R.string.pref_username_key)));
        assertTrue(hasRow(rows, app.getString(R.string.pref_domain_key)));
        assertFalse(hasRow(rows, app.getString(R.string.pref_plx_wizard_key)));

        // left, it gives way to the dashboard, which opens the settings for its result again
        accountPart.get().onBackPressed();
        // Leaving that screen finishes it; resuming the main screen must then make the dashboard
        // start the settings for a result again.
        close(accountPart);
        main.resume();
        assertEquals(LinphonePreferencesActivity.class.getName(),
                shadowOf((Activity) main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The static reopen request must be cleared after use, so the settings reopen only once.
        assertFalse(LinphonePreferencesActivity.shouldOpenSettings());
    }
}
