/*
 * Lets the user either pick an account from a JSON list or type an account code, and reports the
 * choice to the host activity through AccountListener. The factory decides the mode: an empty
 * "accounts" argument gives the free-text layout, and a non-empty one is parsed in onCreateView,
 * where the "body" array fills the labels shown in the ListView and the objects handed back on
 * continue. onItemClick records the position that the list's continue button later uses. In
 * free-text mode a text watcher keeps typedAccount current and enables continue only while the
 * field has text.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.came.videoentry.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.VideoEntryApp;

public class AccountFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private AccountListener listener;
	private String accountsJson;
	/**
	 * Callbacks to the host: the back button gives onAccountSelectBack in list mode and
	 * onStartBack in free-text mode, list continue passes the chosen JSON object, and free-text
	 * continue passes the typed text.
	 */
	public interface AccountListener{
		void onAccountSelectBack();
		void onAccountSelected(JSONObject selAccount);
		void onFlatAccountContinue(String accountCode);
		void onStartBack();
	}
	
	
	/**
	 * Set to "" in onCreate and replaced on every edit in free-text mode, so onFlatAccountContinue
	 * never receives null.
	 */
	protected String typedAccount;
	/**
	 * Position of the last tapped row; it stays 0 until a tap, but list continue is only enabled
	 * by onItemClick, so it is set before it is read.
	 */
	protected int selectedIndex;
	/**
	 * Labels and objects are appended together in the same loop step, so a row position in the
	 * adapter picks the matching object in accountObjects.
	 */
	protected ArrayList<String> accountLabels = new ArrayList<	String>();
	protected ArrayList<JSONObject> accountObjects = new ArrayList<	JSONObject>();
	protected ListView accountList;
	protected ArrayAdapter<String>accountAdapter;
	
	/**
	 * The empty "accounts" string makes onCreateView take the free-text branch.
	 */
	public static AccountFragment newFlatInstance(){
		AccountFragment fragment = new AccountFragment();
		Bundle args = new Bundle();
		args.putString("accounts", "");
		fragment.setArguments(args);
		
		return fragment;
	}

	/**
	 * Any non-empty string selects list mode; it is parsed as a JSON object whose "body" array
	 * holds objects with a "label" field.
	 */
	public static AccountFragment newAccountListInstance(String accounts){
		AccountFragment fragment = new AccountFragment();
		Bundle args = new Bundle();
		args.putString("accounts", accounts);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * A host that does not implement AccountListener fails here with a RuntimeException rather
     * than on the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AccountListener) {
            listener = (AccountListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    //Reads the accounts JSON from the fragment arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	accountsJson = getArguments().getString("accounts");
        }
        typedAccount = "";
    }
    
    @Override
    public void onClick(View v) {
		// Once onDetach has cleared the listener, clicks do nothing.
		if (listener != null) {
			switch (v.getId()){
			case R.id.accountBackBtn:
				// Both modes share one back button; accountSelect is VISIBLE only in list mode and
				// GONE in free-text mode, so its visibility picks the callback.
				if(((LinearLayout)rootView.findViewById(R.id.accountSelect)).getVisibility() == View.VISIBLE){
					listener.onAccountSelectBack();
				} else {
					listener.onStartBack();
				}
				break;
			case R.id.accountSelectContinueBtn:
				listener.onAccountSelected(accountObjects.get(selectedIndex));
				break;
			case R.id.accountFlatContinueBtn:
				listener.onFlatAccountContinue(typedAccount);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes accountLabels, the list the adapter displays, so the confirm text
		// shows the same label the user tapped.
		selectedIndex = position;
		
		((Button)rootView.findViewById(R.id.accountSelectContinueBtn)).setEnabled(true);
		((TextView)rootView.findViewById(R.id.accountSelectTxt)).setText(VideoEntryApp.getAppContext().getResources().getString(R.string.account_confirm_txt));
        ((TextView)rootView.findViewById(R.id.accountSelectedTxt)).setText(accountLabels.get(position));
	}
	
	
	
	protected View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        
        //Associates the listener to the back button
    	Button backBtn = (Button)rootView.findViewById(R.id.accountBackBtn);
        backBtn.setOnClickListener(this);        
        
        //Show an Account List if needed and List Accounts
        if (!accountsJson.isEmpty()){
        	//Show the Accounts List
        	((LinearLayout)rootView.findViewById(R.id.accountSelect)).setVisibility(View.VISIBLE);
        	
        	//Associates the listener to the continue button
        	((Button)rootView.findViewById(R.id.accountSelectContinueBtn)).setEnabled(false);
    		((Button)rootView.findViewById(R.id.accountSelectContinueBtn)).setOnClickListener(this);
        	
        	// The adapter created below is bound to this new list, so the labels added in the loop
        	// are what the ListView shows.
        	accountLabels = new ArrayList<String>();
        	try {
        		// Malformed JSON, a missing "body" array or an account without "label" throws
        		// JSONException, caught below; accounts read before the failure stay in the lists.
        		JSONObject json = new JSONObject(accountsJson);
				int total = json.getJSONArray("body").length();
        		if (total > 0){
        			Log.d("NSD", "Trovata una Lista di Account");
        			
        			//Get All Accounts and Store them in the list
        			for (int i=0; i<total; i++){
        				// The array is looked up again on each pass; each element is cast to
        				// JSONObject.
        				JSONObject account = (JSONObject)json.getJSONArray("body").get(i);
        				
        				String label = account.get("label").toString();
        				accountLabels.add(label);
        				accountObjects.add(account);
        			}
        		}
        		
			} catch (JSONException e) {
				Log.d("NSD", e.getMessage().toString());
			}
        	
            // Initialize the list view
        	accountList = (ListView) rootView.findViewById(R.id.account_list);
        	accountAdapter = new ArrayAdapter<String>(VideoEntryApp.getAppContext(), R.layout.list_lazy_adapter, accountLabels);
        	accountList.setAdapter(accountAdapter);
        	accountList.setOnItemClickListener(this); 
        } else {
        	//Flat Account Layout
        	((LinearLayout)rootView.findViewById(R.id.accountFlatMain)).setVisibility(View.VISIBLE);
        	((LinearLayout)rootView.findViewById(R.id.accountSelect)).setVisibility(View.GONE);
        	
        	//Reset Continue Button
        	((Button)rootView.findViewById(R.id.accountFlatContinueBtn)).setEnabled(false);
    		((Button)rootView.findViewById(R.id.accountFlatContinueBtn)).setOnClickListener(this);
    		
    		((EditText)rootView.findViewById(R.id.accountFlatEdit)).addTextChangedListener(new TextWatcher(){
    			  // Also stores the text after the change, same as onTextChanged, so typedAccount
    			  // matches the field.
    			  public void afterTextChanged(Editable s) {
    				  typedAccount = s.toString();
    			  }
    			  public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
    			  }
    			  public void  onTextChanged(CharSequence s, int start, int before, int count) {
    				  // Continue is enabled only while the field holds at least one character.
    				  if (s.length() > 0){
      			   		((Button)rootView.findViewById(R.id.accountFlatContinueBtn)).setEnabled(true);
      			   		
      			   	  } else {
      			   		((Button)rootView.findViewById(R.id.accountFlatContinueBtn)).setEnabled(false);	
      			   	  }
    				  
    				  typedAccount = s.toString();
    			  }
    		});
        }
        
        return rootView;
    }
    
    //Releases the listener
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
