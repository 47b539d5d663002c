package org.linphone.xipmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.came.videoentry.R;

import org.linphone.AppProvider;
import org.linphone.KeyUtils;
import org.linphone.videoentry.VE_ExtensionListActivity;
import org.linphone.xipmobile.ui.BaseDialog;

/**
 * This is the general active activity to show the contacts in different lists.
 * This is extended by its children.
 */
public class XM_FavoriteListActivity extends Activity implements FilterQueryProvider, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ListRefreshListener {

    protected Uri contentUri;                                                       // Content uri referring to the table where the contacts data comes from. This data is then filtered by the contactTypes array.
    /**
     * runQuery reads contactTypes[0], so this must hold at least one entry before onCreate builds
     * the adapter.
     */
    protected int[] contactTypes;                                                   // Contact types that must be shown in the list
    protected EditText filterEdit;                                                  // Search box
    private ContactListAdapter adapter;                                             // Adapter that inflates the list of contact data from the cursor
    private ListView contactList;                                                   // List view that shows the contact data
    private BaseDialog dialog;                                                      // Long-press dialog asking if the selected favorite has to be removed
    private TextView removeButton;                                                  // Button to confirm the deletion

    private final int filterMessage = 1;                                            // First message from handler: is for filtering the returned data from cursor made by ContentProvider
    private final int reloadMessage = 2;                                            // Second Message from handler: is for refreshing the list when something is changed
    /**
     * Each edit restarts this wait, so the list filters only after the text has stayed unchanged
     * for 1000 ms.
     */
    private final long filterDelayMs = 1000;                                        // Delay time before filtering data
    private final long refreshDelayMs = 1000;                                       // Delay time before reloading data

    // Reload the list from the content provider
    @Override
    public void refresh() {
        // The search box condition still applies; with an empty box only the contact type
        // condition does.
        adapter.changeCursor(runQuery(filterEdit.getText()));
    }

    // Nothing to do beyond the default handling
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Remove the selected favorite when 'Remove' is clicked in the long-press dialog
    @Override
    public void onClick(View v) {
        if (v.equals(removeButton)) {
            Resources resources = getApplicationContext().getResources();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String domain = sharedPreferences.getString(resources.getString(R.string.pref_domain_key), "");
            // Holds the extension_id stored by onItemLongClick for the row that was long-pressed.
            long extensionId = dialog.id;

            // Remove the favorite from the main favorites table, through the extensions content provider
            ContentValues values = new ContentValues();
            values.put("extension_id", extensionId);
            String selection = "extension_id=?";
            String[] selectionArgs = {
                    String.valueOf(extensionId)};

            int deletedFavoriteRows = getContentResolver().delete(AppProvider.ExtensionContract.CONTENT_URI, selection, selectionArgs);
            // The rest runs only when exactly one extension row was deleted. Zero or several
            // deleted rows leave the lists and favorite entries as they are.
            if (1 == deletedFavoriteRows) // if a real favorite contact must be removed
            {
                // Refresh the list of the current tab
                adapter.getFilter().filter(new String());

                // Notify all contact list tabs
                Intent intentSync = new Intent();
                intentSync.setAction("it/bpt/xipmobile/SYNC_CONTACT_LIST");
                getApplicationContext().sendBroadcast(intentSync);

                // Delete the matching favorite contact entries for this domain
                String whereFromSelection = "sipuri=? AND " +
                        "bptl3addr=? AND " +
                        "description=? AND " +
                        "domainserver=?";

                // dialog.title, message and number hold sipuri, bptl3addr and description from
                // onItemLongClick, in the order the four placeholders expect; domain comes last.
                String[] whereFromArgs = {
                        dialog.title, dialog.message, dialog.number, domain
                };

                getContentResolver().delete(AppProvider.FavoriteContactUris.CONTENT_URI, whereFromSelection, whereFromArgs);
            }
            // The dialog closes whether or not anything was deleted.
            dialog.dismiss();
        }
    }

