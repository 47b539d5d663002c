/*
 * Shows a not-found notice with an OK button that dismisses the screen by removing this fragment
 * through the activity's fragment manager. onCreateView inflates the layout, then onViewCreated
 * fills the description from a string resource and attaches the button handler.
 */
package org.linphone.videoentry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.came.videoentry.R;

public class ServerNotFoundFragment extends Fragment {
  private TextView descriptionText;
  private Button okButton;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_server_not_found, container, false);
  }

  // Removes this fragment from its activity
  private void goHome(View view) {
    // requireActivity throws if the fragment is no longer attached, and commit schedules the
    // removal rather than running it at once.
    requireActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    descriptionText = (TextView) view.findViewById(R.id.plant_not_found_description);
    okButton = (Button) view.findViewById(R.id.plant_not_found_ok_btn);
    descriptionText.setText(this.getString(R.string.plant_not_found_description));
    okButton.setOnClickListener(view1 -> goHome(view1));
  }
}
