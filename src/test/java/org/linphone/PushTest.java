/*
 * Feeds intercom pushes to the app's messaging service the way Firebase would, then checks the
 * notifications, the ring, the call history and the lost-call count that result. receive() builds
 * a RemoteMessage carrying the notification id, call state, call type, caller subject and optional
 * close reason, then idles the main looper so posted work finishes. Ringing is read from the
 * shadow of the last MediaPlayer created, which a create listener set in setUp captures. The token
 * tests start local HTTP servers, point the proxy preference at them and parse the form that is
 * posted. tearDown first waits for the flip-watch thread, then unregisters the flip receiver,
 * stops the ringtone and shuts the engine down, so nothing from one test acts in the next.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppProvider.CallHistoryContract;
import org.linphone.videoentry.VE_FullScreenRinger;
import org.linphone.xipmobile.NotificationDismissedReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pushes as the phone receives them: the ring notification of an incoming call, its end, the pushes
 * that are dropped, the registration of the push token, silencing the ring by a swipe or a flip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppScreens.PlatformTabHost.class, AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class,
        AppScreens.PlatformTabActivity.class, AppScreens.NoSdkSandbox.class})
public class PushTest {
    // The subject sent with every push; the notifications show its last semicolon-separated field,
    // Panel 1, as the caller.
    private static final String PANEL = "Door;a;b;Panel 1";

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    // Created through Robolectric once per test, so onMessageReceived and onNewToken run on a
    // service that has gone through onCreate.
    private VideoEntryFirebaseMessagingService service;
    // Shadow of the most recently created MediaPlayer; it stays null until the ring creates one,
    // which ringing() treats as silence.
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // away from home: CameConnect on and no local server, so the app connects remotely
        prefs.edit().putBoolean(app.getString(R.string.pref_enable_came_connect_key), true).commit();
        // the phone plays the ring sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The provider gives every media source a 3000 ms duration with no preparation delay, so
        // the ring sound can be prepared and started. The listener keeps the newest player's
        // shadow for ringing().
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service = Robolectric.buildService(VideoEntryFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        // A ring spawns a starter thread that may still be waiting; joining it first stops it from
        // acting after the receiver is unregistered and the ringtone stopped.
        waitForFlipWatch();
        AppScreens.closeAll();
        VideoEntryFirebaseMessagingService.unregisterScreenFlipReceiver();
        RingtoneController.stop();
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    /** A push of the intercom server: callstate "0" incoming, "1" ended; calltype "0" remote, "1" local. */
    private void receive(String id, String callState, String callType, String closeReason) {
        // The message id joins the id and the state, so the incoming and ended pushes of call 42
        // are distinct messages m420 and m421.
        RemoteMessage.Builder push = new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m" + id + callState)
                .addData("fcm-notification-id", id).addData("xip-callstate", callState)
                .addData("xip-calltype", callType).addData("xip-callsubject", PANEL);
        // The close reason is only added when given, so null exercises the branch where the push
        // has no reason.
        if (closeReason != null) {
            push.addData("xip-closereason", closeReason);
        }
        service.onMessageReceived(push.build());
        // Work the service posted to the main thread runs before the caller inspects notifications
        // or the player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean ringing() {
        return player != null && player.getState() == ShadowMediaPlayer.State.STARTED;
    }

    private Notification shown(int id) {
        // Returns null when nothing is posted under the id; a later post under the same id
        // replaces the earlier one, which is how a call's ring turns into its end notice.
        return shadowOf(notifications).getNotification(id);
    }

    private static String text(Notification notification, String extra) {
        return notification.extras.getCharSequence(extra).toString();
    }

    private static String target(android.app.PendingIntent intent) {
        // The class the pending intent would start or broadcast to, taken from the intent it
        // wraps.
        return shadowOf(intent).getSavedIntent().getComponent().getClassName();
    }

    /** The description of each missed call pushes logged, newest last. */
    private String missedCalls() {
        StringBuilder calls = new StringBuilder();
        // Counts incoming rows with result 5, ordered by _id and so in insertion order.
        try (Cursor c = app.getContentResolver().query(CallHistoryContract.CONTENT_URI, null,
                "inout = ? AND result = 5", new String[]{String.valueOf(CallHistoryContract.INOUT_INCOMING)}, "_id")) {
            while (c.moveToNext()) {
                // Each description is followed by a semicolon, so one missed call reads Panel 1;
                // and none reads an empty string.
                calls.append(c.getString(c.getColumnIndexOrThrow("description"))).append(';');
            }
        }
        return calls.toString();
    }

    private int lostCalls() {
        // Kept in the default preferences; 0 when it was never written.
        return prefs.getInt(app.getString(R.string.lost_calls_count_key), 0);
    }

    /** Lets the ring's flip watch, started two seconds after the ring, come up. */
    private static void waitForFlipWatch() throws InterruptedException {
        // Finds any live ScreenFlipStarter among all threads and joins it. Because the watch
        // starts two seconds after the ring, a test that rang blocks about that long here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof VideoEntryFirebaseMessagingService.ScreenFlipStarter) {
                thread.join();
            }
        }
    }

    @Test
    public void anIncomingCallRingsAndItsEndTimedOutIsAMissedCall() {
        // Firebase hands the pushes to the app's service
        assertEquals(VideoEntryFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
        // Resolving the messaging action inside the app's package checks that the manifest routes
        // pushes to this service. The push is then an incoming call of type 0 with the remote
        // connection on, so it must ring.
        receive("42", "0", "0", null);

        Notification ring = shown(42);
        // As these tests expect, channel 1001 carries ringing calls, 1002 carries ended calls and
        // quiet notices, and 1003 carries the silenced call.
        assertEquals("1001", ring.getChannelId());
        assertEquals("Incoming call", text(ring, Notification.EXTRA_TITLE));
        assertEquals("Call from Panel 1", text(ring, Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, ring.category);
        // The full-screen intent must open the ringer, resolve to a declared activity and carry
        // the caller name; a swipe goes to the dismissal receiver and a tap goes to the launcher.
        assertEquals(VE_FullScreenRinger.class.getName(), target(ring.fullScreenIntent));
        assertNotNull(app.getPackageManager().resolveActivity(shadowOf(ring.fullScreenIntent).getSavedIntent(), 0));
        assertEquals("Panel 1", shadowOf(ring.fullScreenIntent).getSavedIntent().getStringExtra("callerName"));
        assertEquals(NotificationDismissedReceiver.class.getName(), target(ring.deleteIntent));
        assertEquals(LinphoneLauncherActivity.class.getName(), target(ring.contentIntent));
        assertTrue(ringing());

        // Close reason 0 on the ended push means nobody answered. The ring stops, the same id now
        // shows Call ended, and the call is logged as missed.
        receive("42", "1", "0", "0");

        Notification ended = shown(42);
        assertEquals("1002", ended.getChannelId());
        assertEquals("Call ended", text(ended, Notification.EXTRA_TITLE));
        assertEquals("Nobody answered the call from Panel 1", text(ended, Notification.EXTRA_TEXT));
        assertFalse(ringing());
        assertEquals("Panel 1;", missedCalls());
        // no main screen is open to show it: the dashboard's badge counts it
        assertEquals(1, lostCalls());
    }

    @Test
    public void theEndOfACallIsToldByItsCloseReason() {
        // Reason 1 means the call was answered, so nothing is logged. With no reason the text is
        // generic, but the call is still logged as missed.
        receive("7", "1", "0", "1");
        assertEquals("The call from Panel 1 was answered", text(shown(7), Notification.EXTRA_TEXT));
        assertEquals("", missedCalls());

        receive("8", "1", "0", null);
        assertEquals("The call has ended", text(shown(8), Notification.EXTRA_TEXT));
        assertEquals("Panel 1;", missedCalls());
    }

    @Test
    public void withTheMainScreenOpenAMissedCallGoesToItsHistoryAndIsCounted() {
        // The main screen is open, yet the missed call must still reach the history and the
        // lost-call counter.
        AppScreens.launch(new Intent(app, LinphoneActivity.class));

        receive("9", "1", "0", "0");

        assertEquals("Panel 1;", missedCalls());
        assertEquals(1, lostCalls());
    }

    @Test
    public void pushesAreDroppedWhileSipIsUpWhileTheSettingsAreShownAndOnceTheCallIsOver() {
        // registered: the call itself comes in over SIP
        prefs.edit().putString(app.getString(R.string.pref_username_key), "001000000001")
                .putString(app.getString(R.string.pref_proxy_key), "cloud.example").commit();
        // With a username and proxy stored, initializing the interactor brings SIP up, and an
        // incoming push is then dropped because the call itself arrives over SIP. Shutting it down
        // again lets the later pushes be handled.
        VideoEntryApp.getLinphoneInteractor().initialize(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        receive("11", "0", "0", null);
        assertNull(shown(11));
        VideoEntryApp.getLinphoneInteractor().shutdown();

        // While the settings activity exists, incoming pushes are dropped as well; it is destroyed
        // before the next case.
        ActivityController<LinphonePreferencesActivity> settings =
                Robolectric.buildActivity(LinphonePreferencesActivity.class).setup();
        receive("2", "0", "0", null);
        assertNull(shown(2));
        settings.pause().stop().destroy();

        // a late incoming push of a call already over
        receive("3", "1", "0", "0");
        // Id 3 ended before its incoming push arrived, so the late push must neither ring nor
        // replace Call ended, and the call stays logged once.
        receive("3", "0", "0", null);
        assertEquals("Call ended", text(shown(3), Notification.EXTRA_TITLE));
        assertFalse(ringing());
        assertEquals("Panel 1;", missedCalls());

        // a parallel push of a call already ringing in turn
        receive("4", "0", "0", null);
        Notification ring = shown(4);
        // A second incoming push for id 4 with call type 2 must leave the posted notification
        // alone; assertSame shows the same object is still posted.
        receive("4", "0", "2", null);
        assertSame(ring, shown(4));
    }

    @Test
    public void atHomeACallThroughTheRemoteServiceIsAQuietNotice() {
        // With the remote-connection preference off, a remote-type call is only a notice on the
        // quiet channel, with no full-screen intent and no ring.
        prefs.edit().putBoolean(app.getString(R.string.pref_enable_came_connect_key), false).commit();

        receive("5", "0", "0", null);

        Notification notice = shown(5);
        assertEquals("1002", notice.getChannelId());
        assertEquals("Incoming call through the remote service", text(notice, Notification.EXTRA_TITLE));
        assertEquals("Call from Panel 1", text(notice, Notification.EXTRA_TEXT));
        assertNull(notice.fullScreenIntent);
        assertFalse(ringing());
    }

    @Test
    public void swipingTheRingNotificationAwayStopsTheRing() throws Exception {
        receive("42", "0", "0", null);
        assertTrue(ringing());

        // Android hands the swipe to the receiver the manifest declares
        Intent swipe = shadowOf(shown(42).deleteIntent).getSavedIntent();
        // The receiver named by the delete intent is looked up in the manifest and built by
        // reflection, as Android does, so a receiver missing from the manifest fails the test.
        String receiver = app.getPackageManager().getReceiverInfo(swipe.getComponent(), 0).name;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, swipe);

        assertFalse(ringing());
    }

    @Test
    public void theRingStopsWhenTheRingerGivesUpWithoutACall() {
        receive("42", "0", "0", null);
        ActivityController<VE_FullScreenRinger> ringer = Robolectric.buildActivity(VE_FullScreenRinger.class,
                shadowOf(shown(42).fullScreenIntent).getSavedIntent()).setup();
        assertTrue(ringing());

        // no SIP call came, and no main screen is open: the ringer closes
        ringer.get().closeApp();
        // closeApp is called with no SIP call and no main screen open; taking the ringer through
        // pause, stop and destroy must then end the ring.
        ringer.pause().stop().destroy();

        assertFalse(ringing());
    }

    @Test
    public void turningThePhoneFaceDownSilencesTheRing() throws InterruptedException {
        // The flip watch needs an accelerometer to register on, so one is added to the shadow
        // sensor manager before the ring.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        receive("42", "0", "0", null);
        // Once the starter thread has ended, the flip-watch service must have been requested; it
        // is built from that exact intent and given one start command.
        waitForFlipWatch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenFlipServiceListener.class.getName(), started.getComponent().getClassName());
        ServiceController<ScreenFlipServiceListener> watch =
                Robolectric.buildService(ScreenFlipServiceListener.class, started).create().startCommand(0, 1);

        // lying face up, then turned over
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0.3f, 9.8f}).build());
        // A z of +9.8 is gravity with the screen facing up, so the ring continues; the following
        // -9.8 reading means the phone lies face down.
        assertTrue(ringing());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0.3f, -9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ringing());
        // the call is still shown, without a sound
        Notification silent = shown(42);
        // The call is posted again on the silent channel with the same text.
        assertEquals("1003", silent.getChannelId());
        assertEquals("Call from Panel 1", text(silent, Notification.EXTRA_TEXT));
        // the watch stops itself, and Android ends it
        assertTrue(shadowOf(watch.get()).isStoppedBySelf());
        // The watch must have stopped itself; once it is destroyed, no sensor listener may remain.
        watch.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** A local server standing for the remote one: it answers with the status and hands each request over. */
    private static HttpServer server(BlockingQueue<String> received, int status) throws IOException {
        // Port 0 lets the system choose a free port, which useProxy reads back. Each request is
        // recorded as method, URI and body separated by spaces, then answered with the given
        // status and no body, which is what -1 means.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void useProxy(HttpServer server) {
        // Stored as host:port in the proxy preference, so the token registration goes to the local
        // server.
        prefs.edit().putString(app.getString(R.string.pref_proxy_key), "127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    /** Lets the main thread take the server's answer. */
    private void awaitRegistered() throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds. Each round idles the main
        // looper so the service's callback can set storedOnBackend in pushPrefs.
        SharedPreferences push = app.getSharedPreferences("pushPrefs", Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !push.getBoolean("storedOnBackend", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(push.getBoolean("storedOnBackend", false));
    }

    @Test
    public void aNewTokenIsRegisteredAtTheRemoteServer() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        BlockingQueue<String> receivedElsewhere = new LinkedBlockingQueue<>();
        HttpServer server = server(received, 200);
        HttpServer other = server(receivedElsewhere, 200);
        try {
            useProxy(server);
            prefs.edit().putString(app.getString(R.string.pref_keycode_key), "K1").commit();
            // no SIP account registered yet: nothing to tie the token to
            service.onNewToken("token-1");
            // No SIP URI is stored yet, so nothing may arrive within 300 ms.
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));

            // Storing the SIP URI triggers the pending token registration.
            VideoEntryFirebaseMessagingService.storeSipUri("sip:001000000001@intercom.local", app);

            String request = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(request);
            assertTrue(request, request.startsWith("POST /xipDeviceToken "));
            // The body is the last space-separated part of the recorded line; a URL-encoded form
            // contains no spaces.
            Map<String, String> fields = form(request.substring(request.lastIndexOf(' ') + 1));
            assertEquals("sip:001000000001@intercom.local", fields.get("sipUri"));
            // The SIP domain is built from the keycode K1.
            assertEquals("K1.sip.example", fields.get("sipDomain"));
            assertEquals("token-1", fields.get("voipDeviceToken"));
            assertEquals("token-1", fields.get("pushDeviceToken"));
            assertEquals("1", fields.get("remoteSrv"));
            assertEquals("android", fields.get("osType"));
            assertNotNull(fields.get("lang"));
            awaitRegistered();

            // the same token at the same server is not sent again; at another server it is
            service.onNewToken("token-1");
            // After a success, the same token to the same server sends nothing, but a different
            // proxy port counts as a new target.
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
            useProxy(other);
            service.onNewToken("token-1");
            request = receivedElsewhere.poll(5, TimeUnit.SECONDS);
            assertNotNull(request);
            assertEquals("token-1", form(request.substring(request.lastIndexOf(' ') + 1)).get("pushDeviceToken"));
        } finally {
            server.stop(0);
            other.stop(0);
        }
    }

    @Test
    public void theServersErrorAnswerIsHandedToTheServiceWhichCountsTheTokenRegistered() throws Exception {
        // Answers 500 to every request, yet storedOnBackend must still become true: any answer
        // counts as registered.
        HttpServer server = server(new LinkedBlockingQueue<>(), 500);
        try {
            useProxy(server);
            prefs.edit().putString(app.getString(R.string.pref_keycode_key), "K1").commit();
            service.onNewToken("token-1");
            VideoEntryFirebaseMessagingService.storeSipUri("sip:001000000001@intercom.local", app);
            awaitRegistered();
        } finally {
            server.stop(0);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // transferTo reads the body to its end, and it is decoded as UTF-8.
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            // Splits each pair at the first equals sign only, so values may contain one; every
            // pair must contain it.
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }
}
