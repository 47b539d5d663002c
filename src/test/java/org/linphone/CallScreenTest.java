/*
 * Tests the incoming-call path from the engine to the screens under Robolectric. setUp stores the
 * user's name and domain, three contacts and a fixed media length, then launches the main screen.
 * Each test makes the core receive a call from GATE, builds the call screen from the activity the
 * app asked to start, and checks call state, the ringer, commands sent to the panel and history
 * rows. The engine's events run on the paused main looper, so every step that expects a change
 * first advances it with runEngine or AppScreens.idle.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.linphone.videoentry.VE_ActivityDashboardTest.entry;
import static org.linphone.videoentry.VE_ActivityDashboardTest.innermost;
import static org.linphone.videoentry.VE_ActivityDashboardTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.videoentry.VE_ActivityDashboard;
import org.linphone.videoentry.VE_FullScreenRinger;
import org.linphone.videoentry.legacy.ringer.RingerPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * A door panel stored in the contacts calls a new user who has the main screen open: the call
 * screen, its controls and the history the call leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppScreens.PlatformTabHost.class, AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class,
        AppScreens.PlatformTabActivity.class, AppScreens.NoSdkSandbox.class})
public class CallScreenTest {
    // The Gate contact's number at the stored domain, so the call screen names the caller Gate.
    private static final String GATE = "sip:000000000201@intercom.local";

    private Application app;
    private LinphoneActivity main;
    private ActivityController<XM_VideoCallActivity> screen;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // commit writes synchronously, so the values are stored before the main screen reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_username_key), "001000000001")
                .putString(app.getString(R.string.pref_domain_key), "intercom.local").commit();
        ContactDatabase db = new ContactDatabase(app);
        // Me's 0A0B0C00 and Gate's 0A0B0D01 come back, lower-cased, as the from and to attributes
        // of every command asserted below.
        db.insertContact(entry("Me", "001000000001", "0A0B0C00", "100"));
        db.insertContact(entry("Gate", "000000000201", "0A0B0D01", "201"));
        db.insertContact(entry("Garage", "000000000202", "0A0B0D02", "202"));
        // Every media source reports 60000 ms and no preparation delay, so the ringer can prepare
        // and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        main = AppScreens.launch(new Intent(app, LinphoneActivity.class));
    }

    @After
    public void tearDown() {
        // A test that ends with the call screen still open has it destroyed here, before the
        // launched screens are closed.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        AppScreens.closeAll();
        // Shut down after every test, once no launched screen remains.
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    /** The engine delivers its events on the main thread, as it runs. */
    private static void runEngine() {
        // 100 ms of main-looper time lets the engine's posted events and short timers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The panel calls: the call screen the app opens for it. */
    private Call panelCalls(String subject) {
        // A subject given here comes back as the subject attribute of the hold notices, as
        // "Entrance" shows.
        Call call = LinphoneManager.getCore().receiveCall(GATE, subject);
        runEngine();
        panelCalls(call, AppScreens.nextStarted());
        return call;
    }

    private void panelCalls(Call call, Intent started) {
        // The app's next started activity must be the call screen; the screen is then built from
        // that same intent.
        assertEquals(XM_VideoCallActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(XM_VideoCallActivity.class, started).setup();
    }

    /** The panel hangs up: the call screen closes, as Android closes a finished activity. */
    private void panelHangsUp(Call call) {
        // The call is ended from the panel's side; after the engine runs, the screen must have
        // finished itself.
        call.remoteTerminate();
        runEngine();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        screen = null;
    }

    private static ShadowMediaPlayer.State ringer() {
        // Reads RingerPlayer's private mediaPlayer field; STARTED means it is ringing and END
        // means the player was released.
        MediaPlayer player = ReflectionHelpers.getField(RingerPlayer.getInstance(), "mediaPlayer");
        return shadowOf(player).getState();
    }

    /** Runs the command service the app started, as Android would; the text of the message it left for the panel. */
    private String sentToThePanel() {
        // getNextStartedService takes the intent off the queue, so each call reads one command:
        // the last message in GATE's chat room.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(XM_SendCommandService.class, started).create().startCommand(0, 1);
        return LinphoneManager.getCore().getChatRoomFromUri(GATE).getLastMessageInHistory().getTextContent();
    }

    @Test
    public void thePanelsCallRingsOnTheCallScreenAnswerConnectsItAndItsEndClosesTheScreenIntoTheHistory() {
        Call call = panelCalls(null);
        assertEquals("Gate", ((TextView) screen.get().findViewById(R.id.incoming_caller_name)).getText().toString());
        // The ringer is playing before any answer.
        assertEquals(ShadowMediaPlayer.State.STARTED, ringer());

        screen.get().findViewById(R.id.Call).performClick();
        runEngine();
        assertEquals(Call.State.StreamsRunning, call.getState());
        // Answering releases the ringer's player.
        assertEquals(ShadowMediaPlayer.State.END, ringer());

        // One pause and resume before the hang-up, so the hang-up reaches a screen that has
        // resumed again.
        screen.pause().resume();
        panelHangsUp(call);
        try (Cursor history = app.getContentResolver().query(AppProvider.CallHistoryContract.CONTENT_URI, null,
                "description = 'Gate' AND inout = 0 AND result = 0", null, null)) {
            // Exactly one Gate row with inout 0 and result 0 must be in the provider's history
            // after the call.
            assertEquals(1, history.getCount());
        }
    }

    @Test
    public void aStoredPanelAnsweredKeepsTheOwnCameraOffAndTheOwnCameraTurnedOnShowsOverThePanel() {
        // The device reports a camera, so the own-camera button has one to switch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Call call = panelCalls(null);
        screen.get().findViewById(R.id.Call).performClick();
        runEngine();
        assertEquals(Call.State.StreamsRunning, call.getState());
        // Answering leaves the own camera off.
        assertFalse(call.cameraEnabled());

        // the screen's surfaces are made; the own camera on, off and on again: Android drops the
        // hidden view's surface, and makes it anew once shown
        SurfaceView panel = screen.get().findViewById(R.id.video_surface);
        SurfaceView own = screen.get().findViewById(R.id.video_capture_surface);
        surface(panel, true);
        surface(own, true);
        screen.get().findViewById(R.id.xm_videocall_toggle_camera).performClick();
        // Two clicks turn the own camera on and then off again.
        screen.get().findViewById(R.id.xm_videocall_toggle_camera).performClick();
        surface(own, false);
        screen.get().findViewById(R.id.xm_videocall_toggle_camera).performClick();
        surface(own, true);
        assertTrue(call.cameraEnabled());
        screen.pause().resume();
        // After a pause and resume, the own view is drawn above the panel's video.
        assertTrue(own.isZOrderedOnTop());
        assertFalse(panel.isZOrderedOnTop());
    }

    /** Android makes or drops a surface view's surface: what the app hears of it (not the GL view's own drawing). */
    private static void surface(SurfaceView view, boolean created) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Skips the view when it is its own callback, so only the app's listeners hear of the
            // change.
            if (callback == view) {
                continue;
            }
            if (created) {
                callback.surfaceCreated(view.getHolder());
            } else {
                callback.surfaceDestroyed(view.getHolder());
            }
        }
    }

    @Test
    public void theInCallControlsSendToThePanelMuteHoldAndSwitchToTheNextViewpoint() {
        // Both panel addresses become favorites by storing their extension ids; CameraNext later
        // moves among these.
        for (String sipuri : new String[] {"000000000201", "000000000202"}) {
            ContentValues favourite = new ContentValues();
            // get(0) is the only contact stored with that sipuri in setUp.
            favourite.put("extension_id", ContactDatabase.queryContactsBySipUri(app, sipuri).get(0).getExtensionId());
            app.getContentResolver().insert(AppProvider.ExtensionContract.CONTENT_URI, favourite);
        }
        Call call = panelCalls("Entrance");
        XM_VideoCallActivity calling = screen.get();
        calling.findViewById(R.id.Call).performClick();
        runEngine();

        calling.findViewById(R.id.Opendoor).performClick();
        assertEquals("<opendoor from=\"0a0b0c00\" to=\"0a0b0d01\"/>", sentToThePanel());
        // The unlockDoor broadcast sends the same open-door command as the button.
        app.sendBroadcast(new Intent("it.bpt.xipmobile.event").putExtra("action", "unlockDoor"));
        AppScreens.idle();
        assertEquals("<opendoor from=\"0a0b0c00\" to=\"0a0b0d01\"/>", sentToThePanel());
        // a recipient that is no SIP address has no chat room: nothing is sent
        Robolectric.buildService(XM_SendCommandService.class, new Intent(app, XM_SendCommandService.class)
                .putExtra("to", "201").putExtra("command", "<opendoor/>")).create().startCommand(0, 2);

        calling.findViewById(R.id.Aux).performClick();
        ListView commands = ShadowDialog.getLatestDialog().findViewById(R.id.xm_aux_command_list);
        // The aux list item at position 1 sends command code 2.
        commands.performItemClick(null, 1, 1);
        assertEquals("<command from=\"0a0b0c00\" to=\"0a0b0d01\" code=\"2\"/>", sentToThePanel());

        calling.findViewById(R.id.toggleMuteMic).performClick();
        assertFalse(LinphoneManager.getCore().micEnabled());

        String callId = call.getCallLog().getCallId();
        calling.findViewById(R.id.hold_call).performClick();
        // Hold sends code 2 and resume sends code 3, both with the call's subject and callid; the
        // call state follows, Paused and then StreamsRunning.
        assertEquals("<callevent from=\"0a0b0c00\" to=\"0a0b0d01\" subject=\"Entrance\" code=\"2\" arg1=\"1\" arg2=\"0\""
                + " arg3=\"0\" callid=\"" + callId + "\"/>", sentToThePanel());
        assertEquals(Call.State.Paused, call.getState());
        calling.findViewById(R.id.hold_call).performClick();
        assertEquals("<callevent from=\"0a0b0c00\" to=\"0a0b0d01\" subject=\"Entrance\" code=\"3\" arg1=\"1\" arg2=\"0\""
                + " arg3=\"0\" callid=\"" + callId + "\"/>", sentToThePanel());
        assertEquals(Call.State.StreamsRunning, call.getState());

        calling.findViewById(R.id.CameraNext).performClick();
        runEngine();
        Core core = LinphoneManager.getCore();
        assertEquals(1, core.getCallsNb());
        assertEquals("sip:202@intercom.local", core.getCalls()[0].getRemoteAddress().asStringUriOnly());
        assertEquals("Gate", ((TextView) calling.findViewById(R.id.CameraNextTxt)).getText().toString());
        // The same call screen stays open, and no new activity is asked for.
        assertFalse(calling.isFinishing());
        assertNull(AppScreens.nextStarted());
    }

    @Test
    public void theNextViewpointWithNoFavouriteViewpointsKeepsTheCall() {
        Call call = panelCalls(null);
        screen.get().findViewById(R.id.Call).performClick();
        runEngine();

        // With no favorites stored, CameraNext has nowhere to go, and the answered call keeps
        // running.
        screen.get().findViewById(R.id.CameraNext).performClick();
        runEngine();
        assertEquals(Call.State.StreamsRunning, call.getState());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void aPushedCallWithNoMainScreenOpensTheMainScreenThenTheCallScreen() {
        // All screens close first, so no main screen exists when the call arrives.
        AppScreens.closeAll();
        // Only the full-screen ringer is open, as when a call is pushed.
        ActivityController<VE_FullScreenRinger> ringer = Robolectric.buildActivity(VE_FullScreenRinger.class).setup();
        LinphoneManager.getCore().receiveCall(GATE);
        runEngine();
        Intent started = AppScreens.nextStarted();
        assertEquals(LinphoneActivity.class.getName(), started.getComponent().getClassName());
        // Launching the main screen makes the app start the call screen, which is read next from
        // the same queue.
        AppScreens.launch(started);
        panelCalls(null, AppScreens.nextStarted());
        assertEquals("Gate", ((TextView) screen.get().findViewById(R.id.incoming_caller_name)).getText().toString());
        ringer.pause().stop().destroy();
        // Destroying the ringer clears its instance flag.
        assertFalse(VE_FullScreenRinger.isInstantiated());
    }

    @Test
    public void aCallThePanelGivesUpOnShowsInTheOpenMissedListAndIsCounted() {
        // Home, then history, then the missed tab, idling after each step so the tab activities
        // start.
        main.getTabHost().setCurrentTabByTag("home");
        VE_ActivityDashboard.instance.findViewById(R.id.historyButton).performClick();
        AppScreens.idle();
        TabActivity history = (TabActivity) main.getCurrentActivity();
        history.getTabHost().setCurrentTabByTag("missed");
        AppScreens.idle();
        Activity missed = innermost(history);
        assertEquals(List.of(), rows(missed));

        // The call is never answered before the panel hangs up, so it counts as missed.
        panelHangsUp(panelCalls(null));
        AppScreens.idle();
        // The open list shows the new row without being reopened.
        assertEquals(List.of("Gate"), rows(missed));
        // the dashboard's lost-call badge counts it
        TextView badge = VE_ActivityDashboard.instance.findViewById(R.id.historyCounterTxt);
        assertEquals("1", badge.getText().toString());
    }
}
