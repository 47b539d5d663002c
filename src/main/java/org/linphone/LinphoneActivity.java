/*
 * The main tab screen and the hub for messages to devices. onCreate starts the engine, builds five
 * tabs, publishes the static instance and hands over any call already in progress. Other classes
 * reach it through instance() for the missed-call count, re-registration after settings, and door,
 * command and call-event messages. All three message kinds go through sendToDevice, which escapes
 * values, builds one XML element and hands it to XM_SendCommandService with the device's SIP URI.
 * getConnectionInfo is a static helper over the system connectivity service.
 */
package org.linphone;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import com.came.videoentry.R;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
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

    /**
     * Set at the end of onCreate and cleared in onDestroy only while it still points at this
     * screen. A newer main screen created before the old one is destroyed therefore keeps the
     * slot.
     */
    private static LinphoneActivity instance;

    /** Whether the call screen shows the controls it cannot use (greyed) instead of hiding them. */
    public boolean showDisabledButtons;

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
        // With no active network, or one that is not connected, the name is the empty string,
        // never null.
        return new ConnectionInfo(connected, connected ? info.getTypeName() : "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linphone_activity);
        // Only landscape counts as landscape; square or undefined configurations become portrait.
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
        // The listener only hides the widget on home; nothing in this class shows it again.
        tabHost.setOnTabChangedListener(tag -> {
            if (HOME.equals(tag)) {
                tabHost.getTabWidget().setVisibility(View.GONE);
            }
        });
        // Home, the first tab added, is current after setup, so the widget starts hidden.
        tabHost.getTabWidget().setVisibility(View.GONE);

        // Set before the pending-call check so that onCallStarted sees isInstantiated true and
        // opens the call screen rather than this screen again.
        instance = this;
        // Opened for a call that came in first (see DialerActivity.onCallStarted): its screen opens now.
        if (LinphoneManager.getCore().getCurrentCall() != null) {
            DialerActivity.getInstance().onCallStarted();
        }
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
        // Back on any other tab selects home; a second back then leaves the screen.
        if (HOME.equals(getTabHost().getCurrentTabTag())) {
            super.onBackPressed();
        } else {
            getTabHost().setCurrentTabByTag(HOME);
        }
    }

    /**
     * A missed call was logged while the main screen exists: the lost-call count goes up, kept for a
     * dashboard made later, and the dashboard's badge shows it (opening History resets it).
     */
    public void refreshCallLogs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads, adds one and writes back: a stored 2 becomes 3, and with nothing stored the count
        // becomes 1. The dashboard gets the new value at once.
        int count = sp.getInt(getString(R.string.lost_calls_count_key), 0) + 1;
        sp.edit().putInt(getString(R.string.lost_calls_count_key), count).apply();
        if (VE_ActivityDashboard.instance != null) {
            VE_ActivityDashboard.instance.setLostCallsCount(count);
        }
    }

    /**
     * The settings screen, opened from the dashboard (which unregistered the account), closed with
     * its result OK: the account registers again with the settings now saved.
     */
    public void onActivityResultOk() {
        LinphoneManager.getInstance().register("settings");
    }

    /**
     * Opens the door of the device in the current call (see openDoor(user, dst, to)); nothing without
     * a call.
     */
    public void openDoor() {
        Core core = LinphoneManager.getCore();
        Call call = core != null ? core.getCurrentCall() : null;
        if (call == null) {
            Log.w(TAG, "No call: no door to open");
            return;
        }
        // The sender is the own bptl3 address from preferences. The receiver is the remote
        // device's bptl3 address, reached at its SIP URI.
        openDoor(getOwnBptl3Addr(), new CallRecord(call.getRemoteAddress()).getBptl3Addr(), getCallee(core, call));
    }

    /**
     * Asks the device dst, reached at the SIP address to, to open its door for user (see
     * sendToDevice).
     */
    public void openDoor(String user, String dst, String to) {
        sendToDevice("opendoor", user, dst, to);
    }

    /**
     * Sends command (an aux command "1".."N", or "998", the concierge call notice) from user to the
     * device dst, reached at the SIP address to (see sendToDevice).
     */
    public void sendRemoteCommand(String user, String dst, String to, String command) {
        sendToDevice("command", user, dst, to, "code", command);
    }

    /**
     * The one form of a message to a device, from user to dst (both bptl3 addresses), with the
     * attributes given as name, value pairs (a null value is left out):
     * &lt;command from="user" to="dst" code="1"/&gt;, &lt;opendoor from="user" to="dst"/&gt; or
     * &lt;callevent from="user" to="dst" subject="s" code="2" arg1="1" arg2="0" arg3="0" callid="id"/&gt;.
     * XM_SendCommandService sends it as a text/xml chat message to the SIP address of to (see
     * LinphoneManager.addressOf).
     */
    private void sendToDevice(String element, String user, String dst, String to, String... attributes) {
        // If to does not resolve to an Address, nothing is sent and only a warning is logged.
        Address address = LinphoneManager.getInstance().addressOf(to);
        if (address == null) {
            Log.w(TAG, "No SIP address for " + to);
            return;
        }
        // user and dst are escaped with htmlEncode, so quotes or angle brackets cannot break the
        // element; for example, a user "a&b" gives from="a&amp;b".
        StringBuilder message = new StringBuilder("<" + element + " from=\"" + TextUtils.htmlEncode(user)
                + "\" to=\"" + TextUtils.htmlEncode(dst) + "\"");
        // attributes must come in name, value pairs: index i is the name and i+1 the value. For
        // example, ("code", "1") appends code="1". Names are written unescaped.
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                message.append(" " + attributes[i] + "=\"" + TextUtils.htmlEncode(attributes[i + 1]) + "\"");
            }
        }
        message.append("/>");
        // The service receives the URI-only form of the resolved address, not to as given.
        startService(new Intent(this, XM_SendCommandService.class)
                .putExtra("to", address.asStringUriOnly()).putExtra("command", message.toString()));
    }

    /** Own bptl3 address, the sender of the messages to a device. */
    private String getOwnBptl3Addr() {
        // Defaults to the empty string while unset, so messages then carry from="".
        return PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_user_bptl3addr), "");
    }

    /**
     * The SIP address of the call's remote party: the device that calls or is called.
     */
    public String getCallee(Core core, Call call) {
        return call.getRemoteAddress().asStringUriOnly();
    }

    /**
     * The call's SIP Call-ID.
     */
    public String getCallId(Core core, Call call) {
        return call.getCallLog().getCallId();
    }

    /**
     * The contact type of the call's remote party (1 a door panel, 2 a camera ..., see
     * ContactDatabase.typeFromSipCode).
     */
    public int getContactType(Call call) {
        return new CallRecord(call.getRemoteAddress()).getType();
    }

    /**
     * The name the contacts give the call's remote party, else the name or user part of its address.
     */
    public String getDisplayName(Call call) {
        return new CallRecord(call.getRemoteAddress()).getDisplayName();
    }

    /**
     * The user takes a call that the far end has connected (Answer on an outgoing call the device
     * answered): the mic opens.
     */
    public void onCallConnected() {
        Core core = LinphoneManager.getCore();
        if (core != null) {
            // Only the mic changes, and without an engine nothing happens.
            core.enableMic(true);
        }
    }

    /**
     * Sends command (an aux command "1".."N", or "999", the next camera of the panel) to the device
     * reached at the SIP address callee (see getCallee and sendRemoteCommand).
     */
    public void sendCommand(String callee, String command) {
        Address address = LinphoneManager.getInstance().addressOf(callee);
        if (address == null) {
            Log.w(TAG, "No SIP address for " + callee);
            return;
        }
        // callee was resolved once above to find the device's bptl3 address through CallRecord;
        // sendToDevice resolves it again for the message itself.
        sendRemoteCommand(getOwnBptl3Addr(), new CallRecord(address).getBptl3Addr(), callee, command);
    }

    /**
     * Tells the device in the call with this Call-ID an event of the call, with the subject the call
     * came with: code "2" put on hold, "3" resumed (XM_HoldCallButton, with "1", "0", "0" as the
     * further codes). See sendToDevice.
     */
    public void sendCallEvent(String subject, String code, String arg1, String arg2, String arg3, String callId) {
        Core core = LinphoneManager.getCore();
        // With no engine the loop runs over an empty array, so only the warning below is logged.
        for (Call call : core != null ? core.getCalls() : new Call[0]) {
            if (getCallId(core, call).equals(callId)) {
                sendToDevice("callevent", getOwnBptl3Addr(), new CallRecord(call.getRemoteAddress()).getBptl3Addr(),
                        getCallee(core, call), "subject", subject, "code", code, "arg1", arg1, "arg2", arg2,
                        "arg3", arg3, "callid", callId);
                // Stops at the first call whose Call-ID matches, so one event goes to exactly one
                // call.
                return;
            }
        }
        Log.w(TAG, "No call " + callId + " for its event " + code);
    }
}
