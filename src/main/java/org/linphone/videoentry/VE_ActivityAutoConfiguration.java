/*
 * Runs a step-by-step wizard that finds a SIP device on the local Wi-Fi network over mDNS, opens
 * an HTTP session with it, lets the user pick and verify an account, and writes the result into
 * the Linphone configuration. Discovery runs on its own thread through JmDNS and fills a
 * synchronized list that the discovery fragment indexes into. Every later step is a Volley
 * request: its success callback swaps in the next fragment, and its error callback turns the HTTP
 * status into an alert. The session id returned by the device is stored once in the shared headers
 * map as a bearer token, and every request copies that map when it is sent. Every way out that has
 * an open session goes through the session end request, whose callbacks set the activity result
 * and finish.
 */
package org.linphone.videoentry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.came.videoentry.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.core.RegistrationState;

public class VE_ActivityAutoConfiguration extends AppCompatActivity implements
        StartFragment.StartListener,
        DiscoveryFragment.DiscoveryListener,
        CheckCodeFragment.CheckCodeListener,
        AccountFragment.AccountListener,
        VerifyPasswordFragment.VerifyListener,
        EndFragment.EndListener {

    protected String serviceType = "_sip._udp.";
    /**
     * Holds the DNS-SD type without the domain. Discovery appends "local." to it, giving
     * "_sip._udp.local.". That is the same literal that onRefresh, onResultsCount and onStop pass
     * when removing the listener, so the two must stay equal.
     */
    private String baseServiceType = "_sip._udp.";

    private String tag = getClass().getSimpleName();
    /**
     * Set by startServiceDiscovery on the discovery thread and nulled by onStop. While it is null,
     * onResultsCount skips the removal.
     */
    private javax.jmdns.ServiceListener discoveryListener = null;
    /**
     * Set in onDeviceSelected to the first host address of the chosen service.
     */
    public String resolvedAddress;
    /**
     * Device handed back by the discovery fragment on continue. Its address builds every URL, and
     * its board type decides whether the account list is fetched right after the session starts.
     */
    protected DiscoveredDevice connectedDevice;
    /**
     * Account being configured, created in onAccountSelected or, when none was chosen, with id 0
     * in onPasswordSubmit. Device info later fills its types and remote settings.
     */
    protected WizardAccount account;
    // filled on the discovery thread, read and cleared on the UI thread
    private List<ServiceInfo> discoveredServices = Collections.synchronizedList(new ArrayList<>());
    private StartFragment  startFragment = null;
    /**
     * Kept so the discovery thread can push entries to it and onDeviceSelected can return the
     * chosen device. A new one is made on every onWizard.
     */
    private DiscoveryFragment discoveryFragment = null;
    /**
     * Created in onCreate; every HTTP step of the wizard goes through this one queue.
     */
    private com.android.volley.RequestQueue requestQueue = null;
    /**
     * True only when the activity opened in mode 551. It decides whether failure exits finish the
     * activity with result 556 or return to the start screen.
     */
    private  boolean openedForResult = false;
    /**
     * Set only by onEndClose. The session end callbacks read it to pick result 555 over 556, then
     * clear it.
     */
    private  boolean resultSuccess = false;
    private  boolean pendingExit = false;
    private boolean remoteAllowed = false;
    /**
     * Empty until onSessionStarted parses it. A non-empty value means a session is open, which
     * makes back, cancel and exit paths send the session end request first, and makes onDestroy
     * send it too.
     */
    private String sessionId = "";
    /**
     * Only filled when the board type is not 1; it is passed to the code check fragment.
     */
    private String deviceCode = "";
    private String deviceInfo = "";
    /**
     * Raw response body of the last account request, passed unchanged to the account list
     * fragment.
     */
    private String accountList = "";
    private String baseUrl = "";
    /**
     * Shared by all requests. getHeaders copies it when the request is sent, not when it is built,
     * so requests created before the session started still carry the Authorization entry added
     * later.
     */
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> sessionHeaders = new HashMap<>();
    private String sessionStartUrl = "";
    private String sessionEndUrl = "";
    private String deviceInfoUrl = "";
    private String accountUrl = "";
    private String passwordUrl = "";
    /**
     * Account URL ending in the flatId query name. onFlatAccountContinue appends the typed flat id
     * to it, while accountFlatUrl appends the fixed default id used by the first account request.
     */
    private String accountFlatUrlPrefix = "";
    private String accountFlatUrl = "";
    /**
     * Kept as fields so later steps can enqueue them. onFlatAccountContinue replaces
     * accountRequest and onPasswordSubmit rebuilds deviceInfoRequest.
     */
    private StringRequest sessionStartRequest = null;
    private StringRequest accountRequest = null;
    private StringRequest sessionEndRequest = null;
    private StringRequest deviceInfoRequest = null;

    private final String className = VE_ActivityAutoConfiguration.class.getSimpleName();
    /**
     * Name of the service chosen in onDeviceSelected; cleared whenever discovery restarts.
     */
    private String selectedDeviceName = "";

    /**
     * Device parsed from the selected service. This is the device given to applyLinphoneConfig,
     * while connectedDevice drives the HTTP steps.
     */
    private DiscoveredDevice candidateDevice = new DiscoveredDevice();


    /**
     * Created on the discovery thread and closed in onStop. It is null before discovery starts and
     * after the activity stops, and then refresh and stop do nothing.
     */
    private JmDNS jmDns;

    /**
     * Passed to DiscoveryFragment.newInstance along with the service type.
     */
    private static final Long discoveryTimeout = 3000L;


    /**
     * Static handle to the live activity. It is set at the end of onCreate and cleared on every
     * finish path and in onDestroy.
     */
    public static VE_ActivityAutoConfiguration currentInstance;

    /*
     * openmode 550 shows the start screen, 551 starts the discovery,
     * 552 shows the account list passed as "account_list"
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ve_activity_auto_configuration);
        Bundle b = getIntent().getExtras();
        int openMode = b.getInt("openmode");
        // Only mode 551 counts as opened for a result. Modes 550 and 552 send failures back to the
        // start screen instead of finishing.
        openedForResult = (openMode == 551);

        switch (openMode) {
            default:
                Log.w(VE_ActivityAutoConfiguration.class.getSimpleName(),"Open mode not recognized: " + openMode);
                // unknown modes go on with the start screen
            case 550:
                showStartFragmentInitial();
                break;
            case 551:
                onWizard();
                break;
            case 552:
                // In this mode the account list comes from the caller rather than from the device,
                // so no session is started.
                String accountList = b.getString("account_list", "");
                showAccountFragmentForAccount(accountList);
            break;
        }

        // Created after the switch. None of the three modes uses the queue during onCreate, since
        // mode 551 only starts the mDNS thread.
        requestQueue = Volley.newRequestQueue(this);
        currentInstance = this;
    }

    @Override
    protected void onDestroy() {
      // An open session is ended on teardown, for instance when an earlier end request failed and
      // left sessionId set. start() gets the queue dispatchers running before the request is
      // added.
      if (requestQueue != null && !sessionId.isEmpty()) {
        requestQueue.start();
        requestQueue.add(sessionEndRequest);
      }
      currentInstance = null;
      super.onDestroy();
    }

    /**
     * Replaces the current screen with the account list built from the latest accountList body.
     */
    private void showAccountFragment() {
        Fragment accountFragment = AccountFragment.newAccountListInstance(accountList);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration,accountFragment,"accountFragment");
        transaction.commit();
    }

    /**
     * Runs on the UI thread after onDeviceSelected has set both values it passes on.
     */
    private void sendDiscoveryChoice() {

        // pass the chosen device to the discovery fragment
        discoveryFragment.showSelectedPlant(selectedDeviceName, candidateDevice);
    }

    /**
     * Success path of the flat-specific account request built in onFlatAccountContinue. It stores
     * the body, then shows the list.
     */
    private void onAccountListReceived(String response) {
        accountList = response.toString();

        Log.d("NSD", "Accounts: " + accountList);
        // runOnUiThread runs the body at once when already on the UI thread, as Volley callbacks
        // are by default, and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAccountFragment();
            }
        });
    }

    /**
     * Used by the back key when no session is open and the activity was not opened for a result.
     */
    private void showStartFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration,new StartFragment(),"startFragment");
        transaction.commit();

    }

    /**
     * Re-shown after a 404 for a typed flat id, so the user can enter another one.
     */
    private void showFlatFragment() {
        Fragment flatFragment = AccountFragment.newFlatInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration,flatFragment,"flatFragment");
        transaction.commit();

    }

    /**
     * Uses add rather than replace because it puts the first fragment into the empty container.
     * The instance is kept in startFragment.
     */
    private void showStartFragmentInitial() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        startFragment = StartFragment.newInstance();
        transaction.add(R.id.ve_activity_auto_configuration,startFragment,"startFragment");
        transaction.commit();

    }

    /**
     * JmDNS.create does network I/O, which Android forbids on the main thread, so discovery setup
     * runs on a new thread.
     */
    private void startDiscoveryThread() {
        new Thread(() -> startServiceDiscovery()).start();
    }


    /**
     * Back path of the discovery screen when the activity was not opened for a result.
     */
    private void resetToStartFragment() {
        // reset the wizard to start up
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration,new StartFragment(),"startFragment");
        transaction.commit();
    }

    /**
     * Called from exitSetup when there is no session and the activity was not opened for a result.
     */
    private void showStartFragmentNow() {
        // reset the wizard to start up
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration,new StartFragment(),"startFragment");
        transaction.commit();
    }

    /**
     * Common target of every error alert. With a session open it only sends the session end
     * request and returns; the end callbacks then finish the activity whatever openedForResult
     * says. Without a session it finishes with 556 when opened for a result, and otherwise returns
     * to the start screen.
     */
    private void exitSetup() {
        // an error occurred

        if (!sessionId.isEmpty()) {
            pendingExit = true;
            requestQueue.add(sessionEndRequest);
            return;
        }
        if (openedForResult) {
            openedForResult = false;
            pendingExit = false;
            Intent result = new Intent();
            setResult(556, result);
            resultSuccess = false;
            currentInstance = null;
            this.finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStartFragmentNow();
                }
            });

        }
    }



    /**
     * This and the Ack handlers below are OK-button callbacks for showAlertWithCallback. Each one
     * leaves through exitSetup and then dismisses its alert; they differ only in which alert they
     * answer.
     */
    private void onServerInvalidSessionAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onServerBadDataAck(DialogInterface dialog, int i) {
        exitSetup();
        dialog.dismiss();
    }

    private void onUnauthorizedAck(DialogInterface dialog, int i) {
        exitSetup();
        dialog.dismiss();
    }

    private void onServerErrorAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onServerComErrorAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onAccountErrorAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onAccountFlatErrorAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onComErrorAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onSessionComErrorAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onStartErrorAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onSessionStartErrorAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onNoWizardAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onInvalidSessionAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }

    private void onCheckOtherConfAck(DialogInterface dialog, int id) {
        exitSetup();
        dialog.dismiss();
    }


    /**
     * Status -1 means a failure with no HTTP response, such as a timeout or a ParseError, and
     * falls into default. Only 403 lets the user retry, by going back to the account list; 400,
     * 401 and every other code end in exitSetup.
     */
    private void onPasswordRequestError(VolleyError error) {
        int errorCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
        Log.d("NSD", "Server Info: " + errorCode);
        switch (errorCode) {
            case 400 : showAlertWithCallback(getApplicationContext().getResources().getString(R.string.alerttitle),
                    getApplicationContext().getResources().getString(R.string.alert_wrong_data),this::onServerBadDataAck);
                break;
            case 401 : showAlertWithCallback(getApplicationContext().getResources().getString(R.string.alerttitle),
                    getApplicationContext().getResources().getString(R.string.alert_invalid_session),this::onUnauthorizedAck);
                break;
            case 403 : showAlertWithCallback(getApplicationContext().getResources().getString(R.string.alerttitle),
                    getApplicationContext().getResources().getString(R.string.alert_wrong_password),this::onWrongPasswordRetry);
                break;
            case 500 :
            default :
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.alerttitle),
                        getApplicationContext().getResources().getString(R.string.alert_com_error),this::onServerErrorAck);
                break;
        }
    }


    /**
     * 401 and every other status both exit through exitSetup; only the message shown differs.
     */
    private void onDeviceInfoError(VolleyError error) {
        int errorCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;

        Log.d("NSD", "Server Info: " + errorCode);
        switch (errorCode ) {
            case 401:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.alerttitle),
                        getApplicationContext().getResources().getString(R.string.alert_invalid_session), this::onServerInvalidSessionAck);
                break;
            default:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.alerttitle),
                        getApplicationContext().getResources().getString(R.string.alert_com_error), this::onServerComErrorAck);
                break;
        }
    }


    /**
     * Finishes the same way onSessionEnded does, but leaves sessionId and deviceCode set, so
     * onDestroy sends the end request once more.
     */
    private void onSessionEndError(VolleyError error) {
        // still go exit do not close the session here
        Log.d("NSD", "Session End Error: " + ((error.networkResponse != null) ? error.networkResponse.statusCode : -1));
        openedForResult = false;
        pendingExit = false;
        Intent result = new Intent();
        if (resultSuccess)
            setResult(555, result);
        else
            setResult(556, result);

        resultSuccess = false;
        currentInstance = null;
        this.finish();
    }

    /**
     * The only place that clears sessionId. The result is 555 only if onEndClose set
     * resultSuccess, and 556 otherwise; the activity always finishes.
     */
    private void onSessionEnded(String response) {
        Log.d("NSD", "Session Ended: " + response.toString());
        sessionId = "";
        deviceCode = "";
        openedForResult = false;
        pendingExit = false;
        Intent result = new Intent();
        if (resultSuccess)
            setResult(555, result);
        else
            setResult(556, result);

        resultSuccess = false;
        currentInstance = null;
        this.finish();
    }

    /**
     * Handles the default-flat account request. A 404 is not treated as a failure but sends the
     * user to the flat id screen, while 401 and all other statuses end in exitSetup.
     */
    private void onAccountRequestError(VolleyError error) {


        int errorCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
        Log.d("NSD", "Accounts: " + errorCode);

        switch (errorCode) {
            case 401:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt),
                        getApplicationContext().getResources().getString(R.string.alert_invalid_session),this::onAccountErrorAck);
                break;
            case 404 :
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFlatFragmentOnNotFound();
                    }
                });
                break;
            default:

                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt),
                        getApplicationContext().getResources().getString(R.string.alert_com_error),this::onAccountFlatErrorAck);
                break;
        }

    }

    /**
     * Handles a typed flat id. A 404 shows a wrong-flat alert whose OK reopens the flat screen, so
     * the user can retry without leaving the session.
     */
    private void onFlatRequestError(VolleyError error) {

        int errorCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
        Log.d("NSD", "Accounts: " + errorCode);
        switch (errorCode) {
            case 401:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt),
                        getApplicationContext().getResources().getString(R.string.alert_invalid_session), this::onInvalidSessionAck);

                break;
            case 404:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.alerttitle),
                        getApplicationContext().getResources().getString(R.string.alert_wrong_flat), this::onWrongFlatRetry);
                break;
            default:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt),
                        getApplicationContext().getResources().getString(R.string.alert_com_error), this::onComErrorAck);
                break;

        }
    }

    /**
     * No network response means the device gave no HTTP answer. With a response, 400 shows a
     * communication error, 401 shows the check_otherconf_alert text, and any other code shows
     * no_wizard_supported. All paths exit through exitSetup, which finds no session id at this
     * point.
     */
    private void onSessionStartFailed(VolleyError error) {
        if (error.networkResponse == null) {
            showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt),
                getApplicationContext().getResources().getString(R.string.alert_com_error), this::onStartErrorAck);
            return;
        }

        Log.d("NSD", "Session Start Error: " + error.networkResponse.statusCode);
        switch (error.networkResponse.statusCode) {
            case 400:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt),
                        getApplicationContext().getResources().getString(R.string.alert_com_error), this::onSessionComErrorAck);
                break;
            case 401:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt),
                        getApplicationContext().getResources().getString(R.string.check_otherconf_alert), this::onCheckOtherConfAck);
                break;
            default:
                showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt),
                     getApplicationContext().getResources().getString(R.string.no_wizard_supported), this::onNoWizardAck);
                break;
        }
    }

    /**
     * Expects a body like {"body":{"sessionId":"s1","deviceCode":"c1"}}, which turns into the
     * header "Authorization: Bearer s1" used by every later request. For board type 1 the account
     * list is fetched at once and deviceCode is never read. The code check fragment is shown in
     * both cases.
     */
    private void onSessionStarted(String response) {
        String message = response.toString();
        Log.d("NSD", "Session Started: " + message);
        try {
            // parse returned data and get sessionId
            JSONObject json = new JSONObject(message);

            sessionId = ((JSONObject) json.get("body")).get("sessionId").toString();
            headers.put("Authorization", "Bearer " + sessionId);
            if (connectedDevice.getBoardType().intValue() == 1)
                requestQueue.add(accountRequest); // get account immediately
            else {
                // otherwise the device code has to be checked first
                deviceCode = ((JSONObject) json.get("body")).get("deviceCode").toString();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCheckFragment();
                }
            });
        } catch (JSONException e) {
            // If only deviceCode is missing, sessionId and the header are already set, so the exit
            // after this alert ends the session on the device.
            Log.d("NSD", e.getMessage().toString());
            showAlertWithCallback("Session Start Error", e.getMessage().toString(),this::onSessionStartErrorAck);
        }
    }

    /**
     * For board type 1, onSessionStarted leaves deviceCode untouched, so the fragment gets
     * whatever value was there before.
     */
    private void showCheckFragment() {
        Fragment checkFragment = CheckCodeFragment.newInstanceWithCode(connectedDevice.getBoardType(),deviceCode);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, checkFragment, "checkFragment");
        transaction.commit();
    }

    /**
     * Shown once an account has been picked in onAccountSelected.
     */
    private void showVerifyFragment() {
        Fragment verifyFragment = VerifyPasswordFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, verifyFragment, "verifyFragment");
        transaction.commit();
    }

    /**
     * Reached from the key check screen through onKeyContinue.
     */
    private void showFlatFragmentFromCheck() {
        Fragment flatFragment = AccountFragment.newFlatInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, flatFragment, "flatFragment");
        transaction.commit();
    }


    /**
     * Reached when the default-flat account request gets a 404.
     */
    private void showFlatFragmentOnNotFound() {
        Fragment flatFragment = AccountFragment.newFlatInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, flatFragment, "flatFragment");
        transaction.commit();
    }


    /**
     * Reached when the default-flat account request succeeds, through onAccountsChanged.
     */
    private void showAccountFragmentFromList() {
        Fragment accountFragment = AccountFragment.newAccountListInstance(accountList);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, accountFragment, "accountFragment");
        transaction.commit();
    }

    /**
     * Reached after a 403 on the password change, with the stored accountList, while the session
     * stays open.
     */
    private void showAccountFragmentAfterPassword() {
        Fragment accountFragment = AccountFragment.newAccountListInstance(accountList);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, accountFragment, "accountFragment");
        transaction.commit();
    }

    /**
     * Used only by open mode 552, with the list given by the caller.
     */
    private void showAccountFragmentForAccount(String code) {
        Fragment accountFragment = AccountFragment.newAccountListInstance(code);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, accountFragment, "accountFragment");
        transaction.commit();
    }


    /**
     * Start of the discovery step, from open mode 551 or from the start screen. It clears the
     * chosen device and the found services before the new thread starts, so indexes sent back by
     * the fragment refer only to this run. The literal service type here must match
     * baseServiceType.
     */
    @Override
    public void onWizard() {

        discoveryFragment = DiscoveryFragment.newInstance("_sip._udp.", discoveryTimeout);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, discoveryFragment, "discoveryFragment");
        transaction.commit();


        // reset any  previous data
        startFragment = null;
        serviceType = "_sip._udp.";
        selectedDeviceName = "";
        candidateDevice = new DiscoveredDevice();
        discoveredServices.clear();
        // start discovery process
        startDiscoveryThread();
    }

    /**
     * Sets result 554 and finishes without sending any session end.
     */
    @Override
    public void onManual() {
        Intent result = new Intent();
        setResult(554, result);
        currentInstance = null;
        this.finish();
    }




    @Override
    public void onBack() {
        // confirm then abort session
        Log.d("NSD", "on Verify Password Back");
        confirmCancelSetup();
    }



    /**
     * Result 553, the same code the back key returns from a lone start screen.
     */
    @Override
    public void onLater() {
        Intent result = new Intent();
        setResult(553, result);

        currentInstance = null;
        this.finish();
    }

    @Override
    public void onKeyBack() {
        Log.d("NSD", "on Check Key  Confirm Back");
        confirmCancelSetup();

    }


    /**
     * Shared by every back action inside the wizard. Yes runs confirmUndoAll; no only closes the
     * dialog and leaves the current step as it is.
     */
    private void confirmCancelSetup() {

        showConfirmDialog(getApplicationContext().getResources().getString(R.string.alert_cancel_conf),
                getApplicationContext().getResources().getString(R.string.alert_undo_all),this::confirmUndoAll,(dialog, id) -> dialog.dismiss());
    }

    /**
     * When a session is open, the end callbacks finish the activity with 556 unless resultSuccess
     * was set.
     */
    private void confirmUndoAll(DialogInterface dialog, int id) {

        // end the open session, if any, else leave the setup
        if (!sessionId.isEmpty())
            requestQueue.add(sessionEndRequest);
        else
            exitSetup();

        dialog.dismiss();
    }

    /**
     * Removing and re-adding the same listener makes JmDNS browse again, so services already seen
     * are reported anew and re-enter the cleared list. After onStop, jmDns is null and nothing
     * happens.
     */
    @Override
    public void onRefresh() {

        Log.d("NSD", "On Discovery Search Refresh!!!");
        selectedDeviceName = "";
        candidateDevice = new DiscoveredDevice();
        discoveredServices.clear();
        if (jmDns != null) {
            if (discoveryListener != null) {
                jmDns.removeServiceListener("_sip._udp.local.", discoveryListener);
            }
            // restart discovery
            jmDns.addServiceListener("_sip._udp.local.", discoveryListener);
        }
    }

    /**
     * index must point into discoveredServices in the order entries were appended and passed to
     * updateDiscoveryInfo. TXT values are read from the nice text string. With "boardType=12
     * verificationType=3", the piece after the first '=' starts with "12", and its first two
     * characters give 12. verificationType takes one character, giving 3. A non-numeric value
     * leaves -1.
     */
    @Override
    public void onDeviceSelected(int index) {
        Log.d("NSD", "on Discovery Search Select " + index);
        ServiceInfo devinfo = discoveredServices.get(index);
        String servicename = devinfo.getNiceTextString().trim();
        String resolvedname = devinfo.getName();
        String server = devinfo.getServer();
        String addr = devinfo.getHostAddresses()[0];
        int port = devinfo.getPort();
        Integer btype = -1;
        Integer vType = -1;
        int btindex = servicename.indexOf("boardType");
        int vtindex = servicename.indexOf("verificationType");
        if (vtindex != -1) {
            try {
                vType = Integer.parseInt(servicename.substring(vtindex).split("=")[1].toString().substring(0,1));

            } catch (NumberFormatException nfe) {
                vType = -1;

            }
        }
        if (btindex != -1) {
            try {
                btype = Integer.parseInt(servicename.substring(btindex).split("=")[1].toString().substring(0,2));

            } catch (NumberFormatException nfe) {
                btype = -1;
            }
        }

        Log.d("NSD", "Resolved name = " + resolvedname);
        Log.d("NSD", "Resolved address = " + addr);
        if (!server.isEmpty())
            Log.d("NSD", "Resolved server = " + server);
        Log.d("NSD", "Resolved board type = " + btype);
        Log.d("NSD", "Resolved verification type = " + vType);

        // The chosen device is only proposed to the fragment here; the HTTP steps begin when the
        // fragment calls onDiscoverySelectContinue.
        resolvedAddress = addr;
        selectedDeviceName = resolvedname;
        candidateDevice = new DiscoveredDevice(resolvedname, addr, Integer.valueOf(port), btype, vType);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendDiscoveryChoice();
            }
        });


    }

    public void onRegistrationStateChanged(RegistrationState state) {

        if (RegistrationState.Ok == state) {
        } else if (RegistrationState.Failed == state) {
        } else if (RegistrationState.Progress == state) {

        }
    }


    /**
     * Path for board types other than 1: the account list is fetched only after the user confirms
     * the code.
     */
    @Override
    public void onCodeMatched() {
        // request the account list
        Log.d("NSD", "on Check Code  Confirm Continue");
        requestQueue.add(accountRequest);
    }

    @Override
    public void onCodeBack() {
        Log.d("NSD", "on Check Code Confirm Back");
        confirmCancelSetup();
    }



    /**
     * Only warns; the verify screen stays and no request is sent.
     */
    @Override
    public void onPasswordMismatch() {
        showAlert(getApplicationContext().getResources().getString(R.string.alerttitle), getApplicationContext().getResources().getString(R.string.alert_pwd_not_match));
    }

    /**
     * The result is set by the session end callbacks, so it is 555 even when the end request
     * itself fails.
     */
    @Override
    public void onEndClose() {
        // close the session and exit with success
        resultSuccess = true;
        requestQueue.add(sessionEndRequest);
    }

    @Override
    public void onDiscoverySelectContinue(DiscoveredDevice devinfo) {
        Log.d("NSD", "on Discovery Select Continue");
        connectedDevice = devinfo;
        baseUrl = "http://" + connectedDevice.getAddress();
        sessionStartUrl = baseUrl + "/session/start";
        sessionEndUrl = baseUrl + "/session/end";
        deviceInfoUrl = baseUrl + "/device/info";
        accountUrl = baseUrl + "/account";
        passwordUrl = baseUrl + "/account/password";
        accountFlatUrlPrefix = accountUrl + "?flatId=";
        accountFlatUrl = accountFlatUrlPrefix + "000000000";



        sessionStartRequest = new StringRequest(Request.Method.GET, sessionStartUrl,
                        response -> onSessionStarted(response.toString()),
                        error ->  onSessionStartFailed(error));

        // The first account request asks for the fixed default flat id. Success goes to
        // onAccountsChanged, and a 404 goes to the flat id screen.
        accountRequest = new StringRequest(Request.Method.GET, accountFlatUrl,
                response -> onAccountsChanged(response),
                error -> onAccountRequestError(error))
        {
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {

                Map<String, String>  params = new HashMap<>();

                if (!headers.isEmpty()) {
                    params.putAll(headers);
                }
                return params;
            }
        };


        // Carries the bearer header like the other requests after session start.
        sessionEndRequest = new StringRequest(Request.Method.GET, sessionEndUrl,
                response -> onSessionEnded(response.toString()),
                error -> onSessionEndError(error))
        {
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {

                Map<String, String>  params = new HashMap<>();

                if (!headers.isEmpty()) {
                    params.putAll(headers);
                }
                return params;
            }

            @Override
            public Map<String, String> getParams() throws com.android.volley.AuthFailureError {

                Map<String, String> params = new HashMap<>();

                if (!sessionHeaders.isEmpty()) {
                    params.putAll(sessionHeaders);
                }

                return params;
            }

        };

        Log.d("NSD", "Start session request");
        // Only session start is sent here. It needs no Authorization header, because the session
        // id does not exist yet.
        requestQueue.add(sessionStartRequest);

    }



    /**
     * The response body is ignored. Success alone moves the new password into place before device
     * info loads, so the account sent to Linphone holds the new password.
     */
    private void onPasswordChanged(JSONObject response) {
        // the new password becomes the current one, then load the device info
        String newPassword = account.getNewPassword();
        account.setPassword(newPassword);
        requestQueue.add(deviceInfoRequest);
    }

    /**
     * A null new_pw means the password is kept, and only device info is fetched. Otherwise a JSON
     * POST with oldPassword, newPassword and accountId goes first, and device info follows in
     * onPasswordChanged. deviceInfoRequest is rebuilt on every submit.
     */
    @Override
    public void onPasswordSubmit(String old_pw, String new_pw) {
        // send account info for association to the remote device
        // (and new password if entered)
        Log.d("NSD","on Verify Password");


       deviceInfoRequest = new StringRequest(Request.Method.GET, deviceInfoUrl,
                        response -> onDeviceInfoReceived(response),
                        error -> onDeviceInfoError(error)) {

                        @Override
                        public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {

                            Map<String, String> params = new HashMap<>();

                            if (!headers.isEmpty()) {
                                params.putAll(headers);
                            }

                            return params;
                        }
                }
                ;

        // Falls back to an account with id 0 and empty names when none was selected.
        if (account == null)
            account = new WizardAccount(0,"","");

        account.setPassword(old_pw);

        if (new_pw != null) {
            account.setNewPassword(new_pw);
            JSONObject requestJson = new JSONObject();

            try {
                requestJson.put("oldPassword", account.getPassword());
                requestJson.put("newPassword", account.getNewPassword());
                requestJson.put("accountId", account.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            com.android.volley.toolbox.JsonObjectRequest passwordRequest = new com.android.volley.toolbox.JsonObjectRequest(
                    Request.Method.POST, passwordUrl, requestJson,
                    response -> onPasswordChanged(response),
                    error -> onPasswordRequestError(error))
            {
                @Override
                protected Response<JSONObject>parseNetworkResponse(NetworkResponse response) {
                    try {
                        // An empty body is parsed as {}, so a success reply with no content still
                        // counts as success. A charset or JSON error becomes a ParseError, which
                        // reaches onPasswordRequestError with no network response, so its status
                        // is -1.
                        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        return Response.success(jsonString.length() > 0?
                                new JSONObject(jsonString):
                                new JSONObject("{}"),
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {

                    Map<String, String>  params = new HashMap<>();

                    if (!headers.isEmpty()) {
                        // Content-Type is written into the shared headers map, not only into the
                        // copy, so every later request that copies headers sends it as well. With
                        // no session id the map is empty and no header is sent.
                        headers.put("Content-Type","application/json");
                        params.putAll(headers);
                    }
                    return params;
                }
            };
            requestQueue.add(passwordRequest);

        } else {
            requestQueue.add(deviceInfoRequest);
        }

    }

    /**
     * False when the plant type is PLXX2WIFI or the device type is BUS. account must be non-null,
     * which holds once onPasswordSubmit has run.
     */
    private boolean isRemoteAllowed() {

        return !(account.getPlantType() == PlantType.PLXX2WIFI || account.getDeviceType() == DeviceType.BUS);
    }

    /**
     * Called from the JmDNS listener thread. It is synchronized on the activity, so entries from
     * concurrent resolutions reach the fragment one at a time.
     */
    protected synchronized void updateDiscoveryInfo(String deviceinfo) {
        if (discoveryFragment != null)
            discoveryFragment.addDeviceInfo(deviceinfo);

    }

    /**
     * powerMode and type are optional: a missing one is only logged and leaves the account's
     * earlier types. remoteProxy, cameconnect and keycode are required, and a missing one ends in
     * an alert and exitSetup.
     */
    private void onDeviceInfoReceived(String response) {
        deviceInfo = response;

        Log.d("NSD", "Device Info: " + deviceInfo);
        try {
            JSONObject json = new JSONObject(deviceInfo);
            try {
                account.setDeviceType( ((JSONObject) json.get("body")).get("powerMode").toString());
                account.setPlantType( ((JSONObject) json.get("body")).get("type").toString());
            } catch (JSONException je) {
                Log.i("JsonException", "powerMode or type are not in body");
            }
            account.setRemoteProxy( ((JSONObject) json.get("body")).get("remoteProxy").toString());
            account.setConnectServiceEnabled( (Boolean) ((JSONObject) json.get("body")).get("cameconnect"));
            account.setKeycode( ((JSONObject) json.get("body")).get("keycode").toString());
            remoteAllowed = isRemoteAllowed();

            Log.d(className, "json " +    json);

            // The remote question is asked only when the device reports the connect service and
            // remote use is allowed. The answer reaches applyLinphoneConfig through
            // onRemoteAlertConfirm or onRemoteAlertDecline.
            if (account.isConnectServiceEnabled() && remoteAllowed) {
                showConfirmDialog(getApplicationContext().getResources().getString(R.string.alerttitle),
                        getApplicationContext().getResources().getString(R.string.account_remote_alert_txt),this::onRemoteAlertConfirm,this::onRemoteAlertDecline);
            } else {
                if (!remoteAllowed) {
                    account.setRemoteEnabled(true);
                    applyLinphoneConfig();
                } else {
                    applyLinphoneConfig();
                }
            }


        } catch (JSONException e) {
            Log.d("NSD", e.getMessage());
            showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt), e.getMessage(), this::onServerErrorAck);
        }
    }

    /**
     * Writes the chosen device and account through LinphoneManager; the device is candidateDevice
     * from selection, not connectedDevice. A ConfigurationException shows its message and exits,
     * which also ends the session.
     */
    private void applyLinphoneConfig() {
        // apply linphone config, show success and show "stop" button
        try {
            LinphoneManager.getInstance().applyWizardConfiguration(candidateDevice, account, false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showEndFragment();
                }
            });
        } catch (LinphoneManager.ConfigurationException pe) {
            Log.d(className,"Error caught during linphone config update");
            showAlertWithCallback(getApplicationContext().getResources().getString(R.string.error_txt), pe.getMessage(), this::onServerErrorAck);
        }
    }

    /**
     * newInstance(true) is the only variant this class uses.
     */
    private void showEndFragment() {
        Fragment endFragment = EndFragment.newInstance(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ve_activity_auto_configuration, endFragment, "endFragment");
        transaction.commit();

    }

    /**
     * Success of the default-flat request, reached either straight from onSessionStarted for board
     * type 1 or from onCodeMatched.
     */
    private void onAccountsChanged(String response) {
        // account list received
        accountList = response.toString();

        Log.d("NSD", "Accounts: " + accountList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAccountFragmentFromList();
            }
        });

    }

    /**
     * Both answers to the remote question apply the configuration; only the remote flag differs.
     */
    private void onRemoteAlertConfirm(DialogInterface dialog, int id) {
        account.setRemoteEnabled(true);
        applyLinphoneConfig();
        dialog.dismiss();
    }

    private void onRemoteAlertDecline(DialogInterface dialog, int id) {
        account.setRemoteEnabled(false);
        applyLinphoneConfig();
        dialog.dismiss();
    }


    /**
     * After a 403 the session stays open and the user goes back to the stored accountList.
     */
    private void onWrongPasswordRetry(DialogInterface dialog, int id) {
        // back to the account list
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAccountFragmentAfterPassword();
            }
        });

    }



    /**
     * Reopens the flat id screen on the UI thread after a wrong-flat alert.
     */
    private void onWrongFlatRetry(DialogInterface dialog, int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFlatFragment();
            }
        });
        dialog.dismiss();

    }


    @Override
    public void onAccountSelectBack() {
        Log.d("NSD", "on Account Select Back");
        confirmCancelSetup();
    }

    /**
     * Replaces accountRequest with one for the typed flat id; for example "A12" gives the account
     * URL with ?flatId=A12. A later onCodeMatched would send this new request, not the default
     * one.
     */
    @Override
    public void onFlatAccountContinue(String flatid) {
        Log.d("NSD", "on Account Flat Id: " + flatid);

        accountRequest = new StringRequest(Request.Method.GET, accountFlatUrlPrefix+flatid,
                        response -> onAccountListReceived(response),
                        error -> onFlatRequestError(error))
                {
                    @Override
                    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {

                        Map<String, String>  params = new HashMap<>();

                        if (!headers.isEmpty()) {
                            params.putAll(headers);
                        }
                        return params;
                    }

                };
        requestQueue.add(accountRequest);
    }

    /**
     * Expects id as an Integer, and label and sipusername as text. A missing field is only logged
     * and the current screen stays.
     */
    @Override
    public void onAccountSelected(JSONObject account) {
        Log.d("NSD", "on Account Select: " + account);
        try {
            this.account = new WizardAccount((Integer)account.get("id"),
                    account.get("label").toString(),
                    account.get("sipusername").toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showVerifyFragment();
                }
            });


        } catch (JSONException e) {
            Log.d("NSD", e.getMessage().toString());
        }
    }

    /**
     * Stops browsing by removing the listener but keeps jmDns open, so onRefresh can start
     * browsing again.
     */
    @Override
    public void onResultsCount(int count) {

        Log.d("NSD", "On Stop Discovery!!!");
        if (jmDns != null && discoveryListener != null)
            jmDns.removeServiceListener("_sip._udp.local.", discoveryListener);

    }

    /**
     * Shows the check screen from newDefaultInstance(0) without a device code, unlike
     * showCheckFragment.
     */
    @Override
    public void onConfirm() {
        Log.d("NSD", "on Discovery Confirm Continue");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment checkFragment = CheckCodeFragment.newDefaultInstance(0);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.ve_activity_auto_configuration, checkFragment, "checkFragment");
                transaction.commit();
            }
        });

    }


    /**
     * When opened for a result, the first fragment is removed before finishing. Otherwise the
     * start screen comes back.
     */
    @Override
    public void onDiscoverySelectBack() {

        Log.d("NSD", "on Discovery Select Back");
        if (openedForResult) {
            openedForResult = false;
            pendingExit = false;
            Intent result = new Intent();
            setResult(556, result);
            resultSuccess = false;
            currentInstance = null;
            Fragment fragment  = getSupportFragmentManager().getFragments().get(0);
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            this.finish();
        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetToStartFragment();
                }
            });

        }
    }

    /**
     * Single OK button; the listener receives the dialog and the button id.
     */
    public void showAlertWithCallback(String title, String message, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Yes/no dialog with the app dialog style. Callers pass a plain dismiss lambda when no should
     * do nothing.
     */
    public void showConfirmDialog(String title, String message,
                   DialogInterface.OnClickListener yes_clickListener,
                   DialogInterface.OnClickListener no_clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        // Add the buttons
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(android.R.string.yes, yes_clickListener);
        builder.setNegativeButton(android.R.string.no, no_clickListener);
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Information only: OK just dismisses the alert, and nothing else follows.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * Runs on the thread started by startDiscoveryThread. It binds JmDNS to the Wi-Fi address and
     * registers a listener for the SIP service type: serviceAdded asks for details, and
     * serviceResolved fills discoveredServices and the fragment. An IOException is only printed,
     * and discovery yields no results.
     */
    private void startServiceDiscovery() {

        try {

            InetAddress inetAddress =  resolveLocalAddress();
            String hostname = inetAddress.getHostName();
            Log.d(tag, "Addr : " + inetAddress);
            Log.d(tag, "Hostname : " + hostname);

            // Bound to the Wi-Fi interface address so queries go out on the local network.
            // hostname is the reverse lookup of that address.
            jmDns = JmDNS.create(inetAddress, hostname);

            discoveryListener = new javax.jmdns.ServiceListener() {
                @Override
                public void serviceResolved(javax.jmdns.ServiceEvent event) {
                    Log.d(tag, "Service resolved: "
                            + event.getInfo().getQualifiedName()
                            + " port:" + event.getInfo().getPort());
                    Log.d(tag,"Service Type : " + event.getInfo().getType());
                    Log.d(tag,"Nice Text String : " + event.getInfo().getNiceTextString());

                    // JmDNS reports a service resolved once it has its address, and again when
                    // its TXT record (boardType, verificationType) arrives: list it only then, and
                    // once, as it may report it with the record more than once
                    if (!event.getInfo().getPropertyNames().hasMoreElements() || discoveredServices.contains(event.getInfo()))
                        return;
                    discoveredServices.add(event.getInfo());

                    // The fragment entry is the name plus the first address on a new line. Entries
                    // are appended in the same order as discoveredServices, so the fragment's
                    // index maps back to the list.
                    updateDiscoveryInfo(event.getInfo().getName() + "\n" + event.getInfo().getHostAddresses()[0]);

                }

                @Override
                public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                    Log.d(tag, "Service removed: " + event.getName());
                }

                @Override
                public void serviceAdded(javax.jmdns.ServiceEvent event) {
                    // an added service has no details yet, resolve it
                    jmDns.requestServiceInfo(event.getType(), event.getName(), 1000L);
                }
            };

            // Browsing starts here; from now on, listener callbacks arrive on threads owned by
            // JmDNS.
            jmDns.addServiceListener(baseServiceType+ "local." , discoveryListener);



        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * WifiManager gives the IPv4 address as an int with the first octet in the low byte, so
     * 0x0101A8C0 yields 192.168.1.1. Locale.ENGLISH keeps the digits ASCII. Returns null on
     * UnknownHostException.
     */
    private InetAddress resolveLocalAddress()  {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();


        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff)));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return inetAddress;
    }


    /**
     * Moves from the key check screen to the flat id screen.
     */
    @Override
    public void onKeyContinue() {
        Log.d("NSD", "on Check Key Confirm Continue");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFlatFragmentFromCheck();
            }
        });

    }

    /**
     * Like the other in-wizard back actions, it asks before undoing anything.
     */
    @Override
    public void onStartBack() {
        Log.d("NSD", "on Account Flat Back");
        confirmCancelSetup();
    }

    /**
     * Only warns; the session and the check screen stay.
     */
    @Override
    public void onCodeMismatch() {
        Log.d("NSD", "on Check Code Error");
        showAlert(getApplicationContext().getResources().getString(R.string.alerttitle), getApplicationContext().getResources().getString(R.string.alert_wrong_code));
    }


    /**
     * Only the first back press counts, not auto-repeats, and an open session always goes through
     * the cancel confirmation first. Otherwise, a lone fragment tagged startFragment finishes with
     * 553, a wizard opened for a result finishes with 556, and any other case shows the start
     * screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fl = fm.getFragments();


            if (!sessionId.isEmpty()) {
                confirmCancelSetup();
                return false;
            }
            if (fl.size() == 1 && fl.get(0).getTag() == "startFragment") {
                openedForResult = false;
                pendingExit = false;
                resultSuccess = false ;
                currentInstance = null;
                Intent result = new Intent();
                setResult(553, result);
                this.finish();
                return true;
            } else if (openedForResult) {
                // wizard will be exited directly no other fragment active
                openedForResult = false;
                pendingExit = false;
                Intent result = new Intent();
                setResult(556, result);
                resultSuccess = false;
                currentInstance = null;
                this.finish();
            } else {
                // stay into activity and start startFragment
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStartFragment();
                    }
                });
            }

            return true;
        }
        return false;
    }

    /**
     * Discovery is released on every stop, including a move to the background, and jmDns is set to
     * null. After that, only a new onWizard restarts discovery, and onRefresh and onResultsCount
     * do nothing.
     */
    @Override
    protected void onStop() {

        //  close even when going to background
        super.onStop();

        // release discovery devices as soon as you stop
        if (jmDns != null) {
            if (discoveryListener != null) {
                jmDns.removeServiceListener("_sip._udp.local.", discoveryListener);
                discoveryListener = null;
            }
            jmDns.unregisterAllServices();

            try {

                jmDns.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            jmDns = null;
        }


    }
}
