/*
 * Shows one contact record, found by the contact_id extra, above the list of its extensions, and
 * lets the user call it, open a door, send auxiliary commands, and add or remove it as a
 * favourite. onCreate reads the record into fields, lays out the header by contact type, and
 * builds the extension adapter, the long-press dialog and the aux command dialog. Every click
 * handler then works from those fields. A favourite change writes an extension row first,
 * broadcasts a favourite sync, requeries the list and then mirrors the change in the favourite
 * contact table. A SyncReceiver built around this activity as its ListRefreshListener listens for
 * extension and contact list syncs from onCreate until onDestroy.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.came.videoentry.R;

import org.linphone.AppProvider;
import org.linphone.AppProvider.ContactRecordUris;
import org.linphone.AppProvider.ExtensionContract;
import org.linphone.AppProvider.FavoriteContactUris;
import org.linphone.ContactDatabase;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.xipmobile.ListRefreshListener;
import org.linphone.xipmobile.SyncReceiver;
import org.linphone.xipmobile.ui.AuxCommandDialog;
import org.linphone.xipmobile.ui.ContactItem;
import org.linphone.xipmobile.ui.XM_CallIcon;

public class VE_HistoryDetailsListActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, ListRefreshListener {

	/**
	 * Shows the contact's extensions through adapter, which is fed by getCursor.
	 */
	private ListView   extensionList;
	private ListView        commandList;
	private ExtensionHistoryAdapter adapter;
	private LinearLayout            contactLayout;
	private RelativeLayout mainContactLayout;
	private ImageView ancillaryIcon;
	private ImageView auxMenuIcon;
	private ImageView mainIcon;
	private ImageView metaIcon;
	private TextView  mainName;
	private TextView  sipNumberView;
	private TextView  addFavoriteView;
	private String    title;

	private String bptl3Addr;
	private String sipUri;
	private String callCode;
	private String username;
	private String description;

	/**
	 * Key of the contact record, taken from the contact_id extra; Bundle.getInt yields 0 when the
	 * extra is absent.
	 */
	private int    contactId;
	/**
	 * The record row's _id; favourite rows store it as extension_id, so insert and remove must use
	 * the same value.
	 */
	private int    recordId;
	/**
	 * Position from the FavoriteListPosition extra, or -1 when that extra is absent.
	 */
	private int    favoritePosition;
	private int    contactType;
	private int    whereCreated;
	private int    callType;
	/**
	 * A non-zero value means the record is already a favourite, which sets the toggle icon
	 * selected when the screen opens.
	 */
	private int    favoriteId;
	/**
	 * Only the value 1 makes the meta icon visible.
	 */
	private int    isOwner;
	/**
	 * String resource id from the TabName extra used for the title, or -1 when the extra is
	 * absent.
	 */
	private int    tabName;

	private ContactListDialog contactDialog;
	private AuxCommandDialog auxMenuDialog;


	/**
	 * Either the eye view or the star view, chosen by contact type in onCreate; its selected state
	 * stands for "is a favourite".
	 */
	XM_CallIcon callIcon;

	/**
	 * Returns true only when the provider returns a URI for the new extension row; the result of
	 * the second insert into the favourite table does not change it. The new row's id becomes the
	 * favourite's displayorder, so a URI ending in 42 gives displayorder 42.
	 */
	public boolean insertFavorite(final int recordId, final int contactType, String sipUri, String bptlAddr,
								  String description) {

		Resources r = getApplicationContext().getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The domain is stored as domainserver, and removeFavorite matches on it. If this
		// preference changes between insert and remove, the mirror delete finds no row.
		String domain = prefs.getString(r.getString(R.string.pref_domain_key), "");

		ContentValues values = new ContentValues();
		values.put("extension_id", Long.valueOf(recordId));

		Uri extensionuri = getContentResolver().insert(ExtensionContract.CONTENT_URI, values);

		if (extensionuri != null) {
			Intent intent = new Intent();
			intent.setAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
			getApplicationContext().sendBroadcast(intent);
			refresh();

			// The last path segment is parsed as the new row's id. A segment that is not numeric
			// throws NumberFormatException after the extension row already exists.
			Integer lastId = Integer.valueOf(extensionuri.getLastPathSegment());

			ContentValues favoritevalues = new ContentValues();

			favoritevalues.put("bptl3addr", bptlAddr);
			favoritevalues.put("sipuri", sipUri);
			favoritevalues.put("type", contactType);
			favoritevalues.put("description", description);
			favoritevalues.put("displayorder", lastId);
			favoritevalues.put("domainserver", domain);

			getContentResolver().insert(FavoriteContactUris.CONTENT_URI, favoritevalues);

			return true;

		} // if (extensionuri != null)
		return false;

	}

	// Se il contatto da cancellare è presente nella lista preferiti, cancelliamo quel contatto dalla lista preferiti
	// e allineiamo la tabella favorite_contact
	public void removeFavorite(final int recordId, String sipUri, String bptlAddr, String description) {

		Resources r = getApplicationContext().getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String domain = prefs.getString(r.getString(R.string.pref_domain_key), "");

		String whereClause  = "extension_id=?";
		String[] whereArgs = new String[] {String.valueOf(recordId)};

		// The favourite contact table is touched only when exactly one extension row was deleted.
		// With zero or several deletions, the refresh and the mirror delete are skipped.
		if (1 == getContentResolver().delete(ExtensionContract.CONTENT_URI, whereClause, whereArgs)) {
			refresh();
			Intent intent = new Intent();
			intent.setAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
			getApplicationContext().sendBroadcast(intent);

			// The favourite row has no link to the extension row, so it is matched on all four
			// stored values: sip URI, bptl3 address, description and domain.
			whereClause  = "sipuri=? AND ";
			whereClause += "bptl3addr=? AND ";
			whereClause += "description=? AND ";
			whereClause += "domainserver=?";

			whereArgs = new String[] {sipUri, bptlAddr, description, domain};
			getContentResolver().delete(FavoriteContactUris.CONTENT_URI, whereClause, whereArgs);

		}

	}

	/**
	 * Created when the activity object is constructed, with this activity as its refresh listener.
	 * It is registered and unregistered in onCreate and onDestroy.
	 */
	private BroadcastReceiver syncReceiver = new SyncReceiver(this);

	@Override
	public void refresh() {
		// Requeries the extensions and hands the new cursor to the adapter. It needs adapter, so
		// it must not run before onCreate has built the adapter.
		adapter.changeCursor(getCursor(null));
	}

	/**
	 * The constraint is ignored; the query always covers every extension of contactId. It also
	 * switches the separator: with 0 rows the text is hidden and the plain line shown, and with
	 * any rows the reverse. For this reason it needs the content view to be set before it runs.
	 */
	public Cursor getCursor(CharSequence constraint) {

		Uri extensionsUri = ContentUris.withAppendedId(AppProvider.CONTACT_EXTENSIONS_URI, this.contactId);
		Cursor cursor = this.getContentResolver().query(extensionsUri, null, null, null, null);

		if (cursor.getCount() == 0) {
			findViewById(R.id.veseparatortext).setVisibility(View.GONE);
			findViewById(R.id.veseparatorline).setVisibility(LinearLayout.VISIBLE);
		}
		else {
			findViewById(R.id.veseparatortext).setVisibility(View.VISIBLE);
			findViewById(R.id.veseparatorline).setVisibility(LinearLayout.GONE);
		}

		return cursor;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {

		// Several if blocks follow rather than else-if, so each click is tested against every view
		// in turn. Only the block for the matching view acts.
		if (v.equals(mainContactLayout)) {

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String plantType = sharedPreferences.getString(getApplicationContext().getString(R.string.pref_plant_type), "");

			// An empty plant type preference never matches, so the call path below is taken.
			if (plantType.equals(getApplicationContext().getString(R.string.xtsx2_plant_type))) {

				// on XTSX plants these contact types are notified with command 998 instead of being called
				if ((contactType == 3) || (contactType == 4)
						|| (contactType == 103)
						|| (contactType == 104)) {

					String userBptl3Addr = sharedPreferences.getString(getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
					LinphoneActivity.instance().sendRemoteCommand(userBptl3Addr, bptl3Addr, sipUri, "998");

					Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.ConciergeCallNotified),
							Toast.LENGTH_LONG).show();

					return;

				}

			}

			ContactItem contact;

			// An empty call code means the contact is dialled by its sip URI. Otherwise the call
			// code is the first ContactItem argument; for example, call code 12 makes 12 the
			// dialled value.
			if ("".equals(callCode))
				contact = new ContactItem(sipUri, description, sipUri, bptl3Addr, callType, recordId, contactId, description);
			else
				contact = new ContactItem(callCode, description, sipUri, bptl3Addr, callType, recordId, contactId, description);

			LinphoneManager.getInstance().callContact(contact, false, false);
		}

		// Adds the record from the long-press dialog, reading the values onLongClick copied into
		// contactDialog. These must be read before dismiss, which resets recordId and callType to
		// -1.
		if (v.equals(addFavoriteView)) {

			Resources r = getApplicationContext().getResources();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String domain = prefs.getString(r.getString(R.string.pref_domain_key), "");

			long extensionId = contactDialog.recordId;

			ContentValues values = new ContentValues();
			values.put("extension_id", extensionId);

			Uri uri = getContentResolver().insert(ExtensionContract.CONTENT_URI, values);

			if (uri != null) {
				// Shows the star badge only when the extension row was created. The dialog is
				// dismissed either way.
				findViewById(R.id.xmicon_star).setVisibility(LinearLayout.VISIBLE);

				Intent intent = new Intent();
				intent.setAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
				getApplicationContext().sendBroadcast(intent);
				refresh();

				Integer lastId = Integer.valueOf(uri.getLastPathSegment());

				ContentValues favoritevalues = new ContentValues();

				favoritevalues.put("bptl3addr", contactDialog.bptl3Addr);
				favoritevalues.put("sipuri", contactDialog.sipUri);
				favoritevalues.put("type", contactDialog.callType);
				favoritevalues.put("description", contactDialog.description);
				favoritevalues.put("displayorder", lastId);
				favoritevalues.put("domainserver", domain);

				Uri favoriteuri = getContentResolver().insert(FavoriteContactUris.CONTENT_URI, favoritevalues);

				Integer.valueOf(favoriteuri.getLastPathSegment());
			}

			contactDialog.dismiss();
		}

		if (v.equals(ancillaryIcon)) {

			// Door opening applies only to types 1 and 2, the same types for which onCreate shows
			// this icon.
			if (contactType == 2 || contactType == 1) {

				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String userBptl3Addr = sharedPreferences.getString(
						getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
				LinphoneActivity.instance().openDoor(userBptl3Addr, bptl3Addr, sipUri);

			}
		}

		if (v.equals(auxMenuIcon)) {
			auxMenuDialog.show();
		}

		// The toggle's selected state decides the action. On removal the icon is cleared whatever
		// the delete count was, while on insertion it follows insertFavorite's return value.
		if (v.equals(callIcon)) {

			if (callIcon.isSelected()) {
				removeFavorite(recordId, sipUri, bptl3Addr, description);
				callIcon.setSelected(false);
			}
			else {
				callIcon.setSelected(insertFavorite(recordId, contactType, sipUri, bptl3Addr, description));
			}
		}

		// A tap on the title bar or the title text closes the screen.
		if (v.getId() == R.id.veextensioncbar || v.getId() == R.id.veextensiontitle) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		setRequestedOrientation(LinphoneActivity.screenOrientation);

		Bundle extras = this.getIntent().getExtras();

		this.contactId = extras.getInt("contact_id");
		this.isOwner = extras.getInt("isowner");

		// Title priority: a TabName string resource, else the TitleBar text, else the back button
		// label.
		this.tabName = -1;
		if (extras.containsKey("TabName")) {

			tabName = extras.getInt("TabName");
			title = getResources().getString(tabName);

		}
		else if (extras.containsKey("TitleBar")) {
			title = extras.getString("TitleBar");
		}
		else {
			title = getResources().getString(R.string.back_btn);

		}

		if (extras.containsKey("FavoriteListPosition")) {
			favoritePosition = extras.getInt("FavoriteListPosition");
		}
		else {
			favoritePosition = -1;
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		username = sharedPreferences.getString(getApplicationContext().getString(R.string.pref_username_key), "");

		sharedPreferences.getString(getApplicationContext().getString(R.string.pref_plant_type), "");

		Uri recorduri = ContentUris.withAppendedId(ContactRecordUris.CONTENT_URI, contactId);
		Cursor cursor = this.getContentResolver().query(recorduri, null, null, null, null);

		// Fields are filled only when exactly one row matches. With 0 or several rows they keep
		// their defaults of 0 or null.
		if (1 == cursor.getCount()) {
			cursor.moveToFirst();
			recordId = cursor.getInt(cursor.getColumnIndex("_id"));
			description = cursor.getString(cursor.getColumnIndex("description"));
			contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
			whereCreated = cursor.getInt(cursor.getColumnIndex("wherecreated"));
			callType = cursor.getInt(cursor.getColumnIndex("type"));
			callCode = cursor.getString(cursor.getColumnIndex("call_code"));
			sipUri = cursor.getString(cursor.getColumnIndex("sipuri"));
			bptl3Addr = cursor.getString(cursor.getColumnIndex("bptl3addr"));
			favoriteId = cursor.getInt(cursor.getColumnIndex("favorite_id"));

		}
		cursor.close();

		setContentView(R.layout.ve_extension_picker);

		mainIcon = (ImageView) findViewById(R.id.xmicon_main);
		mainIcon.setImageResource(ContactDatabase.iconForType(this.contactType));
		// An alpha of 180 out of 255 draws the icon partly transparent.
		mainIcon.setAlpha(180);
		mainIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		mainName = (TextView) findViewById(R.id.xmname_main);
		mainName.setText(description);

		metaIcon = (ImageView) findViewById(R.id.xmicon_metag);
		if (1 == this.isOwner) {
			metaIcon.setVisibility(View.VISIBLE);
		}
		else {
			metaIcon.setVisibility(View.INVISIBLE);
		}

		// The mainIcon field is reassigned to the star badge here, so from now on it no longer
		// refers to xmicon_main.
		mainIcon = (ImageView) findViewById(R.id.xmicon_star);
		mainIcon.setVisibility(View.GONE);

		((TextView) findViewById(R.id.veextensiontitle)).setText(this.title);
		findViewById(R.id.veextensiontitle).setOnClickListener(this);
		findViewById(R.id.veextensioncbar).setOnClickListener(this);

		// Types 1 and 2 use the eye view as the favourite toggle, and every other type uses the
		// star view. callIcon refers to whichever one is visible.
		if (contactType == 1 || contactType == 2) {
			findViewById(R.id.vestar).setVisibility(View.INVISIBLE);
			findViewById(R.id.veeye).setVisibility(View.VISIBLE);
			callIcon = (XM_CallIcon) findViewById(R.id.veeye);
		}
		else {
			findViewById(R.id.vestar).setVisibility(View.VISIBLE);
			findViewById(R.id.veeye).setVisibility(View.INVISIBLE);
			callIcon = (XM_CallIcon) findViewById(R.id.vestar);
		}
		callIcon.setSelected((favoriteId != 0));
		callIcon.setOnClickListener(this);

		sipNumberView = (TextView) findViewById(R.id.xmsip_number_main);
		// The number row is shown only for a non-empty call code.
		if ("".equals(callCode)) {
			findViewById(R.id.xmnumber_description).setVisibility(View.INVISIBLE);
		}
		else {
			findViewById(R.id.xmnumber_description).setVisibility(View.VISIBLE);
			sipNumberView.setText(callCode);
		}

		findViewById(R.id.xmicon_from).setVisibility(View.GONE);

		extensionList = (ListView) findViewById(R.id.xmExtensionList);
		// getCursor changes separator views, so this must come after setContentView.
		adapter = new ExtensionHistoryAdapter(this, R.layout.ve_extension_list_item, description, getCursor(null), new String[] {
				"description", "call_code", "sipuri",
				"contact_type", "favorite_id"
			}, new int[] { R.id.xmname, R.id.xmsip_number, R.id.xmicon });

		contactLayout = (LinearLayout) findViewById(R.id.xmcontact_main);
		contactLayout.setOnLongClickListener(this);
		mainContactLayout = (RelativeLayout) findViewById(R.id.vemaincontact);
		extensionList.setAdapter(adapter);
		if (extras.containsKey(VE_FavoriteListActivity.class.getName())) {
		}

		ancillaryIcon = (ImageView) findViewById(R.id.xmancillary_main);
		auxMenuIcon = (ImageView) findViewById(R.id.xmauxmenu_main);
		// Only types 1 and 2 get the door and aux menu buttons with click listeners. Other types
		// hide both buttons and show the name instead.
		if (contactType == 2 || contactType == 1) {
			findViewById(R.id.xmmainname).setVisibility(View.INVISIBLE);
			findViewById(R.id.vemainpeicon).setVisibility(View.VISIBLE);
			findViewById(R.id.vemainicon).setVisibility(View.INVISIBLE);
			findViewById(R.id.xmbuttons_main).setVisibility(View.VISIBLE);

			ancillaryIcon.setVisibility(View.VISIBLE);
			ancillaryIcon.setOnClickListener(this);

			auxMenuIcon.setVisibility(View.VISIBLE);
			auxMenuIcon.setOnClickListener(this);
		}
		else {
			findViewById(R.id.xmmainname).setVisibility(View.VISIBLE);
			findViewById(R.id.xmbuttons_main).setVisibility(View.GONE);
			findViewById(R.id.vemainpeicon).setVisibility(View.INVISIBLE);
			findViewById(R.id.vemainicon).setVisibility(View.VISIBLE);
			ancillaryIcon.setVisibility(View.GONE);
			auxMenuIcon.setVisibility(View.GONE);
		}

		// The header is visible and clickable for types below 100 other than 6. For example, type
		// 103 hides it, so it cannot be tapped to call.
		mainContactLayout = (RelativeLayout) findViewById(R.id.vemaincontact);
		mainContactLayout.setOnClickListener(this);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.vemaincontact);
		if (contactType < 100 && contactType != 6) {
			rl.setVisibility(View.VISIBLE);
			rl.setOnClickListener(this);
		}
		else
			rl.setVisibility(View.GONE);

		// One dialog is built here and reused for every long press; onLongClick fills its fields
		// before each show.
		contactDialog = new ContactListDialog(VE_HistoryDetailsListActivity.this);
		contactDialog.setContentView(R.layout.xm_contact_list_dialog);
		contactDialog.setTitle("Custom Dialog");

		addFavoriteView = (TextView) contactDialog.findViewById(R.id.addfavorite);
		addFavoriteView.setText(getResources().getString(R.string.edit_favorites_add));
		addFavoriteView.setOnClickListener(this);

		// The command list comes from resources, and onItemClick sends the tapped position plus
		// one as the command.
		String[] commands = getResources().getStringArray(R.array.aux_commands);
		auxMenuDialog = new AuxCommandDialog(this, description, commands);
		commandList = auxMenuDialog.getCommandList();

		commandList.setOnItemClickListener(this);

		// Both sync actions reach the same receiver.
		IntentFilter intentFilter = new IntentFilter("it/bpt/xipmobile/SYNC_EXTENSION_LIST");
		intentFilter.addAction("it/bpt/xipmobile/SYNC_CONTACT_LIST");
		registerReceiver(syncReceiver, intentFilter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(syncReceiver);
		// Hands the adapter a null cursor so it drops the current one.
		adapter.changeCursor(null);

		Intent intent = new Intent();
		// Broadcasts a contact list sync on exit.
		intent.setAction("it/bpt/xipmobile/SYNC_CONTACT_LIST");
		getApplicationContext().sendBroadcast(intent);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (parent.equals(commandList)) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String userBptl3Addr = sharedPreferences.getString(
					getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
			// Commands are numbered from 1, so the first entry (position 0) sends "1".
			LinphoneActivity.instance().sendRemoteCommand(userBptl3Addr, bptl3Addr, sipUri,
					String.valueOf(position + 1));
			auxMenuDialog.dismiss();
		}
	}

	@Override
	public boolean onLongClick(View view) {

		if (view.equals(contactLayout)) {

			// Returning false for the user's own sip URI opens no dialog and leaves the long press
			// unhandled. A long press on any other view returns true.
			if (username.equals(sipUri))
				return false;

			contactDialog.recordId = this.recordId;
			// The dialog's call type is derived from the sip URI through typeFromSipCode rather
			// than taken from the stored callType field.
			contactDialog.callType = ContactDatabase.typeFromSipCode(sipUri);
			contactDialog.sipUri = sipUri;
			contactDialog.bptl3Addr = bptl3Addr;
			contactDialog.description = description;
			contactDialog.active = true;

			contactDialog.show();
		}

		return true;
	}

	/**
	 * Holds the values of the record offered for adding as a favourite; -1 in recordId and
	 * callType marks that nothing is loaded.
	 */
	private class ContactListDialog extends Dialog {

		public String bptl3Addr;
		public String sipUri;
		public String description;

		public long recordId = -1;
		public int callType = -1;

		public boolean active = false;

		public ContactListDialog(Context context) {
			super(context);
		}

		@Override
		public void dismiss() {
			recordId = -1;
			callType = -1;
			active = false;
			super.dismiss();
		}

	}

}
