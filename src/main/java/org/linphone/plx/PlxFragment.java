/*
 * Base for every wizard screen: it binds to the hosting activity's Callbacks while attached and
 * learns which PlxWizardStep it shows from the "FragmentInfo" argument when its view is created.
 * Subclasses report user actions only through callbacks, which is null while the fragment is
 * detached.
 */
package org.linphone.plx;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class PlxFragment extends Fragment {
    protected Callbacks callbacks;
    private PlxWizardStep currentStep = null;

    interface Callbacks {
        void onBackRequested(PlxFragment fragment);
        void onExitRequested(PlxFragment fragment, boolean confirm);
        void onError(PlxFragment fragment, PlxWizardStep step, String errorDescription);
        void onNextStep(PlxFragment fragment, PlxWizardStep step, Object data);
        void onWifiSettingsRequested(PlxFragment fragment);
    }

    protected PlxWizardStep getCurrentStep() {
        return currentStep;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        // The arguments must hold a step name. A missing key makes the string switch in
        // fromFragmentName throw, and an unknown name gives null. Until this line runs,
        // getCurrentStep returns null, so subclasses call super first.
        currentStep = PlxWizardStep.fromFragmentName(args.getString("FragmentInfo"));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        } else {
            throw new IllegalStateException(getClass().getSimpleName() + ": hosting context must implement Callbacks interface!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }
}
