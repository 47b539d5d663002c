/*
 * Reads and writes contact, address, favorite and call-history rows through the app's content
 * provider. Static helpers build SQL selections with quotes doubled, run them on the contacts
 * view, and turn the rows into ContactItem lists. Instance methods save each contact as a record
 * row, a SIP contact row and an address row linked by the new ids, move the owner mark, and log
 * calls after filling in contact details. An instance also holds one lazily opened cursor over the
 * favorites view, which the next/previous methods step through with wraparound. The own SIP URI is
 * a static field, so the most recently constructed instance sets it for every caller.
 */
package org.linphone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.came.videoentry.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.linphone.AppProvider.CallHistoryContract;
import org.linphone.AppProvider.ContactExtensionTable;
import org.linphone.AppProvider.ContactRecordUris;
import org.linphone.AppProvider.DomainsTable;
import org.linphone.AppProvider.SipContactsTable;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.xipmobile.XM_FavoriteViewPointListActivity;
import org.linphone.xipmobile.ui.ContactItem;

public class ContactDatabase {
	public static final String TAG = "l" + "1";
	private Context context = null;
	private ContentResolver resolver = null;
	/**
	 * Opened on first use by ensureCursor and shared by every navigation method; its position is
	 * the current favorite. findPositionByExtension sets it back to null when the favorites view
	 * is empty, while closeCursor closes it but keeps the reference.
	 */
	private Cursor cursor = null;
	private SharedPreferences prefs = null;
	/**
	 * Static and shared by all instances, overwritten by each constructor, and empty when no
	 * username is stored; saveContact, insertContact and resetOwner compare accounts against it.
	 */
	private static String ownSipUri = "";

	// Deletes the history rows of one direction and result beyond the newest MAX_HISTORY_ROWS
	public static final String historyTrimSelection = 
			"(inout = ? AND result = ? AND _id NOT IN (" +
				"SELECT _id FROM history" +
				" WHERE (inout = ? AND result = ?)" +
				" ORDER BY datetime desc LIMIT " + CallHistoryContract.MAX_HISTORY_ROWS + "))";
	
	public ContactDatabase(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ownSipUri = prefs.getString(context.getString(R.string.pref_username_key), "");
	}
	
	/**
	 * whereClause is passed through unchanged, so callers must escape values, as the helpers below
	 * do with escapeSql. The result is never null: a null cursor or no rows gives an empty list.
	 * The cursor is closed after reading.
	 */
	public static ArrayList<ContactItem> queryContacts(Context ctx, String whereClause) {
		ContentResolver rslv = ctx.getContentResolver();
		Cursor c = rslv.query(AppProvider.CONTACTS_VIEW_URI, null, whereClause, null, null);
		ArrayList<ContactItem> items = new ArrayList<ContactItem>();
		
		if (c != null) {
			c.getCount();
			if (c.moveToFirst()) {
				do {
					String _dsc = c.getString(c.getColumnIndex("description"));
					String _cde = c.getString(c.getColumnIndex("call_code"));
					String _sip = c.getString(c.getColumnIndex("sipuri"));
					int _ext = c.getInt(c.getColumnIndex("_id"));
					int _typ = c.getInt(c.getColumnIndex("type"));
					int _cid = c.getInt(c.getColumnIndex("contact_id"));
					// Lowercased so it matches the lowercase addresses written by saveContact and
					// searched by queryContactsByAddress.
					String _addr = c.getString(c.getColumnIndex("bptl3addr")).toLowerCase();
					String _mdsc = c.getString(c.getColumnIndex("main_description"));
					// An empty call code is replaced by the SIP URI, e.g. call_code "" and sipuri
					// "u" give "u" for both; a null call code is not empty and passes through as
					// null.
					if ("".equals(_cde)) items.add(new ContactItem(_sip, _dsc, _sip, _addr, _typ, _ext, _cid, _mdsc));
					else items.add(new ContactItem(_cde, _dsc, _sip, _addr, _typ, _ext, _cid, _mdsc));
				} while (c.moveToNext());
			}
			c.close();
		}
		return items;
	}
	
