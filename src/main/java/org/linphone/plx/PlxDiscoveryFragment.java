/*
 * Shared screen for the welcome step, the two connection-help steps and the device-done step. It
 * takes its title, icon and text from its step and shows only the buttons that step needs. In the
 * device-done step it searches the local network with NsdManager for SIP-over-UDP services whose
 * name contains "plx wifi", giving each search 5 s and one retry. When discovery stops with a
 * match, the first match is resolved, and its host address is sent to postEndDeviceConfig with the
 * session id from PlxConfigActivity.deviceConfiguration; the outcome ends in showResult or in the
 * host's onError. The timer, the listener's failure callbacks and stopDiscovery share the
 * discoveryStopped flag, which keeps a listener that was already stopped or dropped from being
 * stopped again.
 */
package org.linphone.plx;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.DiscoveryListener;
import android.net.nsd.NsdManager.ResolveListener;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.came.videoentry.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.Locale;

import org.linphone.plx.service.ServiceLocator;
import org.linphone.plx.service.SimpleCallback;

public class PlxDiscoveryFragment extends PlxFragment implements View.OnClickListener {
    private Button continueButton;
    private Button exitButton;
    private Button backButton;
    private Button configureAccountButton;
    private Button closeButton;
    private CircularProgressIndicator progressIndicator;
    private CountDownTimer countDownTimer;
    private DiscoveryListener discoveryListener;
    private ResolveListener resolveListener;
    /**
     * True once the current listener has been stopped or dropped by the system. It is reset for
     * each new search and for each retry.
     */
    private boolean discoveryStopped = false;
    private NsdManager nsdManager;
    private ImageView imageView;
    private TextView descriptionView;

    /**
     * Matching services from the current search, in the order they were found. Only the first one
     * is ever resolved.
     */
    private final ArrayList<NsdServiceInfo> foundServices = new ArrayList<>();
    private int attempts = 0;
    private int maxAttempts = 2;   // the first shot and one retry

    @Override
    public void onStart() {
        super.onStart();
        PlxWizardStep step = getCurrentStep();
        // Buttons shown per step: device-done offers account setup and close, welcome offers
        // continue and exit, and the connection-help steps offer continue and back.
        switch (step) {
            case RETURN_DEV_WIFI_DONE:
                configureAccountButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                break;
            case RETURN_WELCOME:
                continueButton.setVisibility(View.VISIBLE);
                exitButton.setVisibility(View.VISIBLE);
                break;
            default:
                continueButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                break;
        }
        // While searching, the icon and text are hidden behind the spinner, and the account button
        // stays disabled until showResult enables it.
        if (getCurrentStep() == PlxWizardStep.RETURN_DEV_WIFI_DONE) {
            imageView.setVisibility(View.INVISIBLE);
            progressIndicator.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.INVISIBLE);

            continueButton.setEnabled(false);

            configureAccountButton.setText(R.string.pref_veaccounts);
            configureAccountButton.setEnabled(false);

            // Every start is a new search, with its own retry and no stop left over from the last.
            attempts = 0;
            discoveryStopped = false;
            startDiscovery();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PlxWizardStep step = getCurrentStep();

        TextView title = view.findViewById(R.id.title);
        // getCurrentStep is only valid after super.onViewCreated above has read the step argument.
        title.setText(step.getTitleRes());

        imageView = view.findViewById(R.id.image);
        imageView.setImageResource(step.getIconRes());

        descriptionView = view.findViewById(R.id.description);
        descriptionView.setText(step.getDescriptionRes());

        continueButton = view.findViewById(R.id.continue_wizard);
        continueButton.setOnClickListener(this);

        exitButton = view.findViewById(R.id.exit_wizard);
        exitButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.back_wizard);
        backButton.setOnClickListener(this);

        configureAccountButton = view.findViewById(R.id.btnConfigureAccount);
        configureAccountButton.setOnClickListener(this);
        closeButton = view.findViewById(R.id.close_wizard);
        closeButton.setOnClickListener(this);

