/*
 * Receives Firebase Cloud Messaging pushes about calls, turns them into Android notifications, and
 * keeps the device's push token registered with the configured server. A push goes from
 * onMessageReceived to handleRemoteMessage. That method asks the acceptance filter, picks an
 * IncomingRoute from the call type and the current connection mode, and then shows a ringing,
 * local-to-remote or closed-call notification under the id carried in the push. Ringing also
 * starts RingtoneController and a ScreenFlipStarter thread, whose receiver is held in the static
 * screenFlipReceiver until unregisterScreenFlipReceiver removes it. Token state lives in the
 * "pushPrefs" file: fetchPushToken, onNewToken and storeSipUri use isTokenRegistrationNeeded to
 * decide whether registerPushToken must POST, and a response marks the token stored.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.came.videoentry.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.Response;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.linphone.connection.ConnectionMode;
import org.linphone.push.CallSource;
import org.linphone.push.CloseReason;
import org.linphone.push.RemoteMessageAcceptance;
import org.linphone.push.RemoteMessageFilter;
import org.linphone.push.XipCallHeaders;
import org.linphone.videoentry.VE_FullScreenRinger;
import org.linphone.xipmobile.NotificationDismissedReceiver;

/**
 * FirebaseMessagingService implementation - used to process messages received from the cloud
 */
