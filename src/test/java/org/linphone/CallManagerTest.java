package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.notification2.RegistrationNotification;
import org.linphone.videoentry.legacy.CallEventListener;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

    @Test
    public void theEngineRunsTheConfiguredAccountAndItsCallEventsReachTheListener() {
        Application app = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_username_key), "001000000001")
                .putString(app.getString(R.string.pref_passwd_key), "secret")
                .putString(app.getString(R.string.pref_domain_key), "intercom.local").commit();
        List<String> events = new ArrayList<>();
        CallEventListener listener = new CallEventListener() {
            @Override
            public void notifyCallState(Call call, Call.State state, String message) {
                events.add(state.name());
            }

            @Override
            public void notifyMessage(String message) {
                events.add(message);
            }

            @Override
            public void onCallStarted() {
                events.add("started");
            }

            @Override
            public void onCallEnded() {
                events.add("ended");
            }
        };
        CallManager manager = new CallManager(() -> listener, VideoEntryApp::getAppContext, new RegistrationNotification());

        manager.initialize(app);
        Core core = LinphoneManager.getCore();
        ProxyConfig account = core.getDefaultProxyConfig();
        assertEquals("sip:001000000001@intercom.local", account.getIdentityAddress().asStringUriOnly());
        AuthInfo credentials = core.getAuthInfoList()[0];
        assertEquals("001000000001", credentials.getUsername());
        assertEquals("secret", credentials.getPassword());
        assertEquals(RegistrationState.Ok, account.getState());

        // the engine is iterated on the main thread: its events arrive without anyone else driving it
        Call call = core.receiveCall("sip:000000000201@intercom.local");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        call.remoteTerminate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("started", "IncomingReceived", "End", "Released", "ended"), events);

        manager.shutdown();
        assertFalse(core.isRunning());
        assertNull(LinphoneManager.getCore());
    }
}
