/*
 * Walks PlxConfigActivity's wizard against an in-process HttpServer that plays the door unit.
 * setUp starts the server on a free port and points pref_plx_device_url at it. It also installs a
 * ProxySelector and clears the static deviceConfiguration. tearDown destroys the activity, puts
 * back the system's ProxySelector and stops the server. The server records every request in
 * requests as "METHOD host/path auth body", and tests poll them in order. waitFor alternates real
 * sleeps with main-looper idling, because HTTP results arrive on other threads and are posted to
 * the main thread.
 */
package org.linphone.plx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.came.videoentry.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.VideoEntryApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The wizard as a user walks it, against a local server playing the door unit. The unit's own
 * address comes from the pref_plx_device_url setting. On the home LAN the unit answers on port 80
 * of the address that NSD resolves (127.0.0.1 here); the system's route to that port is played by a
 * ProxySelector that leads it to the server's free port.
 */
@RunWith(RobolectricTestRunner.class)
public class PlxConfigActivityTest {
    /**
     * The sessionId becomes the bearer token s-42 of later requests, and 4711 is the code the code
     * step accepts. The wifiList gives the SSIDs in list order, with wifiId 9 belonging to Garage.
     */
    private static final String CONFIG = "{\"body\":{\"sessionId\":\"s-42\",\"buildingMode\":true,"
            + "\"wifiList\":[{\"wifiId\":7,\"wifiSsid\":\"Home\",\"wifiStrength\":-50},"
            + "{\"wifiId\":9,\"wifiSsid\":\"Garage\",\"wifiStrength\":-70}],"
            + "\"deviceCode\":\"4711\",\"sn\":\"1\",\"keycode\":\"k\",\"fwversion\":\"1.0\",\"model\":\"m\"}}";