public class VideoEntryFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static so that unregisterScreenFlipReceiver, which is static, can reach the receiver that
     * the last ScreenFlipStarter registered; each new starter overwrites it.
     */
    static BroadcastReceiver screenFlipReceiver;
    /**
     * Process-wide flag that setSipConnected writes and handleRemoteMessage passes to the filter
     * on every push, so it must be updated before pushes arrive.
     */
    private static boolean sipConnected = false;
    /**
     * Built in onCreate; handleRemoteMessage dereferences it, so messages can only be handled
     * after onCreate has run.
     */
    private RemoteMessageFilter   messageFilter;

    /**
     * Waits 2 seconds, then starts ScreenFlipServiceListener and listens for "onFlipStateChanged",
     * but only if the listener is not already running and the call has not ended meanwhile (its
     * call-ended push is then in the repository). On the first result the ringtone stops and
     * the notification is reposted under the same id on the silent flip channel.
     */
    class ScreenFlipStarter extends Thread {
        /**
         * Everything the receiver needs to repost the same notification later is captured here
         * when the thread is constructed.
         */
        final VideoEntryFirebaseMessagingService service;
        final NotificationManager manager;
        final int notificationId;
        final String callerName;
        final IncomingRoute route;
        /**
         * Raw payload map, kept so the repost can rebuild the rawData text with formatMessageData.
         */
        final Map map;

        ScreenFlipStarter(VideoEntryFirebaseMessagingService service, NotificationManager manager, int notificationId, String callerName, IncomingRoute route, Map map) {
            this.service = service;
            this.manager = manager;
            this.notificationId = notificationId;
            this.callerName = callerName;
            this.route = route;
            this.map = map;
        }

        /**
         * Inner (non-static) class, so onReceive reads the enclosing starter's manager,
         * notificationId, callerName, route and map directly; the starter field itself is not read
         * in onReceive.
         */
        class ScreenFlipResultReceiver extends BroadcastReceiver {
            final ScreenFlipStarter starter;

            ScreenFlipResultReceiver(ScreenFlipStarter starter) {
                this.starter = starter;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Screen flip result received ");
                // Unregistering first makes only the first "onFlipStateChanged" broadcast take
                // effect and also stops the listener service.
                unregisterScreenFlipReceiver();
                RingtoneController.stop();
                // The ringing notification is cancelled and then posted again under the same id on
                // CHANNEL_ID_FLIP, which is the silent channel, so the phone stops vibrating but
                // the call stays visible.
                manager.cancel(notificationId);
                service.showRingNotification(manager, notificationId, callerName, route, service.formatMessageData(map), CHANNEL_ID_FLIP);
            }
        }

        @Override
        public void run() {
            try{
                // The 2 s delay runs on this thread, not on the messaging thread; an interruption
                // is only printed, and the start-up below still goes ahead.
                Thread.sleep(2000);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
            // When the listener already runs, nothing is started or registered, and
            // screenFlipReceiver keeps whatever receiver was stored before.
            if (!ScreenFlipServiceListener.isRunning) {
                Intent serviceIntent = new Intent(VideoEntryApp.getAppContext(), ScreenFlipServiceListener.class);
                service.startService(serviceIntent);
                screenFlipReceiver = new ScreenFlipResultReceiver(this);
                LocalBroadcastManager.getInstance(VideoEntryApp.getAppContext()).registerReceiver(screenFlipReceiver, new IntentFilter("onFlipStateChanged"));
            }
        }
    }

    /**
     * Chosen per push in handleRemoteMessage from the call source and the connection mode, and
     * only used to pick the text shown in a notification.
     */
    enum IncomingRoute {
        STANDARD, LOCAL, LOCAL_TO_REMOTE;

        public String getLabel(Context context) {
            switch (this) {
                case STANDARD:
                    return context.getString(R.string.incoming_call);
                case LOCAL:
                    return context.getString(R.string.incoming_call_local);
                case LOCAL_TO_REMOTE:
                    return context.getString(R.string.incoming_call_local2remote);
            }
            // Never reached for a non-null constant, since each of the three cases returns; the
            // statement is there because the compiler does not treat the switch as exhaustive.
            return null;
        }
    }

    private static final String TAG = "FirebaseMsgSvc";

    // unique IDs for audio/system/silent channels for push notifications
    static final String CHANNEL_ID_AUDIO = "1001";
    /**
     * The system channel carries the closed-call and local-to-remote notices at low importance.
     */
    private static final String CHANNEL_ID_SYSTEM = "1002";
    private static final String CHANNEL_ID_SILENT = "1003";
    /**
     * An alias, not a fourth channel: a flip repost uses the silent channel, which has vibration
     * turned off.
     */
    private static final String CHANNEL_ID_FLIP = CHANNEL_ID_SILENT;

    /**
     * Vibration timings in milliseconds: 37 entries, a 0 ms initial delay followed by 36
     * one-second steps, which alternate vibrate and pause, giving 18 one-second pulses over 36 s.
     */
    private static final long[] ringPattern = {
            0, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000,
            1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000,
            1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000,
            1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000,
            1_000, 1_000, 1_000, 1_000, 1_000, 1_000                        // about half a minute
    };

    /**
     * Opens the launcher activity in a fresh task; every closed, ringing and local-to-remote
     * notification uses this as its content tap action.
     */
    private PendingIntent buildLaunchIntent() {
        Intent notificationIntent = new Intent(this, LinphoneLauncherActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("launchedFromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent
        // with its extras refreshed rather than a new one.
        return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Takes the first ';'-separated field of "xip-callsubject"; for example "Gate;a;b;205" gives
     * "Gate". Since split always yields at least one element, any non-null subject returns its
     * first field, even an empty one, and only a missing key falls back to the unknown-caller
     * string.
     */
    private static String getCallerName(Context context, Map<String, String> payload) {
        String subject = payload.get("xip-callsubject");
        if (subject != null) {
            String[] parts = subject.split(";");
            if (parts.length >= 1) {
                return parts[0];
            }
        }
        return context.getString(R.string.unknown_incoming_call_name);
    }

    /**
     * Needs at least four ';'-separated fields and returns the last: "Gate;a;b;205" gives "205",
     * but "Gate;205" falls back to the unknown-caller string. This value is what the notifications
     * display as the caller.
     */
    private static String getCallerNumber(Context context, Map<String, String> payload) {
        String subject = payload.get("xip-callsubject");
        if (subject != null) {
            String[] parts = subject.split(";");
            if (parts.length >= 4) {
                return parts[parts.length - 1];
            }
        }
        return context.getString(R.string.unknown_incoming_call_name);
    }

    /**
     * Fills the xipServerUri format resource with the proxy preference and the page name; with no
     * proxy set, the empty string is substituted.
     */
    private static String buildServerUrl(Context context, String page) {
        return context.getString(R.string.xipServerUri, getProxyPref(context), page);
    }

    private static String getProxyPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString(context.getString(R.string.pref_proxy_key), "");
    }

    private static String getKeyCodePref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString(context.getString(R.string.pref_keycode_key), "");
    }

    /**
     * Rebuilds the notification channels on each call and then asks Firebase for the current token
     * asynchronously; nothing below runs until that task completes.
     */
    @SuppressLint("ApplySharedPref")
    static void fetchPushToken(final Context context) {
        createNotificationChannels(context);
        AndroidNetworking.enableLogging(HttpLoggingInterceptor.Level.BODY);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    SharedPreferences preferences = context.getSharedPreferences("pushPrefs", MODE_PRIVATE);
                    // The token is committed synchronously before the check.
                    // isTokenRegistrationNeeded therefore finds it already stored and, unless the
                    // proxy changed, its answer depends only on storedOnBackend.
                    preferences.edit().putString("pushToken", token).commit();
                    Log.d(TAG, "Token: " + token);
                    if (isTokenRegistrationNeeded(token, context)) {
                        registerPushToken(context);
                    }
                });
    }

    /**
     * Called by Firebase when the token rotates; the same check-then-register path as
     * fetchPushToken, using this service as the context.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        Log.d(TAG, "New token: " + token);
        if (isTokenRegistrationNeeded(token, this)) {
            registerPushToken(this);
        }
    }

    /**
     * Writes an incoming missed-call row to the history table: the caller name goes into bptl3addr
     * and the caller number into description, and the other columns are fixed values.
     */
    private void logMissedCall(Map<String, String> map) {
        ContactDatabase db = new ContactDatabase(this);
        ContentValues values = new ContentValues();
        String from = map.get("from");
        // A push without "from" stores an empty string rather than null.
        values.put("sipuri", from == null ? "" : from);
        values.put("bptl3addr", getCallerName(this, map));
        values.put("extension_id", 0);
        values.put("type", 0);
        values.put("description", getCallerNumber(this, map));
        values.put("contact_id", 0);
        values.put("call_code","");
        values.put("main_description","");
        values.put("inout", AppProvider.CallHistoryContract.INOUT_INCOMING);
        values.put("result", 5);
        db.insertHistory(values);
        // With the main activity alive, its call log is refreshed in place; otherwise a persistent
        // counter of lost calls is raised by one, for example from 2 to 3, for later display.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().refreshCallLogs();
        } else {
            SharedPreferences sp  = PreferenceManager.getDefaultSharedPreferences(this);
            int count = sp.getInt(getString(R.string.lost_calls_count_key), 0);
            SharedPreferences.Editor editor = sp.edit();
            Log.d(TAG, "Setting lost call count to: " + (count + 1));
            editor.putInt(getString(R.string.lost_calls_count_key), ++count);
            editor.apply();
        }
    }

    /**
     * Renders each entry on its own line, each preceded by a newline: {a=1, b=2} becomes "\na =
     * 1\nb = 2", in the map's iteration order; an empty map gives "". The result is used for logs
     * and as the rawData extra of the ringer screen.
     */
    final String formatMessageData(Map<String, String> map) {
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        StringBuilder stringBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            stringBuilder.append("\n");
            stringBuilder.append(entry.getKey());
            stringBuilder.append(" = ");
            stringBuilder.append(entry.getValue());
        }
        return stringBuilder.toString();
    }

    /**
     * Only stores and logs the flag; it takes effect on the next push that reaches the filter.
     */
    public static void setSipConnected(boolean connected) {
        sipConnected = connected;
        Log.d(TAG, "isSipConnected: " + sipConnected);
    }

    /**
     * Three outcomes. The same URI already stored on the backend does nothing. A new URI is saved
     * with storedOnBackend cleared and then registered. The same URI not yet stored skips the
     * write and just retries registration.
     */
    @SuppressLint("ApplySharedPref")
    public static void storeSipUri(String nUri, Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("pushPrefs", MODE_PRIVATE);
        final String oUri = preferences.getString("sipUri", "");
        final boolean storedOnBackend = preferences.getBoolean("storedOnBackend", false);
        Log.d(TAG, "stored SipUri: " + oUri + " tokenRegistered: " + storedOnBackend + " nUri: " + nUri);
        if (oUri.equals(nUri) && storedOnBackend) {
            Log.d(TAG, "stored sipUri is equal to the new one");
            return;
        }
        if (!oUri.equals(nUri)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sipUri", nUri);
            editor.putBoolean("storedOnBackend", false);
            editor.commit();
        }
        registerPushToken(context);
    }

    /**
     * Saving the current proxy as "registeredServer" lets isTokenRegistrationNeeded notice a later
     * proxy change and force a new registration.
     */
    @SuppressLint("ApplySharedPref")
    static void markTokenRegistered(String token, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("pushPrefs", MODE_PRIVATE).edit();
        editor.putString("pushToken", token);
        editor.putString("registeredServer", getProxyPref(context));
        editor.putBoolean("storedOnBackend", true);
        editor.commit();
    }

    /**
     * Uses the running core's mode, refreshed first so it is current; without a core it asks the
     * connection service. Only CONN_REMOTE counts as remote.
     */
    private boolean isRemoteConnection() {
        final ConnectionMode mode;
        if (LinphoneManager.isCoreRunning()) {
            LinphoneManager.updateConnectionMode();
            mode = LinphoneManager.connectionMode;
        } else {
            mode = VideoEntryApp.getConnectionService().getConnectionMode();
        }
        return mode == ConnectionMode.CONN_REMOTE;
    }

    /**
     * Has side effects: a token different from the stored one is saved with storedOnBackend
     * cleared. A proxy change saves the token, for registerPushToken to send, and returns true
     * before the token is compared.
     */
    @SuppressLint("ApplySharedPref")
    static boolean isTokenRegistrationNeeded(String token, Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("pushPrefs", MODE_PRIVATE);
        // An unset proxy and a never-registered server both read as "", so they compare equal and
        // this early return is skipped.
        if (!preferences.getString("registeredServer", "").equals(getProxyPref(context))) {
            Log.d(TAG, "Server is changed. Token requires registration");
            preferences.edit().putString("pushToken", token).commit();
            return true;
        }
        // Same token and already stored on the backend is the only case that returns false; same
        // token not yet stored falls through to true.
        if (preferences.getString("pushToken", "").equals(token)) {
            if (preferences.getBoolean("storedOnBackend", false)) {
                Log.d(TAG, "Push token already registered");
                return false;
            }
        } else {
            // A different token is saved with the stored flag cleared, so a failed POST leaves the
            // next check still returning true.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pushToken", token);
            editor.putBoolean("storedOnBackend", false);
            editor.commit();
        }
        return true;
    }

    /**
     * Sends nothing unless the SIP user, the key code and the token are all present; each missing
     * value logs a warning and returns without touching the stored flag.
     */
    static void registerPushToken(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("pushPrefs", MODE_PRIVATE);
        String sipUri = preferences.getString("sipUri", "");

        if (sipUri.length() == 0) {
            // Falls back to the username preference key, but reads it from the same "pushPrefs"
            // file, not from the default preferences.
            sipUri = preferences.getString(context.getString(R.string.pref_username_key), "");
            if (sipUri.length() == 0) {
                Log.w(TAG, "sipUri not set, skipping token registration!");
                return;
            }
        }

        String keyCode = getKeyCodePref(context);
        if (keyCode.length() == 0) {
            Log.w(TAG, "keyCode not set, skipping token registration!");
            return;
        }

        // The SIP domain sent to the server is derived from the key code alone by appending a
        // fixed suffix.
        String sipDomain = keyCode + ".sip.example";
        // The token comes from "pushPrefs", so a caller must store it there (as fetchPushToken and
        // isTokenRegistrationNeeded do) before calling.
        String fcmToken = preferences.getString("pushToken", "");
        if (fcmToken.length() == 0) {
            Log.w(TAG, "fcmToken not set, skipping token registration!");
            return;
        }
        // On Lollipop and later this is a BCP 47 tag such as "en-US"; earlier devices get language
        // and country joined by '-', which gives "en-" when the country is empty.
        String locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Locale.getDefault().toLanguageTag()
                : Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

        // The same FCM token is sent as both the VoIP and the push device token, with remoteSrv
        // fixed to 1.
        ANRequest request = AndroidNetworking.post(buildServerUrl(context, "xipDeviceToken"))
                .addBodyParameter("sipUri", sipUri)
                .addBodyParameter("sipDomain", sipDomain)
                .addBodyParameter("voipDeviceToken", fcmToken)
                .addBodyParameter("pushDeviceToken", fcmToken)
                .addBodyParameter("remoteSrv", String.valueOf(1))
                .addBodyParameter("osType", "android")
                .addBodyParameter("lang", locale)
                .setTag(TAG)
                .setPriority(Priority.MEDIUM)
                .build();
        // Asynchronous; this method returns before the server answers, and storedOnBackend is only
        // set in onResponse.
        request.getAsOkHttpResponse(new OkHttpResponseListener() {
            @Override
            public void onError(ANError error) {
                // Nothing is marked on failure, so the next isTokenRegistrationNeeded call again
                // returns true and registration is retried.
                Log.e(TAG, "Push token registration failed: " + error.getErrorDetail());
            }

            @Override
            public void onResponse(Response response) {
                // The OkHttp response body is not read, so it is closed at once to release the
                // connection.
                response.close();
                // Marks the token captured when the request was built, together with the proxy
                // current at response time.
                markTokenRegistered(fcmToken, context);
                Log.i(TAG, "Registered with token: " + fcmToken);
            }
        });
    }

    /**
     * Called both from a flip result and when a call ends; it stops the listener service before
     * removing the receiver.
     */
    public static void unregisterScreenFlipReceiver() {
        ScreenFlipServiceListener.stop();
        LocalBroadcastManager.getInstance(VideoEntryApp.getAppContext()).unregisterReceiver(screenFlipReceiver);
    }

    /**
     * Removes every notification this app has posted, not only call notifications.
     */
    public static void cancelAllNotifications(Context context){
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Channels exist only from Android O; on older versions the notification builders set sound,
     * vibration and priority themselves.
     */
    private static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> notChannelList = notificationManager.getNotificationChannels();
            // Every existing channel of the app is deleted first, so the three channels below are
            // the only ones left afterwards.
            for (int i = 0; notChannelList != null && i < notChannelList.size(); i++) {
                notificationManager.deleteNotificationChannel(notChannelList.get(i).getId());
            }

            // High importance with no channel sound: the audible ring comes from
            // RingtoneController.start in handleRemoteMessage, while the channel supplies the 36 s
            // vibration pattern.
            NotificationChannel audioChannel = new NotificationChannel(CHANNEL_ID_AUDIO,
                    "VideoEntry Calls",
                    NotificationManager.IMPORTANCE_HIGH);
            audioChannel.setDescription("Channel causing the phone to ring");
            audioChannel.setLightColor(Color.GRAY);
            audioChannel.enableLights(true);
            audioChannel.setSound(null, null);
            audioChannel.enableVibration(true);
            audioChannel.setVibrationPattern(ringPattern);
            NotificationChannel silentChannel = new NotificationChannel(CHANNEL_ID_SILENT,
                    "VideoEntry Silent Calls",
                    NotificationManager.IMPORTANCE_HIGH);
            silentChannel.setDescription("Channel causing the phone to ring silently");
            silentChannel.setLightColor(Color.GRAY);
            silentChannel.enableLights(true);
            silentChannel.setSound(null, null);
            silentChannel.enableVibration(false);
            // A single zero entry together with disabled vibration keeps the silent channel still.
            silentChannel.setVibrationPattern(new long[]{0});
            NotificationChannel systemChannel = new NotificationChannel(CHANNEL_ID_SYSTEM,
                    "VideoEntry Updates",
                    NotificationManager.IMPORTANCE_LOW);
            systemChannel.setDescription("Silent channel");
            systemChannel.setLightColor(Color.GRAY);
            systemChannel.enableLights(true);

            NotificationManager channelManager =
                    context.getSystemService(NotificationManager.class);
            // A failure while creating channels is only logged; notifications posted later to a
            // missing channel may not appear.
            try {
                channelManager.createNotificationChannel(audioChannel);
                channelManager.createNotificationChannel(silentChannel);
                channelManager.createNotificationChannel(systemChannel);
                Log.i(TAG, "Channels " + audioChannel.getName() + "," + silentChannel.getName() + "," + systemChannel.getName() + " successfully created!");
            } catch (Exception e) {
                Log.e(TAG, "Failed to create notification channels (VideoEntry Calls,VideoEntry Updates): error: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sent as a broadcast to NotificationDismissedReceiver when the user swipes away a ringing or
     * local-to-remote notification.
     */
    private PendingIntent buildDismissIntent() {
        Intent msgDismissedIntent = new Intent(getApplicationContext(), NotificationDismissedReceiver.class);

        return PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                msgDismissedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the full-screen ringer with the caller and the formatted payload. Request code 0 with
     * FLAG_UPDATE_CURRENT means a newer ring updates these extras in the one shared PendingIntent.
     */
    private PendingIntent buildRingIntent(String callerName, String rawData) {
        Intent notificationIntent = new Intent(this, VE_FullScreenRinger.class);
        notificationIntent.putExtra("callerName", callerName);
        notificationIntent.putExtra("rawData", rawData);

        return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs on the messaging thread and may block it for 3 s. The order matters: filter, route, id,
     * state, then either end-of-call or incoming handling, and the repository is updated before
     * any notification is shown.
     */
    void handleRemoteMessage(RemoteMessage message) {
        Log.d(TAG, "generate notification");
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = message.getData();
        if(!messageFilter.shouldAccept(sipConnected, message)) {
            // A rejected message that is not a local call is dropped at once; a local one is
            // checked once more after the delay.
            if (!XipCallHeaders.isLocalCall(message)) {
                Log.w(TAG, "Discarding remote message: " + formatMessageData(data));
                return;
            } else {
                // give the filter a second chance before discarding the message
                try {
                    Log.d(TAG, "Before sleep");
                    // Waits 3 seconds so that state the filter depends on, such as sipConnected or
                    // the repository, can change before the second check.
                    TimeUnit.SECONDS.sleep(3);
                    Log.d(TAG, "After sleep");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Sleep Exception");
                }
                if(!messageFilter.shouldAccept(sipConnected, message)){
                    Log.w(TAG, "Discarding remote message: " + formatMessageData(data));
                    return;
                }
            }
        }
        Log.d(TAG, "Notification request: " + formatMessageData(data));

        // The call type in the payload and the current connection mode together choose the route.
        final CallSource callSource = CallSource.fromValue(data.get("xip-calltype"));
        boolean inRemote = isRemoteConnection();

        if(inRemote){
            Log.d(TAG, "Position: Remote");
        }
        else{
            Log.d(TAG, "Position: Local");
        }

        IncomingRoute route;
        // LOCAL while remote becomes LOCAL, LOCAL while local becomes STANDARD, REMOTE while
        // remote becomes STANDARD, REMOTE while local becomes LOCAL_TO_REMOTE, and PARALLEL is
        // always STANDARD. Any other source value logs an error and drops the push.
        switch (callSource) {
            case LOCAL: route = inRemote ? IncomingRoute.LOCAL : IncomingRoute.STANDARD; break;
            case REMOTE: route = inRemote ? IncomingRoute.STANDARD : IncomingRoute.LOCAL_TO_REMOTE; break;
            case PARALLEL: route = IncomingRoute.STANDARD; break;
            default:
                Log.e(TAG, "Invalid xip-calltype : " + data.get("xip-calltype") + ": expected 0/1/2");
                return;
        }

        // The id ties the ringing and closed notifications of one call together: "42" becomes 42,
        // "abc" becomes its hashCode, and a missing id becomes 0, so pushes without an id share
        // one slot. The raw string, possibly null, keys the repository.
        String fcmNotificationId = data.get("fcm-notification-id");
        int notificationId;
        if (fcmNotificationId != null) {
            try {
                notificationId = Integer.parseInt(fcmNotificationId);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid fcm-notification-id : " + fcmNotificationId + " (should be numeric!)");
                notificationId = fcmNotificationId.hashCode();
            }
        } else {
            Log.e(TAG, "Missing fcm-notification-id value!");
            notificationId = 0;
        }

        // Only presence is checked here; the branch below decides from the message headers, and
        // the value is used only in the final error log.
        String xipCallState = data.get("xip-callstate");
        if (xipCallState == null) {
            Log.e(TAG, "Missing xip-callstate value! The notification is invalid and will be dropped");
            return;
        }

        // Treated as the end of a call: the ring notification is replaced by a closed-call notice
        // on the same id, and the ringtone and screen-flip listener are stopped. In the repository
        // the ended call takes the place of its incoming push, so later pushes for it are dropped.
        if (XipCallHeaders.isLocalCall(message)) {
            Log.d(TAG, "Call is terminated");
            notificationManager.cancel(notificationId);
            VideoEntryApp.getLinphoneRepository().remove(fcmNotificationId);
            VideoEntryApp.getLinphoneRepository().addEntry(fcmNotificationId, message);
            // Whether a missed call is written is up to the repository, using the entry just added
            // for this id.
            if(VideoEntryApp.getLinphoneRepository().shouldLogMissedCall(fcmNotificationId, message)) logMissedCall(data);
            // Posted under the same id, so it replaces any ringing notification for the call. The
            // caller number from the subject is shown, and an unknown close reason gets a generic
            // text.
            showClosedNotification(notificationManager, notificationId, getCallerNumber(this, data), CloseReason.fromValue(data.get("xip-closereason")));
            RingtoneController.stop();
            // Teardown order: the notice is shown first, then the ringtone, the interactor state
            // and the flip listener are reset.
            VideoEntryApp.getLinphoneInteractor().reset();
            unregisterScreenFlipReceiver();
        } else if (XipCallHeaders.isRemoteCall(message)) {
            Log.d(TAG, "IncomingCall");
            // The incoming push is stored under its id before anything is shown, so the filter
            // sees it for later pushes of the same call.
            VideoEntryApp.getLinphoneRepository().addEntry(fcmNotificationId, message);
            if (route == IncomingRoute.LOCAL_TO_REMOTE) {
                Log.d(TAG, "Message type local to remote");
                showLocalToRemoteNotification(notificationManager, notificationId, getCallerNumber(this, data), route);
            } else if (route == IncomingRoute.LOCAL) {
                Log.d(TAG, "Message type local");
            } else {
                Log.d(TAG, "Cancel notification id");
                // Clears any earlier notification with this id before the ringing one is posted.
                notificationManager.cancel(notificationId);
                // The caller number, not getCallerName, is what the ring notification and the flip
                // repost display.
                final String callerName = getCallerNumber(this, data);
                Log.d(TAG, "Launch ring notification ");
                showRingNotification(notificationManager, notificationId, callerName, route, formatMessageData(data), CHANNEL_ID_AUDIO);
                RingtoneController.start();
                // Started after the ringtone, so a flip result received later can stop it and
                // repost silently.
                new ScreenFlipStarter(this, notificationManager, notificationId, callerName, route, data).start();
            }
        } else {
            Log.e(TAG, "Invalid xip-callstate value: " + xipCallState);
        }
    }

    /**
     * The route label becomes the content title and the formatted caller text becomes the body.
     * The full-screen intent opens the ringer, and a tap opens the launcher.
     */
    void showRingNotification(NotificationManager nm, int notificationId, String callerName, IncomingRoute route, String remoteMessage, String channelId) {
        Log.d(TAG, "Launch ring notification");
        String body = route.getLabel(this);
        String title = getString(R.string.incoming_call_dialog_title, callerName);

        PendingIntent intent = buildLaunchIntent();
        PendingIntent ringIntent = buildRingIntent(callerName, remoteMessage);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setAutoCancel(true).
                setWhen(System.currentTimeMillis()).
                setSmallIcon(R.drawable.ve_ic_vc).
                setContentTitle(body).
                setContentText(title).
                setDefaults(NotificationCompat.DEFAULT_LIGHTS).
                setChannelId(channelId).
                setCategory(NotificationCompat.CATEGORY_CALL).
                setContentIntent(intent).
                setFullScreenIntent(ringIntent, true).
                setDeleteIntent(buildDismissIntent());

        // Before Android O there are no channels, so the notification carries the vibration
        // pattern and maximum priority itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(null)
                    .setVibrate(ringPattern)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        }

        nm.notify(notificationId, builder.build());
        Log.d(TAG, "Launched notification with id: " + notificationId);
    }

    /**
     * TIMEOUT and ANSWERED get texts that name the caller number; any other reason gets a generic
     * text without it.
     */
    void showClosedNotification(NotificationManager nm, int notificationId, String callerNumber, CloseReason closeReason) {
        String msgTitle = getString(R.string.closed_call);
        String msgBody;
        switch (closeReason) {
            case TIMEOUT:
                msgBody = getString(R.string.expired_call, callerNumber);
                break;
            case ANSWERED:
                msgBody = getString(R.string.answered_call, callerNumber);
                break;
            default:
                msgBody = getString(R.string.unknown_close_reason);
                break;
        }
        PendingIntent intent = buildLaunchIntent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_SYSTEM);
        builder.setAutoCancel(true).
                setWhen(System.currentTimeMillis()).
                setSmallIcon(R.drawable.ve_ic_vc).
                setContentTitle(msgTitle).
                setContentText(msgBody).
                setVibrate(new long[]{0, 500, 1000}).
                setDefaults(NotificationCompat.DEFAULT_LIGHTS).
                setChannelId(CHANNEL_ID_SYSTEM).
                setContentIntent(intent);

        // Before Android O, minimum priority stands in for the low-importance system channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_MIN);
        }

        nm.notify(notificationId, builder.build());

        Log.d(TAG, "Launched silent notification with id: " + notificationId);
    }

    /**
     * A quiet informational notice on the system channel, with no full-screen ringer, ringtone or
     * flip listener, unlike showRingNotification.
     */
    void showLocalToRemoteNotification(NotificationManager nm, int notificationId, String callerNumber, IncomingRoute route) {
        String body = route.getLabel(this);
        String title = getString(R.string.incoming_call_dialog_title, callerNumber);
        PendingIntent intent = buildLaunchIntent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_SYSTEM);
        builder.setAutoCancel(true).
                setWhen(System.currentTimeMillis()).
                setSmallIcon(R.drawable.ve_ic_vc).
                setContentTitle(body).
                setContentText(title).
                setDefaults(NotificationCompat.DEFAULT_LIGHTS).
                setChannelId(CHANNEL_ID_SYSTEM).
                setContentIntent(intent).
                setDeleteIntent(buildDismissIntent());

        nm.notify(notificationId, builder.build());

        Log.d(TAG, "Launched notification with id: " + notificationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // While the preferences screen is visible, pushes are dropped entirely: no repository
        // entry and no notification is created.
        if (LinphonePreferencesActivity.isVisible()) {
            Log.d(TAG, "Preferences UI is running, ignoring incoming FCM message");
            return;
        }
        handleRemoteMessage(remoteMessage);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The filter shares the application's repository, the same one handleRemoteMessage writes
        // entries into.
        messageFilter = new RemoteMessageAcceptance(VideoEntryApp.getLinphoneRepository());
        AndroidNetworking.enableLogging(HttpLoggingInterceptor.Level.BODY);
        Log.d(TAG, "Create VideoEntryFirebaseMessagingService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroy VideoEntryFirebaseMessagingService");
    }
}
