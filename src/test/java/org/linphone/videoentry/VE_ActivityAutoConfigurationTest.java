/*
 * Drives the auto-configuration wizard screen by screen under Robolectric, against a local JDK
 * HTTP server and an mDNS announcement that stand in for the LAN server. Each test first sets the
 * answers per path and query, then clicks through the fragments, found by their tags, and pumps
 * the main looper with waitFor until the expected screen or alert appears. The server thread
 * records every request, body and Authorization header, which the tests then compare with what the
 * wizard should have sent and stored in the default shared preferences. startServer must run
 * before anything opens the activity, because it installs the proxy properties and the Wi-Fi
 * address. stopServer tears everything down and restores those properties.
 */
package org.linphone.videoentry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppScreens;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferencesActivity;
import org.linphone.VideoEntryApp;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The wizard against a local server that plays the LAN server: an mDNS service _sip._udp on
 * 127.0.0.1 (the Wi-Fi address the activity binds to) with the TXT keys boardType and
 * verificationType, and the HTTP interface. The activity calls http://ADDRESS/ on port 80, ADDRESS
 * being the service's A record; the JVM's HTTP proxy setting hands those requests to the local
 * server on its free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppScreens.PlatformTabHost.class, AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class,
        AppScreens.PlatformTabActivity.class, AppScreens.NoSdkSandbox.class})
public class VE_ActivityAutoConfigurationTest {
    // One account with id 7, label "Flat 7" and SIP username 107. The tests expect the label in
    // the list, the id in the password-change body and the username in the saved preferences.
    private static final String ACCOUNTS = "{\"body\":[{\"id\":7,\"label\":\"Flat 7\",\"sipusername\":\"107\"}]}";
    // The default device-info answer. Its proxy, keycode, type and powerMode are the values the
    // first test expects to find saved.
    private static final String DEVICE_INFO = "{\"body\":{\"powerMode\":\"kit-local\",\"type\":\"xtsx2-wifi\","
            + "\"remoteProxy\":\"proxy.lan.test\",\"cameconnect\":true,\"keycode\":\"K42\"}}";
    // Carries the process id so that this run's service can be told apart from another run's. The
    // discovery list shows it as this name, a newline and 127.0.0.1.
    private static final String SERVER = "Door server " + ProcessHandle.current().pid();
    // System properties overwritten in startServer and restored in stopServer.
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    // A null value means the property was unset before the test, so stopServer clears it instead
    // of setting it.
    private final Map<String, String> savedProxy = new HashMap<>();
    private HttpServer server;
    private JmDNS mdns;
    /** Path and query -> status and body; a status of 0 closes the connection without an answer. */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    // Method and path-with-query of each request in arrival order. It is written on the server's
    // thread and read on the test thread.
    private final List<String> requests = new CopyOnWriteArrayList<>();
    // The body of the last request on each key. A repeated request overwrites the earlier body.
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    // Holds an empty string when the header is absent, because ConcurrentHashMap rejects null
    // values.
    private final Map<String, String> authorizations = new ConcurrentHashMap<>();
    private ActivityController<VE_ActivityAutoConfiguration> controller;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is then handed to the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw query is part of the key, so "/account?flatId=12" and "/account?flatId=0042"
            // can get different answers.
            String key = exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
            requests.add(exchange.getRequestMethod() + " " + key);
            // The body is drained before any answer is sent, and it is kept even for GET requests,
            // where it is empty.
            bodies.put(key, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            authorizations.put(key, auth != null ? auth : "");
            // Any path the test did not configure gets a 404 with an empty JSON object.
            Object[] answer = answers.getOrDefault(key, new Object[] {404, "{}"});
            // Closing without a status line makes the client see a failed connection, not an HTTP
            // error. The communication-alert tests rely on this.
            if ((int) answer[0] == 0) {
                exchange.close();
                return;
            }
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is the exact byte count, so the client reads a fixed-length body.
            exchange.sendResponseHeaders((int) answer[0], out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The old values are saved before being overwritten, so that stopServer can put them back.
        for (String key : PROXY) {
            savedProxy.put(key, System.getProperty(key));
        }
        // Plain-HTTP requests for the announced address go through this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty list of proxy exceptions makes even loopback hosts go through the proxy, which
        // are otherwise excluded by default.
        System.setProperty("http.nonProxyHosts", "");
        // Defaults that every wizard run reaches. Tests override them by putting other answers
        // before they open the activity.
        answers.put("/session/end", new Object[] {200, "{}"});
        answers.put("/device/info", new Object[] {200, DEVICE_INFO});

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setSSID("Home");
        Context context = ApplicationProvider.getApplicationContext();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void stopServer() throws IOException {
        // The controller is null if the test failed before open. Destroying the activity ends its
        // session and its discovery before the server goes away.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Other screens and the SIP core are shut down so that the next test starts from no open
        // screens and a fresh core.
        AppScreens.closeAll();
        VideoEntryApp.getLinphoneInteractor().shutdown();
        if (mdns != null) {
            mdns.close();
        }
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
        for (String key : PROXY) {
            if (savedProxy.get(key) == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, savedProxy.get(key));
            }
        }
    }

    /**
     * The LAN server announces itself with the given board type. Multicast on loopback reaches every
     * process of the machine, so the names are this run's own: another run's server, announced
     * under the same name with another board type, would answer for ours.
     */
    private void announce(String boardType) throws IOException {
        mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "lanserver" + ProcessHandle.current().pid());
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("boardType", boardType);
        txt.put("verificationType", "0");
        // The service is registered on port 5060 with weight and priority 0, and the TXT map is
        // kept in insertion order.
        mdns.registerService(ServiceInfo.create("_sip._udp.local.", SERVER, 5060, 0, 0, txt));
    }

