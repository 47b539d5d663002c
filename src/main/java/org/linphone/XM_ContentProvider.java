/*
 * Exposes a local SQLite database of contacts, their extensions, addresses, favorites, call
 * history and a stored favorites list through Android's ContentProvider interface. A static
 * UriMatcher turns each incoming URI into an integer code. Every CRUD method switches on that code
 * to choose a plain table or a prebuilt join subquery, so the codes set up in the static block are
 * the contract that query, getType, insert, delete and update share. The nested helper creates the
 * schema, turns on foreign keys on every writable open and handles version upgrades. Writes notify
 * the content resolver on the affected URI, and query cursors watch the URI they were opened for.
 */
package org.linphone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.came.videoentry.R;

import java.util.HashMap;

public class XM_ContentProvider extends ContentProvider {
	/**
	 * Projection maps for the plain-table URIs, handed to SQLiteQueryBuilder. Each key is a column
	 * name a caller may ask for, and each value is the expression it is rewritten to.
	 */
	private static HashMap<String, String> contactProjectionMap;
	private static HashMap<String, String> extensionProjectionMap;
	private static HashMap<String, String> addressProjectionMap;
	private static HashMap<String, String> favoriteProjectionMap;
	private static HashMap<String, String> historyProjectionMap;
	private static HashMap<String, String> favoriteStorageProjectionMap;
	/**
	 * Fixed column lists for the join URIs. For those codes query overwrites the caller's
	 * projection with one of these arrays, so every name listed must be an alias that the matching
	 * subquery produces, or SQLite fails and query returns null.
	 */
	private static String[] contactColumns;
	private static String[] contactFavoriteColumns;
	private static String[] extensionColumns;
	private static String[] contactJoinColumns;
	private static String[] allItemsJoinColumns;
	private static String[] contactJoinWithMainColumns;
	private static String[] favoriteJoinColumns;
	private static String[] allItemsJoinWithFavoriteColumns;
	private static String[] historyJoinColumns;
	private static String[] favoriteStorageJoinColumns;
	