	/**
	 * Prefixes are tested in order, so a longer prefix must come before a shorter one it extends:
	 * "003001x" returns 4 before the "003" rule could give 5. Null or empty input returns -1; any
	 * code matching no prefix returns 10, e.g. "0060xx".
	 */
	public static int typeFromSipCode (String code) {
		if (!isNonEmpty(code)) return -1;
		if (code.startsWith("004012")) return 0;
		if (code.startsWith("007001")) return 0;
		
		if (code.startsWith("000")) return 1;
		if (code.startsWith("001")) return 0;
		if (code.startsWith("002")) return 3;
		if (code.startsWith("003001")) return 4;
		if (code.startsWith("003")) return 5;
		if (code.startsWith("004")) return 0;
		if (code.startsWith("005")) return 7;
		if (code.startsWith("006000")) return 6;
		if (code.startsWith("006001")) return 0;
		if (code.startsWith("007")) return 0;
		if (code.startsWith("server")) return 8;
		if (code.startsWith("008")) return 1;
		if (code.startsWith("asterisk")) return 9;
		
		return 10;
	}
	
	/**
	 * Adds 100 when the account is the owner's, e.g. own "003001x" gives 4 + 100 = 104; -1 is
	 * never shifted. ownAccount must be non-null, because equals is called on it.
	 */
	public static int typeForAccount (String account, String ownAccount) {
		int type = typeFromSipCode(account);
		if (-1 != type) {
			if (ownAccount.equals(account)) {
				type += 100;
			}
		}
		return type;
	}
	
	/**
	 * Reads the shared cursor's current row, which must be valid. The favorites view uses
	 * extension_id and contact_type where the contacts view uses _id and type, and no main
	 * description is read here.
	 */
	private ContactItem currentContact() {
		String displayName = cursor.getString(cursor.getColumnIndex("description"));
		String address = cursor.getString(cursor.getColumnIndex("bptl3addr"));
		String callCode = cursor.getString(cursor.getColumnIndex("call_code"));
		String sipUri = cursor.getString(cursor.getColumnIndex("sipuri"));
		// Only an empty call code falls back to the SIP URI; null stays null.
		callCode = ("".equals(callCode)) ? sipUri : callCode;
		int extensionId = cursor.getInt(cursor.getColumnIndex("extension_id"));
		int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
		int type = cursor.getInt(cursor.getColumnIndex("contact_type"));
		return new ContactItem(callCode, displayName, sipUri, address, type, extensionId, contactId);
	}

	static boolean isNonEmpty (String str) {
		if ((str != null) && (!str.isEmpty())) return true;
		else return false;
	}
	
	// Doubles single quotes so that a value can be embedded in a quoted SQL literal
	private static String escapeSql (String value) {
		// String.valueOf turns null into the text "null" instead of throwing; "it's" becomes
		// "it''s".
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Builds an OR list from the viewpoint types, e.g. types {a, b} give "(contact_type = a OR
	 * contact_type = b)"; the array needs at least one element. The query runs only while the
	 * cursor is null, so later database changes stay unseen until the cursor is dropped. Returns
	 * false only when the query throws.
	 */
	private boolean ensureCursor() {
		String whereClause = "(contact_type = " + XM_FavoriteViewPointListActivity.VIEWPOINT_TYPES[0];
		for (int i = 1; i < XM_FavoriteViewPointListActivity.VIEWPOINT_TYPES.length; ++i)
			whereClause += " OR contact_type = " + XM_FavoriteViewPointListActivity.VIEWPOINT_TYPES[i];
		whereClause += ")";

		if (cursor == null)
			try {
				cursor = resolver.query(AppProvider.FAVORITES_VIEW_URI, null, whereClause, null, null);
			} catch (Exception ex) {
				return false;
			}
		return true;
	}
	
