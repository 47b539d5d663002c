/*
 * Lets the user pick one Wi-Fi network from a list and passes the chosen network id to the next
 * wizard step. onCreate builds the SsidAdapter from the "argWifiList" Parcelable arguments with
 * nothing selected, and onViewCreated attaches it. onResume then replaces its rows with the
 * networks of the static PlxConfigActivity.deviceConfiguration. A tap on a row goes from
 * SsidViewHolder through a weak reference to onWifiSelected, which re-marks the adapter rows,
 * records the id in selectedId and enables Continue; Continue then sends selectedId through
 * callbacks.onNextStep.
 */
package org.linphone.plx;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.came.videoentry.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.linphone.VideoEntryApp;
import org.linphone.plx.configuration.model.PlxDeviceConfigurationObject;
import org.linphone.plx.configuration.model.Wifi;

public class WifiSsidFragment extends PlxFragment implements View.OnClickListener, WifiSelectListener {

    private Button continueButton;
    private Button exitButton;
    private RecyclerView ssidRecycler;
    private SsidAdapter adapter;
    private CircularProgressIndicator progressIndicator;
    /**
     * Id of the chosen network, or -1 while none is chosen; it lives on the fragment rather than
     * the view, so onResume can mark the row again after the view is rebuilt.
     */
    private int selectedId = -1;

    /**
     * Converts the given {@link Wifi} entries into {@link WifiItem} rows, the chosen one
     * (selectedId) marked as selected, and hands them to the adapter of the SSID list.
     *
     * @param wifiList The {@link Wifi} entries of the cached device configuration
     *                 {@link PlxConfigActivity#deviceConfiguration}
     */
    private void populateWifiList(List<Wifi> wifiList) {
        List<WifiItem> localWifiList = new ArrayList<>();

        for (Wifi wifi: wifiList) {
            // A row is selected only when its id equals selectedId: with selectedId 7 and networks
            // with ids 3 and 7, only the second row is marked.
            localWifiList.add(new WifiItem(wifi.wifiSsid, wifi.wifiId == selectedId, wifi.wifiId));
        }

        adapter.setItems(localWifiList);
    }

    /**
     * Shows the Wi-Fi networks of the cached device configuration, or reports
     * an error to the callbacks when there are none.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Shown first and hidden only when networks are found; in the empty case it stays visible
        // while the error is reported.
        progressIndicator.setVisibility(View.VISIBLE);

        if (PlxConfigActivity.deviceConfiguration != null && PlxConfigActivity.deviceConfiguration.body.wifiList.size() > 0) {
            progressIndicator.setVisibility(View.INVISIBLE);
            // Replaces the rows built from the arguments in onCreate; a network already chosen stays marked.
            populateWifiList(PlxConfigActivity.deviceConfiguration.body.wifiList);

        } else {
            Toast toast = Toast.makeText(this.requireContext(), "No Wifi found", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Reports the empty list to the wizard as a failure of the RETURN_PLX_WIFI_SSID step,
            // after the toast has been shown.
            callbacks.onError(this, PlxWizardStep.RETURN_PLX_WIFI_SSID, "No wifi found");
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        continueButton = view.findViewById(R.id.btnContinue);
        exitButton = view.findViewById(R.id.btnExit);
        exitButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        // Stays disabled until a row is tapped, since onWifiSelected is the only place that
        // enables it.
        continueButton.setEnabled(false);
        ssidRecycler  = view.findViewById(R.id.ssid_recycler);
        ssidRecycler.setAdapter(adapter);
        progressIndicator = view.findViewById(R.id.activityIndicator);


    }

    @Override
    public void onWifiSelected(WifiItem item, int position) {
        // Ignores taps from a holder that has not been bound or has no item.
        if (position < 0 || item == null) {
            return;
        }
        // markSelected matches by reference, so it must receive an instance from the adapter's
        // current list; the holder passes exactly the item it was bound to.
        adapter.markSelected(item);
        selectedId = item.getId();

        if (continueButton != null) {
            continueButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        List<WifiItem> items = new ArrayList<>();
        if (args != null) {
            // The untyped call yields plain Objects; each is cast to WifiItem below, and an
            // element of another type would throw ClassCastException.
            var argWifiList = args.getParcelableArrayList("argWifiList");
            if (argWifiList != null) {

                for (Object obj : argWifiList) {
                    WifiItem item = (WifiItem) obj;
                    // The copies drop the incoming selected flag, so a new fragment starts with no
                    // network chosen, matching selectedId of -1.
                    items.add(new WifiItem(item.getSsid(), false, item.getId()));
                }
            }
        }
        adapter = new SsidAdapter(items, this);

    }

    @Override
    public void onClick(View view) {
        if (callbacks == null)
            return;

        switch (view.getId()) {
            case R.id.btnContinue:
                if (selectedId == -1) {
                    break;
                }
                callbacks.onNextStep(this, getCurrentStep(), selectedId);
                break;
            case R.id.btnExit:
                callbacks.onExitRequested(this, true);

                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plx_wifi_enter_ssid, container, false);
    }

    /**
     * Releases the click listeners and the list adapter when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        exitButton.setOnClickListener(null);
        continueButton.setOnClickListener(null);
        // The adapter stays in its field and is attached again by onViewCreated if the view is
        // recreated, because onCreate does not run again.
        ssidRecycler.setAdapter(null);
    }


    private static class SsidAdapter extends RecyclerView.Adapter <SsidViewHolder> {

        private List<WifiItem> items;
        /**
         * Shared with every holder through bind, so each row reports to the same listener.
         */
        private WeakReference<WifiSelectListener> listenerRef;

