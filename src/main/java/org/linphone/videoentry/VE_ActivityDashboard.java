/*
 * Drives the home dashboard: a clock and date refreshed every minute, a cloud-or-home registration
 * icon, a lost-calls badge, and buttons that switch LinphoneActivity's tabs, open settings or
 * help, or open a door. onCreate wires the click listeners, a shared-preference listener and a
 * sync broadcast receiver, and onDestroy undoes them; onStart and onStop register and drop the
 * minute-tick receiver. The open-door button's enabled state and doorOpened flag mirror two
 * boolean preferences, kept current by onSharedPreferenceChanged. The static instance field points
 * at this activity between onCreate and onDestroy.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.came.videoentry.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.linphone.KeyUtils;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferencesActivity;
import org.linphone.core.Core;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;
import org.linphone.videoentry.legacy.BackPressHelper;
import org.linphone.ui.XM_OpenDoorButton;
import org.linphone.xipmobile.ListRefreshListener;
import org.linphone.xipmobile.SyncReceiver;

/*
 Dashboard activity
 */
public class VE_ActivityDashboard extends Activity implements View.OnClickListener, ListRefreshListener,SharedPreferences.OnSharedPreferenceChangeListener {

    // static activity instance
    public static VE_ActivityDashboard instance;
    //clock indication
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    //date indication
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy");
    //Broadcast receiver, notified each minute to update the clock
    private BroadcastReceiver timeTickReceiver;

    //Lost calls counter
    private static int lostCallsCount = 0;
    //Open door button, to be updated when preferences change
    private XM_OpenDoorButton openDoorButton;

    /**
     * Default shared preferences, assigned in onCreate. refresh, resetLostCallsCount and the
     * confirm dialog read this field, so they must not run before onCreate.
     */
    private SharedPreferences preferences;
    /**
     * Posts the runnables that re-enable clicks one second after a settings or help click.
     */
    private Handler handler = new Handler();
    /**
     * Shared double-click guard for the settings and help buttons. A click clears it; it is set
     * back after 1000 ms, and also in onStart and onResume.
     */
    private boolean clickAllowed = true;

    /**
     * Created with this activity passed in; registered in onCreate for the SYNC_HISTORY_LIST
     * action and unregistered in onDestroy.
     */
    private BroadcastReceiver syncReceiver = new SyncReceiver(this);

    /**
     * Looks the view up again instead of using the openDoorButton field. The button is enabled
     * only when the can-send-remote-commands preference is true, so an absent key disables it.
     */
    private void updateOpenDoorEnabled(SharedPreferences prefs) {
        XM_OpenDoorButton openDoorButton = (XM_OpenDoorButton) findViewById(R.id.Opendoor);
        openDoorButton.setEnabled(canSendRemoteCommands(prefs));
    }

    /**
     * An absent key and a stored false both give false; only a stored true marks the associated
     * door as open.
     */
    private boolean isAssociatedOpen(SharedPreferences prefs) {
        String associatedOpenKey = getString(R.string.associated_open);
        if (!prefs.contains(associatedOpenKey)) {
            return false;
        }

        return prefs.getBoolean(associatedOpenKey, false);
    }

    private boolean canSendRemoteCommands(SharedPreferences preferences) {
        String key = getString(R.string.can_send_remote_commands);
        if (!preferences.contains(key)) {
            return false;
        }

        return preferences.getBoolean(
                key, false);
    }