    private HttpServer server;
    /**
     * Per-test overrides for the startdeviceconf answer; every other path gets 200 and "{}".
     */
    private int configStatus = 200;
    private String configBody = CONFIG;
    private ProxySelector systemProxies;
    /**
     * A blocking queue, because the handler runs on the server's thread while the test polls with
     * a timeout.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private ActivityController<PlxConfigActivity> controller;
    private PlxConfigActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // A missing header is written as "null", and an empty body leaves a trailing space, as
            // in the first expected GET.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path
                    + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            // The path is compared exactly, so any other path gets 200.
            int status = path.equals("/session/startdeviceconf") ? configStatus : 200;
            byte[] out = (path.equals("/session/startdeviceconf") ? configBody : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        InetSocketAddress device = server.getAddress();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_plx_device_url", "http://127.0.0.1:" + device.getPort() + "/").commit();

        systemProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean unitOnLan = "127.0.0.1".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 80);
                return List.of(unitOnLan ? new Proxy(Proxy.Type.HTTP, device) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Cleared so a configuration from an earlier test is never reused.
        PlxConfigActivity.deviceConfiguration = null;
    }

    @After
    public void tearDown() {
        // null when a test failed before building the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }

    private PlxFragment current() {
        return (PlxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private <T extends View> T view(int id) {
        return current().requireView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the main-thread tasks the click posted, such as a fragment change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, where the OkHttp callbacks post their results, until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms sleep and 20 ms looper time, about 10 s in all, before
        // failing.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        fail("timed out");
    }

    private void assertStep(PlxWizardStep step) {
        assertEquals(step, current().getCurrentStep());
    }

    /** Back from the system Wi-Fi settings that the step opened. */
    private void openWifiSettingsAndReturn() {
        click(R.id.btnOpenWifiSettings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Pause and resume stand for coming back from the settings; the step reacts when it is
        // resumed.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Welcome, both connect steps and the Wi-Fi start step, up to the code step, which fetches the configuration. */
    private void walkToCodeStep() {
        controller = Robolectric.buildActivity(PlxConfigActivity.class).setup();
        activity = controller.get();
        assertStep(PlxWizardStep.RETURN_WELCOME);
        assertEquals(activity.getString(R.string.title_welcome), ((TextView) view(R.id.title)).getText().toString());
        click(R.id.continue_wizard);
        assertStep(PlxWizardStep.RETURN_PLX_CONNECT_1);
        click(R.id.continue_wizard);
        assertStep(PlxWizardStep.RETURN_PLX_CONNECT_2);
        click(R.id.continue_wizard);
        assertStep(PlxWizardStep.RETURN_PLX_WIFI_START);
        openWifiSettingsAndReturn();
    }

    private void typeCode(String code) {
        ((EditText) view(R.id.checkCodeEdit)).setText(code);
        click(R.id.btnContinue);
    }

    @Test
    public void wizardConnectsTheUnitToTheChosenNetworkAndOpensTheAccountSettings() throws Exception {
        walkToCodeStep();
        assertStep(PlxWizardStep.RETURN_PLX_WIFI_CODE);
        // The configuration fetch carries no Authorization and no body.
        assertEquals("GET 127.0.0.1:" + server.getAddress().getPort() + "/session/startdeviceconf null ",
                requests.poll(10, TimeUnit.SECONDS));
        waitFor(() -> view(R.id.activityIndicator).getVisibility() != View.VISIBLE);

        typeCode("1234");
        // A wrong code only shows the toast and leaves the step unchanged.
        assertEquals(activity.getString(R.string.invalid_plx_code), ShadowToast.getTextOfLatestToast());
        assertStep(PlxWizardStep.RETURN_PLX_WIFI_CODE);
        // the fetch's thread stores the code just after it hides the progress indicator
        waitFor(() -> {
            // Typed again on every round until the stored code lets the step advance.
            typeCode("4711");
            return current().getCurrentStep() == PlxWizardStep.RETURN_PLX_WIFI_SSID;
        });
        // buildingMode in the fetched configuration is true.
        assertTrue(VideoEntryApp.getInstance().isBuildingMode());

        RecyclerView list = view(R.id.ssid_recycler);
        // The list's rows exist only after layout, so the test waits for both.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Home", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Garage", ((TextView) list.getChildAt(1)).getText().toString());
        // Choosing the second row, Garage, is why the POST below carries wifiId 9.
        list.getChildAt(1).performClick();
        click(R.id.btnContinue);

        assertStep(PlxWizardStep.RETURN_PLX_WIFI_PWD);
        ((EditText) view(R.id.password)).setText("secret");
        click(R.id.btnContinue);
        // The password goes to the unit with the chosen wifiId, authorized with the session token.
        assertEquals("POST 127.0.0.1:" + server.getAddress().getPort() + "/wifi Bearer s-42 {\"wifiId\":9,\"wifiPwd\":\"secret\"}",
                requests.poll(10, TimeUnit.SECONDS));
        waitFor(() -> current().getCurrentStep() == PlxWizardStep.RETURN_PLX_WIFI_DONE);

        openWifiSettingsAndReturn();
        assertStep(PlxWizardStep.RETURN_DEV_WIFI_DONE);
        // the system's part: the unit announces itself on the home LAN and resolves to 127.0.0.1
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        NsdServiceInfo unit = new NsdServiceInfo();
        unit.setServiceName("PLX WiFi 0815");
        unit.setServiceType("_sip._udp.");
        // Reports the unit to every listener registered for the _sip._udp. type.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_sip._udp.")) {
            listener.onServiceFound(unit);
        }
        // Five seconds of fake time let the step start resolving the found unit; exactly one
        // resolve must then be pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<NsdManager.ResolveListener> resolving = shadowOf(nsd).getResolveListeners(unit);
        assertEquals(1, resolving.size());
        unit.setHost(InetAddress.getByName("127.0.0.1"));
        resolving.get(0).onServiceResolved(unit);

        // This request went through the proxy route, so the Host header has no port.
        assertEquals("GET 127.0.0.1/session/enddeviceconf Bearer s-42 ", requests.poll(10, TimeUnit.SECONDS));
        waitFor(() -> view(R.id.btnConfigureAccount).isEnabled());
        assertEquals(activity.getString(R.string.desc_checkmark), ((TextView) view(R.id.description)).getText().toString());

        click(R.id.btnConfigureAccount);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals("org.linphone.LinphonePreferencesActivity", settings.getComponent().getClassName());
        // The extra must hold exactly 1638; 0 is what getIntExtra returns when the extra is
        // missing.
        assertEquals(1638, settings.getIntExtra("PlxWizardConfig", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorShowsTheErrorStep() throws Exception {
        configStatus = 500;
        walkToCodeStep();

        waitFor(() -> current() instanceof PlxConnectionErrorFragment);
        assertEquals(activity.getString(R.string.connection_error),
                ((TextView) view(R.id.error_description)).getText().toString());
        click(R.id.error_btn_ok);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aConfigurationThatIsNoJsonShowsTheErrorStep() throws Exception {
        configBody = "<html>Busy</html>";
        walkToCodeStep();

        waitFor(() -> current() instanceof PlxConnectionErrorFragment);
    }

    /**
     * The system drops a listener before it reports that the listener could not start or stop. The
     * completion step shown again (back from another app) searches anew, up to its warning.
     */
    @Test
    public void completionStepOutlivesDiscoveryFailuresAndSearchesAgainWhenShownAgain() {
        // The completion step is put in directly, with FragmentInfo naming the step, without
        // walking the wizard.
        controller = Robolectric.buildActivity(PlxConfigActivity.class).setup();
        activity = controller.get();
        Bundle args = new Bundle();
        args.putString("FragmentInfo", PlxWizardStep.RETURN_DEV_WIFI_DONE.getFragmentName());
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PlxDiscoveryFragment.class, args).commitNow();
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        NsdManager.DiscoveryListener first = shadowOf(nsd).getDiscoveryListeners("_sip._udp.").get(0);
        // The listener is dropped first and its start failure reported after, in the order the
        // javadoc describes; the fragment must survive both.
        nsd.stopServiceDiscovery(first);
        first.onStartDiscoveryFailed("_sip._udp.", NsdManager.FAILURE_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Shown again after a restart, the step must search anew, so the indicator is visible and
        // a new listener is registered.
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, view(R.id.activityIndicator).getVisibility());
        NsdManager.DiscoveryListener again = shadowOf(nsd).getDiscoveryListeners("_sip._udp.").get(0);
        // Eleven seconds of fake time take the search to its warning, with the account button
        // enabled and no listener left searching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(activity.getString(R.string.desc_plx_wifi_done_with_warning), ((TextView) view(R.id.description)).getText().toString());
        assertTrue(view(R.id.btnConfigureAccount).isEnabled());
        List<NsdManager.DiscoveryListener> searching = shadowOf(nsd).getDiscoveryListeners("_sip._udp.");
        assertTrue(searching == null || searching.isEmpty());
        // A late stop failure for a listener already dropped must not break the step.
        again.onStopDiscoveryFailed("_sip._udp.", NsdManager.FAILURE_INTERNAL_ERROR);
    }
}
