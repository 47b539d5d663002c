/*
 * Shows a wizard step that sends the user to the system Wi-Fi settings and continues the wizard
 * when they come back. The step returned by getCurrentStep picks the description text in
 * onViewCreated and, in onResume, whether Back or Exit is shown. Clicking the open button sets
 * openedSettings before asking the callbacks to open the settings. The next onResume clears the
 * flag and calls onNextStep with no payload.
 */
package org.linphone.plx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.came.videoentry.R;

public class WifiSettingsFragment extends PlxFragment implements View.OnClickListener {
    private Button openSettingsButton;
    private Button backButton;
    private Button exitButton;

    /**
     * True only between the open-settings click and the next onResume, so a resume for any other
     * reason does not advance the wizard.
     */
    private boolean openedSettings = false;

    @Override
    protected PlxWizardStep getCurrentStep() {
        return super.getCurrentStep();
    }

    @Override
    public void onResume() {
        super.onResume();

        PlxWizardStep step = getCurrentStep();

        // The start step offers Back and hides Exit, and the done step does the reverse; any other
        // step leaves both buttons as the layout set them.
        switch (step) {
            case RETURN_PLX_WIFI_START:
                backButton.setVisibility(View.VISIBLE);
                exitButton.setVisibility(View.GONE);
                break;
            case RETURN_PLX_WIFI_DONE:
                backButton.setVisibility(View.GONE);
                exitButton.setVisibility(View.VISIBLE);
                break;
        }

        // Returning from the system Wi-Fi settings moves the wizard on.
        if (openedSettings) {
            // Cleared before calling onNextStep so a later resume cannot advance the same step a
            // second time.
            openedSettings = false;
            if (callbacks != null)
                callbacks.onNextStep(this, getCurrentStep(), null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        openSettingsButton = view.findViewById(R.id.btnOpenWifiSettings);
        openSettingsButton.setOnClickListener(this);

        TextView description = view.findViewById(R.id.description);
        description.setText(getCurrentStep().getDescriptionRes());

        exitButton = view.findViewById(R.id.btnExit);
        exitButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (callbacks == null)
            return;

        int id = view.getId();
        if (id == R.id.btnOpenWifiSettings) {
            // Set before handing off so that the onResume that follows the return from settings
            // can be told apart from other resumes.
            openedSettings = true;
            callbacks.onWifiSettingsRequested(this);

        } else if (id == R.id.btnExit) {
            callbacks.onExitRequested(this, true);

        } else if (id == R.id.btnBack) {
            callbacks.onBackRequested(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plx_wifi_settings, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        openSettingsButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        exitButton.setOnClickListener(null);
        // onViewCreated looks these views up again if the view is recreated, so nothing relies on
        // the old references.
        openSettingsButton = null;
        backButton = null;
        exitButton = null;
    }
}