    private VE_ActivityAutoConfiguration open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its start fragment is
        // showing. The controller is kept for teardown.
        controller = Robolectric.buildActivity(VE_ActivityAutoConfiguration.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper (where Volley delivers) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds. Each round drains the main looper so that queued HTTP
        // responses are delivered there, then sleeps 20 ms to let the server and mDNS threads run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reaching the deadline fails the test with the name of what never happened.
        throw new AssertionError("timed out waiting for " + what);
    }

    private static View screen(VE_ActivityAutoConfiguration activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is present but not resumed counts as gone. The waitFor conditions use
        // this null to tell that a screen has been left.
        return fragment != null && fragment.isResumed() ? fragment.getView() : null;
    }

    private void click(VE_ActivityAutoConfiguration activity, String tag, int id) {
        // Requires the screen with this tag to be the resumed one, since screen returns null
        // otherwise.
        screen(activity, tag).findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    private void type(VE_ActivityAutoConfiguration activity, String tag, int id, String text) {
        ((EditText) screen(activity, tag).findViewById(id)).setText(text);
    }

    private String waitForAlert(AlertDialog before) throws InterruptedException {
        // Comparing with the dialog shown before the action keeps an earlier, still-showing alert
        // from being taken for the new one.
        waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void answerAlert(int button) {
        // The button is one of the DialogInterface.BUTTON_ constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(VE_ActivityAutoConfiguration activity, int id) {
        return activity.getString(id);
    }

    private String pref(int key) {
        // A missing preference reads as null, so assertEquals fails on it instead of matching a
        // default.
        return prefs.getString(ApplicationProvider.getApplicationContext().getString(key), null);
    }

    /** From the start screen (opened as the app does) through discovery until the session is open. */
    private VE_ActivityAutoConfiguration discoverAndContinue(String boardType) throws Exception {
        // Builds the intent with openmode 550, the same extra the launcher puts on it.
        return discoverAndContinue(boardType, new Intent(ApplicationProvider.getApplicationContext(),
                VE_ActivityAutoConfiguration.class).putExtra("openmode", 550));
    }

    private VE_ActivityAutoConfiguration discoverAndContinue(String boardType, Intent intent) throws Exception {
        announce(boardType);
        VE_ActivityAutoConfiguration activity = open(intent);
        assertNotNull(screen(activity, "startFragment"));
        click(activity, "startFragment", R.id.startWizardBtn);
        DiscoveryFragment discovery = (DiscoveryFragment) activity.getSupportFragmentManager().findFragmentByTag("discoveryFragment");
        // The form of a list entry: service name, newline, resolved address.
        String listed = SERVER + "\n127.0.0.1";
        waitFor("the server to be resolved", () -> discovery.foundNames.contains(listed));
        // Advances the looper clock by four seconds, so that delayed work posted by discovery runs
        // before the list is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        ListView list = screen(activity, "discoveryFragment").findViewById(R.id.list);
        // other runs on this machine may be listed too
        int ours = 0;
        // Linear search for this run's entry, since other runs' services may share the list.
        while (ours < list.getAdapter().getCount() && !listed.equals(list.getAdapter().getItem(ours))) {
            ours++;
        }
        assertTrue(ours < list.getAdapter().getCount());
        // Selects the entry by its position, and the position doubles as the row id.
        list.performItemClick(null, ours, ours);
        shadowOf(getMainLooper()).idle();
        click(activity, "discoveryFragment", R.id.discoverySelectContinueBtn);
        // The session counts as open once the discovery screen is no longer the resumed one.
        waitFor("the session", () -> screen(activity, "discoveryFragment") == null);
        return activity;
    }

    private void pickAccountAndGivePassword(VE_ActivityAutoConfiguration activity) throws Exception {
        waitFor("the account list", () -> screen(activity, "accountFragment") != null);
        ListView accounts = screen(activity, "accountFragment").findViewById(R.id.account_list);
        // The list shows the label from the accounts answer.
        assertEquals("Flat 7", accounts.getAdapter().getItem(0));
        accounts.performItemClick(null, 0, 0);
        click(activity, "accountFragment", R.id.accountSelectContinueBtn);
        assertNotNull(screen(activity, "verifyFragment"));
        type(activity, "verifyFragment", R.id.verifyPasswordEdit, "secret");
    }

    /**
     * A first start: with no account configured the launcher offers the wizard, which goes through
     * the code check to the end screen; the account then registers and the main screen follows.
     */
    @Test
    public void firstStartConfiguresTheAccountThroughTheCodeCheckAndOpensTheMainScreen() throws Exception {
        // The session answer carries device code 1234, which is typed on the check screen below.
        answers.put("/session/start", new Object[] {200, "{\"body\":{\"sessionId\":\"S1\",\"deviceCode\":\"1234\"}}"});
        answers.put("/account?flatId=000000000", new Object[] {200, ACCOUNTS});
        Application app = ApplicationProvider.getApplicationContext();
        PackageManager pm = app.getPackageManager();
        // Grants every permission the manifest requests, so that no permission prompt comes
        // between the launcher and the wizard.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The disclaimer request is turned off so that the launcher goes straight to offering the
        // wizard.
        prefs.edit().putBoolean(app.getString(R.string.pref_disclaimer_request), false).commit();
        // A connected Wi-Fi network, as the launcher and the account registration see it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        Activity launcher = AppScreens.launch(pm.getLaunchIntentForPackage(app.getPackageName()));
        ShadowActivity.IntentForResult offered = shadowOf(launcher).getNextStartedActivityForResult();
        // The wizard is expected to be started for a result, with request code 300.
        assertEquals(300, offered.requestCode);

        // Board type "00" takes the code-check path, and the launcher's own intent is used instead
        // of a hand-built one.
        VE_ActivityAutoConfiguration activity = discoverAndContinue("00", offered.intent);
        View check = screen(activity, "checkFragment");
        assertEquals(View.VISIBLE, check.findViewById(R.id.checkCodeMain).getVisibility());
        type(activity, "checkFragment", R.id.checkCodeEdit, "1234");
        click(activity, "checkFragment", R.id.checkCodeContinueBtn);
        pickAccountAndGivePassword(activity);
        // The session id from /session/start is sent as a bearer token.
        assertEquals("Bearer S1", authorizations.get("/account?flatId=000000000"));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(activity, "verifyFragment", R.id.verifyPasswordContinueBtn);
        // the plant offers the remote service and allows it: the user is asked
        assertEquals(text(activity, R.string.account_remote_alert_txt), waitForAlert(before));
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        click(activity, "endFragment", R.id.endCloseBtn);
        waitFor("the end of the session", activity::isFinishing);
        // 555 is the result the test expects when the wizard ends after the end screen, unlike the
        // 556 of the no-answer path.
        assertEquals(555, shadowOf(activity).getResultCode());
        // The exact request sequence. No /account/password request is made, because the password
        // switch stays off.
        assertEquals(List.of("GET /session/start", "GET /account?flatId=000000000", "GET /device/info", "GET /session/end"), requests);

        assertEquals("107", pref(R.string.pref_username_key));
        assertEquals("secret", pref(R.string.pref_passwd_key));
        // The domain saved is the address of the service's A record.
        assertEquals("127.0.0.1", pref(R.string.pref_domain_key));
        assertEquals("proxy.lan.test", pref(R.string.pref_proxy_key));
        assertEquals("K42", pref(R.string.pref_keycode_key));
        assertEquals("xtsx2-wifi", pref(R.string.pref_plant_type));
        assertEquals("kit-local", pref(R.string.pref_plant_mode));
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_enable_came_connect_key), false));

