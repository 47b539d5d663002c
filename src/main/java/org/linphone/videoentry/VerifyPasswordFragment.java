/*
 * Collects the current password and, optionally, a new password typed twice, then reports the
 * result to the host activity through VerifyListener. Three TextWatchers copy each EditText into
 * the password, newPassword and repeatPassword fields on every change, and show a label beside
 * each field only while it has text. A switch reveals or hides the two new-password fields and
 * clears them when hidden. On continue, onClick compares the copied fields rather than reading the
 * views, then either submits with a new password, submits without one, or reports a mismatch.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.came.videoentry.R;

public class VerifyPasswordFragment extends Fragment implements View.OnClickListener {

  private String firstParam;
  private String secondParam;
  private VerifyListener listener;
  /**
   * These mirror the three EditTexts through the watchers below, and start empty so the equality
   * check and the submit never see null.
   */
  private String password = "";
  private String newPassword = "";
  private String repeatPassword = "";
  protected View rootView;

  public VerifyPasswordFragment() {}

  /**
   * The bundle is empty, so onCreate finds arguments, but both getString calls return null.
   */
  public static VerifyPasswordFragment newInstance() {
    VerifyPasswordFragment fragment = new VerifyPasswordFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    if (!(context instanceof VerifyListener)) throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
    listener = (VerifyListener) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      firstParam = getArguments().getString("param1");
      secondParam = getArguments().getString("param2");
    }
  }

  @Override
  public void onClick(View view) {
    if (listener != null) {
      switch (view.getId()) {
        case R.id.verifyPasswordContinueBtn:
          CompoundButton check_switch = (CompoundButton) rootView.findViewById(R.id.verifyPasswordSwitch);
          // Example: with the switch on, newPassword "abc" and repeatPassword "abc" submit
          // (password, "abc"), while repeat "abd" only fires onPasswordMismatch and submits
          // nothing. With the switch off, (password, null) is submitted whatever the new fields
          // hold.
          if (check_switch.isChecked()) {
            if (repeatPassword.equals(newPassword)) listener.onPasswordSubmit(password, newPassword); else listener.onPasswordMismatch();
          } else listener.onPasswordSubmit(password, null);
          break;
        case R.id.verifyPasswordBackBtn:
          listener.onBack();
          break;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

    rootView = inflater.inflate(R.layout.fragment_verify, container, false);

    Button continue_button = (Button) rootView.findViewById(R.id.verifyPasswordContinueBtn);
    continue_button.setOnClickListener(this);

    Button back_button = (Button) rootView.findViewById(R.id.verifyPasswordBackBtn);
    back_button.setOnClickListener(this);

    CompoundButton check_switch = (CompoundButton) rootView.findViewById(R.id.verifyPasswordSwitch);
    // When the switch turns on, each label is shown only if its field already holds text. When it
    // turns off, both fields and both labels are hidden.
    check_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          EditText tNew = (EditText) rootView.findViewById(R.id.verifyNewPasswordEdit);
          tNew.setVisibility(View.VISIBLE);
          EditText tRep = (EditText) rootView.findViewById(R.id.verifyRepeatPasswordEdit);
          tRep.setVisibility(View.VISIBLE);
          if (tNew.getText().toString().isEmpty()) {
            TextView tNewE = (TextView) rootView.findViewById(R.id.verifyNewPasswordEditTxt);
            tNewE.setVisibility(View.INVISIBLE);
          } else {
            TextView tNewE = (TextView) rootView.findViewById(R.id.verifyNewPasswordEditTxt);
            tNewE.setVisibility(View.VISIBLE);
          }
          if (tRep.getText().toString().isEmpty()) {
            TextView tRepE = (TextView) rootView.findViewById(R.id.verifyRepeatPasswordEditTxt);
            tRepE.setVisibility(View.INVISIBLE);
          } else {
            TextView tRepE = (TextView) rootView.findViewById(R.id.verifyRepeatPasswordEditTxt);
            tRepE.setVisibility(View.VISIBLE);
          }
        } else {
          EditText tNew = (EditText) rootView.findViewById(R.id.verifyNewPasswordEdit);
          tNew.setVisibility(View.INVISIBLE);
          EditText tRep = (EditText) rootView.findViewById(R.id.verifyRepeatPasswordEdit);
          tRep.setVisibility(View.INVISIBLE);
          TextView tNewE = (TextView) rootView.findViewById(R.id.verifyNewPasswordEditTxt);
          tNewE.setVisibility(View.INVISIBLE);
          TextView tRepE = (TextView) rootView.findViewById(R.id.verifyRepeatPasswordEditTxt);
          tRepE.setVisibility(View.INVISIBLE);
          // Clearing the text fires the watchers registered below, which reset newPassword and
          // repeatPassword to empty, so a later switch-on starts with both equal.
          tNew.setText("");
          tRep.setText("");
        }
      }
    });

    EditText et = (EditText) rootView.findViewById(R.id.verifyPasswordEdit);
    et.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        password = s.toString();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This stores the text as it was before the edit. onTextChanged and then afterTextChanged
        // overwrite it with the new text, so the field ends up current.
        password = s.toString();
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The label for the field is visible only while the field holds at least one character.
        if (s.length() > 0) {
          TextView tpass = (TextView) rootView.findViewById(R.id.verifyPasswordEditTxt);
          tpass.setVisibility(View.VISIBLE);
        } else {
          TextView tpass = (TextView) rootView.findViewById(R.id.verifyPasswordEditTxt);
          tpass.setVisibility(View.INVISIBLE);
        }
        password = s.toString();
      }
    });

    // Same mirroring as for the current password, feeding newPassword to the equality check in
    // onClick.
    EditText etNew = (EditText) rootView.findViewById(R.id.verifyNewPasswordEdit);
    etNew.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        newPassword = s.toString();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        newPassword = s.toString();
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
          TextView tpass = (TextView) rootView.findViewById(R.id.verifyNewPasswordEditTxt);
          tpass.setVisibility(View.VISIBLE);
        } else {
          TextView tpass = (TextView) rootView.findViewById(R.id.verifyNewPasswordEditTxt);
          tpass.setVisibility(View.INVISIBLE);
        }
        newPassword = s.toString();
      }
    });

    // Feeds repeatPassword, the other side of the equality check in onClick.
    EditText etRepeat = (EditText) rootView.findViewById(R.id.verifyRepeatPasswordEdit);
    etRepeat.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        repeatPassword = s.toString();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        repeatPassword = s.toString();
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
          TextView tpass = (TextView) rootView.findViewById(R.id.verifyRepeatPasswordEditTxt);
          tpass.setVisibility(View.VISIBLE);
        } else {
          TextView tpass = (TextView) rootView.findViewById(R.id.verifyRepeatPasswordEditTxt);
          tpass.setVisibility(View.INVISIBLE);
        }
        repeatPassword = s.toString();
      }
    });

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // After detach, onClick ignores every button because it checks the listener first.
    listener = null;
  }

  /**
   * onPasswordSubmit receives null as newPassword when the switch was off.
   */
  public interface VerifyListener {
    void onPasswordMismatch();
    void onPasswordSubmit(String oldPassword, String newPassword);
    void onBack();
  }
}
