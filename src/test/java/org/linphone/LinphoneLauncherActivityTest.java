/*
 * Drives the launcher through a whole first start under Robolectric, playing both the user, who
 * presses dialog buttons, and Android, which answers permission requests and closes screens
 * started for a result. Every helper acts on the launcher field that start() sets, so start() must
 * run before any of them. Each step takes the next started-for-result intent from the launcher's
 * shadow. The tests must therefore consume those intents in exactly the order the launcher issues
 * them, or the action and request code checks fail. After each test all screens are closed and the
 * engine is shut down, so no core keeps running into the next test.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.videoentry.VE_ActivityAutoConfiguration;
import org.linphone.videoentry.VE_ActivityDisclaimer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/** The launcher's first-start chain, from the permission explanations to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppScreens.PlatformTabHost.class, AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class,
        AppScreens.PlatformTabActivity.class, AppScreens.NoSdkSandbox.class})
public class LinphoneLauncherActivityTest {
    private Application app;
    // Set by start(); null until then, and every helper that reads started activities or
    // dispatches results uses it.
    private LinphoneLauncherActivity launcher;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
    }

    @After
    public void stopEngine() {
        // Screens are closed before the interactor shuts down, so the core that
        // assertMainScreenOpened requires to be running is stopped at the end of each test.
        AppScreens.closeAll();
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    private void start() {
        // Launches whatever activity the package's launch intent resolves to, as a tap on the app
        // icon does.
        launcher = AppScreens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private AlertDialog dialog(int titleId) {
        // Only the most recently created dialog is checked. It must still be showing and carry the
        // given title, which is how the tests pin the order of the explanation dialogs.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(titleId), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        // The click runs the button's listener at once, and idling the main looper then lets
        // posted follow-ups, such as the next dialog or a started activity, happen before the test
        // looks.
        dialog.getButton(button).performClick();
        AppScreens.idle();
    }

    /** The user answers the system's permission screen, which hands its answer back as Android does. */
    private void answer(boolean grant) {
        // The permission request appears as an activity started for a result, and its intent lists
        // the requested permission names under the platform's extra.
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so granting needs no
        // fill. The shadow application is also told about the grant so later permission checks
        // agree with the answer.
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(app).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The hidden Activity method that receives the system screen's answer is called by
        // reflection, so the result reaches onRequestPermissionsResult through Android's own path
        // and is matched by the request code.
        ReflectionHelpers.callInstanceMethod(Activity.class, launcher, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        AppScreens.idle();
    }

    /** A screen started for result (a settings page, the disclaimer) closes. */
    private ShadowActivity.IntentForResult returnFrom(String action, int requestCode) {
        // Settings pages are identified by their action and the disclaimer and wizard by their
        // component class, so action may be either form.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction() != null ? started.intent.getAction() : started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Every returned screen reports RESULT_CANCELED with no data, so the launcher must carry
        // on whatever the result code.
        shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        AppScreens.idle();
        return started;
    }

    private void assertMainScreenOpened() {
        // no account is configured yet: the auto-configuration wizard comes first, and whatever it
        // ends with, the main screen follows
        returnFrom(VE_ActivityAutoConfiguration.class.getName(), 300);
        // Once the wizard has returned, the next start must be the main screen, the launcher must
        // be finishing, and the core must stay running.
        Intent main = AppScreens.nextStarted();
        assertEquals(LinphoneActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertTrue(LinphoneManager.isCoreRunning());
    }

    @Test
    public void firstStartExplainsEachPermissionThenDisclaimerThenSettingsPromptsThenMainScreen() {
        start();
        // The six explanations must come in exactly this order, each only after the previous
        // answer. Granting every one keeps the refusal warning from ever appearing.
        for (int title : new int[] {R.string.phonetitle, R.string.storagetitle, R.string.cameratitle, R.string.audiotitle,
                R.string.permission_location_alert_title, R.string.permission_location_bg_alert_title}) {
            press(dialog(title), DialogInterface.BUTTON_POSITIVE);
            answer(true);
        }

        // With everything granted and the disclaimer preference untouched, the disclaimer is
        // started next, for a result, with request code 1000.
        ShadowActivity.IntentForResult disclaimer = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(VE_ActivityDisclaimer.class.getName(), disclaimer.intent.getComponent().getClassName());
        assertEquals(1000, disclaimer.requestCode);
        // The disclaimer is really launched so that a tap on its frame can be shown to finish it.
        // Its cancelled result is then handed to the launcher by hand.
        VE_ActivityDisclaimer page = AppScreens.launch(disclaimer.intent);
        page.findViewById(R.id.disclaimer_frame).performClick();
        assertTrue(page.isFinishing());
        shadowOf(launcher).receiveResult(disclaimer.intent, Activity.RESULT_CANCELED, null);
        AppScreens.idle();

        // After the disclaimer come three prompts: the overlay prompt, then the notification
        // channel prompt, then the battery optimization prompt. The neutral buttons open the
        // matching system pages, started for results 401 and 402.
        press(dialog(R.string.appoverlaytitle), DialogInterface.BUTTON_POSITIVE);
        // the lock-screen setting shown is the one of the channel that rings for calls
        AlertDialog channel = dialog(R.string.notificationchanneltitle);
        // The message must name the lock-screen visibility the channel currently has, here the
        // platform default.
        assertTrue(shadowOf(channel).getMessage().toString().contains("Show all (the phone's default)"));
        press(channel, DialogInterface.BUTTON_NEUTRAL);
        // Peeking leaves the intent queued, so returnFrom can still take it and check its action
        // and request code.
        assertEquals("1001", shadowOf(launcher).peekNextStartedActivityForResult().intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        returnFrom(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, 401);
        press(dialog(R.string.optimizationtitle), DialogInterface.BUTTON_NEUTRAL);
        returnFrom(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, 402);

        assertMainScreenOpened();
    }

    @Test
    public void aRefusalLeadsToTheWarningWhoseButtonsReopenThePermissionOrContinueToSetup() {
        // Everything except the camera is granted and the disclaimer is switched off, so the
        // camera explanation is the first dialog and the disclaimer never appears.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_disclaimer_request), false).commit();
        start();

        press(dialog(R.string.cameratitle), DialogInterface.BUTTON_POSITIVE);
        answer(false);
        AlertDialog warning = dialog(R.string.alerttitle);
        // The warning lists what each refused permission prevents; with only the camera refused,
        // it must mention sending video.
        assertTrue(shadowOf(warning).getMessage().toString().contains("- sending your video"));
        // open settings: back from them, the permission still missing is explained again
        press(warning, DialogInterface.BUTTON_NEUTRAL);
        // The app details page is started for result 200. It comes back cancelled with the camera
        // still denied, so the camera explanation shows again.
        returnFrom(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 200);
        press(dialog(R.string.cameratitle), DialogInterface.BUTTON_POSITIVE);
        answer(false);
        // continuing anyway leads to setup, and the main screen
        press(dialog(R.string.alerttitle), DialogInterface.BUTTON_POSITIVE);

        // Continuing from the warning goes straight to the auto-configuration wizard; no overlay,
        // channel or optimization prompt comes first.
        assertMainScreenOpened();
    }

    @Test
    public void aPermissionRequestEndedWithoutAnAnswerMovesOnToTheNextPermission() {
        // Camera and audio stay ungranted, so the unanswered camera request has a next permission
        // to move on to.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        start();
        press(dialog(R.string.cameratitle), DialogInterface.BUTTON_POSITIVE);
        // the system's permission screen closes with no answer: Android hands back empty arrays
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        // With null data, Activity hands empty name and result arrays to the launcher, which must
        // take them as no answer rather than as a refusal.
        ReflectionHelpers.callInstanceMethod(Activity.class, launcher, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, null));
        AppScreens.idle();

        // The latest dialog must be the audio explanation, so no refusal warning was raised for
        // the camera.
        dialog(R.string.audiotitle);
    }
}
