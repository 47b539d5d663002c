/*
 * Shows the error step, which has a fixed connection-error text and an OK button that leaves the
 * wizard.
 */
package org.linphone.plx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.came.videoentry.R;

public class PlxConnectionErrorFragment extends PlxFragment {
    private TextView descriptionView;

    private void onOkClicked(View view) {
        // There is no confirmation here: the error screen closes the whole wizard rather than
        // returning to the step that failed.
        callbacks.onExitRequested(this, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View btnOK = view.findViewById(R.id.error_btn_ok);
        btnOK.setOnClickListener(view1 -> onOkClicked(view1));

        descriptionView = view.findViewById(R.id.error_description);
        descriptionView.setText(getString(R.string.connection_error));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_plx_connection_error, viewGroup, false);
    }
}