	/**
	 * Maps paths under the org.linphone.provider.xipmobile authority to integer codes: 1 to 12 for
	 * plain tables and 100 to 111 for join views, with each odd directory code followed by its
	 * item code. A path ending in /# matches only a numeric final segment, which the methods read
	 * back as getPathSegments().get(1). A URI that matches nothing yields NO_MATCH, which every
	 * switch sends to its default branch and an IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;
	static
	{
		contactProjectionMap = new HashMap<String,String>();
		// A caller asking for contact_id receives the table's own _id. The other entries pass
		// through unchanged.
		contactProjectionMap.put("contact_id", "_id");
		contactProjectionMap.put("description", "description");
		contactProjectionMap.put("type", "type");
		contactProjectionMap.put("wherecreated", "wherecreated");
		
		extensionProjectionMap = new HashMap<String,String>();
		// extension_id is rewritten to the extension row's _id, while contact_id stays the foreign
		// key column.
		extensionProjectionMap.put("extension_id", "_id");
		extensionProjectionMap.put("type", "type");
		extensionProjectionMap.put("contact_id", "contact_id");
		extensionProjectionMap.put("description", "description");
		extensionProjectionMap.put("xipaddress_id", "xipaddress_id");
		extensionProjectionMap.put("isowner", "isowner");
		
		addressProjectionMap = new HashMap<String,String>();
		addressProjectionMap.put("_id", "_id");
		addressProjectionMap.put("sipuri", "sipuri");
		addressProjectionMap.put("extension_id", "extension_id");
		addressProjectionMap.put("bptl3addr", "bptl3addr");
		
		favoriteProjectionMap = new HashMap<String,String>();
		favoriteProjectionMap.put("_id", "_id");
		favoriteProjectionMap.put("displayorder", "displayorder");
		favoriteProjectionMap.put("extension_id", "extension_id");
		
		historyProjectionMap = new HashMap<String,String>();
		historyProjectionMap.put("_id", "_id");
		historyProjectionMap.put("contact_id", "contact_id");
		historyProjectionMap.put("description", "description");
		historyProjectionMap.put("call_code", "call_code");
		historyProjectionMap.put("extension_id", "extension_id");
		historyProjectionMap.put("type", "type");
		historyProjectionMap.put("sipuri", "sipuri");
		historyProjectionMap.put("bptl3addr", "bptl3addr");
		historyProjectionMap.put("datetime", "datetime");
		historyProjectionMap.put("inout", "inout");
		historyProjectionMap.put("result", "result");
		historyProjectionMap.put("main_description", "main_description");
		
		favoriteStorageProjectionMap = new HashMap<String,String>();
		// favoritestorage_id is rewritten to the row _id, so the table's separate
		// favoritestorage_id column cannot be read under that name through this map.
		favoriteStorageProjectionMap.put("favoritestorage_id", "_id");
		favoriteStorageProjectionMap.put("sipuri", "sipuri");
		favoriteStorageProjectionMap.put("bptl3addr", "bptl3addr");
		favoriteStorageProjectionMap.put("description", "description");
		favoriteStorageProjectionMap.put("type", "type");
		favoriteStorageProjectionMap.put("displayorder", "displayorder");
		favoriteStorageProjectionMap.put("domainserver", "domainserver");
		
		contactColumns = new String[] {
			"_id",
			"extension_id",
			"contact_id",
			"description",
			"contact_type",
			"wherecreated",
			"type",
			"call_code",
			"sipuri",
			"bptl3addr",
			"isowner",
		};
		// Used by codes 1 and 2. favorite_id is null for an extension that has no favorite row,
		// because the subquery LEFT JOINs favorite.
		contactFavoriteColumns = new String[] {
				"_id",
				"extension_id",
				"contact_id",
				"description",
				"contact_type",
				"wherecreated",
				"type",
				"call_code",
				"sipuri",
				"bptl3addr",
				"isowner",
				"favorite_id",
			};
		extensionColumns = new String[] {
			"_id",
			"extension_id",
			"description",
			"type",
			"call_code",
			"sipuri",
			"bptl3addr",
			"contact_type",
			"contact_id",
			"isowner",
		};
		// Used by code 100. It matches the contact list without wherecreated.
		contactJoinColumns = new String[] {
			"_id",
			"extension_id",
			"description",
			"type",
			"call_code",
			"sipuri",
			"bptl3addr",
			"contact_type",
			"contact_id",
			"isowner",
			"favorite_id",
		};	
		// Used by code 107, whose subquery joins no favorite data.
		allItemsJoinColumns = new String[] {
				"_id",
				"extension_id",
				"type",
				"contact_id",
				"contact_type",
				"description",
				"call_code",
				"sipuri",
				"bptl3addr",
				"isowner",
				"main_description",	
			};	
		// Used by codes 101 to 103. main_description holds the owning contact's description, while
		// description is the extension's own.
		contactJoinWithMainColumns = new String[] {
				"_id",
				"extension_id",
				"type",
				"contact_id",
				"contact_type",
				"description",
				"call_code",
				"sipuri",
				"bptl3addr",
				"isowner",
				"main_description",
				"favorite_id",
			};	
		// Used by code 104. main_sipuri and main_bptl3addr come from the inner extension–address
		// join, while sipuri and bptl3addr come from the outer xip_address table.
		favoriteJoinColumns = new String[] {
			"_id",
			"contact_id",
			"description",
			"contact_type",
			"extension_id",
			"type",
			"call_code",
			"sipuri",
			"bptl3addr",
			"displayorder",
			"main_description",
			"main_sipuri",
			"main_bptl3addr",
			"isowner",
		};	
		// Holds the same names as allItemsJoinColumns. It is used by code 106.
		allItemsJoinWithFavoriteColumns = new String[] {
				"_id",
				"extension_id",
				"type",
				"contact_id",
				"contact_type",
				"description",
				"call_code",
				"sipuri",
				"bptl3addr",
				"isowner",
				"main_description",	
			};
		// Used by codes 108 and 109. It combines the history row's datetime, inout and result with
		// the extension, contact and address data.
		historyJoinColumns = new String[] {
				"_id",
				"contact_id",
				"description",
				"contact_type",
				"extension_id",
				"type",
				"call_code",
				"sipuri",
				"bptl3addr",
				"datetime",
				"inout",
				"result",
				"main_sipuri",
				"main_bptl3addr",
				"main_description",
				"isowner",
			};
		// Used by code 110. extension_id and isowner come from the matched contact address, and
		// the other columns come from the stored favorite row.
		favoriteStorageJoinColumns = new String[] {
				"_id",
				"displayorder",
				"description",
				"sipuri",
				"bptl3addr",
				"type",
				"domainserver",
				"extension_id",
				"isowner",
		};	
		// NO_MATCH is the code returned for the root URI. Codes must stay unique because each
		// method's switch depends on them.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "contact", 1);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "contact/#", 2);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "extension", 3);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "extension/#", 4);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "xip_address", 5);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "xip_address/#", 6);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "favorite", 7);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "favorite/#", 8);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "history", 9);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "history/#", 10);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "favoritestorage", 11);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "favoritestorage/#", 12);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "contactjoin", 100);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "contactjoin/#", 101);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "extensionjoin", 102);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "extensionjoin/#", 103); 
		uriMatcher.addURI("org.linphone.provider.xipmobile", "favoritejoin", 104); 
		uriMatcher.addURI("org.linphone.provider.xipmobile", "favoritejoin/#", 105); 
		uriMatcher.addURI("org.linphone.provider.xipmobile", "allitemsjoin", 106); 
		uriMatcher.addURI("org.linphone.provider.xipmobile", "allitemsjoin/#", 107);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "historyjoin", 108);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "historyjoin/#", 109);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "favoritestoragejoin", 110);
		uriMatcher.addURI("org.linphone.provider.xipmobile", "favoritestoragejoin/#", 111);
		}
	
	/**
	 * Owns the database file and its schema version. The context is kept only so that a full
	 * rebuild on upgrade can clear a shared preference.
	 */
	private static class XipDatabaseHelper extends SQLiteOpenHelper {
		private Context context;

		XipDatabaseHelper(Context context){
			// Database file name and schema version 3. Raising the version makes the next open
			// call onUpgrade, and an existing version-2 file takes the migration branch that
			// rebuilds only favoritestorage.
			super(context, "xipmobiledata.db", null, 3);
			this.context = context;
		}
		
