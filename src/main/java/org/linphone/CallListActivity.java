/*
 * Base for screens that list the engine's calls. onCreate installs the adapter from
 * createCallAdapter and registers a core listener that sends every call state change to
 * onCallStateChanged. That method first tells the subclass whether the call has video, then calls
 * onCallUpdate, which redraws the list. The adapter asks getCallList again on every count and item
 * request, so it keeps no copy of the calls. The listener is added only if the engine is up at
 * creation, and onDestroy removes it under the same test.
 */
package org.linphone;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.MediaEncryption;

import java.util.List;

/**
 * A screen listing the engine's calls (the list with id android:id/list in its layout, which a
 * subclass may set before or after super.onCreate). From creation to destruction it hears the
 * engine's call events: each one updates the list, and tells the subclass whether the call has video.
 */
public abstract class CallListActivity extends ListActivity
        implements View.OnClickListener, CallListeners.CallEventListener, CallListeners.CallUpdateListener {

    /**
     * The rows of the list: the engine's calls as getCallList gives them.
     */
    protected abstract class CallAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getCallList().size();
        }

        @Override
        public Call getItem(int position) {
            return getCallList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, not call identities, so a row's id shifts when an earlier
            // call leaves the list.
            return position;
        }

        /**
         * The row's call: it is the row's tag, and the row is activated while it is the current call.
         */
        protected void bindCall(View row, Call call) {
            row.setTag(call);
            // Compared by reference with the engine's current call; when there is no current call,
            // no row is activated.
            row.setActivated(call == getCore().getCurrentCall());
        }
    }

    /**
     * Kept in a field so that onDestroy removes the very object onCreate added.
     */
    private final CoreListener callListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            CallListActivity.this.onCallStateChanged(call, state, message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(createCallAdapter());
        Core core = getCore();
        if (core != null) {
            // If the core is null at this point, this screen hears no call events for its whole
            // life, even if the engine starts later.
            core.addListener(callListener);
        }
    }

    @Override
    protected void onDestroy() {
        Core core = getCore();
        if (core != null) {
            core.removeListener(callListener);
        }
        super.onDestroy();
    }

    /** The engine, or null while it is down. */
    protected Core getCore() {
        return LinphoneManager.getCore();
    }

    protected abstract CallAdapter createCallAdapter();

    /** Whether the call that changed last has video. */
    protected abstract void setVideoEnabled(boolean enabled);

    /** The calls the list shows: all the engine's calls. */
    protected List<Call> getCallList() {
        return KeyUtils.getCalls(getCore());
    }

    protected void refreshCallList() {
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onCallStateChanged(Call call, Call.State state, String message) {
        setVideoEnabled(call.getCurrentParams().videoEnabled());
        // encrypted is true for any media encryption other than None; the token is passed on as
        // the engine gives it.
        onCallUpdate(call, call.getCurrentParams().getMediaEncryption() != MediaEncryption.None,
                call.getAuthenticationToken());
    }

    @Override
    public void onCallUpdate(Call call, boolean encrypted, String authenticationToken) {
        refreshCallList();
    }

    /** The clicks a subclass leaves: none is handled here. */
    @Override
    public void onClick(View v) {
    }
}
