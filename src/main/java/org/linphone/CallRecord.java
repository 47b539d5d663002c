package org.linphone;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import org.linphone.core.Address;
import org.linphone.xipmobile.ui.ContactItem;

import java.util.ArrayList;

/**
 * The remote party of a call, taken from its SIP address and resolved to the first stored contact
 * whose SIP URI, else whose call code (what the lists dial), is the address's user part. A party
 * that matches no contact keeps the user part as SIP URI and call code, and its display name (or
 * the user part) as name.
 */
public class CallRecord {
	private String sipUri;
	private String bptl3Addr = "";
	private int extensionId = 0;
	private int type;
	private String displayName;
	private int contactId = 0;
	private CharSequence callCode;
	private String mainDescription = "";

	public CallRecord(Address address) {
		String user = address.getUsername();
		sipUri = (user != null) ? user : "";
		callCode = sipUri;
		type = ContactDatabase.typeFromSipCode(sipUri);
		displayName = address.getDisplayName();
		if (displayName == null || displayName.isEmpty()) displayName = sipUri;

		Context context = VideoEntryApp.getAppContext();
		ArrayList<ContactItem> contacts = ContactDatabase.queryContactsBySipUri(context, sipUri);
		if (contacts.isEmpty()) contacts = ContactDatabase.queryContactsByKeys(context, "", "", sipUri);
		if (contacts != null && !contacts.isEmpty()) {
			ContactItem contact = contacts.get(0);
			sipUri = contact.getSipUri();
			bptl3Addr = contact.getSearchName();
			extensionId = contact.getExtensionId();
			// the contact's type; an entry's own type is that of the extension (0 the main one)
			Cursor card = context.getContentResolver().query(
					ContentUris.withAppendedId(AppProvider.ContactRecordUris.CONTENT_URI, contact.getContactId()), null, null, null, null);
			if (card != null && card.moveToFirst()) type = card.getInt(card.getColumnIndex("contact_type"));
			if (card != null) card.close();
			displayName = contact.getDisplayedName();
			contactId = contact.getContactId();
			callCode = contact.getCallCode();
			mainDescription = contact.getMainDescription();
		}
	}

	public String getSipUri() {
		return sipUri;
	}

	public String getBptl3Addr() {
		return bptl3Addr;
	}

	public int getExtensionId() {
		return extensionId;
	}

	public int getType() {
		return type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getContactId() {
		return contactId;
	}

	public CharSequence getCallCode() {
		return callCode;
	}

	public String getMainDescription() {
		return mainDescription;
	}
}
