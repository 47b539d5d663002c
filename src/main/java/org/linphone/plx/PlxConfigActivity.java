/*
 * Hosts the setup wizard, showing one fragment per PlxWizardStep in a single container and moving
 * on when a fragment reports through the PlxFragment.Callbacks methods. Each step's fragment
 * class, tag and arguments come from the step itself through showStep and buildFragmentArgs. Every
 * step after the first is pushed on the back stack, so onBackRequested can pop back to the
 * previous one. onNextStep keeps the data a step hands over, the chosen network index and the
 * device configuration, so that later steps can read it. When a step has no successor with a
 * fragment class, the wizard opens the account preferences and finishes.
 */
package org.linphone.plx;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.came.videoentry.R;

import java.util.ArrayList;

import org.linphone.LinphonePreferencesActivity;
import org.linphone.VideoEntryApp;
import org.linphone.plx.configuration.model.PlxDeviceConfigurationObject;

public class PlxConfigActivity extends AppCompatActivity implements PlxFragment.Callbacks {
    /**
     * Set when the code step completes. PlxDevPasswordFragment and PlxDiscoveryFragment read its
     * body.sessionId statically, so both steps depend on the code step having run first in this
     * process.
     */
    public static PlxDeviceConfigurationObject deviceConfiguration;

    private String errorMessage;
    /**
     * Network index chosen in the SSID step; it is passed to the password step as its
     * "selectedSSIDIndex" argument.
     */
    private int selectedSsidIndex;

    private void dismissAndFinish(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    private Bundle buildFragmentArgs(PlxWizardStep step) {
        Bundle args = new Bundle();
        // PlxFragment reads this key back in onViewCreated and turns it into its step with
        // PlxWizardStep.fromFragmentName, which is how each fragment knows which step it shows.
        args.putString("FragmentInfo", step.getFragmentName());

        switch (step) {
            case RETURN_PLX_WIFI_SSID:
                args.putParcelableArrayList("argWifiList", new ArrayList<>());
                break;
            case RETURN_PLX_WIFI_PWD:
                // Read by PlxDevPasswordFragment.onCreate. It holds whatever onNextStep stored
                // when the SSID step finished.
                args.putInt("selectedSSIDIndex", selectedSsidIndex);
                break;
            case RETURN_PLX_ERROR:
                // Carries the message that onError composed just before showing this step.
                args.putString("errorDescription", errorMessage);
                break;
        }
        return args;
    }

    private void replaceFragment(Class<PlxFragment> fragmentClass, Bundle args, String fragmentInfo) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragmentClass, args, fragmentInfo);
        // The back-stack entry is what lets onBackRequested return to the previous step with
        // popBackStack.
        transaction.addToBackStack(null);

        // Allows the commit even after the activity's state was saved. Next-step and error
        // callbacks arrive from network replies posted to the UI thread, and at that point a plain
        // commit would throw IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

    private void showStep(PlxWizardStep step) {
        replaceFragment(step.getFragmentClass(), buildFragmentArgs(step), step.getFragmentName());
    }

    // Fragments interface callbacks
    @Override
    public void onExitRequested(PlxFragment fragment, boolean confirmationRequired) {
        // Only a true flag asks the user first; otherwise the wizard closes at once.
        if (confirmationRequired) {
            confirmAbort();
        } else {
            finish();
        }
    }

    @Override
    public void onBackRequested(PlxFragment fragment) {
        // This gets rid of current fragment
        getSupportFragmentManager().popBackStack();
    }

    private void confirmAbort() {
        showAbortDialog();
    }

    private void showAbortDialog() {
        // The dialog is not cancelable, so neither back nor an outside tap can dismiss it. OK
        // finishes the activity, while Cancel only closes the dialog and keeps the current step.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.plx_wifi_dialog_abort_title)
                .setMessage(R.string.plx_wifi_dialog_abort_text)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> dismissAndFinish(dialog, id))
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss())
                .setCancelable(false).create();
        alertDialog.show();
    }

    private void openWifiSettings() {
        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(i);
    }

    @Override
    public void onWifiSettingsRequested(PlxFragment fragment) {
        openWifiSettings();
    }

    private void openLinphonePreferences() {
        Bundle bundle = new Bundle();
        // The extra tells the preferences screen to open in its wizard accounts mode. This is how
        // the wizard hands over once no step remains.
        bundle.putInt(LinphonePreferencesActivity.PLX_WIZARD_CONFIG, LinphonePreferencesActivity.PLX_WIZARD_ACCOUNTS);

        Intent linphonePreferences = new Intent(VideoEntryApp.getAppContext(), LinphonePreferencesActivity.class);
        linphonePreferences.putExtras(bundle);
        startActivity(linphonePreferences);
    }

    @Override
    public void onNextStep(PlxFragment fragment, PlxWizardStep currentStep, Object data) {

        // The step is taken from the fragment rather than from the currentStep argument. For the
        // SSID step the data is the boxed network index.
        if (fragment.getCurrentStep() == PlxWizardStep.RETURN_PLX_WIFI_SSID && data != null) {
            selectedSsidIndex = (int) data;
        }

        if (fragment.getCurrentStep() == PlxWizardStep.RETURN_PLX_WIFI_CODE && data != null) {
            // The code step hands over the device configuration. Its buildingMode flag is also
            // saved right away to the default shared preferences under the building-mode key.
            deviceConfiguration = (PlxDeviceConfigurationObject) data;
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getString(R.string.pref_building_mode_key), deviceConfiguration.body.buildingMode).apply();
        }

        // Example: finishing RETURN_DEV_WIFI_DONE gives RETURN_ACCOUNTS, whose getFragmentClass is
        // null, so the else branch opens the account preferences and closes the wizard.
        // RETURN_ACCOUNTS itself has no successor and ends the same way.
        PlxWizardStep nextStep = currentStep.next();
        if (nextStep != null && nextStep.getFragmentClass() != null) {
            showStep(nextStep);
        }
        else {
            openLinphonePreferences();
            Log.w("PlxWizard", "No next fragment for: " + currentStep.getFragmentName());
            finish();
        }
    }

    @Override
    public void onError(PlxFragment fragment, PlxWizardStep currentStep, String errorDescription) {
        // Example: a null description becomes "Error: Unknown". The step argument is not used;
        // every error shows RETURN_PLX_ERROR on top of the back stack.
        this.errorMessage = "Error: " + (errorDescription == null ? "Unknown" : errorDescription);
        showStep(PlxWizardStep.RETURN_PLX_ERROR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plx_config);

        // After recreation the fragment manager restores the stacked fragments itself, so adding
        // the welcome step again would put a second fragment in the container.
        if (savedInstanceState == null) {
            showWelcome();
        } else {
            Log.i("PlxWizard", "savedInstanceState is not null!");
        }
    }

    private void showWelcome() {
        PlxWizardStep wizardStep = PlxWizardStep.RETURN_WELCOME;
        String fragmentName = wizardStep.getFragmentName();
        Bundle args = buildFragmentArgs(wizardStep);

        // The first step is not added to the back stack, so popping can never leave the container
        // empty, and commitNow makes it present before onCreate returns. PlxDiscoveryFragment is
        // the class getFragmentClass gives for RETURN_WELCOME.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, PlxDiscoveryFragment.class, args, fragmentName);
        transaction.commitNowAllowingStateLoss();
    }
}