		/**
		 * Builds all six tables on the first open. Deleting a contact cascades to its extensions,
		 * and from each extension to its addresses and its favorite row, but only while onOpen has
		 * switched foreign keys on. history has no foreign key, so its rows outlive the extension
		 * they name. In favorite, extension_id and displayorder are each UNIQUE ON CONFLICT
		 * REPLACE, so a row that repeats either value deletes the older row instead of failing.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// contact table create
			db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY, _contact_id INTEGER, description TEXT, type INTEGER, wherecreated INTEGER);");
			// extension table create
			db.execSQL("CREATE TABLE extension (_id INTEGER PRIMARY KEY, _extension_id INTEGER, contact_id INTEGER, description TEXT, type INTEGER, call_code TEXT, xipaddress_id INTEGER, isowner INTEGER, FOREIGN KEY (contact_id) REFERENCES contact (_id) ON DELETE CASCADE);");
			// xip_address table create
			db.execSQL("CREATE TABLE xip_address (_id INTEGER PRIMARY KEY, extension_id INTEGER, sipuri TEXT, bptl3addr TEXT, FOREIGN KEY (extension_id) REFERENCES extension (_id) ON DELETE CASCADE);");
			// favorite table create
			db.execSQL("CREATE TABLE favorite (_id INTEGER PRIMARY KEY, extension_id INTEGER UNIQUE ON CONFLICT REPLACE, displayorder INTEGER UNIQUE ON CONFLICT REPLACE, FOREIGN KEY (extension_id) REFERENCES extension (_id) ON DELETE CASCADE);");
			// history table create
			db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, contact_id INTEGER, description TEXT, extension_id INTEGER, type INTEGER, call_code TEXT, sipuri TEXT, bptl3addr TEXT, datetime INTEGER, inout INTEGER, result INTEGER, main_description TEXT );");
			// favoritestorage has no foreign key, and its type column is TEXT where the other
			// tables use INTEGER. onUpgrade repeats this statement word for word, and the two
			// copies must stay identical.
			db.execSQL("CREATE TABLE favoritestorage (_id INTEGER PRIMARY KEY, favoritestorage_id INTEGER, sipuri TEXT, bptl3addr TEXT, description TEXT, type TEXT, displayorder INTEGER,domainserver TEXT);");
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly()) {
				// Enable foreign key constraints
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}

		/**
		 * Takes one of two paths. Going from exactly 2 to 3 drops and recreates only
		 * favoritestorage, which loses that table's rows and keeps all other data. Any other pair
		 * of versions, for example a version-1 file opened by this code, drops every table and
		 * rebuilds the schema through onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.i("INFO", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			
			if(oldVersion == 2 && newVersion == 3)
			{
				// The drop and the create run in one transaction. If the CREATE throws,
				// setTransactionSuccessful is skipped and endTransaction rolls back, which leaves
				// the old table in place instead of no table.
				db.beginTransaction();
				try {
					// favoritestorage table upgrade
					db.execSQL("DROP TABLE IF EXISTS favoritestorage");
					db.execSQL("CREATE TABLE favoritestorage (_id INTEGER PRIMARY KEY, favoritestorage_id INTEGER, sipuri TEXT, bptl3addr TEXT, description TEXT, type TEXT, displayorder INTEGER,domainserver TEXT);");
					db.setTransactionSuccessful();
				}
				finally {
					db.endTransaction();
				}
			}
			else
			{
				db.beginTransaction();
				try {
					// The tables that refer to others (history, favorite, xip_address) are dropped
					// before extension and contact, then favoritestorage. All of this commits only
					// if onCreate also succeeds.
					db.execSQL("DROP TABLE IF EXISTS history");
			        db.execSQL("DROP TABLE IF EXISTS favorite");
			        db.execSQL("DROP TABLE IF EXISTS xip_address");
			        db.execSQL("DROP TABLE IF EXISTS extension");
			        db.execSQL("DROP TABLE IF EXISTS contact");
			        db.execSQL("DROP TABLE IF EXISTS favoritestorage");
					onCreate(db);
					db.setTransactionSuccessful();
				}
				finally {
					db.endTransaction();
					// Because this sits in finally, the preference named by the
					// R.string.pref_plant_md5 resource is removed even when the rebuild throws.
					// commit writes it synchronously before onUpgrade returns.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.remove(context.getResources().getString(R.string.pref_plant_md5));
					editor.commit();
				}
			}
		}
	}
	/**
	 * Created once in onCreate and shared by every call. The readable and writable getters open
	 * the file lazily, so schema creation or upgrade happens on the first query or write and not
	 * when the provider starts.
	 */
	private XipDatabaseHelper databaseHelper;

