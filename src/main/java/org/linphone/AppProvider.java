/*
 * Builds every content URI from one provider authority plus a table or view name. Each nested
 * class carries one table's URI, and the history class also holds the codes stored in its
 * direction and result columns. Several names point at the same path: favorite appears three times
 * and contactjoin twice. Changing one of those path strings therefore changes every screen that
 * reads or writes through any of its names.
 */
package org.linphone;

import android.net.Uri;

/**
 * Paths of XM_ContentProvider (authority org.linphone.provider.xipmobile). Callers name the
 * columns as literals; each path here is the table or join view whose columns they read and write.
 */
public class AppProvider {

	private static Uri path(String name) {
		return Uri.parse("content://org.linphone.provider.xipmobile/" + name);
	}

	/** Every extension of every contact with its address and main_description; "/#" one extension (type != 0). */
	public static final Uri CONTACTS_VIEW_URI = path("allitemsjoin");
	/** Favourite extensions with their contact and address. */
	public static final Uri FAVORITES_VIEW_URI = path("favoritejoin");
	/** Stored favourites matched back to the current addresses by sipuri and bptl3addr. */
	public static final Uri DOMAIN_CONTACTS_VIEW_URI = path("favoritestoragejoin");
	/** The contacts: the main (type 0) extension of each, with favorite_id. */
	public static final Uri CONTENT_URI = path("contactjoin");
	/** With "/contact_id": the other extensions (type != 0) of one contact. */
	public static final Uri CONTACT_EXTENSIONS_URI = path("contactjoin");

	/** Table contact; "/contact_id" reads the contact's main extension. */
	public static final class ContactRecordUris {
		/**
		 * This is the plain contact table, unlike the outer CONTENT_URI, which reads the
		 * contactjoin view.
		 */
		public static final Uri CONTENT_URI = path("contact");
	}

	/** Table extension. */
	public static final class SipContactsTable {
		public static final Uri CONTENT_URI = path("extension");
	}

	/** Table xip_address. */
	public static final class DomainsTable {
		public static final Uri CONTENT_URI = path("xip_address");
	}

	/** Table favorite, as ContactDatabase uses it. */
	public static final class ContactExtensionTable {
		public static final Uri CONTENT_URI = path("favorite");
	}

	/** Table favorite, as the list screens use it. */
	public static final class ExtensionContract {
		/**
		 * Same path as ContactExtensionTable and FavoriteUris: one table under three names, so
		 * rows written through any of them are seen through the others.
		 */
		public static final Uri CONTENT_URI = path("favorite");
	}

	/** Table favorite, as the extension screen uses it. */
	public static final class FavoriteUris {
		public static final Uri CONTENT_URI = path("favorite");
	}

	/** Table favoritestorage: favourites kept across a contact resync. */
	public static final class FavoriteContactUris {
		public static final Uri CONTENT_URI = path("favoritestorage");
	}

	/** Table history. result holds the engine's call status (Call.Status.toInt()). */
	public static final class CallHistoryContract {
		public static final Uri CONTENT_URI = path("history");
		/**
		 * Boxed Integer values for the direction column: 0 for incoming, 1 for outgoing.
		 */
		public static final Integer INOUT_INCOMING = 0;
		public static final Integer INOUT_OUTGOING = 1;
		/** Call.Status Success. */
		public static final int CALLHISTORY_ANSWERED = 0;
		/** Every other status (Aborted 1, Missed 2, Declined 3 ...) is a call that did not connect. */
		public static final int CALLHISTORY_MISSED = 1;
		/** Rows kept per direction and result. */
		public static final int MAX_HISTORY_ROWS = 100;
	}
}
