/*
 * Runs the screen of an active video call: it shows the remote video and local preview, lists the
 * calls, and turns button clicks, broadcast events and core call-state callbacks into core actions
 * such as accepting, ending, switching cameras or sending commands to the callee. onCreate
 * finishes at once when there is no core or no call. Otherwise it wires the surfaces into an
 * AndroidVideoWindowImpl, whose callback hands them to the core, and registers a core listener,
 * two broadcast receivers and a flip detector, which onDestroy undoes. onResume picks the current
 * call, rebuilds the contact cursor and aux dialog, and refreshes the UI. Static flags carry call
 * and ringtone state across instances and across the listener, click and lifecycle paths.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.came.videoentry.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Call.State;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.MediaEncryption;
import org.linphone.core.tools.Log;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.ui.XM_OpenDoorButton;
import org.linphone.videoentry.PlantType;
import org.linphone.xipmobile.ui.AuxCommandDialog;
import org.linphone.xipmobile.ui.ContactItem;
import org.linphone.xipmobile.ui.XM_CallIcon;

/**
 * Extends the call-list base class so that the row adapter, the call list and the video flag come
 * from here. Also receives call updates, view clicks, aux list selections and downward screen
 * flips.
 */
public class XM_VideoCallActivity extends CallListActivity implements CallListeners.CallUpdateListener,
View.OnClickListener, CallListeners.CallEventListener, AdapterView.OnItemClickListener, ScreenFlipListener {
    /**
     * Static flag set when the Call button accepts or acknowledges a call. While it is true, a
     * later Call click on a Connected or StreamsRunning call returns early. It is cleared only
     * when onPause runs while finishing, and it is passed to callContact when switching contacts.
     */
    protected static boolean callInProgress = false;
    // set while a call is ended on purpose, so that its End state does not close the activity
    public static boolean endingCall = false;
    /**
     * Static record of whether the local camera window is on. The Connected handler enables the
     * camera automatically only while this is false, and the toggle button overwrites it with the
     * result of toggleCamera.
     */
    protected static boolean cameraWindowEnabled = false;
    /**
     * Written only through the setVideoEnabled override.
     */
    public static boolean videoEnabled;
    public TextView incomingCallerName;
    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the activity is
     * paused.
     */
    public static boolean isActive;
    /**
     * Cleared at the start of onCreate and set near its end, so getInstance returns null while
     * onCreate runs and after onCreate finishes early for lack of a call.
     */
    private static XM_VideoCallActivity instance;
    /**
     * Set by onPause to true when no current call exists and to false otherwise. onResume resumes
     * a locally paused call only while this is false.
     */
    private static boolean pausedByRemote = false;
    /**
     * Set by onPause while the current call is still ringing or being set up; onResume clears it
     * once it finds a call.
     */
    private static boolean wasInCall = false;
    /**
     * Cleared by a downward screen flip and restored on every End state. onResume starts the
     * ringtone for an incoming call only while this and ScreenOffReceiver.ringtoneAllowed are both
     * true.
     */
    private static boolean ringtoneEnabled = true;
    private static final String TAG = XM_VideoCallActivity.class.getSimpleName();
    /**
     * Contact cursor rebuilt on every resume that finds a call. It supplies the next and previous
     * contacts and their labels for the camera buttons.
     */
    private ContactDatabase presenter;
    /**
     * Remote rendering surface reported by VideoWindowCallback, kept only while video is enabled.
     * switchToCall casts it to GLSurfaceView to pause and resume rendering around a contact
     * switch.
     */
    private SurfaceView videoRenderingSurface = null;
    /**
     * Local preview surface reported by VideoWindowCallback. It is attached to the core again
     * after the camera is toggled on or the capture device changes.
     */
    private SurfaceView previewSurface = null;
    /**
     * Created in onCreate around the layout's two surfaces. onPause detaches it from the core
     * unless skipWindowRelease is set, and onDestroy releases it.
     */
    AndroidVideoWindowImpl videoWindow = null;
    /**
     * The layout's rendering surface, made visible again and ordered in onPostResume; the callback
     * nulls it when video is off or the surface is destroyed.
     */
    private SurfaceView videoSurface = null;
    /**
     * The layout's capture surface, placed above the rendering surface by setSurfaceOrder.
     */
    private SurfaceView captureSurface = null;
    /**
     * When true, onActivityResult turns the microphone back on and unchecks the mute toggle before
     * handling the picked target.
     */
    private boolean muted;
    private boolean transfersAllowed;
    /**
     * Call handed to transferCall when a result arrives with request code 2; cleared when the
     * picker is cancelled or returns no target.
     */
    private Call transferCall;
    /**
     * Call that onPendingResume resumes after a picker result; it takes precedence over
     * pendingHold.
     */
    private Call pendingCall;
    /**
     * Fallback for onPendingResume when pendingCall is null; both are cleared after every result.
     */
    private boolean pendingHold;
    /**
     * Extension id from the current call's remote address, used to find cameraPosition in the
     * contact database.
     */
    private int remoteExtensionId;
    private int maxCalls;
    private Call currentCall;
    /**
     * Position of the remote extension among the database contacts, found on each resume.
     */
    protected int cameraPosition;

    /**
     * Rebuilt on every resume that finds a call, titled with the remote display name and filled
     * from the aux_commands array. Its list clicks come back through onItemClick.
     */
    private AuxCommandDialog auxDialog;
    /**
     * Command list of auxDialog; onItemClick compares its parent against this to recognise aux
     * selections.
     */
    private ListView auxList;
    /**
     * Disabled clicks on this button and on auxButton are routed to onClick, which shows an
     * explanation dialog instead of acting.
     */
    private XM_OpenDoorButton openDoorButton;
    private XM_CallIcon auxButton;
    /**
     * Non-null only between registerEventReceiver and unregisterEventReceiver, so a second
     * unregister does nothing.
     */
    private EventReceiver eventReceiver;


    /**
     * Added to the core in onCreate and removed in onDestroy; it reacts to the End and Connected
     * states and refreshes the UI for the others.
     */
    private CoreListener coreListener;
    /**
     * Set in onCreate when the keyguard restricts input, so the next onPause leaves the native
     * video window attached. onPause always resets it, so it spares only one pause.
     */
    private boolean skipWindowRelease = false;
    /**
     * Created with the activity, so it is bound to the main thread's looper; onCallUpdate posts
     * call-list refreshes through it.
     */
    private Handler handler = new Handler();

    /**
     * With both surfaces, the preview goes on top so it overlays the remote video. With only one
     * surface, that one goes on top. With neither, nothing changes.
     */
    void setSurfaceOrder(SurfaceView videoRenderingSurface, SurfaceView previewSurface) {
        if (videoRenderingSurface != null && previewSurface != null) {
            videoRenderingSurface.setZOrderOnTop(false);
            previewSurface.setZOrderOnTop(true);
        } else if (videoRenderingSurface != null) {
            videoRenderingSurface.setZOrderOnTop(true);
        } else if (previewSurface != null) {
            previewSurface.setZOrderOnTop(true);
        }
    }

    public ContactDatabase getPresenter() {
        return presenter;
    }

    /**
     * Dispatches on the event name using equals, so eventName must not be null. unlockDoor opens
     * the door through LinphoneActivity. sendAux sends auxID as a command to the callee of the
     * current call. answerCall runs the Call button path. rejectCall ends every call. Any other
     * name is only logged.
     */
    public void handleEvent(String eventName, String auxID){
        if (eventName.equals("unlockDoor")) {
            LinphoneActivity.instance().openDoor();
        }
        if (eventName.equals("sendAux")){
            if (auxID != null){
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
                Call call = LinphoneManager.getCore().getCurrentCall();
                if(call != null) {
                    CallRecord contact = new CallRecord(call.getRemoteAddress());
                    String callee = LinphoneActivity.instance().getCallee(LinphoneManager.getCore(), call);
                    LinphoneActivity.instance().sendCommand(callee, auxID);
                }
            }
            Log.d("SEND_AUX", auxID);
        }
        if (eventName.equals("answerCall")){
            // Reuses the Call button click, so a broadcast answer gets the same accept and
            // connected handling and the same callInProgress guard.
            onClick(findViewById(R.id.Call));
        }
        if (eventName.equals("rejectCall")){
            Core lc = LinphoneManager.getCore();
            // Cleared so that the End state of the terminated calls reaches the core listener as
            // an unplanned end and finishes the activity.
            endingCall= false;
            lc.terminateAllCalls();
        }
        Log.d("manageEvent");
    }

    public void registerEventReceiver(){
        eventReceiver = new EventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach EventReceiver, and onReceive checks the action
        // again before dispatching.
        intentFilter.addAction("it.bpt.xipmobile.event");
        // From TIRAMISU on, the registration passes RECEIVER_NOT_EXPORTED, so only broadcasts from
        // this app or the system are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, intentFilter);
        }
        Log.d("registerEventListener");
    }

    public void unregisterEventReceiver(){
        if (eventReceiver != null) {
            unregisterReceiver(eventReceiver);
            eventReceiver = null;

        }
        Log.d("removeEventListener");
    }

    /**
     * Sets the static flag that the next onResume reads to decide whether to resume a paused call.
     */
    public void setPausedByRemote(boolean pausedByRemote) {
        XM_VideoCallActivity.pausedByRemote = pausedByRemote;
    }

    /**
     * Inner class so that each broadcast calls handleEvent on the activity that registered it.
     */
    public class EventReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if("it.bpt.xipmobile.event".equalsIgnoreCase(intent.getAction()))
            {
                String eventName = intent.getExtras().getString("action");
                // auxID is forwarded only for sendAux with an auxID extra. Any other case,
                // including sendAux without the extra, passes null, and handleEvent then sends no
                // command.
                if (eventName.equals("sendAux") && intent.hasExtra("auxID")){
                    String auxID = intent.getExtras().getString("auxID");
                    handleEvent(eventName, auxID);
                }
                else handleEvent(eventName, null);

            }
        }
    }

    /**
     * Delegates the whole screen refresh to UiStateManager; it is reached through updateUiRunnable
     * on the UI thread.
     */
    private void refreshUi() {
        UiStateManager.getInstance().refresh(this);
    }

    /**
     * Builds the base call list's rows from the ve_conf_callee layout, filling in the caller name,
     * a state label and an icon for the contact type.
     */
    private class CallListAdapter extends CallListActivity.CallAdapter {
        private Collection<Call.State> activeStates = Arrays.asList(Call.State.StreamsRunning, Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia, Call.State.OutgoingInit, Call.State.OutgoingProgress);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a row is inflated only when none is offered.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ve_conf_callee, null);
            }

            // From API 26 on, the duration field is hidden but keeps its space; below that it is
            // shown.
            if (Version.sdkAboveOrEqual(Version.API26_O_80)) {
                convertView.findViewById(R.id.callee_duration).setVisibility(View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.callee_duration).setVisibility(View.VISIBLE);
            }

            Call call = getItem(position);
            State state = call.getState();

            // Rows for End, Released or Error calls skip all binding and are returned unchanged.
            if(state==State.End || state==State.Released || state==State.Error){
                return convertView;
            }

            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(getCallerName(call));

            String stateText = getStateText(state);
            TextView status = (TextView) convertView.findViewById(R.id.address);
            status.setText(stateText);

            // The long-click handler always returns false, so a long press is never consumed by
            // the row.
            View.OnLongClickListener longClicker = new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (getCore().soundResourcesLocked()) {

                    }
                    return false;
                }
            };
            convertView.setOnLongClickListener(longClicker);
            View.OnClickListener clicker = new View.OnClickListener() {
                public void onClick(View v) {
                    longClicker.onLongClick(v);
                }
            };

            MediaEncryption mediaEncryption = call.getCurrentParams().getMediaEncryption();

            // Setting a click listener makes the row clickable; this one does nothing on tap.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });

            // The icon comes from the contact type that LinphoneActivity reports for the call,
            // mapped through ContactDatabase.iconForType.
            int contactType = LinphoneActivity.instance().getContactType(call);
            int pic = ContactDatabase.iconForType(contactType);
            ImageView picture = (ImageView) convertView.findViewById(R.id.picture);
            picture.setImageResource(pic);

            if(getCore().getCallsNb()==1){
                picture.setImageResource(pic);
            } else {
                picture.setImageResource(pic);
            }

            // Inherited from the base adapter; it receives the row after the name, status and icon
            // are set.
            bindCall(convertView,call);

            return convertView;
        }
    }

    /**
     * When LinphoneActivity exists, it supplies the name. Otherwise the SIP URI of the remote
     * address is looked up in the contact database: the first matching record's displayed name
     * wins, and with no match the address's own display name is used.
     */
    private String getCallerName(Call call){
        CallRecord contact = new CallRecord(call.getRemoteAddress());
        String name;
        if(LinphoneActivity.isInstantiated()){
            name = LinphoneActivity.instance().getDisplayName(call);
        }else{
            ArrayList<ContactItem> records = ContactDatabase.queryContactsBySipUri(getApplicationContext(),
                    contact.getSipUri());
            if (records.size() > 0) {
                name = records.get(0).getDisplayedName();
            } else {
                name = contact.getDisplayName();
            }
        }
        return name;
    }


    /**
     * Maps a call state to a label. OutgoingProgress and OutgoingEarlyMedia share the
     * outgoing-progress label. Any other state, such as Connected or End, returns an empty string
     * instead of a label.
     */
    private String getStateText(State state){
        int state_label = R.string.state_outgoing_progress;
        if(state == State.StreamsRunning){
            state_label = R.string.status_active_call;
        }else if(state == State.Paused){
            state_label = R.string.state_paused;
        }else if(state == State.PausedByRemote){
            state_label = R.string.state_paused_by_remote;
        }else if(state == State.IncomingReceived){
            state_label = R.string.state_incoming_received;
        } else if(state == State.OutgoingRinging){
            state_label = R.string.state_outgoing_ringing;
        }else if(state == State.OutgoingProgress){
            state_label = R.string.state_outgoing_progress;
        } else if(state == State.OutgoingEarlyMedia){
            state_label = R.string.state_outgoing_progress;
        } else{
            return "";
        }
        return getString(state_label);
    }

    /**
     * Hands this activity's adapter to the base class's list.
     */
    @Override
    protected CallListActivity.CallAdapter createCallAdapter() {
        return new CallListAdapter();
    }

    @Override
    protected void setVideoEnabled(boolean value) {
        videoEnabled = value;
    }

    /**
     * Posts the refresh through handler, so it runs on the main thread whatever thread delivers
     * the update. The encryption flag and token are not used.
     */
    @Override
    public void onCallUpdate(Call call, boolean encrypted, String authenticationToken) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshCallList();
            }
        });
    }

    @Override
    protected void refreshCallList() {
        super.refreshCallList();
    }

    /**
     * Handles a picker result that carries the target in the callee_uri extra. A cancel, an empty
     * target, an invalid target or locked sound resources each resume whatever was pending and
     * stop. Request code 1 places a new call, code 2 transfers transferCall to the target, and any
     * other code throws.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (muted) {
            getCore().enableMic(true);
            ((Checkable) findViewById(R.id.toggleMuteMic)).setChecked(false);
        }

        String to = null;
        if (data != null) {
            to = data.getStringExtra("callee_uri");
        }

        // Example: the user backs out of the picker, so resultCode is not RESULT_OK. transferCall
        // is dropped and pendingCall, or the pending hold, is resumed.
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(to)) {
            transferCall = null;
            onPendingResume(true);
            return;
        }

        if (!isValidTarget(to)) {
            onPendingResume(true);
            return;
        }

        // While the core holds the sound resources, no new call or transfer is started; the user
        // gets a toast and the pending call is resumed.
        if (getCore().soundResourcesLocked()) {
            Toast.makeText(this, R.string.not_ready_to_make_new_call, Toast.LENGTH_LONG).show();
            onPendingResume(true);
            return;
        }

        switch (requestCode) {
            case 1:
                try {
                    getCore().invite(to, null);
                    // A successful invite clears the pending state without resuming it, so the new
                    // call stays the active one.
                    onPendingResume(false);
                } catch (Exception e) {
                    Log.e(e);
                    Toast.makeText(this, R.string.error_adding_new_call, Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                getCore().transferCall(transferCall, to);
                // The pending call is resumed only if transferCall belongs to no conference and is
                // not itself the pending call; otherwise the pending state is just cleared.
                onPendingResume(transferCall.getConference() == null && pendingCall != transferCall);
                Toast.makeText(this, R.string.transfer_started, Toast.LENGTH_LONG).show();
                break;
            default:
                throw new RuntimeException("unhandled request code " + requestCode);
        }
    }

    /**
     * pendingCall wins over pendingHold. Both are cleared whatever resume is, so a second call of
     * this method does nothing.
     */
    private void onPendingResume(boolean resume) {
        if (resume) {
            if (pendingCall != null) {
                pendingCall.resume();
            } else if (pendingHold) {
                resumeHold(true);
            }
        }

        pendingCall = null;
        pendingHold = false;
    }

    private void resumeHold(boolean resume) {
    }

    /**
     * Starts as invalid, so any exception thrown while interpreting or checking the target counts
     * as invalid. An invalid target shows a toast with the target formatted into the
     * bad_target_uri text.
     */
    private boolean isValidTarget(String to) {
        boolean invalid = true;
        try {
            Address addr = getCore().interpretUrl(to);
            String numberUri = addr.asStringUriOnly();
            invalid = KeyUtils.isInvalidTarget(getCore(), numberUri);
        } catch (Exception e) {
        }
        if (invalid) {
            Toast.makeText(this, String.format(getString(R.string.bad_target_uri), to), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Inflates the menu but returns false, so Android shows no options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.void_activity_menu, menu);
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return false;
    }

    /**
     * Reports every item as handled without doing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Returns the instance whose onCreate reached the end, or null while onCreate is running or
     * after it finished early.
     */
    public static final XM_VideoCallActivity getInstance() {
        return instance;
    }

    /**
     * If KeyUtils throws, an immutable empty list is returned, so the list shows no rows instead
     * of failing.
     */
    @Override
    protected List<Call> getCallList() {
        List<Call> calls = Collections.emptyList();
        try {
            calls = KeyUtils.getCalls(getCore());
        } catch (Exception e) {
            android.util.Log.d(TAG, "Calling list not updatable: " + e.getMessage());
        }
        return calls;
    }

    /**
     * True for the ringing and setup states in either direction; onPause uses it to set wasInCall.
     */
    private boolean isInProgress(Call call) {
        State state = call.getState();
        return State.IncomingReceived == state || State.IncomingEarlyMedia == state || State.OutgoingInit == state || State.OutgoingProgress == state || State.OutgoingRinging == state || State.OutgoingEarlyMedia == state;
    }

    /**
     * True only for the incoming ringing states; onResume uses it to decide whether to start the
     * ringtone.
     */
    private boolean isIncoming(Call call) {
        State state = call.getState();
        return State.IncomingReceived == state || State.IncomingEarlyMedia == state;
    }

    @Override
    public void onClick(View v) {
        // Read on every click, empty when unset; it decides whether the camera buttons send a
        // command or switch calls.
        String plantType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getApplicationContext().getString(R.string.pref_plant_type), "");
        switch (v.getId()) {
            case R.id.Call:
                Call call = LinphoneManager.getCore().getCurrentCall();
                LinphoneManager.getCore().createCallParams(call);
                if (call != null) {
                    // An incoming call is accepted. If accept throws, the failure is only logged,
                    // and callInProgress is set and the UI refreshed anyway.
                    if (State.IncomingReceived == call.getState() || State.IncomingEarlyMedia == call.getState()) {
                        Log.i("Call - Video:" + (LinphoneManager.getCore().videoEnabled() ? " Enabled " : " Disabled ") + "- Remote: " + call.getRemoteAddressAsString() + " To: " + call.getToAddress().asString() + " Subject: " + call.getSubject());
                        try {
                            call.accept();
                        } catch (Exception e) {
                            Log.i(e, "Accept call failed");
                        }
                        callInProgress=true;
                        runOnUiThread(updateUiRunnable);
                    } else if (State.Connected == call.getState() || State.StreamsRunning == call.getState()) {
                        if (callInProgress)
                            return;
                        Log.i("Call - Remote: " + call.getRemoteAddressAsString() + " To: " + call.getToAddress().asString() + " Subject: " + call.getSubject());
                        LinphoneActivity.instance().onCallConnected();
                        callInProgress=true;
                        runOnUiThread(updateUiRunnable);
                    }

                }
                break;
            case R.id.CameraNext:
            case R.id.CameraNextTxt: {
                // For these two plant types, cycling cameras sends a command over the existing
                // call instead of calling another contact. The previous label is then emptied and
                // the next label shows the caller's name.
                if (PlantType.PLXX2WIFI.matches(plantType) || PlantType.XTSX2WIFI.matches(plantType)){
                    Call call1 = LinphoneManager.getCore().getCurrentCall();
                    if(call1 != null) {
                        String callee = LinphoneActivity.instance().getCallee(LinphoneManager.getCore(), call1);
                        LinphoneActivity.instance().sendCommand(callee, "999");
                    }
                    ((TextView)findViewById(R.id.CameraPrevTxt)).setText("");
                    ((TextView)findViewById(R.id.CameraNextTxt)).setText(incomingCallerName.getText());
                }else {
                    // Otherwise the presenter moves to the next contact and switchToCall ends the
                    // current call and calls that contact; both labels are then read back from the
                    // presenter.
                    switchToCall(presenter.nextContact());
                    ((TextView)findViewById(R.id.CameraPrevTxt)).setText(presenter.previousDisplayedName());
                    ((TextView)findViewById(R.id.CameraNextTxt)).setText(presenter.nextDisplayedName());
                }
            }
                break;
            case R.id.CameraPrev:
            case R.id.CameraPrevTxt: {
                if (PlantType.PLXX2WIFI.matches(plantType) || PlantType.XTSX2WIFI.matches(plantType)){
                    Call call1 = LinphoneManager.getCore().getCurrentCall();
                    if(call1 != null) {
                        String callee = LinphoneActivity.instance().getCallee(LinphoneManager.getCore(), call1);
                        LinphoneActivity.instance().sendCommand(callee, "999");
                    }
                    ((TextView)findViewById(R.id.CameraPrevTxt)).setText("");
                    ((TextView)findViewById(R.id.CameraNextTxt)).setText(incomingCallerName.getText());
                }else {
                    switchToCall(presenter.previousContact());
                    ((TextView)findViewById(R.id.CameraPrevTxt)).setText(presenter.previousDisplayedName());
                    ((TextView)findViewById(R.id.CameraNextTxt)).setText(presenter.nextDisplayedName());
                }
            }
                break;
            case R.id.xm_videocall_toggle_camera:
                // The return value of toggleCamera becomes the new window state. The preview
                // window is attached to the core only when the camera is on and a preview surface
                // exists, and it is detached when the camera is off.
                cameraWindowEnabled=LinphoneManager.getInstance().toggleCamera();
                updateCameraView(cameraWindowEnabled);
                Log.e("window camera enabled: "+cameraWindowEnabled);
                if(cameraWindowEnabled){
                    if(previewSurface!=null)
                        LinphoneManager.getCore().setNativePreviewWindowId(previewSurface);
                }else{
                    LinphoneManager.getCore().setNativePreviewWindowId(null);
                }
                break;
            case R.id.xm_videocall_switch_camera: {
                // Picks the device after the current one, wrapping around. For devices [A, B, C]
                // with current B: index 1, (1+1)%3 = 2, so C. With current C: (2+1)%3 = 0, so A.
                // If the current device is not listed, index stays 0 and B is chosen. With a
                // single device, (0+1)%1 = 0 keeps it.
                String currentDevice = LinphoneManager.getCore().getVideoDevice();
                int index = 0;
                List<String> devices = Arrays.asList(LinphoneManager.getCore().getVideoDevicesList());
                for (String d : devices) {
                    if (d.equals(currentDevice)) index = devices.indexOf(d);
                }
                String newDevice = devices.get((index + 1) % devices.size());
                // Video and capture devices are set together. VideoDeviceManager is then updated,
                // and the preview window is attached again so it shows the new device.
                LinphoneManager.getCore().setVideoDevice(newDevice);
                LinphoneManager.getCore().setCaptureDevice(newDevice);
                VideoDeviceManager.getInstance().update();
                if (previewSurface != null) {
                    LinphoneManager.getCore().setNativePreviewWindowId(previewSurface);
                }
            }
            break;
            case R.id.Aux:
                // Acts only during a call. An enabled button opens the aux dialog; a disabled one
                // explains why in a dialog.
                if(LinphoneManager.getCore().getCurrentCall() != null){
                    if(auxButton.isEnabled()){
                        auxDialog.show();
                    }else{
                        showButtonDisabledDialog(R.id.Aux);
                    }
                }
                break;
            case R.id.Opendoor:
                // When the button is disabled, a dialog explains why before the frame toggle
                // below.
                if(!openDoorButton.isEnabled()){
                    showButtonDisabledDialog(R.id.Opendoor);
                }
                // falls through: the full frame is toggled as for a frame click
            case R.id.xm_videocall_frame:
                // Shows or hides the full frame and the call list together. Only INVISIBLE counts
                // as hidden, so a frame in any other state is hidden by the click. Nothing happens
                // if the layout has no full frame.
                LinearLayout vef = (LinearLayout)findViewById(R.id.ve_full_frame);
                if (vef != null){
                    if (vef.getVisibility() == View.INVISIBLE){
                        vef.setVisibility(View.VISIBLE);
                        this.getListView().setVisibility(View.VISIBLE);
                    }
                    else {
                        vef.setVisibility(View.INVISIBLE);
                        this.getListView().setVisibility(View.INVISIBLE);
                    }
                }
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Ignores a null record. Otherwise it pauses GL rendering while keeping its EGL context, ends
     * the current call, waits 500 ms on the calling thread, resumes rendering and calls the new
     * contact. currentCall stays null until the Connected state sets it. An interrupted wait
     * returns early, skipping the rendering resume and the new call.
     */
    private void switchToCall(ContactItem record) {
        if (record == null)
            return;
        if(videoRenderingSurface!=null){
            ((GLSurfaceView)videoRenderingSurface).setPreserveEGLContextOnPause(true);
            ((GLSurfaceView)videoRenderingSurface).onPause();
        }
        // Set before terminate, so the End callback of the old call keeps the activity open; that
        // End, or the next Connected, clears it.
        endingCall = true;
        if (LinphoneManager.isInstanciated()) {
            Core lc = LinphoneManager.getCore();
            Call call = lc.getCurrentCall();
            if (call != null) {
                call.terminate();
            }
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.i(e.toString());
            return;
        }
        if(videoRenderingSurface!=null){
            ((GLSurfaceView)videoRenderingSurface).onResume();
        }
        LinphoneManager.getInstance().callContact(record, callInProgress, false);
        currentCall =null;
    }

    /**
     * Keys that KeyUtils intercepts are consumed here. Back returns false without reaching the
     * base handling; every other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(KeyUtils.isInterceptedKey(keyCode)){
            return true;
        }
        if (keyCode==KeyEvent.KEYCODE_BACK){
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posted by the Connected handler after enabling the camera; it reads currentCall when it
     * runs, not when it is posted.
     */
    Runnable updateCameraRunnable =  new Runnable(){
        public void run(){
            updateCameraView(currentCall.cameraEnabled());
        }
    };

    /**
     * On: shows the capture surface and the switch button and marks the toggle selected. Off:
     * hides both and unmarks the toggle. The placeholder image is hidden in both cases, and the
     * video frame is laid out again.
     */
    void updateCameraView(boolean isEnabled){
        if(isEnabled){
            findViewById(R.id.video_capture_surface).setVisibility(View.VISIBLE);
            findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
            findViewById(R.id.xm_videocall_toggle_camera).setSelected(true);
            findViewById(R.id.xm_videocall_switch_camera).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.video_capture_surface).setVisibility(View.INVISIBLE);
            findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
            findViewById(R.id.xm_videocall_toggle_camera).setSelected(false);
            findViewById(R.id.xm_videocall_switch_camera).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.xm_video_frame).requestLayout();
    }

    Runnable updateUiRunnable =  () -> XM_VideoCallActivity.this.refreshUi();

    /**
     * Stops the ringtone and clears the static ringtoneEnabled, so later resumes don't restart it
     * until an End state calls resetRingtoneState.
     */
    @Override
    public void onScreenFlipDown() {
        android.util.Log.d(TAG,"Screen flip downward detected. Stopping ringtone");
        RingtoneController.stop();
        ringtoneEnabled = false;
    }

    /**
     * Records the call state for the next onResume, resets the static call flags only when the
     * activity is finishing, and detaches the native video window unless skipWindowRelease spares
     * it.
     */
    @Override
    protected void onPause() {
        Log.d("onPause VideoCallActivity (isFinishing:", isFinishing(), ", inCall:", LinphoneManager.getCore().inCall(), ")");
        LinphoneManager.onActivityPaused(this,TAG);

        isKeyguardLocked("onPause");

        Call call = LinphoneManager.getCore().getCurrentCall();
        if(call!=null){
            // A current call means the pause was not caused by losing the call; with no current
            // call, the next resume must not resume a paused one.
            pausedByRemote = false;
            if (isInProgress(call)) {
                wasInCall = true;
            }
        }else{
            pausedByRemote=true;
        }

        if (isFinishing()){
            currentCall = null;
            callInProgress = false;
            cameraWindowEnabled =false;
        }

        // Detaches the rendering window from the core while holding videoWindow's lock;
        // skipWindowRelease, set on a locked-screen create, skips this once.
        if (videoWindow != null && !skipWindowRelease ) {
            synchronized (videoWindow) {
                LinphoneManager.getCore().setNativeVideoWindowId(null);
            }
        }
        skipWindowRelease = false;
        Log.i("B-SELECTOR\tXM_VideoCallActivity - onPause");
        super.onPause();
    }

    /**
     * Runs only after the rendering surface was reported ready. It makes the surfaces visible
     * again and restores the preview-on-top order.
     */
    @Override
    protected void onPostResume() {
        if (videoRenderingSurface!=null){
            videoRenderingSurface.setVisibility(View.VISIBLE);
            if(videoSurface!=null)
                videoSurface.setVisibility(View.VISIBLE);
            setSurfaceOrder(videoSurface, captureSurface);
        }
        isKeyguardLocked("onPostResume");
        super.onPostResume();
        Log.i("B-SELECTOR\tXM_VideoCallActivity - onPostResume");
    }

    /**
     * A locally paused call takes priority as currentCall and is resumed unless pausedByRemote is
     * set; otherwise the core's current call is used. With a call, the contact cursor, the aux
     * dialog, the caller name and the camera view are rebuilt. The ringtone check runs after
     * super.onResume.
     */
    @Override
    protected void onResume() {
        Log.d("onResume VideoCallActivity (isFinishing:", isFinishing(), ", inCall:", LinphoneManager.getCore().inCall(), ")");
        isActive=true;
        LinphoneManager.onActivityResumed(this);
        List<Call> pausedCalls = KeyUtils.getCallsInState(getCore(), Arrays.asList(State.Paused));
        // Example: calls A and B are both Paused and pausedByRemote is false. A is resumed and
        // becomes currentCall, while B stays paused.
        if(pausedCalls.size()>=1){
            if (!pausedByRemote)
                pausedCalls.get(0).resume();
            currentCall =pausedCalls.get(0);
        }else{
            currentCall = LinphoneManager.getCore().getCurrentCall();
        }
        if(currentCall!=null){
            if(wasInCall){
                wasInCall = false;
            }
            CallRecord contact = new CallRecord(currentCall.getRemoteAddress());
            // The previous cursor is closed before the presenter is replaced, so each resume
            // leaves only one cursor open.
            if(presenter!=null){
                presenter.closeCursor();
            }
            presenter = new ContactDatabase(this);
            remoteExtensionId = contact.getExtensionId();
            cameraPosition = presenter.findPositionByExtension(remoteExtensionId);

            String[] auxCommands = getResources().getStringArray(R.array.aux_commands);
            this.auxDialog = new AuxCommandDialog(this, contact.getDisplayName(), auxCommands);
            auxList = auxDialog.getCommandList();
            auxList.setOnItemClickListener(this);

            incomingCallerName.setText(getCallerName(currentCall));
            updateCameraView(currentCall.cameraEnabled());
        }

        runOnUiThread(updateUiRunnable);
        Log.i("B-SELECTOR\tXM_VideoCallActivity - onResume");
        super.onResume();

        if (LinphoneManager.isInstanciated()) {
            Call call = LinphoneManager.getCore().getCurrentCall();
            if (call != null) {
                // Rings only for an incoming call. Both a volume key (ringtoneAllowed) and a
                // screen flip (ringtoneEnabled) can silence it.
                if (isIncoming(call) && ringtoneEnabled &&  ScreenOffReceiver.ringtoneAllowed) {
                    RingtoneController.start();
                }
            }
        }
    }
    
    /**
     * Aux commands are numbered from one: the first item sends "1", the third sends "3". The
     * dialog is dismissed even when no call is current.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // only aux has onselect
        if (parent.equals(this.auxList)) {
            int auxId = position + 1;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
            Call call = LinphoneManager.getCore().getCurrentCall();
            if (call != null) {
                CallRecord contact = new CallRecord(call.getRemoteAddress());

                String callee = LinphoneActivity.instance().getCallee(LinphoneManager.getCore(), call);
                LinphoneActivity.instance().sendCommand(callee, String.valueOf(auxId));
            }
            auxDialog.dismiss();
        }
    }

    /**
     * Returns true while the keyguard restricts input; onCreate stores the result in
     * skipWindowRelease.
     */
    private boolean isKeyguardLocked(String trigger) {
        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {

            return true;
        }
        return false;
    }

    /**
     * Called on every End state, so the next incoming call may ring again after a flip or a volume
     * key silenced this one.
     */
    private void resetRingtoneState() {
        ringtoneEnabled = true;
        ScreenOffReceiver.ringtoneAllowed = true;
    }

    /**
     * Picks the message by button id; any other id leaves it empty. The dialog can't be cancelled
     * and closes only through its OK button.
     */
    private void showButtonDisabledDialog(int buttonId){
        String message="";
        switch(buttonId){
            case R.id.Opendoor:
                message = getString(R.string.alert_opendoor_button_disabled_message);
                break;
            case R.id.Aux:
                message = getString(R.string.alert_aux_button_disabled_message);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message)
                .setTitle(getString(R.string.alert_button_disabled_title));
        builder.setPositiveButton(R.string.alert_disable_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Registered at the start of onCreate, before the early-finish check, and unregistered in
     * onDestroy, so both paths stay paired.
     */
    private final BroadcastReceiver screenOffReceiver = new ScreenOffReceiver();

    /**
     * The screen-off receiver and flip detector are registered first. The activity then finishes
     * at once if there is no core or no call. Otherwise it shows over the lock screen, wires the
     * surfaces, the core listener and the buttons, sets instance, registers the event receiver and
     * calls super.onCreate last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.d(TAG, "onCreate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
        ScreenFlipDetector.register(this,this, ScreenFlipDetector.Direction.DOWNWARD);

        Log.d("onCreate VideoCallActivity (isFinishing:", isFinishing(), ", inCall:", LinphoneManager.getCore().inCall(), ")");
        instance = null;

        if (!LinphoneManager.isInstanciated() || LinphoneManager.getCore().getCallsNb()==0) {
            Log.e("No service running: avoid crash by finishing ", getClass().getName());
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Keeps the screen on, shows the call over the lock screen and turns the screen on when it
        // opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        skipWindowRelease = isKeyguardLocked("OnCreate");


        videoRenderingSurface=null;
        previewSurface = null;
        // Uses the orientation held in LinphoneActivity.screenOrientation.
        setRequestedOrientation(LinphoneActivity.screenOrientation);
        setContentView(R.layout.ve_videocall);

        incomingCallerName = (TextView) findViewById(R.id.incoming_caller_name);
        SurfaceView vsv =(SurfaceView) findViewById(R.id.video_surface);
        videoSurface =  vsv;
        SurfaceView ssv =(SurfaceView) findViewById(R.id.video_capture_surface);
        captureSurface=  ssv;

        setSurfaceOrder(vsv,ssv);

        // Wraps the rendering and capture surfaces; VideoWindowCallback hands them to the core
        // once they are ready.
        videoWindow = new AndroidVideoWindowImpl(vsv, ssv, new VideoWindowCallback());
        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core lc, Call call, State state, String message) {
                android.util.Log.d("XM_VideoCallActivity", "new Call state [" + state + "] : message [" + message + "]");
                Log.i("XMVideoCallActivity - new Call state ["+state+"] : message ["+message+"]");
                // End resets the ringtone flags. An unplanned end marks the call inactive, tells
                // LinphoneManager and finishes the activity. An end planned by switchToCall only
                // consumes endingCall, so a later End will close the screen.
                if (state == State.End) {
                    resetRingtoneState();
                    if (endingCall==false) {
                        CallStatusManager.getInstance().setCallActive(false);
                        LinphoneManager.getInstance().onCallEnded();
                        finish();
                    }
                    else
                        endingCall = false;
                } else if (state == State.Connected) {
                    // Connected clears endingCall and makes this call the current one.
                    endingCall = false;
                    currentCall = call;
                    // The camera is enabled automatically only when its window is not already on
                    // and video capture is enabled. Contact types 1 and 2 instead have the camera
                    // explicitly disabled.
                    if (cameraWindowEnabled == false) {
                        if (LinphoneManager.getCore().videoCaptureEnabled()) {
                            int contactType = LinphoneActivity.instance().getContactType(call);
                            if(contactType!=2&&contactType!=1) {
                                LinphoneManager.getInstance().enableCamera(call, true);
                                runOnUiThread(updateCameraRunnable);
                                // Stores the call's actual camera state, so a call that could not
                                // enable the camera keeps auto-enabling on later connects.
                                cameraWindowEnabled = call.cameraEnabled();
                            } else{
                                LinphoneManager.getInstance().enableCamera(call, false);
                            }
                        }
                    }
                }
                // The UI is refreshed for every state except End, and only while the activity is
                // not finishing.
                if (!isFinishing()) {
                    if (state != State.End) {
                        runOnUiThread(updateUiRunnable);
                    }
                }
            }
        };
        LinphoneManager.getCore().addListener(coreListener);
        // When video or the camera is unavailable, both camera buttons are disabled and, unless
        // showDisabledButtons is set, removed from the layout. Their click listeners are attached
        // only when both are available.
        boolean disabled = LinphoneActivity.instance().showDisabledButtons;

        if(!LinphoneManager.getInstance().isVideoEnabled() || !LinphoneManager.getInstance().isCameraAvailable()) {
            findViewById(R.id.xm_videocall_toggle_camera).setEnabled(false);
            if(!disabled){
                findViewById(R.id.xm_videocall_toggle_camera).setVisibility(View.GONE);
            }
            findViewById(R.id.xm_videocall_switch_camera).setEnabled(false);
            if(!disabled){
                findViewById(R.id.xm_videocall_switch_camera).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.xm_videocall_toggle_camera).setOnClickListener(this);
            findViewById(R.id.xm_videocall_switch_camera).setOnClickListener(this);
        }


        findViewById(R.id.CameraNext).setOnClickListener(this);
        findViewById(R.id.CameraPrev).setOnClickListener(this);
        findViewById(R.id.CameraNextTxt).setOnClickListener(this);
        findViewById(R.id.CameraPrevTxt).setOnClickListener(this);
        findViewById(R.id.xm_videocall_frame).setOnClickListener(this);

        transfersAllowed = getResources().getBoolean(R.bool.allow_transfers);
        maxCalls = getCore().getMaxCalls();

        findViewById(R.id.Call).setOnClickListener(this);
        // The open-door button gets only a disabled-click listener, while aux gets both listeners,
        // so onClick sees open-door clicks only through the disabled listener set here.
        openDoorButton = (XM_OpenDoorButton)findViewById(R.id.Opendoor);
        openDoorButton.setOnDisabledClickListener(this);
        auxButton = findViewById(R.id.Aux);
        auxButton.setOnClickListener(this);
        auxButton.setOnDisabledClickListener(this);
        instance = this;
        registerEventReceiver();
        super.onCreate(savedInstanceState);
    }

    /**
     * Releases the video window, closes the contact cursor and drops the button listeners. It also
     * removes the core listener, unregisters both receivers and stops the flip detector. After an
     * early finish, eventReceiver is null and unregisterEventReceiver does nothing.
     */
    @Override
    protected void onDestroy() {
        Log.d("onDestroy VideoCallActivity (isFinishing:", isFinishing(), ", inCall:", LinphoneManager.getCore().inCall(), ")");
        if (videoWindow != null) {
            videoWindow.release();
        }
        isActive=false;
        if(presenter!=null){
            presenter.closeCursor();
        }
        if(openDoorButton!=null)
            openDoorButton.setOnDisabledClickListener(null);
        if(auxButton!=null){
            auxButton.setOnClickListener(null);
            auxButton.setOnDisabledClickListener(null);
        }
        if (LinphoneManager.getCore() != null) {
            LinphoneManager.getCore().removeListener(coreListener);
        }
        unregisterEventReceiver();
        unregisterReceiver(screenOffReceiver);
        ScreenFlipDetector.unregister(this);
        Log.i("B-SELECTOR\tXM_VideoCallActivity - onDestroy");

        super.onDestroy();
    }

    /**
     * Releasing a volume key stops the ringtone and blocks further ringing through
     * ScreenOffReceiver.ringtoneAllowed. Only the release is consumed; the press and all other
     * keys go to the base dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && action == KeyEvent.ACTION_UP) {
            android.util.Log.d(TAG,"Volume button pressed. Stopping ringtone.");
            RingtoneController.stop();
            ScreenOffReceiver.ringtoneAllowed = false;
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * On a ready surface with video enabled, the surface is stored and the window handed to the
     * core; with video off, the core gets null and the fields are cleared, so onPostResume and
     * switchToCall skip them. A destroyed preview clears only captureSurface, leaving
     * previewSurface and the core's preview window as they were.
     */
    private class VideoWindowCallback implements AndroidVideoWindowImpl.VideoWindowListener{

        @Override
        public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
            if(LinphoneManager.getInstance().isVideoEnabled()){
                videoRenderingSurface=surface;
                Log.d("VIDEO WINDOW created surface!\n");
                LinphoneManager.getCore().setNativeVideoWindowId(vw);
            }else{
                LinphoneManager.getCore().setNativeVideoWindowId(null);
                videoRenderingSurface=null;
                videoSurface=null;
            }
        }

        @Override
        public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
            Log.d("VIDEO WINDOW destroyed!\n");
            LinphoneManager.getCore().setNativeVideoWindowId(null);
            videoRenderingSurface = null;
            videoSurface = null;
        }

        @Override
        public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
            if(LinphoneManager.getInstance().isVideoEnabled()){
                previewSurface=surface;
                captureSurface=surface;
                LinphoneManager.getCore().setNativePreviewWindowId(vw);
                Log.d("CAPTURE WINDOW created surface!\n");
            }else{
                LinphoneManager.getCore().setNativePreviewWindowId(null);
                previewSurface=null;
                captureSurface=null;
            }
        }

        @Override
        public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
            Log.d("CAPTURE WINDOW destroyed!\n");
            captureSurface = null;
        }
    }
}
