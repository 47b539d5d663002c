/*
 * Lists contacts from AppProvider, narrows them by a description prefix typed into a filter field,
 * and lets the user open a contact or save it as a favourite. Typing posts a delayed message to
 * filterHandler, which runs the adapter filter; the adapter then calls runQuery, since this class
 * is its FilterQueryProvider. A tap opens VE_ExtensionListActivity for the row. A long press fills
 * the shared FavoriteDialog from the cursor, and its add button then inserts an extension row and
 * a favourite-contact row. refresh reloads the cursor with the current filter and serves as the
 * ListRefreshListener callback; the SyncReceiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.came.videoentry.R;

import org.linphone.AppProvider;
import org.linphone.KeyUtils;
import org.linphone.VideoEntryApp;
import org.linphone.videoentry.legacy.BackPressHelper;
import org.linphone.xipmobile.ListRefreshListener;
import org.linphone.xipmobile.SyncReceiver;

public class VE_ContactListActivity extends Activity implements FilterQueryProvider, View.OnClickListener, View.OnLongClickListener, ListView.OnItemClickListener, ListRefreshListener
{
    private static final String TAG = VE_ContactListActivity.class.getSimpleName();

    /**
     * A single dialog is reused for every long press: onLongClick fills the public fields and
     * onClick reads them, so they describe only the last row pressed. favoriteId and contactType
     * hold -1 when no row is loaded.
     */
    private class FavoriteDialog extends Dialog
    {
        public int contactType;
        public String bptlAddress;
        public String description;
        public long favoriteId;
        public String sipUri;

        public FavoriteDialog(Context context)
        {
            super(context);
            this.favoriteId = -1;
            this.contactType = -1;
        }

        @Override
        public void dismiss()
        {
            // Clearing these on each dismiss keeps ids from a previous row out of the next insert.
            this.favoriteId = -1;
            this.contactType = -1;

            super.dismiss();
        }
    }

    private CallHistoryAdapter adapter;
    private FavoriteDialog favoriteDialog;
    protected EditText filterEdit;
    private ListView contactList;
    private TextView addFavoriteButton;

    /**
     * Message code for pending filter requests; only messages with this code are filtered, and
     * removeMessages cancels them.
     */
    private final int filterMessageWhat = 1;
    /**
     * Pause in typing, in milliseconds, before the filter runs.
     */
    private final long filterDelayMillis = 1000;
    private Handler filterHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == filterMessageWhat)
            {
                // msg.obj is the live Editable, so the filter uses the text as it stands when the
                // message fires, not when it was posted.
                adapter.getFilter().filter(((Editable) msg.obj).toString());
            }
        }
    };

    private String username;
    /**
     * Created with this activity as its ListRefreshListener.
     */
    private BroadcastReceiver syncReceiver = new SyncReceiver(this);

    @Override
    public void refresh()
    {
        // The filter field's text still applies; an empty field loads every row. changeCursor
        // closes the previous cursor.
        adapter.changeCursor(runQuery(filterEdit.getText()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

    @Override
    public void onBackPressed() { BackPressHelper.handleBackPress(); }

    @Override
    public void onClick(View v)
    {
        if (v.equals(addFavoriteButton))
        {
            Resources resources = getApplicationContext().getResources();
            // Domain server saved with the favourite; it is empty when the preference is unset.
            String domain = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(resources.getString(R.string.pref_domain_key) , "");
            long extId = favoriteDialog.favoriteId;

            ContentValues values = new ContentValues();
            values.put("extension_id", extId);
            // The first insert registers the extension. A null URI means nothing was added, and
            // the dialog then closes with no other writes.
            Uri syncExtUri = getContentResolver().insert(AppProvider.ExtensionContract.CONTENT_URI, values);
            if (syncExtUri != null)
            {
                Intent syncFavoriteListIntent = new Intent();
                // Broadcasts the favourite-list sync action, then reloads this list.
                syncFavoriteListIntent.setAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
                getApplicationContext().sendBroadcast(syncFavoriteListIntent);

                refresh();

                // The new extension row's URI must end in a number, which becomes the favourite's
                // display order: a URI ending in /7 gives displayorder 7. A non-numeric last
                // segment throws NumberFormatException.
                Integer displayOrder = Integer.valueOf(syncExtUri.getLastPathSegment());
                values = new ContentValues();
                values.put("bptl3addr", favoriteDialog.bptlAddress);
                values.put("sipuri", favoriteDialog.sipUri);
                values.put("type", favoriteDialog.contactType);
                values.put("description", favoriteDialog.description);
                values.put("displayorder", displayOrder);
                values.put("domainserver", domain);
                // The second insert stores the favourite's contact details under that same display
                // order.
                Uri syncContactUri = getContentResolver().insert(AppProvider.FavoriteContactUris.CONTENT_URI, values);

                Integer contId = Integer.valueOf( syncContactUri.getLastPathSegment());
            }

            // Runs whether or not the inserts happened; dismiss also resets favoriteId and
            // contactType.
            favoriteDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ve_contact_picker);

        contactList = (ListView) findViewById(R.id.xmContactList);

        filterEdit = (EditText) findViewById(R.id.xmContactFilter);
        filterEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // Debounce filtering until typing pauses
                filterHandler.removeMessages(filterMessageWhat);
                Message msg = filterHandler.obtainMessage();
                msg.what = filterMessageWhat;
                msg.obj = editable;
                // Example: typing "R", "o" and "s" within a second fires only one filter, one
                // second after the last key.
                filterHandler.sendMessageDelayed(msg, filterDelayMillis);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Empty when no username is stored; onLongClick compares it for equality with the pressed
        // row's sipuri.
        username = preferences.getString(getApplicationContext().getString(R.string.pref_username_key), "");

        // runQuery(null) supplies the unfiltered cursor, and CallHistoryAdapter pairs the column
        // names with the view ids.
        adapter = new CallHistoryAdapter(
                this,
                R.layout.ve_contact_list_item,
                runQuery(null),
                new String[]
                {
                    "description",
                    "call_code",
                    "sipuri",
                    "contact_type",
                    "isowner",
                    "favorite_id"
                },
                new int[]{R.id.xmname, R.id.xmsip_number, R.id.xmicon}
        );
        // Sends adapter filtering to runQuery below.
        adapter.setFilterQueryProvider(this);

        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(this);
        // The row view is passed to onLongClick, which casts it to VE_CallItem, so every list row
        // must be built from that class.
        contactList.setOnItemLongClickListener((parent, row, position, id) -> onLongClick(row));

        favoriteDialog = new FavoriteDialog(this);
        favoriteDialog.setContentView(R.layout.xm_contact_list_dialog);
        favoriteDialog.setTitle("");

        // The add button lives in the dialog's layout, so it is looked up on the dialog, not on
        // the activity.
        addFavoriteButton = (TextView) favoriteDialog.findViewById(R.id.addfavorite);
        addFavoriteButton.setText(getResources().getString(R.string.edit_favorites_add));
        addFavoriteButton.setOnClickListener(this);

        // Only the contact-list sync action is received.
        IntentFilter intentFilter = new IntentFilter("it/bpt/xipmobile/SYNC_CONTACT_LIST");
        intentFilter.addAction("it/bpt/xipmobile/SYNC_CONTACT_LIST");
        registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The item is the adapter cursor moved to the tapped row, so column reads return that
        // row's values.
        Cursor cursor = (Cursor) ((ListView) parent).getItemAtPosition(position);

        int contType;
        if(VideoEntryApp.getInstance().isBuildingMode())
        {
            // External contacts cannot be called in building mode
            contType = cursor.getInt(cursor.getColumnIndex("contact_type"));
            // Types 1 and 2 are the only ones refused, and only in building mode; any other case
            // goes on to open the extension list.
            if (contType == 1 || contType == 2 )
            {
                Toast toast = Toast.makeText(this,R.string.building_mode_no_external, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
                return;
            }
        }

        Intent intent = new Intent();
        // Passes the row's contact_id and isowner, with the contacts label under TitleBar.
        int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
        intent.putExtra("contact_id",contactId);
        int isowner = cursor.getInt(cursor.getColumnIndex("isowner"));
        intent.putExtra("isowner", isowner);
        intent.putExtra("TitleBar",getResources().getString(R.string.contacts));
        intent.setClass(this, VE_ExtensionListActivity.class);

        Log.d(TAG, "Intent bundle:\n" + intent.getExtras().toString());

        // Request code 0; onActivityResult only calls super, so the result is not used here.
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (KeyUtils.isInterceptedKey(keyCode))
            return true;
        // Back is reported as unhandled without calling super; onBackPressed hands off to
        // BackPressHelper.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            return false;

        return super.onKeyDown(keyCode, event);
    }

    /**
     * A long press on a contact's row (a VE_CallItem) offers it as a favourite; not the user's own.
     */
    @Override
    public boolean onLongClick(View v)
    {
        Cursor cursor = adapter.getCursor();
        // The pressed row's stored position selects the cursor row, and every read below comes
        // from that row.
        cursor.moveToPosition(((VE_CallItem) v).getPosition());
        favoriteDialog.sipUri = cursor.getString(cursor.getColumnIndex("sipuri"));
        // Returning false leaves the press unconsumed and the dialog closed.
        if (username.equals(favoriteDialog.sipUri))
            return false;
        favoriteDialog.favoriteId = cursor.getLong(cursor.getColumnIndex("extension_id"));
        favoriteDialog.contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
        favoriteDialog.bptlAddress = cursor.getString(cursor.getColumnIndex("bptl3addr"));
        favoriteDialog.description = cursor.getString(cursor.getColumnIndex("description"));
        favoriteDialog.show();
        return true;
    }

    @Override
    protected void onPause(){super.onPause();}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; changeCursor(null) then closes the last
        // cursor.
        unregisterReceiver(syncReceiver);
        adapter.changeCursor(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        contactList.requestFocus();
    }

    @Override
    public Cursor runQuery(CharSequence constraint)
    {
        // The constraint only decides whether to filter. The pattern itself is built from the
        // field's current text with % appended, so typing "Ro" gives description like "Ro%", a
        // prefix match. An empty or null constraint selects every row.
        String whereClause = TextUtils.isEmpty(constraint)
                ? null
                : "description like ?";
        String[] whereArgs = TextUtils.isEmpty(constraint)
                ? null
                : new String[]{filterEdit.getText() + "%"};

        // With no projection or sort order given, every column is returned in the provider's
        // default order.
        Cursor cursor = getContentResolver().query(AppProvider.CONTENT_URI, null, whereClause, whereArgs, null);
        return cursor;
    }
}