        // Hands the wizard's result back to the launcher, which then starts the main screen.
        shadowOf(launcher).receiveResult(offered.intent, shadowOf(activity).getResultCode(), null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent main = AppScreens.nextStarted();
        assertEquals(LinphoneActivity.class.getName(), main.getComponent().getClassName());
        ProxyConfig account = LinphoneManager.getCore().getDefaultProxyConfig();
        // The identity is built from the saved username and domain.
        assertEquals("sip:107@127.0.0.1", account.getIdentityAddress().asStringUriOnly());
        // the remote service is on, and the phone is on the Wi-Fi the wizard ran on: home, so local
        assertEquals("sip:127.0.0.1", account.getServerAddr());
        // Registration succeeds against the local address on port 5060 announced above.
        assertEquals(RegistrationState.Ok, account.getState());
    }

    /** "Manual setup" on the start screen: the main screen follows, and its dashboard opens the settings. */
    @Test
    public void manualSetupEndsInTheSettingsOverTheDashboard() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        PackageManager pm = app.getPackageManager();
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        prefs.edit().putBoolean(app.getString(R.string.pref_disclaimer_request), false).commit();
        Activity launcher = AppScreens.launch(pm.getLaunchIntentForPackage(app.getPackageName()));
        ShadowActivity.IntentForResult offered = shadowOf(launcher).getNextStartedActivityForResult();
        VE_ActivityAutoConfiguration activity = open(offered.intent);
        // The manual button finishes the wizard at once, with no session and no request.
        click(activity, "startFragment", R.id.startManualBtn);
        assertTrue(activity.isFinishing());