	/**
	 * Only builds the helper. Returning true tells the platform that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		databaseHelper = new XipDatabaseHelper(getContext());
		return true;
	}
	
	/**
	 * Each case picks a table or subquery, a default sort order, and either a projection map or a
	 * fixed projection. Item codes then add an _id or contact_id filter taken from the numeric
	 * path segment, and SQLiteQueryBuilder ANDs the caller's selection with that filter. A code
	 * that matched but has no case here falls to default and throws IllegalArgumentException. An
	 * SQLiteException is logged and turned into a null return, so callers must check for null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		String sql;
		int uriType = uriMatcher.match(uri);
		
		switch(uriType) {
		case 1:
			// The innermost part LEFT JOINs extension to favorite so that every extension keeps a
			// possibly null favorite_id. It then joins contact and keeps only extensions with type
			// 0, and finally joins xip_address. An extension with no address row is therefore
			// absent, and one with two addresses yields two rows that share an _id.
			sql = "(SELECT DISTINCT e_table._id AS _id, e_table._id AS extension_id, e_table.contact_id AS contact_id, e_table.description AS description, e_table.contact_type AS contact_type, e_table.wherecreated AS wherecreated, e_table.type AS type, e_table.call_code AS call_code, e_table.isowner AS isowner, d_table.sipuri AS sipuri, d_table.bptl3addr AS bptl3addr, e_table.favorite_id AS favorite_id FROM xip_address AS d_table, (SELECT DISTINCT b_table._id AS _id, a_table._id AS contact_id, a_table.description AS description, a_table.type AS contact_type, a_table.wherecreated AS wherecreated, b_table.type AS type, b_table.call_code AS call_code, b_table.isowner AS isowner, b_table.favorite_id AS favorite_id FROM contact AS a_table, (extension LEFT JOIN  ((SELECT extension_id AS favorite_extension_id, _id AS favorite_id FROM favorite) AS c_table)  ON (extension._id = favorite_extension_id))  AS b_table WHERE (a_table._id = b_table.contact_id AND b_table.type = 0)) AS e_table WHERE (e_table._id = d_table.extension_id))";
			qb.setTables(sql);
			// Any projection the caller passed is discarded for this code.
			projection = contactFavoriteColumns;
			// By default, higher extension ids come first.
			orderBy = "_id DESC";
			break;
		case 2:
			sql = "(SELECT DISTINCT e_table._id AS _id, e_table._id AS extension_id, e_table.contact_id AS contact_id, e_table.description AS description, e_table.contact_type AS contact_type, e_table.wherecreated AS wherecreated, e_table.type AS type, e_table.call_code AS call_code, e_table.isowner AS isowner, d_table.sipuri AS sipuri, d_table.bptl3addr AS bptl3addr, e_table.favorite_id AS favorite_id FROM xip_address AS d_table, (SELECT DISTINCT b_table._id AS _id, a_table._id AS contact_id, a_table.description AS description, a_table.type AS contact_type, a_table.wherecreated AS wherecreated, b_table.type AS type, b_table.call_code AS call_code, b_table.isowner AS isowner, b_table.favorite_id AS favorite_id FROM contact AS a_table, (extension LEFT JOIN  ((SELECT extension_id AS favorite_extension_id, _id AS favorite_id FROM favorite) AS c_table)  ON (extension._id = favorite_extension_id))  AS b_table WHERE (a_table._id = b_table.contact_id AND b_table.type = 0)) AS e_table WHERE (e_table._id = d_table.extension_id))";
			qb.setTables(sql);
			projection = contactFavoriteColumns;
			// Filters on the joined contact_id and not on _id, so contact/5 returns every type-0
			// extension row that belongs to contact 5.
			qb.appendWhere("contact_id=" + uri.getPathSegments().get(1));
			orderBy = "_id DESC";
			break;
		case 3:
			// Plain table access. The map rewrites caller column names, for example extension_id
			// to _id.
			qb.setTables("extension");
			qb.setProjectionMap(extensionProjectionMap);
			orderBy = "contact_id DESC";
			break;
		case 4:
			qb.setTables("extension");
			qb.setProjectionMap(extensionProjectionMap);
			// The last segment, such as 12 in extension/12, selects the row by _id.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			orderBy = "contact_id DESC";
			break;
		case 5:
			qb.setTables("xip_address");
			qb.setProjectionMap(addressProjectionMap);
			orderBy = "extension_id DESC";
			break;
		case 6:
			qb.setTables("xip_address");
			qb.setProjectionMap(addressProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			orderBy = "extension_id DESC";
			break;
		case 7:
			qb.setTables("favorite");
			qb.setProjectionMap(favoriteProjectionMap);
			// Highest displayorder comes first by default, while favoritejoin sorts ascending.
			orderBy = "displayorder DESC";
			break;
		case 8:
			qb.setTables("favorite");
			qb.setProjectionMap(favoriteProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			orderBy = "displayorder DESC";
			break;
		case 9:
			qb.setTables("history");
			qb.setProjectionMap(historyProjectionMap);
			// Sorted by descending datetime value by default.
			orderBy = "datetime DESC";
			break;
		case 10:
			qb.setTables("history");
			qb.setProjectionMap(historyProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			orderBy = "datetime DESC";
			break;
		case 11:
			qb.setTables("favoritestorage");
			qb.setProjectionMap(favoriteStorageProjectionMap);
			orderBy = "displayorder DESC";
			break;
		case 12:
			qb.setTables("favoritestorage");
			qb.setProjectionMap(favoriteStorageProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			orderBy = "displayorder DESC";
			break;
		case 100:
			// Has the same shape as the contact list, but takes description from the extension,
			// not the contact, and drops wherecreated. Only type-0 extensions that have at least
			// one address appear. The default sort is ascending _id.
			sql = "(SELECT DISTINCT e_table._id AS _id, e_table._id AS extension_id, e_table.description AS description, e_table.contact_id AS contact_id, e_table.type AS type, e_table.contact_type AS contact_type, e_table.call_code AS call_code, e_table.isowner AS isowner, d_table.sipuri AS sipuri, d_table.bptl3addr AS bptl3addr, e_table.favorite_id AS favorite_id FROM xip_address AS d_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, b_table.isowner AS isowner, b_table.favorite_id AS favorite_id FROM contact AS a_table, (extension LEFT JOIN  ((SELECT extension_id AS favorite_extension_id, _id AS favorite_id FROM favorite) AS c_table)  ON (extension._id = favorite_extension_id))  AS b_table WHERE (a_table._id = b_table.contact_id AND b_table.type = 0)) AS e_table WHERE (e_table._id = d_table.extension_id))";
			qb.setTables(sql);
			projection = contactJoinColumns;
			orderBy = "_id";
			break;
		case 101:
			// The inner filter switches to type != 0, and main_description carries the contact's
			// description. For example, contactjoin/5 lists contact 5's non-zero-type extensions,
			// one row per address.
			sql = "(SELECT DISTINCT e_table._id AS _id, e_table._id AS extension_id, e_table.description AS description, e_table.contact_id AS contact_id, e_table.type AS type, e_table.contact_type AS contact_type, e_table.call_code AS call_code, e_table.isowner AS isowner, e_table.main_description AS main_description, d_table.sipuri AS sipuri, d_table.bptl3addr AS bptl3addr, e_table.favorite_id AS favorite_id FROM xip_address AS d_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, b_table.isowner AS isowner, a_table.description AS main_description, b_table.favorite_id AS favorite_id FROM contact AS a_table, (extension LEFT JOIN  ((SELECT extension_id AS favorite_extension_id, _id AS favorite_id FROM favorite) AS c_table)  ON (extension._id = favorite_extension_id))  AS b_table WHERE (a_table._id = b_table.contact_id AND b_table.type != 0)) AS e_table WHERE (e_table._id = d_table.extension_id))";
			qb.setTables(sql);
			projection = contactJoinWithMainColumns;
			qb.appendWhere("contact_id=" + uri.getPathSegments().get(1) + " AND type != 0");
			orderBy = "_id";
			break;
		case 102:
			// Lists the non-zero-type extensions of all contacts, one row per address, with no
			// extra filter.
			sql = "(SELECT DISTINCT e_table._id AS _id, e_table._id AS extension_id, e_table.description AS description, e_table.contact_id AS contact_id, e_table.type AS type, e_table.contact_type AS contact_type, e_table.call_code AS call_code, e_table.isowner AS isowner, e_table.main_description AS main_description, d_table.sipuri AS sipuri, d_table.bptl3addr AS bptl3addr, e_table.favorite_id AS favorite_id FROM xip_address AS d_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, b_table.isowner AS isowner, a_table.description AS main_description, b_table.favorite_id AS favorite_id FROM contact AS a_table, (extension LEFT JOIN  ((SELECT extension_id AS favorite_extension_id, _id AS favorite_id FROM favorite) AS c_table)  ON (extension._id = favorite_extension_id))  AS b_table WHERE (a_table._id = b_table.contact_id AND b_table.type != 0)) AS e_table WHERE (e_table._id = d_table.extension_id))";
			qb.setTables(sql);
			projection = contactJoinWithMainColumns;
			orderBy = "_id";
			break;
		case 103:
			sql = "(SELECT DISTINCT e_table._id AS _id, e_table._id AS extension_id, e_table.description AS description, e_table.contact_id AS contact_id, e_table.type AS type, e_table.contact_type AS contact_type, e_table.call_code AS call_code, e_table.isowner AS isowner, e_table.main_description AS main_description, d_table.sipuri AS sipuri, d_table.bptl3addr AS bptl3addr, e_table.favorite_id AS favorite_id FROM xip_address AS d_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, b_table.isowner AS isowner, a_table.description AS main_description, b_table.favorite_id AS favorite_id FROM contact AS a_table, (extension LEFT JOIN  ((SELECT extension_id AS favorite_extension_id, _id AS favorite_id FROM favorite) AS c_table)  ON (extension._id = favorite_extension_id))  AS b_table WHERE (a_table._id = b_table.contact_id AND b_table.type != 0)) AS e_table WHERE (e_table._id = d_table.extension_id))";
			qb.setTables(sql);
			projection = contactJoinWithMainColumns;
			// Filters on the extension _id, so extensionjoin/7 returns rows only if extension 7
			// has a non-zero type and at least one address.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			orderBy = "_id";
			break;
		case 104:
			// The inner join pairs each extension with its addresses, exposed as main_sipuri and
			// main_bptl3addr, and adds the contact's description as main_description. That result
			// is matched to favorite by extension id and joined to xip_address again for sipuri
			// and bptl3addr. Here _id and displayorder come from the favorite row, not from the
			// extension.
			sql = "(SELECT DISTINCT   e_table._id AS _id, e_table.displayorder AS displayorder, e_table.extension_id AS extension_id, d_table.main_description AS main_description, d_table.main_sipuri AS main_sipuri, d_table.main_bptl3addr AS main_bptl3addr, d_table.description AS description, d_table.contact_id AS contact_id, d_table.type AS type, d_table.contact_type AS contact_type, d_table.call_code AS call_code, d_table.isowner AS isowner, c_table.sipuri AS sipuri, c_table.bptl3addr AS bptl3addr FROM xip_address AS c_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, a_table.description AS main_description, b_table.sipuri AS main_sipuri, b_table.bptl3addr AS main_bptl3addr, b_table.isowner AS isowner FROM contact AS a_table, (extension INNER JOIN xip_address ON (extension._id = xip_address.extension_id)) AS b_table WHERE (a_table._id = b_table.contact_id)) AS d_table,favorite AS e_table WHERE (d_table._id = c_table.extension_id AND d_table._id = e_table.extension_id))";
			qb.setTables(sql);
			projection = favoriteJoinColumns;
			// Ascending order puts the first favorite added, which insert gives displayorder 1, at
			// the top.
			orderBy = "displayorder";
	        break;
		case 106:
			// Joins every extension of any type to its contact and then to each of its addresses.
			// No favorite table is involved, and no filter is appended.
			sql = "(SELECT DISTINCT d_table._id AS _id, d_table._id AS extension_id, d_table.description AS description, d_table.contact_id AS contact_id, d_table.type AS type, d_table.contact_type AS contact_type, d_table.call_code AS call_code, d_table.isowner AS isowner, d_table.main_description AS main_description, c_table.sipuri AS sipuri, c_table.bptl3addr AS bptl3addr FROM xip_address AS c_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, b_table.isowner AS isowner, a_table.description AS main_description FROM contact AS a_table, extension AS b_table WHERE (a_table._id = b_table.contact_id)) AS d_table WHERE (d_table._id = c_table.extension_id))";
			qb.setTables(sql);
			projection = allItemsJoinWithFavoriteColumns;
			orderBy = "_id";
			break;
		case 107:
			// Unlike code 106, the inner filter keeps only non-zero-type extensions, and the
			// appended clause picks a single extension id.
			sql = "(SELECT DISTINCT d_table._id AS _id, d_table._id AS extension_id, d_table.description AS description, d_table.contact_id AS contact_id, d_table.type AS type, d_table.contact_type AS contact_type, d_table.call_code AS call_code, d_table.isowner AS isowner, d_table.main_description AS main_description, c_table.sipuri AS sipuri, c_table.bptl3addr AS bptl3addr FROM xip_address AS c_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, b_table.isowner AS isowner, a_table.description AS main_description FROM contact AS a_table, extension AS b_table WHERE (a_table._id = b_table.contact_id AND b_table.type != 0)) AS d_table WHERE (d_table._id = c_table.extension_id))";
			qb.setTables(sql);
			projection = allItemsJoinColumns;
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			orderBy = "_id";
			break;
		case 108:
			// Uses the same extension–address–contact subquery as favoritejoin but matches it to
			// history by extension_id. A history row whose extension no longer exists is therefore
			// left out here, even though the history table still holds it. _id is the history
			// row's id.
			sql = "(SELECT DISTINCT   e_table._id AS _id, e_table.datetime AS datetime, e_table.inout AS inout, e_table.result AS result, e_table.extension_id AS extension_id, d_table.main_sipuri AS main_sipuri, d_table.main_bptl3addr AS main_bptl3addr, d_table.main_description AS main_description, d_table.description AS description, d_table.contact_id AS contact_id, d_table.type AS type, d_table.contact_type AS contact_type, d_table.call_code AS call_code, d_table.isowner AS isowner, c_table.sipuri AS sipuri, c_table.bptl3addr AS bptl3addr FROM xip_address AS c_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, a_table.description AS main_description, b_table.sipuri AS main_sipuri, b_table.bptl3addr AS main_bptl3addr, b_table.isowner AS isowner FROM contact AS a_table, (extension INNER JOIN xip_address ON (extension._id = xip_address.extension_id)) AS b_table WHERE (a_table._id = b_table.contact_id)) AS d_table,history AS e_table WHERE (d_table._id = c_table.extension_id AND d_table._id = e_table.extension_id))";
			qb.setTables(sql);
			projection = historyJoinColumns;
			orderBy = "datetime DESC";
			break;
		case 109:
			sql = "(SELECT DISTINCT   e_table._id AS _id, e_table.datetime AS datetime, e_table.inout AS inout, e_table.result AS result, e_table.extension_id AS extension_id, d_table.main_sipuri AS main_sipuri, d_table.main_bptl3addr AS main_bptl3addr, d_table.main_description AS main_description, d_table.description AS description, d_table.contact_id AS contact_id, d_table.type AS type, d_table.contact_type AS contact_type, d_table.call_code AS call_code, d_table.isowner AS isowner, c_table.sipuri AS sipuri, c_table.bptl3addr AS bptl3addr FROM xip_address AS c_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, a_table.description AS main_description, b_table.sipuri AS main_sipuri, b_table.bptl3addr AS main_bptl3addr, b_table.isowner AS isowner FROM contact AS a_table, (extension INNER JOIN xip_address ON (extension._id = xip_address.extension_id)) AS b_table WHERE (a_table._id = b_table.contact_id)) AS d_table,history AS e_table WHERE (d_table._id = c_table.extension_id AND d_table._id = e_table.extension_id))";
			qb.setTables(sql);
			projection = historyJoinColumns;
			// The id is a history row id, so historyjoin/40 returns the history entry whose _id is
			// 40.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			orderBy = "datetime DESC";
			break;
		case 110:
			// Matches stored favorites to contact addresses by equal sipuri and bptl3addr text,
			// not by id. A stored entry with no address that has both values is left out, and one
			// that matches several addresses yields one row per address.
			sql = "(SELECT DISTINCT   e_table._id AS _id, e_table.displayorder AS displayorder, e_table.description AS description, e_table.sipuri AS sipuri, e_table.bptl3addr AS bptl3addr, e_table.type AS type, e_table.domainserver AS domainserver, c_table.extension_id AS extension_id, d_table.isowner AS isowner FROM xip_address AS c_table, (SELECT DISTINCT b_table._id AS _id, b_table.description AS description, b_table.contact_id AS contact_id, a_table.type AS contact_type, b_table.type AS type, b_table.call_code AS call_code, a_table.description AS description, b_table.sipuri AS sipuri, b_table.bptl3addr AS bptl3addr, b_table.isowner AS isowner FROM contact AS a_table, (extension INNER JOIN xip_address ON (extension._id = xip_address.extension_id)) AS b_table WHERE (a_table._id = b_table.contact_id)) AS d_table,favoritestorage AS e_table WHERE (d_table._id = c_table.extension_id AND c_table.sipuri = e_table.sipuri AND c_table.bptl3addr = e_table.bptl3addr))";
			qb.setTables(sql);
			projection = favoriteStorageJoinColumns;
			orderBy = "displayorder";
			break;
		default:
			throw new IllegalArgumentException("Illegio Argumentazio #2 " + uri);
		}
		
		// TextUtils.isEmpty is true for null as well as an empty string, so either one selects the
		// per-code default.
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = orderBy;
		}
		
		// The first call here may create or upgrade the database file.
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = null;
		try
		{
			// No GROUP BY or HAVING is used. The projection is either the caller's, rewritten
			// through a map, or the fixed array chosen above.
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the requested URI and its descendants, so insert's notification on
		// contact/5 reaches a cursor opened on contact. Cursors on join paths such as contactjoin
		// watch different URIs and are not reached by writes to the plain tables.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		catch (SQLiteException e)
		{
			Log.e("ERROR", "Query failed on " + uri, e);
			// Callers get null whenever the SQL fails to compile or run.
			c = null;
		}
		
		return c;
	}
	
	/**
	 * Directory codes return a vnd.android.cursor.dir type and item codes a
	 * vnd.android.cursor.item type. Codes 1 to 8 share the contact subtype, while history,
	 * favoritestorage and each join have a subtype of their own.
	 */
	@Override
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)){
		case 1:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.contact.item";
		case 2:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.contact.item";
		case 3:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.contact.item";
		case 4:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.contact.item";
		case 5:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.contact.item";
		case 6:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.contact.item";
		case 7:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.contact.item";
		case 8:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.contact.item";
		case 9:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.history.item";
		case 10:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.history.item";
		case 11:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.favoritestorage.item";
		case 12:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.favoritestorage.item";
		case 100:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.contactjoin.item";
		case 101:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.contactjoin.item";
		case 102:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.extensionjoin.item";
		case 103:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.extensionjoin.item";
		case 104:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.favoritejoin.item";
		case 105:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.favoritejoin.item";
		case 106:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.allitemsjoin.item";
		case 107:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.allitemsjoin.item";
		case 108:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.historyjoin.item";
		case 109:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.historyjoin.item";
		case 110:
			return "vnd.android.cursor.dir/vnd.bpt.xipmobile.favoritestoragejoin.item";
		case 111:
			return "vnd.android.cursor.item/vnd.bpt.xipmobile.favoritestoragejoin.item";
	        default:
	            throw new IllegalArgumentException ("Illegio Argumentazio #1 " + uri);
		}
	}
	
	/**
	 * Chooses the target table from the code. Item codes insert into the same table as their
	 * directory code and ignore the id in the path. contactjoin URIs return null without writing,
	 * and the other join codes fall to default and throw. On success the new row id is appended to
	 * the URI, and that URI is notified and returned.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = uriMatcher.match(uri);
		String tableName = new String();
		String nullColumnHack = new String();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// -1 is also the value SQLiteDatabase.insert returns when the row is rejected.
		long rowId = -1;
		Cursor c;
		
		// contactjoin URIs are read-only for insert. Nothing is written, and null is returned.
		if (uriType == 100 || uriType == 101) {
			return null;
		}
		
		switch(uriType) {
		case 11:
		case 12:
		 	tableName = "favoritestorage";
		 	break;
		case 1:
		case 2:
			tableName = "contact";
			// Naming _contact_id as the null-column hack lets an empty ContentValues still insert
			// a row, with that column set to NULL.
			nullColumnHack = "_contact_id";
			break;
		case 3:
			tableName = "extension";
			nullColumnHack = "_extension_id";
			break;
		case 4:
			tableName = "extension";
			nullColumnHack = "_extension_id";
			break;
		case 5:
		case 6:
			tableName = "xip_address";
			break;
		case 7:
			// Reads the current highest displayorder so that the new favorite lands after it. With
			// existing orders 1, 2 and 3, the new row gets 4.
			String[] columns = { "(max(displayorder)) as last" };
			c = db.query("favorite", columns, null, null, null, null, null, null);
			c.moveToFirst();
			
			int lastPos = 0;
			if(c.getCount() > 0){
				c.moveToFirst();
				int lastIndex = c.getColumnIndex("last");
				lastPos = c.getInt(lastIndex);
			}
			c.close();
			lastPos++;
			// This overwrites any displayorder the caller supplied.
			values.put("displayorder", lastPos);
			tableName = "favorite";
			break;
		case 8:
			// Same computation as code 7. The id in the path is not used.
			String[] columnsEx = { "(max(displayorder)) as last" };
			c = db.query("favorite", columnsEx, null, null, null, null, null, null);
			int lastPosEx = 0;
			if(c.getCount() > 0){
				c.moveToFirst();
				int lastIndexEx = c.getColumnIndex("last");
				lastPosEx = c.getInt(lastIndexEx);
			}
			c.close();
			lastPosEx++;
			values.put("displayorder", lastPosEx);
			tableName = "favorite";
			break;
		case 9:
		case 10:
			tableName = "history";
			break;
		default:
			throw new IllegalArgumentException("Illegio Argumentazio #5 " + uri);
		}
		
		rowId = db.insert(tableName, nullColumnHack, values);
		// A positive row id means the insert succeeded.
		if(rowId > 0)
		{
			Uri insertUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(insertUri, null);
			return insertUri;
		}
		else if((rowId == -1) && ((uriType == 7) || (uriType == 8)))
		{
			// already in the favorite table
			return null;
		}
		else
		{
			// Any other failed insert, such as a row rejected in contact, extension, xip_address,
			// history or favoritestorage, surfaces as an IllegalArgumentException rather than a
			// null URI.
			throw new IllegalArgumentException("Illegio Argumentazio #6 " + uri);
		}
	}
	
	/**
	 * Codes 1, 7, 9 and 11 delete by the caller's selection alone, and a null selection removes
	 * every row of that table. Codes 10 and 12 delete the row named by the path id, ANDed with any
	 * selection. Deleting contacts cascades to their extensions, addresses and favorites through
	 * the foreign keys enabled in onOpen, while history rows stay.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int uriType = uriMatcher.match(uri);
		int count = 0;
		String segment;

		// contactjoin URIs return 0 without deleting or notifying.
		if (uriType == 100 || uriType == 101) {
			return count;
		}

		switch (uriType) {
		case 11:
			count = db.delete("favoritestorage", selection, selectionArgs);
			break;
		case 12:
			segment = uri.getPathSegments().get(1);
			// favoritestorage/3 with selection "type='x'" becomes _id=3 AND (type='x'). The
			// parentheses stop an OR in the selection from escaping the id filter.
			count = db.delete("favoritestorage", "_id=" + segment
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case 9:
			count = db.delete("history", selection, selectionArgs);
			break;
		case 10:
			segment = uri.getPathSegments().get(1);
			count = db.delete("history", "_id=" + segment
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case 7:
			count = db.delete("favorite", selection, selectionArgs);
			break;
		case 8:
			break;
		case 5:
			break;
		case 6:
			break;
		case 3:
			break;
		case 4:
			break;
		case 1:
			// With foreign keys on, this also removes the matching extension, xip_address and
			// favorite rows.
			count = db.delete("contact", selection, selectionArgs);
			break;
		case 2:
			break;
		default:
			throw new IllegalArgumentException("Illegio Argumentazio #8 " + uri);
		}

		// Sent for every code that reaches here, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Directory codes update rows that match the caller's selection. Item codes 2, 4, 6 and 8
	 * restrict the update to the path id, ANDed with any selection, while codes 11 and 12 both use
	 * the caller's selection alone. Join codes other than 100 and 101 reach default and throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int uriType = uriMatcher.match(uri);
		int count;
		String segment;
		// contactjoin URIs return 0 without touching the database or notifying.
		if (uriType == 100 || uriType == 101) {
			return 0;
		}
		switch(uriType)
		{
		case 12:
		case 11:
			count = db.update("favoritestorage", values, selection,selectionArgs);
			break;
		case 7:
			// displayorder is UNIQUE ON CONFLICT REPLACE, so moving a favorite to an order another
			// row holds deletes that other row.
			count = db.update("favorite", values, selection, selectionArgs);
			break;
		case 8:
			segment = uri.getPathSegments().get(1);
			count = db.update("favorite", values, 
					"_id=" + segment
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
					selectionArgs);
			break;
		case 5:
			// While foreign keys are on, a new extension_id must name an existing extension, or
			// the update fails.
			count = db.update("xip_address", values, selection, selectionArgs);
			break;
		case 6:
			segment = uri.getPathSegments().get(1);
			count = db.update("xip_address", values, 
					"_id=" + segment
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
					selectionArgs);
			break;
		case 3:
			count = db.update("extension", values, selection, selectionArgs);
			break;
		case 4:
			segment = uri.getPathSegments().get(1);
			count = db.update("extension", values, 
					"_id=" + segment
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
					selectionArgs);
			break;
		case 1:
			// The foreign keys declare only ON DELETE actions, so with foreign keys on, changing a
			// contact's _id while extensions still refer to it is rejected.
			count = db.update("contact", values, selection, selectionArgs);
			break;
		case 2:
			segment = uri.getPathSegments().get(1);
			count = db.update("contact", values, 
					"_id=" + segment
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Illegio Argumentazio #7 " + uri);
		}
		// Only the exact URI that was updated is notified, along with cursors watching its
		// ancestors.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
