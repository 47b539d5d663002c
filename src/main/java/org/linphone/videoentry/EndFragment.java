/*
 * Shows a closing screen with one close button and passes that click to the hosting activity,
 * which must implement EndListener. newInstance stores a success flag in the arguments, onCreate
 * reads it back, and onCreateView wires the button. The listener is held only between onAttach and
 * onDetach.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.came.videoentry.R;

public class EndFragment extends Fragment implements View.OnClickListener {
  private EndListener listener;
  private Boolean success;
  private View view;

  public EndFragment() {}

  public static EndFragment newInstance(Boolean success) {
    EndFragment fragment = new EndFragment();
    Bundle args = new Bundle();
    args.putBoolean("success", success);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    // Throwing here makes a host that lacks EndListener crash when the fragment attaches, not
    // later on the first click.
    if (!(context instanceof EndListener)) throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
    listener = (EndListener) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // newInstance always supplies arguments, while a fragment built with the empty constructor
    // leaves success null.
    if (getArguments() != null) success = getArguments().getBoolean("success");
  }

  @Override
  public void onClick(View view) {
    if (listener != null && view.getId() == R.id.endCloseBtn) listener.onEndClose();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    view = inflater.inflate(R.layout.fragment_end, container, false);

    Button close_button = (Button) view.findViewById(R.id.endCloseBtn);
    close_button.setOnClickListener(this);

    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  public interface EndListener {
    void onEndClose();
  }
}