        shadowOf(launcher).receiveResult(offered.intent, shadowOf(activity).getResultCode(), null);
        // The result is delivered first, then the started main screen is launched. Its dashboard
        // is expected to start the settings next.
        AppScreens.idle();
        AppScreens.launch(AppScreens.nextStarted());
        assertEquals(LinphonePreferencesActivity.class.getName(), AppScreens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsItsAlertAndAsksNoAccounts() throws Exception {
        // The typed code 4321 differs from the device code 1234, so the check fails on the client
        // side.
        answers.put("/session/start", new Object[] {200, "{\"body\":{\"sessionId\":\"S2\",\"deviceCode\":\"1234\"}}"});
        VE_ActivityAutoConfiguration activity = discoverAndContinue("00");
        type(activity, "checkFragment", R.id.checkCodeEdit, "4321");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(activity, "checkFragment", R.id.checkCodeContinueBtn);

        assertEquals(text(activity, R.string.alert_wrong_code), waitForAlert(before));
        // The code field is cleared for a new try.
        assertEquals("", ((EditText) screen(activity, "checkFragment").findViewById(R.id.checkCodeEdit)).getText().toString());
        // Only the session was opened, and no account list was asked for.
        assertEquals(List.of("GET /session/start"), requests);
    }

    @Test
    public void noCheckBoardGetsTheAccountsAtOnce() throws Exception {
        // With board type "01" there is no device code, and the test expects the account list to
        // be fetched right after the session opens.
        answers.put("/session/start", new Object[] {200, "{\"body\":{\"sessionId\":\"S3\"}}"});
        answers.put("/account?flatId=000000000", new Object[] {200, ACCOUNTS});
        VE_ActivityAutoConfiguration activity = discoverAndContinue("01");

        waitFor("the account list", () -> screen(activity, "accountFragment") != null);
        assertEquals(List.of("GET /session/start", "GET /account?flatId=000000000"), requests);
        assertEquals("Bearer S3", authorizations.get("/account?flatId=000000000"));
    }

    @Test
    public void keyBoardAsksTheFlatIdAgainAfterAWrongOne() throws Exception {
        // Board type "02" with an empty device code. The key check is shown instead of the code
        // check.
        answers.put("/session/start", new Object[] {200, "{\"body\":{\"sessionId\":\"S4\",\"deviceCode\":\"\"}}"});
        answers.put("/account?flatId=0042", new Object[] {200, ACCOUNTS});
        VE_ActivityAutoConfiguration activity = discoverAndContinue("02");
        assertEquals(View.VISIBLE, screen(activity, "checkFragment").findViewById(R.id.checkKeyMain).getVisibility());
        click(activity, "checkFragment", R.id.checkKeyContinueBtn);

        // Flat id "12" has no configured answer, so it gets the default 404, which the test
        // expects to raise the wrong-flat alert.
        type(activity, "flatFragment", R.id.accountFlatEdit, "12");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(activity, "flatFragment", R.id.accountFlatContinueBtn);
        assertEquals(text(activity, R.string.alert_wrong_flat), waitForAlert(before));
        answerAlert(DialogInterface.BUTTON_POSITIVE);

        type(activity, "flatFragment", R.id.accountFlatEdit, "0042");
        click(activity, "flatFragment", R.id.accountFlatContinueBtn);
        waitFor("the account list", () -> screen(activity, "accountFragment") != null);
        // Both flat ids reached the server, each as its own query.
        assertEquals(List.of("GET /session/start", "GET /account?flatId=12", "GET /account?flatId=0042"), requests);
    }

    @Test
    public void passwordChangeRetriesAfterAWrongPasswordAndForcesRemoteOnABusWifiPlant() throws Exception {
        answers.put("/session/start", new Object[] {200, "{\"body\":{\"sessionId\":\"S5\"}}"});
        answers.put("/account?flatId=000000000", new Object[] {200, ACCOUNTS});
        // Starts at 403, so the first password change is refused. The answer is switched to 200
        // after the first alert.
        answers.put("/account/password", new Object[] {403, "{}"});
        // A bus plant of type plxx2-wifi, which the end-of-test comment says forces remote on
        // without asking.
        answers.put("/device/info", new Object[] {200, "{\"body\":{\"powerMode\":\"bus\",\"type\":\"plxx2-wifi\","
                + "\"remoteProxy\":\"proxy.lan.test\",\"cameconnect\":true,\"keycode\":\"K42\"}}"});
        VE_ActivityAutoConfiguration activity = discoverAndContinue("01");
        // After the wrong-password alert the test expects to go through the account list again, so
        // each attempt picks the account and types the old password anew.
        for (int attempt = 0; attempt < 2; attempt++) {
            pickAccountAndGivePassword(activity);
            View verify = screen(activity, "verifyFragment");
            ((CompoundButton) verify.findViewById(R.id.verifyPasswordSwitch)).setChecked(true);
            type(activity, "verifyFragment", R.id.verifyNewPasswordEdit, "fresh");
            type(activity, "verifyFragment", R.id.verifyRepeatPasswordEdit, "fresh");
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            click(activity, "verifyFragment", R.id.verifyPasswordContinueBtn);
            if (attempt == 0) {
                assertEquals(text(activity, R.string.alert_wrong_password), waitForAlert(before));
                answerAlert(DialogInterface.BUTTON_POSITIVE);
                answers.put("/account/password", new Object[] {200, "{}"});
            }
        }
        // bodies holds the last request on the key, which is the second, successful attempt.
        JSONObject sent = new JSONObject(bodies.get("/account/password"));
        assertEquals("secret", sent.getString("oldPassword"));
        assertEquals("fresh", sent.getString("newPassword"));
        // The account id comes from the accounts answer, not from the SIP username.
        assertEquals(7, sent.getInt("accountId"));

        // no question on a bus plant of type PLXX2WIFI: remote is forced on
        waitFor("the end screen", () -> screen(activity, "endFragment") != null);
        // The new password replaces the old one in the saved settings.
        assertEquals("fresh", pref(R.string.pref_passwd_key));
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_enable_came_connect_key), false));
    }

    /** One server found is chosen at once; continue shows it for confirmation while the session opens. */
    @Test
    public void theOnlyServerFoundIsChosenAndShownOnContinue() throws Exception {
        announce("00");
        VE_ActivityAutoConfiguration activity = open(new Intent(ApplicationProvider.getApplicationContext(),
                VE_ActivityAutoConfiguration.class).putExtra("openmode", 550));
        click(activity, "startFragment", R.id.startWizardBtn);
        DiscoveryFragment discovery = (DiscoveryFragment) activity.getSupportFragmentManager().findFragmentByTag("discoveryFragment");
        waitFor("the server to be resolved", () -> discovery.foundNames.contains(SERVER + "\n127.0.0.1"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        View screen = screen(activity, "discoveryFragment");
        // Expects this run's server to be the only entry, and the entry to be selected already,
        // since continue is enabled without any click.
        assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(screen.findViewById(R.id.discoverySelectContinueBtn).isEnabled());
        screen.findViewById(R.id.discoverySelectContinueBtn).performClick();
        // The confirmation view is visible right after continue, while the session is still
        // opening.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.discoveryConfirm).getVisibility());
    }

    /** A request the server drops without an answer: the user is told, and the wizard ends. */
    private void assertNoAnswerEndsTheWizard(VE_ActivityAutoConfiguration activity, AlertDialog before) throws Exception {
        // A dropped connection raises the communication alert, whichever step made the request.
        assertEquals(text(activity, R.string.alert_com_error), waitForAlert(before));
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor("the end of the session", activity::isFinishing);
        // Ending after a communication error gives 556, not the 555 of the normal end.
        assertEquals(556, shadowOf(activity).getResultCode());
    }

    @Test
    public void anAccountListWithoutAnswerShowsTheCommunicationAlert() throws Exception {
        answers.put("/session/start", new Object[] {200, "{\"body\":{\"sessionId\":\"S6\"}}"});
        // Status 0 makes the server close the connection on the account request without any
        // answer.
        answers.put("/account?flatId=000000000", new Object[] {0, ""});
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertNoAnswerEndsTheWizard(discoverAndContinue("01"), before);
    }

    /** The session's end gets no answer either: the wizard ends all the same. */
    @Test
    public void aFlatIdWithoutAnswerShowsTheCommunicationAlert() throws Exception {
        answers.put("/session/start", new Object[] {200, "{\"body\":{\"sessionId\":\"S7\",\"deviceCode\":\"\"}}"});
        answers.put("/account?flatId=12", new Object[] {0, ""});
        // /session/end is dropped too, and the wizard must still finish with 556.
        answers.put("/session/end", new Object[] {0, ""});
        VE_ActivityAutoConfiguration activity = discoverAndContinue("02");
        click(activity, "checkFragment", R.id.checkKeyContinueBtn);
        type(activity, "flatFragment", R.id.accountFlatEdit, "12");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(activity, "flatFragment", R.id.accountFlatContinueBtn);
        assertNoAnswerEndsTheWizard(activity, before);
    }

    @Test
    public void aPasswordChangeWithoutAnswerShowsTheCommunicationAlert() throws Exception {
        answers.put("/session/start", new Object[] {200, "{\"body\":{\"sessionId\":\"S8\"}}"});
        answers.put("/account?flatId=000000000", new Object[] {200, ACCOUNTS});
        // The password change is the request left without an answer. The session and the account
        // list both succeed first.
        answers.put("/account/password", new Object[] {0, ""});
        VE_ActivityAutoConfiguration activity = discoverAndContinue("01");
        pickAccountAndGivePassword(activity);
        ((CompoundButton) screen(activity, "verifyFragment").findViewById(R.id.verifyPasswordSwitch)).setChecked(true);
        type(activity, "verifyFragment", R.id.verifyNewPasswordEdit, "fresh");
        type(activity, "verifyFragment", R.id.verifyRepeatPasswordEdit, "fresh");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(activity, "verifyFragment", R.id.verifyPasswordContinueBtn);
        assertNoAnswerEndsTheWizard(activity, before);
    }
}