	/**
	 * Reads the username preference directly, so no instance is needed; with none stored it
	 * searches for sipuri = ''.
	 */
	public static ArrayList<ContactItem> queryOwnContacts (Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ownSipUri = prefs.getString(context.getString(R.string.pref_username_key), "");
		return queryContactsBySipUri(context, ownSipUri);
	}
	
	public static ArrayList<ContactItem> queryContactsBySipUri(Context context, String sipUri) {
		String where = "sipuri = '" + escapeSql(sipUri) + "'";
		return queryContacts(context, where);
	}
	
	/**
	 * The address is used first, then the SIP URI is ANDed on unless its type is 8; the call code
	 * is used only when neither applied. Example: address "AB", sipuri "001x", callcode "c" give
	 * "bptl3addr = 'ab' AND sipuri = '001x'". Empty strings mean absent; all three empty returns
	 * null. A null address reaches toLowerCase and throws.
	 */
	public static ArrayList<ContactItem> queryContactsByKeys(Context context, String sipUri, String address, String callcode) {
		ArrayList<ContactItem> contacts = null;

		String where = null;
		if (!"".equals(address)) {
			where = "bptl3addr = '" + escapeSql(address.toLowerCase()) + "'";
		}
		// Server accounts are not matched by their SIP URI
		if (!"".equals(sipUri) && (8 != typeFromSipCode(sipUri))) {
			if (null == where) where  = "sipuri = '" + escapeSql(sipUri) + "'";
			else where += " AND sipuri = '" + escapeSql(sipUri) + "'";
		}
		if (!"".equals(callcode) && (null == where)) {
			where = "call_code = '" + escapeSql(callcode) + "'";
		}
		
		if (null != where) contacts = queryContacts(context, where);
		
		return contacts;
	}
	
	/**
	 * address must be non-null.
	 */
	public static ArrayList<ContactItem> queryContactsByAddress(Context context, String address) {
		// Lowercased to match the stored form of addresses.
		String where = "bptl3addr = '" + escapeSql(address.toLowerCase()) + "'";
		return queryContacts(context, where);
	}
	
	// Imports the contacts of the configured domain into the favorite table
	public boolean importDomainContacts() {
		// The domain preference becomes a LIKE prefix, so every domainserver starting with it
		// matches; an empty domain matches every row.
		Resources resources = context.getResources();
		String domainSql = "domainserver like '" + 
				escapeSql(PreferenceManager.getDefaultSharedPreferences(context).getString(resources.getString(R.string.pref_domain_key), "")) + "%'";
				
    	Cursor cur = resolver.query(AppProvider.DOMAIN_CONTACTS_VIEW_URI, null, domainSql, null, null);
        int id = 0;
        Integer extension_id = 0;
		Integer isOwner = 0; 	
		String sipuri = ""; 	
		String user = ""; 
		String bptl3addr = ""; 
		Integer displayOrder = 0; 
		String type = ""; 	
		String domainserver = ""; 
    	// Returns true whenever the domain view has a row, even if every row is an owner row and
    	// nothing is inserted; with no rows it returns false.
    	if (cur.moveToFirst()) {
    		do {

        		id = cur.getInt(cur.getColumnIndex("_id"));
        		extension_id = cur.getInt(cur.getColumnIndex("extension_id"));
        		isOwner = cur.getInt(cur.getColumnIndex("isowner"));
        		sipuri = cur.getString(cur.getColumnIndex("sipuri"));
        		user = cur.getString(cur.getColumnIndex("description"));
        		bptl3addr = cur.getString(cur.getColumnIndex("bptl3addr"));
        		displayOrder = cur.getInt(cur.getColumnIndex("displayorder"));
        		type = cur.getString(cur.getColumnIndex("type"));
        		domainserver = cur.getString(cur.getColumnIndex("domainserver"));
    			

    			//only save external contacts
    			if (isOwner == 0) {
		    		ContentValues cieValues = new ContentValues();
		    		cieValues.put("extension_id", extension_id);
		    		cieValues.put("displayorder", displayOrder);
		    		resolver.insert(ContactExtensionTable.CONTENT_URI, cieValues);
    			}
    		} while (cur.moveToNext());  
    	    
    		cur.close();
    		return true;
    	}
    
    	cur.close();
    	return false;	
	}
	
