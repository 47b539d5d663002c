package org.linphone;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import com.came.videoentry.R;

import org.linphone.core.Address;
import org.linphone.videoentry.VE_ActivityDashboard;
import org.linphone.videoentry.VE_ContactListActivity;
import org.linphone.videoentry.VE_HistoryTabActivity;
import org.linphone.xipmobile.XM_FavoriteUserListActivity;
import org.linphone.xipmobile.XM_FavoriteViewPointListActivity;

/**
 * The main screen. Its first tab, "home", is the dashboard, shown without the tab widget; the
 * dashboard's buttons select the other tabs (contacts, viewpoints, favorites, history), which show
 * the widget. Back on a tab returns home; back at home leaves.
 */
public class LinphoneActivity extends TabActivity {
    private static final String TAG = "LinphoneActivity";
    private static final String HOME = "home";
    private static final String SYNC_HISTORY_LIST = "it/bpt/xipmobile/SYNC_HISTORY_LIST";

    private static LinphoneActivity instance;

    /** The orientation the main screen opened in; the screens it opens keep it. */
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Whether the device has a network, and which.
     */
    public static class ConnectionInfo {
        public final boolean connected;
        public final String networkName;

        ConnectionInfo(boolean connected, String networkName) {
            this.connected = connected;
            this.networkName = networkName;
        }
    }

    public static LinphoneActivity instance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    public static ConnectionInfo getConnectionInfo(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        return new ConnectionInfo(connected, connected ? info.getTypeName() : "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linphone_activity);
        screenOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Opened from a notification or restored by the system, the screen still needs the engine.
        VideoEntryApp.getLinphoneInteractor().initialize(this);

        final TabHost tabHost = getTabHost();
        addTab(HOME, R.string.tab_home, VE_ActivityDashboard.class);
        addTab("contacts", R.string.contacts, VE_ContactListActivity.class);
        addTab("viewpoints", R.string.myentries, XM_FavoriteViewPointListActivity.class);
        addTab("favorites", R.string.myreceivers, XM_FavoriteUserListActivity.class);
        addTab("history", R.string.tab_history, VE_HistoryTabActivity.class);
        tabHost.setOnTabChangedListener(tag -> {
            if (HOME.equals(tag)) {
                tabHost.getTabWidget().setVisibility(View.GONE);
            }
        });
        tabHost.getTabWidget().setVisibility(View.GONE);

        instance = this;
    }

    private void addTab(String tag, int labelId, Class<?> content) {
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(labelId))
                .setContent(new Intent(this, content).setData(getIntent().getData())));
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (HOME.equals(getTabHost().getCurrentTabTag())) {
            super.onBackPressed();
        } else {
            getTabHost().setCurrentTabByTag(HOME);
        }
    }

    /**
     * A call was logged: the history lists and the dashboard's lost-call count read it again.
     */
    public void refreshCallLogs() {
        sendBroadcast(new Intent(SYNC_HISTORY_LIST));
    }

    /**
     * The settings screen, opened from the dashboard, closed with its result OK ([settings] registers
     * the account again here).
     */
    public void onActivityResultOk() {
        Log.d(TAG, "Settings saved");
    }

    /**
     * The door of the current call's caller is opened ([calls]).
     */
    public void openDoor() {
        Log.d(TAG, "Open door");
    }

    /**
     * Asks the device dst, reached at the SIP address to, to open its door for user (see
     * sendToDevice).
     */
    public void openDoor(String user, String dst, String to) {
        sendToDevice("opendoor", user, dst, to, null);
    }

    /**
     * Sends command (an aux command "1".."N", or "998", the concierge call notice) from user to the
     * device dst, reached at the SIP address to (see sendToDevice).
     */
    public void sendRemoteCommand(String user, String dst, String to, String command) {
        sendToDevice("command", user, dst, to, command);
    }

    /**
     * The one form of a message to a device, from user to dst (both bptl3 addresses):
     * &lt;command from="user" to="dst" code="1"/&gt;, or &lt;opendoor from="user" to="dst"/&gt;.
     * XM_SendCommandService sends it as a text/xml chat message to the SIP address of to (see
     * LinphoneManager.addressOf).
     */
    private void sendToDevice(String element, String user, String dst, String to, String code) {
        Address address = LinphoneManager.getInstance().addressOf(to);
        if (address == null) {
            Log.w(TAG, "No SIP address for " + to);
            return;
        }
        String message = "<" + element + " from=\"" + TextUtils.htmlEncode(user) + "\" to=\"" + TextUtils.htmlEncode(dst) + "\""
                + (code != null ? " code=\"" + TextUtils.htmlEncode(code) + "\"" : "") + "/>";
        startService(new Intent(this, XM_SendCommandService.class)
                .putExtra("to", address.asStringUriOnly()).putExtra("command", message));
    }
}
