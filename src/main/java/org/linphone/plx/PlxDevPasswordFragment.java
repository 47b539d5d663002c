/*
 * Password step: the user types the password for the network chosen earlier, and it is posted
 * together with that network's index and the device session id through the service from
 * ServiceLocator. The index comes from the "selectedSSIDIndex" argument in onCreate, and the
 * session id from the static PlxConfigActivity.deviceConfiguration once the view exists. The
 * Continue button and the keyboard's Done action both call sendPassword. Its SimpleCallback reply
 * is moved to the UI thread and becomes onNextStep or onError on the hosting activity.
 */
package org.linphone.plx;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.came.videoentry.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import org.linphone.plx.service.ServiceLocator;
import org.linphone.plx.service.SimpleCallback;

public class PlxDevPasswordFragment extends PlxFragment implements View.OnClickListener {
    private Button continueButton;
    private Button exitButton;
    private EditText passwordField;
    private int selectedSsidIndex;
    private CircularProgressIndicator progressIndicator;
    private String sessionId;

    private boolean onPasswordEditorAction(TextView view, int actionId, KeyEvent event) {

        // Every editor action is reported as handled, but only Done sends the password.
        switch(actionId) {
            case EditorInfo.IME_ACTION_DONE:
                String password = passwordField.getText().toString();
                sendPassword(selectedSsidIndex, password, sessionId);
                break;
        }
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passwordField = view.findViewById(R.id.password);

        continueButton = view.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this);

        exitButton = view.findViewById(R.id.btnExit);
        exitButton.setOnClickListener(this);

        progressIndicator = view.findViewById(R.id.activityIndicator);

        // Requires PlxConfigActivity.deviceConfiguration, which the code step sets; it is null
        // before that step has run.
        sessionId = PlxConfigActivity.deviceConfiguration.body.sessionId;

        passwordField.setOnEditorActionListener((view1, actionId, event) -> onPasswordEditorAction(view1, actionId, event));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives 0, and a missing bundle leaves the field at its default of 0.
            selectedSsidIndex = bundle.getInt("selectedSSIDIndex");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_plx_dev_password, container, false);
    }


    void sendPassword(int ssidIndex, @NonNull String password, @NonNull String sessionId) {
        // The spinner stays visible until one of the two replies arrives.
        progressIndicator.setVisibility(View.VISIBLE);

        ServiceLocator.getService().postWifiData(ssidIndex, password, sessionId, new SimpleCallback() {
            private void showSuccess() {
                progressIndicator.setVisibility(View.INVISIBLE);
                // The data passed on is the field's Editable. PlxConfigActivity only inspects data
                // for the SSID and code steps, so this call just advances to RETURN_PLX_WIFI_DONE.
                callbacks.onNextStep(PlxDevPasswordFragment.this, getCurrentStep(), passwordField.getText());
            }

            private void showError(Exception exception) {
                progressIndicator.setVisibility(View.INVISIBLE);

                // The toast reports an invalid password whatever the exception was; onError then
                // replaces this step with the error screen.
                Toast toast = Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                callbacks.onError(PlxDevPasswordFragment.this, getCurrentStep(), exception.getLocalizedMessage());
            }

            @Override
            public void onSuccess() {
                // Reply handling touches views, so it is posted to the UI thread. requireActivity
                // throws if the fragment has already been detached.
                requireActivity().runOnUiThread(() -> showSuccess());
            }

            @Override
            public void onError(Exception e) {
                requireActivity().runOnUiThread(() -> showError(e));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // callbacks is null after onDetach, so a click at that point does nothing.
        if (callbacks == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btnExit:
                callbacks.onExitRequested(this, true);
                break;
            case R.id.btnContinue:
                String password = passwordField.getText().toString();
                sendPassword(selectedSsidIndex, password, sessionId);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are cleared and the buttons released together with the view, while the
        // fragment itself can remain on the back stack.
        continueButton.setOnClickListener(null);
        exitButton.setOnClickListener(null);
        continueButton = null;
        exitButton = null;
    }
}
