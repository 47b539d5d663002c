/*
 * Shows a filterable list of favourite contacts from a content provider, limited to the contact
 * types given at construction, and lets the user remove one. Typing in the filter field goes
 * through the handler after a delay into the adapter's filter, which calls back into runQuery.
 * onRestart and refresh, the ListRefreshListener method handed to the SyncReceiver, reload the
 * same query. A long press fills the shared dialog with the row's fields, and the dialog's remove
 * button reads them back in onClick to delete the extension and its favourite entry. runQuery also
 * shows or hides the empty-list help panel.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.content.BroadcastReceiver;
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
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.came.videoentry.R;

import org.linphone.KeyUtils;
import org.linphone.videoentry.legacy.BackPressHelper;
import org.linphone.AppProvider.ExtensionContract;
import org.linphone.AppProvider.FavoriteContactUris;
import org.linphone.xipmobile.ListRefreshListener;
import org.linphone.xipmobile.SyncReceiver;
import org.linphone.xipmobile.XM_FavoriteViewPointListActivity;
import org.linphone.xipmobile.ui.BaseDialog;

public class VE_FavoriteListActivity extends Activity implements FilterQueryProvider, View.OnClickListener, View.OnLongClickListener, ListRefreshListener {
	private final int filterMessage = 1;
	private final int reloadMessage = 2;
	private final long filterDelayMillis = 1000L;
	private final long reloadDelayMillis = 1000L;
	/**
	 * Runs on the looper of the thread that constructs the activity. A filterMessage carries the
	 * Editable itself, so the filter uses the text as it stands when the delay expires, not when
	 * the message was queued.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == filterMessage) {
				contactAdapter.getFilter().filter(((Editable)msg.obj).toString());
			}
			if(msg.what == reloadMessage) {
				contactAdapter.changeCursor(runQuery(null));
			}
		}
	};
	private BroadcastReceiver syncReceiver; 
	private boolean firstRun = true;
	
	/**
	 * These fields are set only by the three-argument constructor; with the no-argument one they
	 * stay unset. runQuery, first called from onCreate, needs contactTypes to hold at least one
	 * element.
	 */
	protected Uri contactUri;
	protected int listType;
	protected int[] contactTypes;
	protected String searchText;

	protected EditText filterEditText;

	private CallHistoryAdapter contactAdapter;
	
	private ListView contactListView;

	private BaseDialog contactDialog;
	private TextView removeFavoriteButton;

	public VE_FavoriteListActivity() {
		syncReceiver = new SyncReceiver(this);
	}
	
	public VE_FavoriteListActivity(Uri uri, int listType, int[] contactTypes) {
		super();
		syncReceiver = new SyncReceiver(this);
		contactUri = uri;
		this.listType = listType;
		this.contactTypes = contactTypes;
		searchText = "";
	}
	
	@Override
	public void refresh() {
		// The filter field's text still applies; an empty field lists every row.
		contactAdapter.changeCursor(runQuery(filterEditText.getText()));
	}

    /**
     * Starts the extension list for one contact, passing its id, owner flag and this screen's
     * current title. The list position is added only when the runtime class is exactly
     * XM_FavoriteViewPointListActivity, because equals on getClass does not match any other
     * subclass.
     */
    public void openExtensionList(int contactId, int isOwner, int listPosition)
    {
		Intent intent = new Intent();
		intent.putExtra(VE_FavoriteListActivity.class.getName(), VE_FavoriteListActivity.class.getSimpleName());
		intent.putExtra("contact_id", contactId);
		intent.putExtra("isowner", isOwner);
		if(this.getClass().equals(XM_FavoriteViewPointListActivity.class)){
			intent.putExtra("FavoriteListPosition", listPosition);
		}
		intent.putExtra("TitleBar", ((TextView)findViewById(R.id.vefavoritetitle)).getText().toString());
		intent.setClass(this, VE_ExtensionListActivity.class);
		startActivityForResult(intent, 0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);

    }

	@Override
	public void onBackPressed() {
        BackPressHelper.handleBackPress();
	}
    
	@Override
	public void onClick(View v) {
		// Only the dialog's remove button is handled; any other click does nothing.
		if(v.equals(removeFavoriteButton))
		{
			Resources resources = getApplicationContext().getResources();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String domain = prefs.getString(resources.getString(R.string.pref_domain_key),"");	

			//Remove All Extensions from FavoriteContactList
			long id = contactDialog.id;
			String where = "extension_id=?";
			String[] whereArgs = {String.valueOf(id)};
			// Deletes the extension row picked in onLongClick. Only when exactly one row goes
			// (count 1) does the list refilter with an empty string, a contact-list sync broadcast
			// go out and the matching favourite row get deleted; zero or several deleted rows skip
			// all three.
			int count = getContentResolver().delete(ExtensionContract.CONTENT_URI, where, whereArgs);
			if(count == 1){
				contactAdapter.getFilter().filter(new String());
				Intent i = new Intent();
				i.setAction("it/bpt/xipmobile/SYNC_CONTACT_LIST");
				getApplicationContext().sendBroadcast(i);
				
				String deleteWhere = "";
				deleteWhere += "sipuri=? AND ";
				deleteWhere += "bptl3addr=? AND ";
				deleteWhere += "description=? AND ";
				deleteWhere += "domainserver=?";
				// The values come from onLongClick: the dialog's title holds sipuri, message holds
				// bptl3addr and number holds description. The domain is the preference value, or
				// "" when unset, and all four must match for the favourite row to be deleted.
				String[] deleteWhereArgs = new String[]{contactDialog.title, contactDialog.message, contactDialog.number, domain };
				getContentResolver().delete(FavoriteContactUris.CONTENT_URI, deleteWhere, deleteWhereArgs);
			}
			// The dialog closes whatever the delete count was.
			contactDialog.dismiss();
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstRun=true;
		setContentView(R.layout.ve_favorite_picker);
		contactListView = (ListView) findViewById(R.id.xmContactList);
		//firstly init the filter
		filterEditText = (EditText) findViewById(R.id.xmContactFilter);
		// Each edit cancels any pending filter message and schedules a new one 1000 ms later.
		// Typing "abc" quickly therefore gives a single filter run for "abc" one second after the
		// last key.
		filterEditText.addTextChangedListener(new TextWatcher() {
		
			public void onTextChanged(CharSequence s, int start, int before,  
		            int count) {  
			}  
		
		    public void beforeTextChanged(CharSequence s, int start, int count,  
		            int after) {  
		    }  
		  
		    public void afterTextChanged(Editable s) {  
		        handler.removeMessages(filterMessage);
		        Message msg = handler.obtainMessage();
		        msg.what = filterMessage;
		        msg.obj = s;
		        handler.sendMessageDelayed(msg,filterDelayMillis);
		    }  
		}); 

		// The first cursor comes straight from runQuery(null), so the help panel is set before the
		// list shows. Later filter runs reach runQuery through setFilterQueryProvider.
		contactAdapter = new FavoriteListAdapter(this, R.layout.ve_contact_list_item, runQuery(null),
				new String[] {"description", "call_code", "sipuri", "contact_type", "isowner", "main_description"},
				new int[]{R.id.xmname, R.id.xmsip_number, R.id.xmicon});
		contactAdapter.setFilterQueryProvider(this);
		contactListView.setAdapter(contactAdapter);
		
	    // One dialog is built here and reused for every long press, using the parent activity as
	    // its context; onLongClick overwrites its fields each time.
	    contactDialog = new BaseDialog(getParent());
	    contactDialog.setContentView(R.layout.xm_contact_list_dialog);
	    contactDialog.setTitle("");
	    removeFavoriteButton = (TextView) contactDialog.findViewById(R.id.addfavorite);
		removeFavoriteButton.setText(getResources().getString(R.string.edit_favorites_remove));
		removeFavoriteButton.setOnClickListener(this);
		
		// Registered here and unregistered in onDestroy, so the two calls must stay paired in
		// these callbacks.
		IntentFilter intentFilter = new IntentFilter("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
		intentFilter.addAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
		registerReceiver(syncReceiver, intentFilter);
		
		// listType 2 selects the receivers title, help text and image; any other value, including
		// the default 0, selects the entries ones.
		if(listType == 2) {
			((TextView)findViewById(R.id.vefavoritetitle)).setText(getResources().getString(R.string.myreceivers));
			((TextView)findViewById(R.id.vehelpfavoritetext)).setText(getResources().getString(R.string.helpfavoritecontacts));
			((ImageView)findViewById(R.id.vehelpfavoriteimg)).setImageResource(R.drawable.ve_help_receivers);
		} else {
			((TextView)findViewById(R.id.vefavoritetitle)).setText(getResources().getString(R.string.myentries));
			((TextView)findViewById(R.id.vehelpfavoritetext)).setText(getResources().getString(R.string.helpfavoriteentries));
			((ImageView)findViewById(R.id.vehelpfavoriteimg)).setImageResource(R.drawable.ve_help_entry_panel);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Keys that KeyUtils marks as intercepted are consumed here. Back is reported as unhandled
		// and is not passed to super.onKeyDown.
		if (KeyUtils.isInterceptedKey(keyCode))
			return true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}else
			return super.onKeyDown(keyCode, e);
	}

	/**
	 * A long press on a favourite's row (a VE_CallItem, see FavoriteListAdapter) offers its removal.
	 */
	@Override
	public boolean onLongClick(View v) {
		// The row's getPosition value is used as the cursor position, so the cursor is moved there
		// before its columns are read.
		Cursor cursor = contactAdapter.getCursor();
		cursor.moveToPosition(((VE_CallItem) v).getPosition());
		contactDialog.id = cursor.getLong(cursor.getColumnIndex("extension_id"));
		contactDialog.title = cursor.getString(cursor.getColumnIndex("sipuri"));
		contactDialog.message = cursor.getString(cursor.getColumnIndex("bptl3addr"));
		contactDialog.number = cursor.getString(cursor.getColumnIndex("description"));
		contactDialog.show();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads on return to this activity, for example after the extension list started by
		// openExtensionList, and keeps the current filter text.
		refresh();
	}

	@Override
	protected void onResume() {
		if (firstRun) {
			firstRun=false;
		}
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
		// Undoes the registration made in onCreate; changeCursor(null) detaches the adapter's last
		// cursor.
		unregisterReceiver(syncReceiver);
		contactAdapter.changeCursor(null);
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		String query = "(";
		// Example: contactTypes {1, 3} gives "(contact_type = 1 OR contact_type = 3)". A non-empty
		// constraint adds " AND description like ?", and the field text, say "ab", is bound as
		// "%ab%".
		query += "contact_type = " + contactTypes[0];
		for(int i = 1; i < contactTypes.length; i++){
			query += " OR contact_type = " + contactTypes[i];
		}
		query += ")";
		String[] selectionArgs = null;
		if(!TextUtils.isEmpty(constraint)) {
			// the filter text is passed as an argument, not concatenated into the SQL
			query += " AND description like ?";
			selectionArgs = new String[]{"%" + filterEditText.getText() + "%"};
		}
        Cursor cursor = getContentResolver().query(contactUri,
                null, query, selectionArgs, null);
        // Runs on every query, including filter runs on the filter's own thread, so the help panel
        // is shown or hidden on the UI thread and appears whenever the result is empty.
        if(cursor.getCount() == 0)
        	runOnUiThread(() -> findViewById(R.id.vehelpfavorite).setVisibility(View.VISIBLE));
        else
        	runOnUiThread(() -> findViewById(R.id.vehelpfavorite).setVisibility(View.GONE));
        return cursor;
	}
}