        progressIndicator = view.findViewById(R.id.activityIndicator);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_plx_wifi_config_info, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the search and its timer when the fragment itself goes, not merely its view.
        stopDiscovery();
    }

    private void startDiscovery() {
        // The listeners are rebuilt on every attempt, so a retry registers a new discovery
        // listener instead of the one just stopped.
        nsdManager = (NsdManager) requireActivity().getSystemService(Context.NSD_SERVICE);

        createDiscoveryListener();
        createResolveListener();

        // This type must match the exact string checked in onServiceFound, trailing dot included.
        nsdManager.discoverServices("_sip._udp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        // Each attempt lasts 5 s and logs once a second.
        countDownTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.i("PlxWifiConfiguration", (millisUntilFinished) + " millis until mDNS search will be aborted");
            }

            public void onFinish() {
                // attempts counts finished attempts. Trace with maxAttempts 2: nothing found in
                // the first 5 s gives attempts 1, which is below 2, so a new search starts;
                // nothing found again gives 2, and the warning result is shown. If a failure
                // callback already set discoveryStopped, this whole branch is skipped.
                attempts++;
                if (!discoveryStopped) {
                    discoveryStopped = true;
                    // Stopping leads to onDiscoveryStopped, which starts resolving when a match
                    // was found.
                    nsdManager.stopServiceDiscovery(discoveryListener);

                    if (foundServices.isEmpty() && attempts < maxAttempts) {
                        discoveryStopped = false;
                        startDiscovery();
                    } else if (foundServices.isEmpty()){
                        progressIndicator.setVisibility(View.INVISIBLE);
                        showResult(false);
                    } else {
                        progressIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }.start();
    }

    public void createDiscoveryListener() {

        // Started only when a resolve begins. It just logs once the 5 s have passed and does not
        // act on the resolve.
        CountDownTimer resolveTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("PlxWifiConfiguration", "Finish waiting for services resolution");
            }
        };

        discoveryListener = new DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String s) {
                Log.d("PlxWifiConfiguration", "Service discovery started");
            }

            @Override
            public void onDiscoveryStopped(String s) {
                Log.i("PlxWifiConfiguration", "Discovery stopped: " + s + ", found " + foundServices.size() + " services");
                if (!foundServices.isEmpty()) {
                    Log.d("PlxWifiConfiguration", "Resolving service: " + foundServices.get(0));
                    // Only the first match is resolved, even when several were found.
                    nsdManager.resolveService(foundServices.get(0), resolveListener);
                    resolveTimer.start();
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d("PlxWifiConfiguration", "Service discovery success " + serviceInfo);
                if (!serviceInfo.getServiceType().equals("_sip._udp.")) {
                    Log.d("PlxWifiConfiguration", "Unknown Service Type: " + serviceInfo.getServiceType());
                } else if (serviceInfo.getServiceName().toLowerCase(Locale.ROOT).contains("plx wifi")) {
                    foundServices.add(serviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.e("PlxWifiConfiguration", "service lost: " + serviceInfo);
                foundServices.remove(serviceInfo);
            }

            @Override
            public void onStartDiscoveryFailed(String s, int errorCode) {
                Log.e("PlxWifiConfiguration", "Discovery failed: Error code:" + errorCode);
                // The system has already dropped the listener, which can't be stopped again.
                // Marking discovery as stopped keeps stopDiscovery and the timer from stopping it.
                discoveryStopped = true;
            }

            @Override
            public void onStopDiscoveryFailed(String s, int errorCode) {
                Log.e("PlxWifiConfiguration", "Discovery failed: Error code:" + errorCode);
                // As on a failed start, the system has already dropped the listener.
                discoveryStopped = true;
            }
        };

        resolveTimer.cancel();
    }

    public void createResolveListener() {
        resolveListener = new ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e("PlxWifiConfiguration", "Resolve failed: " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e("PlxWifiConfiguration", "Resolve Succeeded. " + serviceInfo);

                // A resolved service with this exact name is skipped, and no connect request is
                // sent for it.
                if (serviceInfo.getServiceName().equals("CAME Server")) {
                    Log.d("PlxWifiConfiguration", "Same IP.");
                    return;
                }

                // Obtain the device's IP address
                String address = serviceInfo.getHost().getHostAddress();
                // getHostAddress gives the textual IP address, which becomes the target of the
                // request.
                sendConnectRequest(address);
            }
        };
    }

    private void sendConnectRequest(String address) {
        // Like the password step, this requires the deviceConfiguration stored by the code step.
        String sessionId = PlxConfigActivity.deviceConfiguration.body.sessionId;

        ServiceLocator.getService().postEndDeviceConfig(address, sessionId, new SimpleCallback() {
            private void showSuccess() {
                progressIndicator.setVisibility(View.INVISIBLE);
                showResult(true);
            }

            private void showError(Exception exception) {
                progressIndicator.setVisibility(View.INVISIBLE);
                // Reported as RETURN_PLX_ERROR. The host shows its error step whatever step is
                // passed.
                callbacks.onError(PlxDiscoveryFragment.this, PlxWizardStep.RETURN_PLX_ERROR, exception.getLocalizedMessage());
            }

            @Override
            public void onSuccess() {
                // Reply handling touches views, so it is posted to the UI thread.
                requireActivity().runOnUiThread(() -> showSuccess());
            }

            @Override
            public void onError(Exception e) {
                requireActivity().runOnUiThread(() -> showError(e));
            }
        });
    }

    public void showResult(Boolean success) {
        // Shows the final state of the device configuration
        imageView.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.INVISIBLE);

        // On success the device-done description is shown, and on failure a warning text. In both
        // cases account setup is enabled, so the user can go on.
        if (success) {
            descriptionView.setText(getCurrentStep().getDescriptionRes());
        } else {
            descriptionView.setText(R.string.desc_plx_wifi_done_with_warning);
        }
        descriptionView.setVisibility(View.VISIBLE);

        continueButton.setEnabled(false);

        configureAccountButton.setText(R.string.pref_veaccounts);
        configureAccountButton.setEnabled(true);
    }

    public void stopDiscovery() {
        // Skipped when the listener was already stopped or dropped, because NsdManager rejects
        // stopping a listener it no longer holds. Cancelling the timer keeps its onFinish from
        // stopping or restarting discovery after the fragment is gone.
        if (discoveryListener != null && nsdManager != null && !discoveryStopped) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        if (callbacks == null) {
            return;
        }
        int id = view.getId();
        // Exit asks the host to confirm first, while close in the device-done step leaves without
        // asking.
        if (id == R.id.exit_wizard) {
            callbacks.onExitRequested(this, true);
        } else if (id == R.id.continue_wizard || id == R.id.btnConfigureAccount){
            callbacks.onNextStep(this, getCurrentStep(), null);
        } else if (id == R.id.back_wizard){
            callbacks.onBackRequested(this);
        } else if (id == R.id.close_wizard){
            callbacks.onExitRequested(this, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Discovery is not stopped here; only onDestroy does that.
        continueButton.setOnClickListener(null);
        exitButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        configureAccountButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        continueButton = null;
        exitButton = null;
        backButton = null;
        configureAccountButton = null;
        closeButton = null;
    }
}