        public SsidAdapter (List<WifiItem> items, WifiSelectListener listener) {
            this.items = items;
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // Rebuilds the list so that only the given instance is flagged as selected.
        @SuppressLint("NotifyDataSetChanged")
        void markSelected(WifiItem wifiItem) {
            List<WifiItem> tempItems = new ArrayList<>();
            for (WifiItem wi : items) {
                // With rows A, B and C and B passed in, the new list holds fresh copies with only
                // B flagged; notifyDataSetChanged then rebinds every holder, so each refers to the
                // new instances.
                tempItems.add(new WifiItem(wi.getSsid(), wifiItem == wi, wi.getId()));
            }
            items = tempItems;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(SsidViewHolder holder, int position) {
            // The holder keeps the item, its position and the shared weak reference so that its
            // own click handler can report the tap.
            holder.bind(items.get(position), position, listenerRef);
        }

        @androidx.annotation.NonNull
        @Override
        public SsidViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_white_text, parent, false);
            return new SsidViewHolder(itemView);
        }

        @SuppressLint("NotifyDataSetChanged")
        void setItems(List<WifiItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }
    }

    private static class SsidViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView ssidView;
        private WifiItem item = null;
        private WeakReference<WifiSelectListener> listenerRef;
        /**
         * -1 marks a holder that has not been bound yet; bind overwrites it with the adapter
         * position.
         */
        private int position = -1;

        public SsidViewHolder(View itemView) {
            super(itemView);
            ssidView = itemView.findViewById(R.id.text_view_ssid);
            itemView.setOnClickListener(this);
        }

        public void bind(WifiItem item, int position, WeakReference<WifiSelectListener> listenerRef) {
            this.item = item;
            this.position = position;
            this.listenerRef = listenerRef;
            if (ssidView != null) {
                ssidView.setText(item.getSsid());
                // A selected row shows black text on the alpha75 color and any other row white
                // text on a transparent background, so every rebind also clears an earlier
                // highlight.
                ssidView.setTextColor(item.isSelected() ? Color.parseColor("#000000") : Color.parseColor("#ffffff"));
                int backgroundColorResourceId = item.isSelected() ? R.color.alpha75 : android.R.color.transparent;
                itemView.setBackgroundColor(VideoEntryApp.getAppContext().getResources().getColor(backgroundColorResourceId));
            }
        }

        @Override
        public void onClick(View view) {
            if (this.position == -1) {
               return;
            }
            // Only a weak reference is kept, so the listener may already be gone, and the tap is
            // then dropped.
            WifiSelectListener listener = listenerRef.get();
            if (listener != null) {
                listener.onWifiSelected(item, position);
            }
        }
    }
}
