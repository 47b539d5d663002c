/*
 * Shows a PIN entry step of a setup wizard and advances it only when the typed four-character code
 * equals the device code fetched from the configuration service. onViewCreated binds the views,
 * keeps Continue disabled until the text passes isValidCode, and starts the asynchronous
 * getDeviceConfig request. The success callback stores the configuration and its deviceCode in
 * fields that submitCode later reads. The Continue button and the keyboard Done action both go
 * through submitCode, which on a match passes the stored configuration to callbacks.onNextStep and
 * otherwise shows a centered toast.
 */
package org.linphone.plx;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import androidx.annotation.Nullable;

import com.came.videoentry.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.Date;

import org.linphone.plx.configuration.model.ApiType;
import org.linphone.plx.configuration.model.PlxDeviceConfigurationObject;
import org.linphone.plx.service.DeviceConfigCallback;
import org.linphone.plx.service.ServiceLocator;

public class PinCheckFragment extends PlxFragment implements View.OnClickListener {
    private PlxDeviceConfigurationObject deviceConfig;
    private Button continueButton;
    private Button exitButton;
    private CircularProgressIndicator progressIndicator;
    private EditText codeEdit;
    private String pinText = "";
    private Date lastAttempt = null;
    private String expectedCode = null;
    private static final String TAG = PinCheckFragment.class.getSimpleName();

    /**
     * Compared with String.length() through auto-unboxing, so only inputs of exactly four
     * characters can pass isValidCode.
     */
    static final Integer codeLength = 4;

    /**
     * Returns a value indicating whether the code entered by user is valid.
     * <p>
     * The code must parse as an integer and be exactly four characters long.
     * </p>
     *
     * @return true if the input has the expected format.
     */
    private boolean isValidCode(String input) {

        // parseInt accepts a leading sign, so "-123" parses, has length four and is accepted.
        // "12a4" throws, "123" fails the length check, and an empty string throws and returns
        // false.
        try {
            Integer.parseInt(input);

            return input.length() == codeLength;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Only the Done action submits, but returning true for every action marks it as handled, so
     * the editor skips its default handling for any action.
     */
    private boolean handleEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitCode(view);
        }
        return true;
    }

    private void submitCode(View view) {
        // The format is checked again here because the Done key can submit even while Continue is
        // disabled.
        var code = this.codeEdit.getText().toString();
        if (isValidCode(code)) {
            // expectedCode stays null until the configuration request succeeds, so before then
            // equals returns false and even a well-formed code only produces the invalid-code
            // toast.
            if (code.equals(expectedCode)) {
                // Hands on the configuration stored by the success callback, the same object the
                // expected code was taken from.
                callbacks.onNextStep(this, getCurrentStep(), this.deviceConfig);
            } else {
                Toast toast = Toast.makeText(view.getContext(), R.string.invalid_plx_code, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(view.getContext(), R.string.invalid_plx_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        continueButton = view.findViewById(R.id.btnContinue);
        exitButton = view.findViewById(R.id.btnExit);
        codeEdit = view.findViewById(R.id.checkCodeEdit);
        progressIndicator = view.findViewById(R.id.activityIndicator);


        continueButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        codeEdit.setOnEditorActionListener( (textView, actionId, event) -> handleEditorAction(textView, actionId, event) );
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every change, so Continue is enabled exactly while the current
                // text is four characters that parse as an integer.
                continueButton.setEnabled(isValidCode(s.toString()));
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Starts disabled because the field starts empty and onTextChanged only fires after the
        // first edit.
        continueButton.setEnabled(false);

        // Loads the device configuration, which holds the code the user must enter.
        ServiceLocator.getService().getDeviceConfig(new DeviceConfigCallback() {
            private void showError(Exception ex) {
                PinCheckFragment.this.progressIndicator.setVisibility(View.INVISIBLE);
                // Reports the failure to the wizard as a RETURN_PLX_ERROR step before showing the
                // message; this runs on the UI thread because onError posts it there.
                callbacks.onError(PinCheckFragment.this, PlxWizardStep.RETURN_PLX_ERROR, ex.getLocalizedMessage());
                var toast = Toast.makeText(PinCheckFragment.this.requireContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            private void hideProgress() {
                PinCheckFragment.this.progressIndicator.setVisibility(View.INVISIBLE);
            }


            @Override
            public void onError(Exception ex) {
                Log.e(ApiType.GET_DEVICE_CONFIG + " Failed", ex.getLocalizedMessage());
                try {
                    // requireActivity throws IllegalStateException once the fragment is detached,
                    // so a response arriving after that is only logged and showError never runs.
                    PinCheckFragment.this.requireActivity().runOnUiThread(() -> this.showError(ex));
                } catch (IllegalStateException stateException) {
                    Log.d(TAG, "Caught IllegalStateException on OnFailure OkHttp callback");
                }
            }

            @Override
            public void onSuccess(PlxDeviceConfigurationObject deviceConfiguration) {


                Log.i(ApiType.GET_DEVICE_CONFIG  + " Success", deviceConfiguration.toString());

                try {
                    // Only hiding the indicator is posted to the UI thread; the two assignments
                    // below run on the thread that delivered the callback, and if requireActivity
                    // throws here they are skipped, leaving expectedCode null.
                    PinCheckFragment.this.requireActivity().runOnUiThread(() -> this.hideProgress());
                    deviceConfig = deviceConfiguration;

                    expectedCode = deviceConfig.body.deviceCode;
                } catch (IllegalStateException stateException) {
                    Log.d(TAG, "Caught IllegalStateException on OnSuccess OkHttp callback");
                }
            }
        } );

    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // Clicks are ignored while no wizard callbacks are attached, so Continue does nothing in
        // that state even with a correct code.
        if (callbacks == null)
            return;

        switch (view.getId()) {
            case R.id.btnContinue:

                submitCode(view);
                break;
            case R.id.btnExit:
                callbacks.onExitRequested(this, true);
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plx_wifi_pin_check, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        continueButton.setOnClickListener(null);
        exitButton.setOnClickListener(null);
        codeEdit.setOnEditorActionListener(null);
    }

}