	/**
	 * Acts only when the first contacts-view row with the own SIP URI is not yet the owner. It
	 * clears the owner flag everywhere, sets it on that row and on the contact's type-0 rows,
	 * deletes that row's favorite entry, then broadcasts two refresh actions. Any exception is
	 * swallowed, so updates that already ran are kept.
	 */
	public void resetOwner() {
		try {
			String where = "sipuri = '" + escapeSql(ownSipUri) + "'";
			Cursor cur = resolver.query(AppProvider.CONTACTS_VIEW_URI, null, where, null, null);
			
			if (null != cur) {
				// Only the first row is used when several rows share the own SIP URI.
				if (cur.moveToFirst() && 0 == cur.getInt(cur.getColumnIndex("isowner"))) {
					ContentValues values = new ContentValues();
					// The clear must run before the set; in the other order it would wipe the new
					// mark as well.
					values.put("isowner", 0);
					String selection = "isowner = ?";
					String[] selectionArgs = {String.valueOf(1)};
					resolver.update(SipContactsTable.CONTENT_URI, values, selection, selectionArgs);
					
					values.put("isowner", 1);
					selection = "(contact_id = ? AND type = 0) OR _id = ? ";
					String[] newSelectionArgs = {String.valueOf(cur.getInt(cur.getColumnIndex("contact_id"))), String.valueOf(cur.getInt(cur.getColumnIndex("_id")))};
					resolver.update(SipContactsTable.CONTENT_URI, values, selection, newSelectionArgs);
					
					selection = "extension_id = ?";
					String[] extArgs = {String.valueOf(cur.getInt(cur.getColumnIndex("extension_id")))};
					// Removes the new owner's favorite entry.
					resolver.delete(ContactExtensionTable.CONTENT_URI, selection, extArgs);
					
					// Broadcast intent to refresh all the fields
					Intent intent = new Intent();
					intent.setAction("it/bpt/xipmobile/SYNC_CONTACT_LIST");
					// One Intent is sent twice, with its action changed between the sends.
					this.context.sendBroadcast(intent);
					intent.setAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
					this.context.sendBroadcast(intent);
				}
				cur.close();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Deletes history first and the favorite table last. An exception stops the remaining
	 * deletes.
	 */
	public void deleteAllContacts() {
		try {
			Log.d(TAG,"Deleting all contacts");
			// No selection is given, so every row of each table goes, including address and
			// favorite rows that point at SIP contact ids.
			resolver.delete(CallHistoryContract.CONTENT_URI, null, null);
			resolver.delete(ContactRecordUris.CONTENT_URI, null, null);
			resolver.delete(SipContactsTable.CONTENT_URI, null, null);
			resolver.delete(DomainsTable.CONTENT_URI, null, null);
			resolver.delete(ContactExtensionTable.CONTENT_URI, null, null);
		} catch (Exception e) {
			Log.d(TAG,"Delete contact exception: " + e.getMessage());
		}
	}
	
	/**
	 * Inserts a record row holding the name and type, then the SIP contact and address rows
	 * through saveContact with store true. Type 1 with map type "c" becomes 2, e.g. "000123" for
	 * another account gives 1, then 2. Returns the record id, not the SIP row id.
	 */
	public long insertContact (HashMap<String, String> values) {
		long contactId = 0L;
		Log.d(TAG,"Inserting new contact: " + values.get("name"));
		
		ContentValues cardValues = new ContentValues();
		cardValues.put("description", values.get("name"));
		int type = typeForAccount(values.get("sipaccount"), ownSipUri);
		if ((1 == type) && ("c".equals(values.get("type")))) type = 2;
		cardValues.put("type", type);
		contactId = ContentUris.parseId(resolver.insert(ContactRecordUris.CONTENT_URI, cardValues));
		
		saveContact(values, contactId, true);
		return contactId;
	}
	
	/**
	 * Adds new SIP contact and address rows under an existing record, with the type mapped, and
	 * returns the new SIP row id; earlier rows are not changed.
	 */
	public long updateContact (HashMap<String, String> values, long contactId) {
		return saveContact(values, contactId, false);
	}
	
	/**
	 * Each insert needs the id from the one before: the SIP row id becomes the address row's
	 * extension_id, and the address row id is written back into the SIP row as xipaddress_id. Type
	 * is 0 when store is true, otherwise typeForAccount passed through mapContactType, e.g. "001x"
	 * for another account gives 0, then 1, and own "003001x" gives 104, then -1. values must hold
	 * "bptl3addr", since it is lowercased without a null check.
	 */
	public long saveContact(HashMap<String, String> values, long contactId, boolean store) {

		int type = 0;
		ContentValues cardValues = new ContentValues();
		boolean owner = ownSipUri.equals(values.get("sipaccount"));
		if (owner) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != values.get("bptl3addr"))	editor.putString(context.getString(R.string.pref_user_bptl3addr), values.get("bptl3addr").toLowerCase());
			if (null != values.get("callcode")) editor.putString(context.getString(R.string.pref_user_call_code), values.get("callcode"));
			// commit writes the preferences synchronously, before any database write.
			editor.commit();
			
			//reset other records with this contact id
			cardValues.put("isowner", 1);
			String selection = "contact_id = ? AND type = ?";
			String[] selectionArgs = {String.valueOf(contactId), String.valueOf(0)};
			// At this point cardValues holds only isowner, so only that column changes; the same
			// object is then extended for the insert.
			resolver.update(SipContactsTable.CONTENT_URI, cardValues, selection, selectionArgs);
		} else {
			cardValues.put("isowner", 0);
		}
		cardValues.put("contact_id", contactId);
		cardValues.put("description", values.get("name"));
		if (!store) {
			type = typeForAccount(values.get("sipaccount"), ownSipUri);
			type = mapContactType(type);
		}
		cardValues.put("type", type);
		String callCode = values.get("callcode");
		if (null != callCode) cardValues.put("call_code", callCode.toLowerCase()); else cardValues.put("call_code", "");
		long sipRecordId = ContentUris.parseId(resolver.insert(SipContactsTable.CONTENT_URI, cardValues));
		// Cleared so the SIP row's columns are not carried into the address insert.
		cardValues.clear();
		
		cardValues.put("extension_id", sipRecordId);
		cardValues.put("bptl3addr", values.get("bptl3addr").toLowerCase());
		cardValues.put("sipuri", values.get("sipaccount"));
		long addressId = ContentUris.parseId(resolver.insert(DomainsTable.CONTENT_URI, cardValues));
		cardValues.clear();
		
		Uri sipRecord = ContentUris.withAppendedId(SipContactsTable.CONTENT_URI, sipRecordId);
		cardValues.put("xipaddress_id", addressId);
		resolver.update(sipRecord, cardValues, null, null);
		
		return sipRecordId;
	}
	
	/**
	 * The reference is kept, so ensureCursor will not reopen the cursor afterwards.
	 */
	public void closeCursor() {
		if (cursor != null && !cursor.isClosed()) cursor.close();
	}
	
	/**
	 * Wraps from the last row back to the first. Returns null when there is no row.
	 */
	public ContactItem nextContact () {
		// moveToNext fails past the last row, and moveToFirst then wraps; both fail only when
		// there are no rows. On a fresh cursor, before the first row, the first call returns row
		// 0.
		if (ensureCursor()) {
			if (!cursor.moveToNext() && !cursor.moveToFirst()) return null;
			return currentContact();
		}
		
		return null;
	}
	
	/**
	 * Reads the next row's name and moves back, so the position is unchanged: with 3 rows at
	 * position 2 it reads row 0 and returns to row 2. Returns "" with fewer than two rows or on
	 * any exception.
	 */
	public String nextDisplayedName () {
		String currentName = "";
		if (ensureCursor()) {
			try{
				if (cursor.getCount() > 1) {
					if (!cursor.moveToNext()) {
						cursor.moveToFirst();
						currentName = currentContact().getDisplayedName();
						cursor.moveToLast();
					} else {
						currentName = currentContact().getDisplayedName();
						cursor.moveToPrevious();
					}
				}
			} catch (Exception e) {
				
			}
		}
		return currentName;
	}
	
	/**
	 * Mirror of nextDisplayedName: at row 0 it reads the last row's name, then returns to the
	 * first row.
	 */
	public String previousDisplayedName () {
		String currentName = "";
		if (ensureCursor()) {
			try {
				if (cursor.getCount() > 1) {
					if (!cursor.moveToPrevious()) {
						cursor.moveToLast();
						currentName = currentContact().getDisplayedName();
						cursor.moveToFirst();
					} else {
						currentName = currentContact().getDisplayedName();
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				
			}
		}
		return currentName;
	}
	
	/**
	 * Wraps from the first row back to the last. Returns null when there is no row.
	 */
	public ContactItem previousContact () {
		// moveToPrevious fails before the first row, and moveToLast then wraps to the end.
		if (ensureCursor()) {
			if (!cursor.moveToPrevious() && !cursor.moveToLast()) return null;
			return currentContact();
		}
		
		return null;
	}
	
	/**
	 * Fills the values in place, then inserts, trims and broadcasts a refresh; it returns false on
	 * every path. An incoming call with a nonzero extension id takes fresh details from that
	 * contact, or loses the id if the contact is gone. Calls without an id are matched by SIP URI,
	 * address and call code.
	 */
	public boolean insertHistory (ContentValues callValues) {
		// The default time is the current time in milliseconds.
		if (!callValues.containsKey("datetime")) callValues.put("datetime",(new Date()).getTime());
		if (CallHistoryContract.INOUT_INCOMING.equals(callValues.getAsInteger("inout")) && 
				callValues.containsKey("extension_id") && 
				(0 != callValues.getAsInteger("extension_id"))) {
			
			Cursor c = resolver.query(ContentUris.withAppendedId(AppProvider.CONTACTS_VIEW_URI, callValues.getAsInteger("extension_id")), null, null, null, null);
			if (c == null) {
				callValues.remove("extension_id");
			} 
			else if (!c.moveToFirst()) {
				//There's no more contact with this extension
				callValues.remove("extension_id");
			}		
			else {
				callValues.put("description", c.getString(c.getColumnIndex("description")));
				callValues.put("call_code", c.getString(c.getColumnIndex("call_code")));
				callValues.put("sipuri", c.getString(c.getColumnIndex("sipuri")));
				callValues.put("type", c.getInt(c.getColumnIndex("type")));
				callValues.put("contact_id", c.getInt(c.getColumnIndex("contact_id")));
				callValues.put("bptl3addr", c.getString(c.getColumnIndex("bptl3addr")).toLowerCase());
				callValues.put("main_description", c.getString(c.getColumnIndex("main_description")));
			}
			if (c != null) c.close();
		}
		// Covers a missing id, an id of 0 and an id removed just above.
		if (!callValues.containsKey("extension_id") || (0 == callValues.getAsInteger("extension_id"))) {
			ArrayList<ContactItem> list = queryContactsByKeys(this.context, callValues.getAsString("sipuri"), callValues.getAsString("bptl3addr"), callValues.getAsString("call_code"));
			// Type defaults to 10; it stays 10 when several contacts match and none has the same
			// displayed name as the description.
			callValues.put("type", 10);

			if (null != list) {
				if (list.size() == 1) {
					callValues.put("extension_id", list.get(0).getExtensionId());
					callValues.put("type", list.get(0).getType());
					callValues.put("sipuri", list.get(0).getSipUri());
					callValues.put("call_code", list.get(0).getCallCode().toString());
					callValues.put("description", list.get(0).getDisplayedName());
					callValues.put("contact_id", list.get(0).getContactId());
					callValues.put("main_description", list.get(0).getMainDescription());
				}
				else if (list.size() > 1){
					for (ContactItem item: list) {
						// Exact match on the call's description; only the first matching item is
						// copied.
						if (item.getDisplayedName().equals(callValues.getAsString("description"))) {
							callValues.put("extension_id", item.getExtensionId());
							callValues.put("type", item.getType());
							callValues.put("sipuri", item.getSipUri());
							callValues.put("call_code", item.getCallCode().toString());
							callValues.put("description", item.getDisplayedName());
							callValues.put("contact_id", item.getContactId());
							callValues.put("main_description", item.getMainDescription());
							break;
						}
					}
				}
				else {
					// Here sipuri, bptl3addr, call_code and description must be present and
					// non-null. Example: sipuri "" with call_code "123" on an incoming call with
					// no description gives type 10 and the unknown-caller text; sipuri "" with
					// call_code "" gives type -1 and the invalid-caller text.
					callValues.put("extension_id", 0);
					callValues.put("contact_id", 0);

					if (callValues.getAsString("sipuri").equals("") || callValues.getAsString("bptl3addr").equals("")) {
						if (!callValues.getAsString("call_code").equals("")) {
							callValues.put("type", 10);
							if (CallHistoryContract.INOUT_INCOMING.equals(callValues.getAsInteger("inout"))) {
								if (callValues.getAsString("description").equals("")) {
									callValues.put("description", this.context.getString(R.string.xm_unknown_caller));
								} else {
									callValues.put("description", callValues.getAsString("description"));
								}
							} else {
								if (callValues.getAsString("description").equals("")) {
									callValues.put("description", this.context.getString(R.string.xm_unknown_callee));
								} else {
									callValues.put("description", callValues.getAsString("description"));
								}
							}
						} else {
							callValues.put("type", -1);
							if (callValues.getAsString("description").equals("")) {
								callValues.put("description", this.context.getString(R.string.xm_invalid_caller));
							} else {
								callValues.put("description", callValues.getAsString("description"));
							}
						}
					} else {
						callValues.put("type", 10);
						if (CallHistoryContract.INOUT_INCOMING.equals(callValues.getAsInteger("inout"))) {
							if (callValues.getAsString("description").equals("")) {
								callValues.put("description", this.context.getString(R.string.xm_unknown_caller));
							} else {
								callValues.put("description", callValues.getAsString("description"));
							}
						} else {
							if (callValues.getAsString("description").equals("")) {
								callValues.put("description", this.context.getString(R.string.xm_unknown_callee));
							} else {
								callValues.put("description", callValues.getAsString("description"));
							}
						}
					}
				}
			} else {
				// A null list means every key was empty; the unknown-callee text is used for both
				// directions and the type stays 10.
				callValues.put("description", this.context.getString(R.string.xm_unknown_callee));
			}
		}   
		
		// Inserted before trimming, so the new row counts toward the row limit.
		resolver.insert(CallHistoryContract.CONTENT_URI, callValues);
		
		//trim rows
		String[] whereArgs = {callValues.getAsString("inout"), callValues.getAsString("result"), 
				callValues.getAsString("inout"), callValues.getAsString("result") };
		resolver.delete(CallHistoryContract.CONTENT_URI, historyTrimSelection, whereArgs);
		
		Intent intent = new Intent();
		intent.setAction("it/bpt/xipmobile/SYNC_HISTORY_LIST");
		this.context.sendBroadcast(intent);
		return false;
	}
	
	/**
	 * Copies the record's fields and the log's direction and status into history values and passes
	 * them to insertHistory, so matching and trimming apply. Every direction other than incoming
	 * is stored as outgoing. The record's address and call code must be non-null.
	 */
	public boolean insertCallLog (CallRecord record, CallLog callLog) {
		ContentValues cv = new ContentValues();
		cv.put("sipuri", record.getSipUri());
		cv.put("bptl3addr", record.getBptl3Addr().toLowerCase());
		cv.put("extension_id", record.getExtensionId());
		cv.put("type", record.getType());
		cv.put("description", record.getDisplayName());
		cv.put("contact_id", record.getContactId());
		cv.put("call_code", record.getCallCode().toString());
		cv.put("main_description", record.getMainDescription());
		if (callLog.getDir().equals(Call.Dir.Incoming)) {
			cv.put("inout", CallHistoryContract.INOUT_INCOMING);
		} else {
			cv.put("inout", CallHistoryContract.INOUT_OUTGOING);
		}
		cv.put("result", callLog.getStatus().toInt());
		return insertHistory(cv);
	}
	
	/**
	 * Linear scan from the first row. An extension that is not found also yields 0, the first
	 * row's position. -1 means no cursor or no rows, and an empty cursor is closed and dropped,
	 * so the next call queries again.
	 */
	public int findPositionByExtension (int extension) {
		if (ensureCursor()) {
			if (cursor.moveToFirst()) {
				while (extension != cursor.getInt(cursor.getColumnIndex("extension_id"))) {
					if (!cursor.moveToNext()) {
						cursor.moveToFirst();
						break;
					}
				}
				// The cursor stays on the row found, so next and previous navigation continues
				// from there.
				return cursor.getPosition();
			} 
			cursor.close();
			cursor = null;
		}
		return -1;
	}
	
	/**
	 * Example: 4 or 5 give 0, 3 gives 2, 0 gives 1; every other value, including owner types of
	 * 100 and above and -1, gives -1.
	 */
	public static int mapContactType (int type) {
		if ((4 == type) ||
			(5 == type)) {
			return 0;
		} else if (3 == type) {
			return 2;
		} else if (0 == type) {
			return 1;
		} else {
			return -1;
		}
	}
	
	/**
	 * Several types share one drawable; owner types 100, 103, 104 and 105 have their own entries,
	 * and -1 or any other value gets the default drawable.
	 */
	public static int iconForType (int type) {
		if (-1 == type) {
			return R.drawable.xm_ic_tab_contacts;
		} else if (type == 1) {
			return R.drawable.ve_ic_targa;
		} else if (type == 2)  {
			return R.drawable.ve_ic_camera;
		} else if (type == 0)  {
			return R.drawable.ve_ic_vc;
		} else if (type == 3)  {
			return R.drawable.ve_ic_porter;
		} else if (type == 4)  {
			return R.drawable.ve_ic_portergroup;
		} else if (type == 5)  {
			return R.drawable.ve_ic_home;
		} else if (type == 7)  {
			return R.drawable.ve_ic_user;
		} else if (type == 6)  {
			return R.drawable.ve_ic_user;
		} else if (type == 100)  {
			return R.drawable.ve_ic_user;
		} else if (type == 103)  {
			return R.drawable.ve_ic_portergroup;
		} else if (type == 104)  {
			return R.drawable.ve_ic_star;
		} else if (type == 105)  {
			return R.drawable.ve_ic_home;
		} else if (type == 8)  {
			return R.drawable.ve_ic_user;
		} else if (type == 9)  {
			return R.drawable.ve_ic_user;
		}
		return R.drawable.xm_ic_tab_contacts;
	}
	
}
