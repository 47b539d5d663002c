/*
 * Drives a timed device search screen. A CountDownTimer started in onCreate advances a 0–100
 * progress bar while the host feeds found names in through addDeviceInfo; they are buffered in
 * foundNames and only copied into the visible list when the timer finishes, so the list stays
 * fixed during the search. On finish the host gets the count through onResultsCount, and one
 * result is selected automatically via onDeviceSelected(0). showSelectedPlant enables continue,
 * after which continue and confirm report through onDiscoverySelectContinue and onConfirm. Refresh
 * clears both lists, restores the starting views, asks the host to search again and restarts the
 * same timer.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.came.videoentry.R;

import java.util.ArrayList;

import org.linphone.VideoEntryApp;

public class DiscoveryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private DiscoveryListener listener;
	/**
	 * With 1 here, auto-selection happens only when exactly one result is found.
	 */
	private static final Integer minResults = 1;
	/**
	 * Total search length in milliseconds; ticks come every discoveryTime/20, for example every
	 * 500 ms for 10000.
	 */
	private Long discoveryTime;
	private String serviceType;
	public interface DiscoveryListener{
		void onDeviceSelected(int index);
		void onResultsCount(int totalResults);
		void onRefresh();
		void onConfirm();
		void onDiscoverySelectBack();
		void onDiscoverySelectContinue(DiscoveredDevice selectedPlant);
	}
	
	//Struttura dati per le Interazioni con la Lista di device trovati
	protected ArrayList<String> foundNames = new ArrayList<String>();
	/**
	 * Backing list of discoveryAdapter; only onFinish fills it, by copying foundNames.
	 */
	protected ArrayList<String> selectableNames = new ArrayList<String>();
	/**
	 * Starts as an empty DiscoveredDevice and is replaced by showSelectedPlant.
	 */
	protected DiscoveredDevice selectedPlant = new  DiscoveredDevice();
	protected ListView discoveryList;
	protected ArrayAdapter<String>discoveryAdapter;
	protected ProgressBar searchProgress;
	protected CountDownTimer searchTimer;
	
	public static DiscoveryFragment newInstance(String serviceType, Long time){
		DiscoveryFragment fragment = new DiscoveryFragment();
		Bundle args = new Bundle();
		args.putString("serviceType", serviceType);
		args.putLong("discoveryTime", time);
		fragment.setArguments(args);
		fragment.selectableNames = new ArrayList<String>();
		
		return fragment;
	}
	
	/**
	 * Empty strings are skipped and duplicates kept; names appear in the list only after the timer
	 * finishes.
	 */
	public void addDeviceInfo(String servInfo){
		if (!servInfo.isEmpty()){
			foundNames.add(servInfo);
		}
	}
	
	/**
	 * Uses discoveryAdapter, so it works only after onCreateView has created it.
	 */
	public void clearResults(){
		selectableNames.clear();
		foundNames.clear();
		
		discoveryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides the spinner, enables continue and shows the plant's name and address. selectedPlant is
	 * what continue later reports.
	 */
	public void showSelectedPlant(String serviceName, DiscoveredDevice plant){
		selectedPlant = plant;
		
		((ProgressBar)rootView.findViewById(R.id.progressCircle)).setVisibility(View.GONE);
        ((Button)rootView.findViewById(R.id.discoverySelectContinueBtn)).setEnabled(true);
        ((TextView)rootView.findViewById(R.id.discoverySelectedTxt)).setText(String.format(VideoEntryApp.getAppContext().getResources().getString(R.string.discovery_confirm_extended_txt), selectedPlant.getName(), selectedPlant.getAddress()));
	}
	
	/**
	 * Puts the views back to their starting state with the spinner shown and refresh, continue and
	 * back disabled, so nothing can be pressed until the next onFinish.
	 */
	public void resetSearch(){
		clearResults();
		
		//Search Results and Selection List
		((ProgressBar)rootView.findViewById(R.id.progressCircle)).setVisibility(View.VISIBLE);
		((RelativeLayout)rootView.findViewById(R.id.discoverySearch)).setVisibility(View.INVISIBLE);
		((LinearLayout)rootView.findViewById(R.id.discoverySelect)).setVisibility(View.VISIBLE);
		((RelativeLayout)rootView.findViewById(R.id.discoveryConfirm)).setVisibility(View.INVISIBLE);
		
		((TextView)rootView.findViewById(R.id.discoverySelectedTxt)).setText(VideoEntryApp.getAppContext().getResources().getString(R.string.choose_from_list_txt));
		((Button)rootView.findViewById(R.id.discoverySelectRefreshBtn)).setEnabled(false);
		((Button)rootView.findViewById(R.id.discoverySelectContinueBtn)).setEnabled(false);
		((Button)rootView.findViewById(R.id.discoveryBackBtn)).setEnabled(false);
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DiscoveryListener) {
            listener = (DiscoveryListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    //Reads the arguments and starts the discovery countdown
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	serviceType = getArguments().getString("serviceType");
        	discoveryTime = getArguments().getLong("discoveryTime");
        }
        
        // Twenty steps of equal length; onTick and onFinish both reach rootView and
        // searchProgress, which onCreateView sets.
        searchTimer = new CountDownTimer(discoveryTime, discoveryTime/20L) {
    	     public void onTick(long millisUntilFinished) {
    	    	 ((ListView)rootView.findViewById(R.id.list)).setEnabled(false);
    	    	 
    	    	 //Elapsed time as a percentage in steps of 5
    	    	 long progress = Math.round((discoveryTime - millisUntilFinished)/(discoveryTime/20L)) * 5 ;
    	    	 // The bar only moves forward, except when it reads 100 from a finished run, so a
    	    	 // refreshed search can start low again. Example with 10000 ms: at 7400 left,
    	    	 // (10000-7400)/500 is 5 by integer division, giving 25.
    	    	 if (searchProgress.getProgress() < progress || searchProgress.getProgress() == 100){
    	    		 searchProgress.setProgress((int)progress);
    	    		 // Hidden below 5 percent, so the bar shows from the second step on.
    	    		 searchProgress.setVisibility((progress > 4)?View.VISIBLE:View.INVISIBLE);
    	    		 Log.d("NSD", "Countown " + millisUntilFinished + " to end. Percentage: " + (int)progress);
    	    	 }
    	     }

    	     public void onFinish() {
    	    	 Log.d("NSD", "Countown expired");
    	    	 searchProgress.setProgress(100);
        		 ((ListView)rootView.findViewById(R.id.list)).setEnabled(true);
 
        		 ((ProgressBar)rootView.findViewById(R.id.progressCircle)).setVisibility(View.GONE);
        		 ((Button)rootView.findViewById(R.id.discoverySelectRefreshBtn)).setEnabled(true);
        		 ((Button)rootView.findViewById(R.id.discoveryBackBtn)).setEnabled(true);
        		 
        		 // Publishes the buffered names in one step and refreshes the list.
        		 selectableNames.addAll(foundNames);
            	 discoveryAdapter.notifyDataSetChanged();
            	 
            	 if (listener != null){
        			 listener.onResultsCount(selectableNames.size());
        		 }
            	 
            	 // With minResults 1 this is exactly one result, which is chosen as index 0
            	 // without a tap.
            	 if (!selectableNames.isEmpty() && selectableNames.size() <= minResults){
        			 //Just select the only item
        			 listener.onDeviceSelected(0);
        		 }
    	     }
    	  }.start();
    }
    
    /**
     * Shows the spinner while the host resolves the tapped index; showSelectedPlant hides it
     * again.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    	((ProgressBar)rootView.findViewById(R.id.progressCircle)).setVisibility(View.VISIBLE);
    	listener.onDeviceSelected(i);
	}
	
	@Override
	public void onClick(View v) {
		if (listener != null) {
			switch (v.getId()) {
			case R.id.plantNotFoundBtn:
				//Create the new Fragment
				Fragment plantNotFoundFrag = new ServerNotFoundFragment();
				
				// The not-found fragment is added on top in the activity container, so this
				// fragment stays underneath.
				requireActivity().getSupportFragmentManager().beginTransaction().add(R.id.ve_activity_auto_configuration, plantNotFoundFrag, "FragmentPlantNotFound").commit();
				
				break;
			case R.id.discoverySelectRefreshBtn:
				//Restart the search
				resetSearch();
				
				//Restart the search
				listener.onRefresh();
				// start() on the same timer restarts the countdown from the full discoveryTime.
				searchTimer.start();
				break;
			case R.id.discoveryBackBtn:
				//Cancel Discovery and go back to activate one
				listener.onDiscoverySelectBack();
				break;
			case R.id.discoverySelectContinueBtn:
				//Stop refreshing or wherever you are and go on with configuration
				((LinearLayout)rootView.findViewById(R.id.discoverySelect)).setVisibility(View.INVISIBLE);
				((RelativeLayout)rootView.findViewById(R.id.discoveryConfirm)).setVisibility(View.VISIBLE);
				((TextView)rootView.findViewById(R.id.discoveryConfirmPlantTxt)).setText(selectedPlant.getName());
				// Until showSelectedPlant runs, this is the empty DiscoveredDevice set at construction.
				listener.onDiscoverySelectContinue(selectedPlant);
				
				break;
			case R.id.discoveryConfirmContinueBtn:
				listener.onConfirm();
				break;
			default:
				break;
			}
		}
	}
	
	protected View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discovery, container, false);
        
        //Search Results and Selection List
		((RelativeLayout)rootView.findViewById(R.id.discoverySearch)).setVisibility(View.INVISIBLE);
		((LinearLayout)rootView.findViewById(R.id.discoverySelect)).setVisibility(View.VISIBLE);
		((RelativeLayout)rootView.findViewById(R.id.discoveryConfirm)).setVisibility(View.INVISIBLE);
		
		((Button)rootView.findViewById(R.id.discoverySelectRefreshBtn)).setEnabled(false);
		((Button)rootView.findViewById(R.id.discoverySelectRefreshBtn)).setOnClickListener(this);

        //Reset Continue Button
		((Button)rootView.findViewById(R.id.discoverySelectContinueBtn)).setEnabled(false);
		((Button)rootView.findViewById(R.id.discoverySelectContinueBtn)).setOnClickListener(this);
		
		//Associates the listener to the confirm button
		((Button)rootView.findViewById(R.id.discoveryConfirmContinueBtn)).setOnClickListener(this);
		
		//Associates the listener to the back button
		((Button)rootView.findViewById(R.id.discoveryBackBtn)).setOnClickListener(this);
		((Button)rootView.findViewById(R.id.discoveryBackBtn)).setEnabled(false);
		
		//Enable the plant-not-found button
		((Button)rootView.findViewById(R.id.plantNotFoundBtn)).setVisibility(View.VISIBLE);
		((Button)rootView.findViewById(R.id.plantNotFoundBtn)).setOnClickListener(this);
		((Button)rootView.findViewById(R.id.plantNotFoundBtn)).setEnabled(true);

        //reset/UP the progress bar
		searchProgress = (ProgressBar)rootView.findViewById(R.id.discoverySearchProgressBar);
        // The bar's maximum matches the percentage that onTick computes.
        searchProgress.setMax(100);
        
        //Inizializza la List View
        selectableNames = new ArrayList<String>();
        discoveryList = (ListView) rootView.findViewById(R.id.list);
        discoveryAdapter = new ArrayAdapter<String>(VideoEntryApp.getAppContext(), R.layout.list_lazy_adapter, selectableNames);
        discoveryList.setAdapter(discoveryAdapter);
        discoveryList.setOnItemClickListener(this);
        
        return rootView;
    }
    

    //Stops the countdown, which would touch the views and the listener after they are gone
    @Override
    public void onDestroy() {
        super.onDestroy();
        searchTimer.cancel();
    }

    //Releases the listener
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
