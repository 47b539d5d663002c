/*
 * Shows either a code-entry step or a key step and reports the user's choice to the host through
 * CheckCodeListener. The factory's mode picks the section: 0 shows the code entry, 2 the key
 * section, any other value leaves both as the layout defines them. Code continue compares the
 * typed text with expectedCode, calling onCodeMatched or clearing the field and calling
 * onCodeMismatch. The shared back button calls onCodeBack or onKeyBack depending on whether the
 * code section is visible.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.came.videoentry.R;

public class CheckCodeFragment extends Fragment implements View.OnClickListener {
	private CheckCodeListener listener;
	
	public interface CheckCodeListener{
		void onCodeBack();
		void onKeyBack();
		void onCodeMatched();
		void onKeyContinue();
		void onCodeMismatch();
	}
	/**
	 * 0 selects the code-entry section and 2 the key section in onCreateView.
	 */
	private int mode=0;
	private String expectedCode="";
	
	/**
	 * Stores an empty expected code next to the mode.
	 */
	public static CheckCodeFragment newDefaultInstance(int mode){
		CheckCodeFragment fragment = new CheckCodeFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putString("code", "");
		fragment.setArguments(args);
		
		return fragment;
	}

	public static CheckCodeFragment newInstanceWithCode(int mode, String code){
		CheckCodeFragment fragment = new CheckCodeFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putString("code", code);
		fragment.setArguments(args);
		
		return fragment;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without CheckCodeListener fails here with a RuntimeException.
        if (activity instanceof CheckCodeListener) {
            listener = (CheckCodeListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    //Reads mode and expected code from the fragment arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	mode = getArguments().getInt("mode");
        	expectedCode = getArguments().getString("code");
        }
    }
    
    @Override
    public void onClick(View v) {
		if (listener != null) {
			EditText et;
			switch (v.getId()){
			case R.id.checkBackBtn:
				// One back button serves both sections; the visibility of checkCodeMain picks the
				// callback.
				if(((LinearLayout)rootView.findViewById(R.id.checkCodeMain)).getVisibility() == View.VISIBLE){
					listener.onCodeBack();
				} else {
					listener.onKeyBack();
				}
				break;
			case R.id.checkCodeContinueBtn:
				et = (EditText)rootView.findViewById(R.id.checkCodeEdit);
				String typedCode = et.getText().toString();
				
				// Exact, case-sensitive match with no trimming, so " 1234" does not equal "1234";
				// expectedCode is non-null because both factories always put "code".
				if (expectedCode.equals(typedCode)){
					
					listener.onCodeMatched();
				} 
				else {
					//Clear the input text and Call the Listener
					((EditText)rootView.findViewById(R.id.checkCodeEdit)).setText("");
					// The field is emptied first, so the user can retype at once.
					listener.onCodeMismatch();
				}
				
				break;
			case R.id.checkKeyContinueBtn:
				
				listener.onKeyContinue();
				break;
			default:
				break;
			}
		}
	}
	
	protected View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_check, container, false);
        
        // Only case 0 and 2 change visibility; other modes show the layout's defaults.
        switch(mode){
        case 0:
        	((LinearLayout)rootView.findViewById(R.id.checkCodeMain)).setVisibility(View.VISIBLE);
        	break;
        case 2:
        	((LinearLayout)rootView.findViewById(R.id.checkKeyMain)).setVisibility(View.VISIBLE);
        	break;
        default:
        }
        //Associate the listener to the continue buttons
        ((Button)rootView.findViewById(R.id.checkCodeContinueBtn)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.checkKeyContinueBtn)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.checkBackBtn)).setOnClickListener(this);
        
        return rootView;
    }
    
    //Releases the listener
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
