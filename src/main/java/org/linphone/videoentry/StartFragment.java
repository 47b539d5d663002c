/*
 * Presents the opening screen with manual, wizard and later choices, optionally covered at first
 * by a message panel. The openMessage argument decides which of two overlapping layouts is visible
 * when the view is built: empty shows the main choices, non-empty shows the message and its close
 * button. Clicks on the three choice buttons go to the host activity through StartListener, while
 * close is handled here by swapping the panels back. The listener is held only between onAttach
 * and onDetach.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.came.videoentry.R;

public class StartFragment extends Fragment implements View.OnClickListener {
  private StartListener listener;
  protected View rootView;
  /**
   * An empty string means no message panel, and the value is kept non-null so that onCreateView
   * can call isEmpty on it.
   */
  private String openMessage = "";

  public StartFragment() {}

  /**
   * Sets no arguments, so onCreate leaves openMessage empty and the main choices show first.
   */
  public static StartFragment newInstance() {
    StartFragment fragment = new StartFragment();
    return fragment;
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    if (!(context instanceof StartListener)) throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
    listener = (StartListener) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) openMessage = getArguments().getString("openMessage"); else openMessage = "";
  }

  @Override
  public void onClick(View view) {
    // Every button, close included, does nothing once onDetach has cleared the listener.
    if (listener != null) {
      switch (view.getId()) {
        case R.id.startManualBtn:
          listener.onManual();
          break;
        case R.id.startWizardBtn:
          listener.onWizard();
          break;
        case R.id.startLaterBtn:
          listener.onLater();
          break;
        case R.id.startCloseBtn:
          // Close only toggles visibility inside this fragment and calls no listener method.
          RelativeLayout main = (RelativeLayout) rootView.findViewById(R.id.startMain);
          main.setVisibility(View.VISIBLE);
          FrameLayout message = (FrameLayout) rootView.findViewById(R.id.startMessage);
          message.setVisibility(View.INVISIBLE);
          break;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

    rootView = inflater.inflate(R.layout.fragment_start, container, false);

    // Example: an empty openMessage shows startMain and hides startMessage, while "Hello" hides
    // startMain, writes the text into startMessageTxt and shows startMessage.
    if (openMessage.isEmpty()) {

      RelativeLayout main = (RelativeLayout) rootView.findViewById(R.id.startMain);
      main.setVisibility(View.VISIBLE);
      FrameLayout message = (FrameLayout) rootView.findViewById(R.id.startMessage);
      message.setVisibility(View.INVISIBLE);

    } else {

      RelativeLayout main = (RelativeLayout) rootView.findViewById(R.id.startMain);
      main.setVisibility(View.INVISIBLE);

      TextView tv = (TextView) rootView.findViewById(R.id.startMessageTxt);
      tv.setText(openMessage);

      FrameLayout message = (FrameLayout) rootView.findViewById(R.id.startMessage);
      message.setVisibility(View.VISIBLE);
    }

    Button manual_button = (Button) rootView.findViewById(R.id.startManualBtn);
    manual_button.setOnClickListener(this);

    Button wizard_button = (Button) rootView.findViewById(R.id.startWizardBtn);
    wizard_button.setOnClickListener(this);

    Button later_button = (Button) rootView.findViewById(R.id.startLaterBtn);
    later_button.setOnClickListener(this);

    Button close_button = (Button) rootView.findViewById(R.id.startCloseBtn);
    close_button.setOnClickListener(this);

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  public interface StartListener {
    void onManual();
    void onWizard();
    void onLater();
  }
}