    private void registerPreferenceListener(SharedPreferences preferences) {
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Needs LinphoneActivity.instance() to be non-null when the confirm dialog's Yes is pressed.
     */
    private void openDoor(String user, String dst, String to) {
        LinphoneActivity.instance().openDoor(user, dst, to);
    }

    /**
     * Shown by onClick when the open-door view reports itself disabled. The dialog is not
     * cancelable, so only OK closes it.
     */
    private void showDisabledMessage() {
        String message = getString(R.string.alert_opendoor_button_disabled_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message)
                .setTitle(getString(R.string.alert_button_disabled_title));
        builder.setPositiveButton(R.string.alert_disable_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button, just close dialog
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shown when the button is enabled and doorOpened is true. Yes reads the user address and the
     * associated destination and target from preferences at click time, with an empty string for
     * any missing key, and passes them to openDoor.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setMessage(getString(R.string.alert_opendoor_enabled_configured_message))
                .setTitle(getString(R.string.alert_button_disabled_title))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String user = preferences.getString(getApplicationContext().getString(
                                R.string.pref_user_bptl3addr), "");
                        String associatedDst = preferences.getString(getString(R.string.associated_open_dst), "");
                        String associatedTo =  preferences.getString(
                                getString(
                                        R.string.associated_open_to), "");
                        openDoor(user, associatedDst, associatedTo);
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when the button is enabled but doorOpened is false; it offers only a cancel button.
     */
    private void showNotConfiguredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setMessage(getString(R.string.alert_opendoor_enabled_not_configured_message))
                .setTitle(getString(R.string.alert_opendoor_enabled_title))
                .setNegativeButton(getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Counter refresh
    @Override
    public void refresh() {
        // Takes the count from preferences, not from the static field, so the badge follows the
        // stored value. For example, 3 shows the badge with "3", while 0 or a missing key hides
        // it. INVISIBLE keeps its space, unlike the GONE used by resetLostCallsCount and
        // setLostCallsCount.
        lostCallsCount = preferences.getInt(getString(R.string.lost_calls_count_key), 0);
        if (lostCallsCount > 0) {
            TextView histCount = findViewById(R.id.historyCounterTxt);
            histCount.setText(String.valueOf(lostCallsCount));
            RelativeLayout counterLayout = findViewById(R.id.historyCounter);
            counterLayout.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout counterLayout = findViewById(R.id.historyCounter);
            counterLayout.setVisibility(View.INVISIBLE);
        }
    }

    //Reset the lost calls count
    public void resetLostCallsCount() {
        // Zeroes both the static field and the stored preference, so a later refresh keeps the
        // badge hidden; apply writes the preference asynchronously.
        lostCallsCount = 0;
        preferences.edit().putInt(getString(R.string.lost_calls_count_key), lostCallsCount).apply();
        TextView histCount = findViewById(R.id.historyCounterTxt);
        histCount.setText(String.valueOf(lostCallsCount));
        RelativeLayout counterLayout = findViewById(R.id.historyCounter);
        counterLayout.setVisibility(View.GONE);
    }

    //Update cloud/home status image
    public void updateRegistrationStatus(RegistrationState state) {
        /*find the correct icons for this selection*/
        int ic_cloud_registered_green;
        int ic_cloud_failed_red;
        int ic_cloud_progress_yellow;
        int ic_cloud_cleared_white;
        // Picks the cloud or home icon set once, so the state branches below serve both modes.
        if (LinphoneManager.getInstance().isCloudEnabled()) {
            ic_cloud_registered_green = R.drawable.ve_cloud_registered_green;
            ic_cloud_failed_red = R.drawable.ve_cloud_failed_red;
            ic_cloud_progress_yellow = R.drawable.ve_cloud_progress_yellow;
            ic_cloud_cleared_white = R.drawable.ve_cloud_cleared_white;
        } else {
            ic_cloud_registered_green = R.drawable.ve_home_registered_green;
            ic_cloud_failed_red = R.drawable.ve_home_failed_red;
            ic_cloud_progress_yellow = R.drawable.ve_home_progress_yellow;
            ic_cloud_cleared_white = R.drawable.ve_home_cleared_white;
        }
        // Ok maps to green, Failed to red, Progress to yellow, and None and Cleared both to white;
        // any other state leaves the current icon unchanged.
        if (RegistrationState.Ok == state) {
            ((ImageView) findViewById(R.id.vestatus)).setImageResource(ic_cloud_registered_green);
        } else if (RegistrationState.Failed == state) {
            ((ImageView) findViewById(R.id.vestatus)).setImageResource(ic_cloud_failed_red);
        } else if (RegistrationState.None == state) {
            ((ImageView) findViewById(R.id.vestatus)).setImageResource(ic_cloud_cleared_white);
        } else if (RegistrationState.Cleared == state) {
            ((ImageView) findViewById(R.id.vestatus)).setImageResource(ic_cloud_cleared_white);
        } else if (RegistrationState.Progress == state) {
            ((ImageView) findViewById(R.id.vestatus)).setImageResource(ic_cloud_progress_yellow);
        }
        // Redraws the top bar after the icon change.
        findViewById(R.id.vedashboardtopbar).invalidate();
    }

    /*
     set the lost call counter value
     */
    public void setLostCallsCount(int calls) {
        // Unlike resetLostCallsCount, this does not write preferences. The next refresh, for
        // example in onResume, therefore replaces the shown value with the stored one.
        lostCallsCount = calls;
        TextView histCount = findViewById(R.id.historyCounterTxt);
        histCount.setText(String.valueOf(calls));
        RelativeLayout counterLayout = findViewById(R.id.historyCounter);
        counterLayout.setVisibility(calls > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings and help are both started with request code 0, so a RESULT_OK from either is
        // forwarded and the code cannot tell them apart.
        if (resultCode == RESULT_OK) {
            LinphoneActivity.instance().onActivityResultOk();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Hands back presses to LinphoneActivity and ignores whether one existed. super is not
        // called, so the default handler never finishes the dashboard.
        BackPressHelper.handleBackPress();
    }

    @Override
    public void onClick(View v) {
        // Each tab button selects a LinphoneActivity tab by tag and shows the tab bar. Settings
        // and help share the one-second double-click guard.
        switch (v.getId()) {
            case R.id.contactsButton: {
                //show the contact tab
                LinphoneActivity.instance().getTabHost().setCurrentTabByTag("contacts");
                LinphoneActivity.instance().getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                break;
            }
            case R.id.entryButton: {
                //show the viewpoints tab
                LinphoneActivity.instance().getTabHost().setCurrentTabByTag("viewpoints");
                LinphoneActivity.instance().getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                break;
            }
            case R.id.favoriteButton: {
                //show the favorites tab
                LinphoneActivity.instance().getTabHost().setCurrentTabByTag("favorites");
                LinphoneActivity.instance().getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                break;
            }
            case R.id.historyButton: {
                //show the history tab
                LinphoneActivity.instance().getTabHost().setCurrentTabByTag("history");
                LinphoneActivity.instance().getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                //reset the lost call counter
                resetLostCallsCount();
                break;
            }
            case R.id.settingsButton: {
                //guard from double clicks
                if (clickAllowed) {
                    // Cleared before openSettings, which can block for up to 2 s. Taps handled
                    // during the following second are ignored.
                    clickAllowed = false;
                    // open the settings page
                    openSettings();
                    //prevent a 2nd click
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            clickAllowed = true;
                        }
                    }, 1000);
                }
                break;
            }
            case R.id.veinfohelp: {
                //guard from double clicks
                if (clickAllowed) {
                    // Reset after 1000 ms; onStart and onResume also reset it, so coming back from
                    // help allows clicks at once.
                    clickAllowed = false;
                    //prevent a 2nd click
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            clickAllowed = true;
                        }
                    }, 1000);
                    // switch to the help actvity
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(this, VE_ActivityInfoAndHelp.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 0);

                }
                break;
            }
            case R.id.Opendoor: {
                XM_OpenDoorButton openDoorButton = (XM_OpenDoorButton)v;
                // Three outcomes: a disabled view shows the disabled message, an enabled one with
                // doorOpened asks for confirmation, and an enabled one without it reports that the
                // door is not configured.
                if(v.isEnabled()){
                    if(openDoorButton.doorOpened){
                        showConfirmDialog();
                    }else{
                        showNotConfiguredDialog();
                    }
                }else{
                    showDisabledMessage();
                }

                break;
            }
        } // switch v
    } // on click


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ve_activity_dashboard);


        //set the control actions

        ImageView favoriteTabButton = findViewById(R.id.favoriteButton);
        favoriteTabButton.setOnClickListener(this);
        ImageView entrytabButton = findViewById(R.id.entryButton);
        entrytabButton.setOnClickListener(this);
        ImageView historyTabButton = findViewById(R.id.historyButton);
        historyTabButton.setOnClickListener(this);
        ImageView contactButton = findViewById(R.id.contactsButton);
        contactButton.setOnClickListener(this);
        ImageView settingsTabButton = findViewById(R.id.settingsButton);
        settingsTabButton.setOnClickListener(this);
        ImageView helpTabButton = findViewById(R.id.veinfohelp);
        helpTabButton.setOnClickListener(this);

        // The same view is looked up twice: once here for the click listener, and once below to
        // keep it in the field and route disabled clicks to onClick.
        ImageView opendoorTabButton = findViewById(R.id.Opendoor);
        opendoorTabButton.setOnClickListener(this);

        openDoorButton = findViewById(R.id.Opendoor);
        openDoorButton.setOnDisabledClickListener(this);

        // Assigned before the preference listener and the button state are set up below, and
        // before any later refresh reads the field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        registerPreferenceListener(preferences);
        // Registered here rather than in onStart, so sync broadcasts are still received while the
        // dashboard is stopped but alive.
        registerReceiver(syncReceiver, new IntentFilter("it/bpt/xipmobile/SYNC_HISTORY_LIST"));

        updateOpenDoorEnabled(preferences);
        // Initial copy of the preference; later changes arrive through onSharedPreferenceChanged.
        openDoorButton.doorOpened = isAssociatedOpen(preferences);

        // Set last, after the views and listeners are ready.
        instance = this;
    }



    // finish activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate and clears instance, so the static field does
        // not keep pointing at a destroyed activity.
        unregisterReceiver(syncReceiver);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that KeyUtils intercepts are swallowed. BACK returns false without calling super,
        // so the default handling in super.onKeyDown is skipped for it.
        if (KeyUtils.isInterceptedKey(keyCode)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.i("B-SELECTOR" + "	" + "VE_ActivityDashboard - onResume");

        // Clears any lock left by a click that opened another screen, without waiting for the 1 s
        // re-enable.
        clickAllowed = true;
        //draw the lost call counter on the dashboard
        refresh();

        //Reopen the settings page when requested
        if (LinphonePreferencesActivity.shouldOpenSettings())
            openSettings();
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String associatedOpenKey = getString(R.string.associated_open);

        // Reacts only to the two keys the open-door button depends on; other preference changes
        // are ignored.
        if (getString(R.string.can_send_remote_commands).equals(key)) {
            updateOpenDoorEnabled(sharedPreferences);

        }
        if (associatedOpenKey.equals(key)) {
            // update open door button
            openDoorButton.doorOpened = isAssociatedOpen(sharedPreferences);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        clickAllowed = true;
        // update clock
        ((TextView) findViewById(R.id.hour_txt)).setText(timeFormat.format(new Date()));
        // update display
        ((TextView) findViewById(R.id.date_txt)).setText(dateFormat.format(new Date()));
        // register listener of time to update
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        // A new receiver is made on each onStart and unregistered in onStop, so only one is
        // registered while the activity is started.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only ACTION_TIME_TICK, which the system sends once a minute,
                // so this check always passes for registered deliveries.
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    // update clock
                    ((TextView) findViewById(R.id.hour_txt)).setText(timeFormat.format(new Date()));
                    // update display
                    ((TextView) findViewById(R.id.date_txt)).setText(dateFormat.format(new Date()));
                }
            }
        };
        registerReceiver(timeTickReceiver, intentFilter);


        //Get cloud/home status
        if (LinphoneManager.getInstance().isCloudEnabled()) {
            // With no default proxy config the icon is grey. Otherwise Ok gives green and every
            // other state gives white, unlike updateRegistrationStatus, which also shows red and
            // yellow.
            if (LinphoneManager.getCore().getDefaultProxyConfig() != null) {
                RegistrationState registrationState = LinphoneManager.getCore().getDefaultProxyConfig().getState();
                if (registrationState.equals(RegistrationState.Ok)) {
                    ((ImageView) findViewById(R.id.vestatus)).setImageResource(R.drawable.ve_cloud_registered_green);
                } else {
                    ((ImageView) findViewById(R.id.vestatus)).setImageResource(R.drawable.ve_cloud_cleared_white);
                }
            } else {
                ((ImageView) findViewById(R.id.vestatus)).setImageResource(R.drawable.ve_cloud_failed_grey);
            }
        } else {
            // The same choice as above, using the home icon set.
            if (LinphoneManager.getCore().getDefaultProxyConfig() != null) {
                RegistrationState registrationState = LinphoneManager.getCore().getDefaultProxyConfig().getState();
                if (registrationState.equals(RegistrationState.Ok)) {
                    ((ImageView) findViewById(R.id.vestatus)).setImageResource(R.drawable.ve_home_registered_green);
                } else {
                    ((ImageView) findViewById(R.id.vestatus)).setImageResource(R.drawable.ve_home_cleared_white);
                }
            } else {
                ((ImageView) findViewById(R.id.vestatus)).setImageResource(R.drawable.ve_home_failed_grey);
            }
        }

    }

    // on stop dashboard
    @Override
    protected void onStop() {
        super.onStop();
        if (timeTickReceiver != null)
            unregisterReceiver(timeTickReceiver);

    }


    // unregister the default proxy, then open the settings page
    public void openSettings() {
        //Connectivity manager
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        LinphoneActivity.ConnectionInfo connectionInfo = LinphoneActivity.getConnectionInfo(cm);
        // The proxy is unregistered only when connected; when offline, settings open at once.
        if (connectionInfo.connected) {
            Log.i("OPEN SETTINGS", "Device is connected to ", connectionInfo.networkName);
            //Force proxy unregistration:
            Core lc = LinphoneManager.getCore();
            if (lc.getDefaultProxyConfig() != null) {
                // The change is bracketed by edit and done; done applies it and starts the
                // unregistration.
                lc.getDefaultProxyConfig().edit();
                lc.getDefaultProxyConfig().enableRegister(false);
                lc.getDefaultProxyConfig().done();

                //wait for the unregistration, at most 2 seconds
                long deadline = System.currentTimeMillis() + 2000;
                while (lc.getDefaultProxyConfig().getState() != RegistrationState.Cleared &&
                        lc.getDefaultProxyConfig().getState() != RegistrationState.None &&
                        lc.getDefaultProxyConfig().getState() != RegistrationState.Failed &&
                        System.currentTimeMillis() < deadline) {
                    // Drives the core so the unregistration progresses. It loops until the state
                    // is Cleared, None or Failed, or 2 s have passed, sleeping 50 ms per pass and
                    // blocking the calling thread meanwhile.
                    lc.iterate();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop keeps running until a final
                        // state or the deadline.
                        e.printStackTrace();
                    }

                }
            }
        } else {
            Log.i("OPEN SETTINGS", "Device is not connected");
        }

        // Settings opens whether or not the unregistration finished. Request code 0 sends a
        // RESULT_OK back through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this, LinphonePreferencesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 0);
    }

}