    /**
     * Reference to the response from the UI so data can be filtered and refreshed through the Handler
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the Editable itself, so its text is read when the message fires, not when
            // it was posted.
            if (msg.what == filterMessage) {
                adapter.getFilter().filter(((Editable) msg.obj).toString());
            }
            if (msg.what == reloadMessage) {
                adapter.changeCursor(runQuery(null));
            }
        }
    };

    /**
     * Create this activity view
     *
     * @param savedInstanceState Data that has been saved in a Bundle for later recreation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mark the next resume as the first one
        firstResume = true;

        // Set the visual layout
        setContentView(R.layout.xm_favorite_picker);

        // Set the list up
        contactList = (ListView) findViewById(R.id.xmContactList);

        // Set the listener for the search edit box
        filterEdit = (EditText) findViewById(R.id.xmContactFilter);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dropping the pending filter message before posting a new one means only the last
                // edit within filterDelayMs triggers a query.
                handler.removeMessages(filterMessage);
                Message msg = handler.obtainMessage();
                msg.what = filterMessage;
                msg.obj = s;
                handler.sendMessageDelayed(msg, filterDelayMs);
            }
        });

        // Create the adapter to fill the cells of the list with data from the cursor
        String[] from = {
                "description",
                "call_code",
                "sipuri",
                "contact_type",
                "isowner",
                "main_description"};
        // getView reads the columns by position, not by name: 0 is the name, 1 the second line, 2
        // the sip uri for the type lookup, 4 the owner flag, 5 main_description. Changing the
        // order of from changes what each row shows.
        int[] to = {R.id.xmname, R.id.xmsip_number, R.id.xmicon};
        // The first query runs here, so contentUri and contactTypes must already be set.
        adapter = new ContactListAdapter(this, R.layout.contact_list_item, runQuery(null), from, to);
        adapter.setFilterQueryProvider(this);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(this);
        contactList.setOnItemLongClickListener(this);

        // Create the dialog for confirming the elimination of selected favorite
        dialog = new BaseDialog(getParent());
        dialog.setContentView(R.layout.xm_contact_list_dialog);
        dialog.setTitle("");
        // The dialog's R.id.addfavorite view is relabelled and used as the remove button.
        removeButton = (TextView) dialog.findViewById(R.id.addfavorite);
        removeButton.setText(getResources().getString(R.string.edit_favorites_remove));
        removeButton.setOnClickListener(this);

        // Listen for favorite list sync broadcasts
        IntentFilter syncFilter = new IntentFilter("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
        syncFilter.addAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
        // syncReceiver is a field initializer, so it already exists when onCreate registers it.
        this.registerReceiver(syncReceiver, syncFilter);
    }

    /**
     * Receiver that refreshes the list when a favorite list sync is broadcast
     */
    private BroadcastReceiver syncReceiver = new SyncReceiver(this);

    /**
     * Open the extension list of the clicked contact
     *
     * @param parent   Adapter List view
     * @param view     Content View
     * @param position Where has been pressed
     * @param id       Element
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = (ListView) parent;
        Cursor result = (Cursor) list.getItemAtPosition(position);

        Bundle bundle = new Bundle();
        bundle.putString(XM_FavoriteListActivity.class.getName(), XM_FavoriteListActivity.class.getSimpleName());
        int contactId = result.getInt(result.getColumnIndex("contact_id"));
        int isOwner = result.getInt(result.getColumnIndex("isowner"));
        bundle.putInt("contact_id", contactId);
        bundle.putInt("isowner", isOwner);

        // This is an exact class match, so only this class passes the row position, not its
        // subclasses.
        if (this.getClass().equals(XM_FavoriteViewPointListActivity.class)) {
            bundle.putInt("FavoriteListPosition", position);
        }

        // Open VE_ExtensionListActivity
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, VE_ExtensionListActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Action to take when a long-press has been detected in an item
     * Show the dialog asking whether the selected favorite has to be removed
     *
     * @param parent   Where has been pressed
     * @param view     Content View
     * @param position Of adapter
     * @param id       Element
     * @return True if action is processed. Otherwise, False
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = (ListView) parent;
        Cursor result = (Cursor) list.getItemAtPosition(position);

        //Store data for removing the selected favorite in case confirmed in the dialog
        dialog.id = result.getInt(result.getColumnIndex("extension_id"));
        // These fields feed the delete in onClick. id is the extension_id, title the sipuri,
        // message the bptl3addr and number the description.
        dialog.title = result.getString(result.getColumnIndex("sipuri"));
        dialog.message = result.getString(result.getColumnIndex("bptl3addr"));
        dialog.index = result.getInt(result.getColumnIndex("contact_type"));

        // Store also the description to get it displayed at dialog
        String description = result.getString(result.getColumnIndex("description"));
        dialog.number = description;

        // Show the description as dialog title
        dialog.setTitle(description);

        // Show the dialog
        dialog.show();

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercepted keys are swallowed before the default handling sees them.
        if (KeyUtils.isInterceptedKey(keyCode)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Long clicks on views are not handled
     *
     * @param v View selected
     * @return Always false
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the data
        refresh();
    }

    private boolean firstResume = true;

    @Override
    protected void onResume() {
        if (firstResume)
            firstResume = false;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(syncReceiver);
        adapter.changeCursor(null);
    }

    /**
     * From FilterQueryProvider interface. Get the data from the content provider query as a cursor, and filter if necessary
     *
     * @param constraint String with the filter to apply
     * @return Cursor Data returned by the sql query as a cursor
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        // For contactTypes {1, 2} this builds "(contact_type = 1 OR contact_type = 2)". An empty
        // array throws here.
        String contactTypeSelection = "(contact_type = " + contactTypes[0];
        for (int i = 1; i < contactTypes.length; i++) {
            contactTypeSelection += " OR contact_type = " + contactTypes[i];
        }
        contactTypeSelection += ")";
        String selection = contactTypeSelection;

        // In case a filter exists, there is slightly more complex selection, narrowing the characters typed in the search box
        if (!TextUtils.isEmpty(constraint)) {
            // Quotes are doubled so the typed text stays inside the SQL string literal
            String filterText = "description like '%" + filterEdit.getText().toString().replace("'", "''") + "%'"; //this is the current TextView.getText
            selection += " AND ";
            selection += filterText;
        }
        String[] selectionArgs = null;
        String sortOrder = null;

        // performs a normal query and returns the cursor
        return getContentResolver().query(contentUri, null, selection, selectionArgs, sortOrder);
    }

}
