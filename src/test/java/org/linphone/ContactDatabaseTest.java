package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.linphone.videoentry.VE_ActivityDashboardTest.entry;
import static org.linphone.videoentry.VE_ActivityDashboardTest.pushedMissedCall;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppProvider.CallHistoryContract;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.xipmobile.ui.ContactItem;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The local store as the program uses it: ContactDatabase over XM_ContentProvider (registered by the manifest). */
@RunWith(RobolectricTestRunner.class)
public class ContactDatabaseTest {
    private static final String OWN = "001000000001";
    private static final String DOMAIN = "intercom.local";

    private Application app;
    private SharedPreferences prefs;
    private ContentResolver resolver;
    private ContactDatabase db;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString(app.getString(R.string.pref_username_key), OWN)
                .putString(app.getString(R.string.pref_domain_key), DOMAIN).commit();
        resolver = app.getContentResolver();
        db = new ContactDatabase(app);
    }

    private static ContactItem single(List<ContactItem> items) {
        assertEquals(1, items.size());
        return items.get(0);
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private int intOf(Uri uri, String selection, String column) {
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndex(column));
        }
    }

    private Set<String> broadcasts() {
        Set<String> actions = new HashSet<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void storesTwoContactsFindsThemAndLogsCallsWithTheCallerResolved() {
        long anna = db.insertContact(entry("Anna", "001000000101", "0A0B0C01", "101"));
        db.updateContact(entry("Anna kitchen", "001000000102", "0A0B0C02", "102"), anna);
        long gate = db.insertContact(entry("Gate", "000000000201", "0A0B0D01", "201"));
        db.updateContact(entry("Gate side", "000000000202", "0A0B0D02", "202"), gate);

        ContactItem a = single(ContactDatabase.queryContactsBySipUri(app, "001000000101"));
        assertEquals("Anna", a.getDisplayedName());
        assertEquals(anna, a.getContactId());
        assertEquals("101", a.getCallCode().toString());
        ContactItem g = single(ContactDatabase.queryContactsBySipUri(app, "000000000201"));
        assertEquals("Gate", g.getDisplayedName());
        assertEquals(gate, g.getContactId());
        ContactItem side = single(ContactDatabase.queryContactsBySipUri(app, "000000000202"));
        assertEquals("Gate side", side.getDisplayedName());
        assertEquals("Gate", side.getMainDescription());
        assertEquals(a.getExtensionId(), single(ContactDatabase.queryContactsByKeys(app, "", "", "101")).getExtensionId());
        assertEquals(g.getExtensionId(), single(ContactDatabase.queryContactsByKeys(app, "", "", "201")).getExtensionId());

        // two calls as the engine leaves them: one answered from Anna, one missed from an unknown address
        Core core = Factory.instance().createCore(null, null, app);
        core.start();
        Call known = core.receiveCall("sip:001000000101@" + DOMAIN);
        known.accept();
        known.terminate();
        db.insertCallLog(new CallRecord(known.getRemoteAddress()), known.getCallLog());
        Call unknown = core.receiveCall("\"Visitor\" <sip:009000000999@" + DOMAIN + ">");
        unknown.remoteTerminate();
        db.insertCallLog(new CallRecord(unknown.getRemoteAddress()), unknown.getCallLog());

        try (Cursor c = resolver.query(CallHistoryContract.CONTENT_URI, null, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Anna", c.getString(c.getColumnIndex("description")));
            assertEquals(anna, c.getLong(c.getColumnIndex("contact_id")));
            assertEquals(a.getExtensionId(), c.getInt(c.getColumnIndex("extension_id")));
            assertEquals("0a0b0c01", c.getString(c.getColumnIndex("bptl3addr")));
            assertEquals("101", c.getString(c.getColumnIndex("call_code")));
            assertEquals(0, c.getInt(c.getColumnIndex("type")));
            assertEquals(0, c.getInt(c.getColumnIndex("inout")));
            assertEquals(Call.Status.Success.toInt(), c.getInt(c.getColumnIndex("result")));
            c.moveToNext();
            assertEquals("Visitor", c.getString(c.getColumnIndex("description")));
            assertEquals("009000000999", c.getString(c.getColumnIndex("sipuri")));
            assertEquals(0, c.getInt(c.getColumnIndex("contact_id")));
            assertEquals(0, c.getInt(c.getColumnIndex("extension_id")));
            assertEquals(10, c.getInt(c.getColumnIndex("type")));
            assertEquals(Call.Status.Missed.toInt(), c.getInt(c.getColumnIndex("result")));
        }
        // the In and Missed tabs' selections split them
        assertEquals(1, count(CallHistoryContract.CONTENT_URI, "(inout=" + CallHistoryContract.INOUT_INCOMING
                + " AND result=" + CallHistoryContract.CALLHISTORY_ANSWERED + ")"));
        assertEquals(1, count(CallHistoryContract.CONTENT_URI, "inout=" + CallHistoryContract.INOUT_INCOMING
                + " AND result>=" + CallHistoryContract.CALLHISTORY_MISSED));
        assertTrue(broadcasts().contains("it/bpt/xipmobile/SYNC_HISTORY_LIST"));
    }

    @Test
    public void savedContactsGetTheirTypesAndTheOwnAccountIsMarked() {
        long other = db.insertContact(entry("Anna", "001000000101", "0A0B0C01", "101"));
        HashMap<String, String> camera = entry("Yard", "000000000301", "0A0B0E01", "");
        camera.put("type", "c");
        long yard = db.insertContact(camera);
        long own = db.insertContact(entry("Me", OWN, "0A0B0CFF", "100"));
        db.updateContact(entry("Me porter", "003001000001", "0A0B0CF1", "900"), own);
        db.updateContact(entry("Me concierge", "002000000001", "0A0B0CF2", "901"), own);

        assertEquals("0a0b0cff", prefs.getString(app.getString(R.string.pref_user_bptl3addr), null));
        assertEquals("100", prefs.getString(app.getString(R.string.pref_user_call_code), null));
        assertEquals(0, intOf(AppProvider.CONTACTS_VIEW_URI, "contact_id = " + other, "isowner"));
        assertEquals(1, intOf(AppProvider.CONTACTS_VIEW_URI, "sipuri = '" + OWN + "'", "isowner"));
        assertEquals(0, intOf(AppProvider.CONTACTS_VIEW_URI, "sipuri = '003001000001'", "isowner"));
        // contact types: 0 for "001", 2 for a camera "000" entry, own +100
        assertEquals(0, intOf(AppProvider.CONTACTS_VIEW_URI, "contact_id = " + other, "contact_type"));
        assertEquals(2, intOf(AppProvider.CONTACTS_VIEW_URI, "contact_id = " + yard, "contact_type"));
        assertEquals(100, intOf(AppProvider.CONTACTS_VIEW_URI, "contact_id = " + own, "contact_type"));
        // added extensions: "003001" (4) is stored as 0, "002" (3) as 2
        assertEquals(0, intOf(AppProvider.CONTACTS_VIEW_URI, "sipuri = '003001000001'", "type"));
        assertEquals(2, intOf(AppProvider.CONTACTS_VIEW_URI, "sipuri = '002000000001'", "type"));
        // the extension points at its address row
        assertNotEquals(0, intOf(AppProvider.SipContactsTable.CONTENT_URI, "contact_id = " + other, "xipaddress_id"));
        assertEquals(single(ContactDatabase.queryContactsBySipUri(app, OWN)).getContactId(),
                single(ContactDatabase.queryOwnContacts(app)).getContactId());
    }

    @Test
    public void lookupsMatchAddressAndSipUriTogetherAndCallCodeAlone() {
        db.insertContact(entry("Anna", "001000000101", "0A0B0C01", "101"));
        db.insertContact(entry("Bob", "001000000102", "0A0B0C01", ""));
        db.insertContact(entry("Server", "server01", "0A0B0C09", "109"));

        assertEquals(2, ContactDatabase.queryContactsByAddress(app, "0A0B0C01").size());
        assertEquals("Bob", single(ContactDatabase.queryContactsByKeys(app, "001000000102", "0A0B0C01", "101")).getDisplayedName());
        // the call code is used only when neither the address nor the SIP URI is given
        assertEquals("Anna", single(ContactDatabase.queryContactsByKeys(app, "", "", "101")).getDisplayedName());
        // a server account is not matched by its SIP URI
        assertEquals("Server", single(ContactDatabase.queryContactsByKeys(app, "server02", "0a0b0c09", "")).getDisplayedName());
        assertTrue(ContactDatabase.queryContactsByKeys(app, "001000000999", "", "").isEmpty());
        assertNull(ContactDatabase.queryContactsByKeys(app, "", "", ""));
        // an empty call code is replaced by the SIP URI
        assertEquals("001000000102", single(ContactDatabase.queryContactsBySipUri(app, "001000000102")).getCallCode().toString());
    }

    @Test
    public void insertHistoryResolvesTheCallerAndKeepsTheNewestRows() {
        long anna = db.insertContact(entry("Anna", "001000000101", "0A0B0C01", "101"));
        long anna2 = db.insertContact(entry("Anna second", "001000000101", "0A0B0C01", "101"));

        // a missed call logged from a push: caller known by address and SIP URI, two contacts share them
        db.insertHistory(pushedMissedCall("001000000101", "0A0B0C01", "Anna second"));
        assertEquals(anna2, intOf(CallHistoryContract.CONTENT_URI, "result = 5", "contact_id"));
        assertNotEquals(anna, anna2);

        // an outgoing call to an unknown call code
        ContentValues out = new ContentValues();
        out.put("sipuri", "");
        out.put("bptl3addr", "");
        out.put("call_code", "555");
        out.put("description", "");
        out.put("inout", CallHistoryContract.INOUT_OUTGOING);
        out.put("result", 0);
        for (int i = 0; i < CallHistoryContract.MAX_HISTORY_ROWS + 3; i++) {
            out.put("datetime", 1000L + i);
            db.insertHistory(new ContentValues(out));
        }
        assertEquals(CallHistoryContract.MAX_HISTORY_ROWS, count(CallHistoryContract.CONTENT_URI, "inout = 1 AND result = 0"));
        assertEquals(0, count(CallHistoryContract.CONTENT_URI, "datetime < 1003"));
        assertEquals(1, count(CallHistoryContract.CONTENT_URI, "result = 5"));
        try (Cursor c = resolver.query(CallHistoryContract.CONTENT_URI, null, "inout = 1", null, null)) {
            c.moveToFirst();
            assertEquals(app.getString(R.string.xm_unknown_callee), c.getString(c.getColumnIndex("description")));
            assertEquals(10, c.getInt(c.getColumnIndex("type")));
        }
    }

    /** Favourite rows as the screens write them: favorite {extension_id} and favoritestorage. */
    private long addFavorite(ContactItem item, String domain) {
        ContentValues fav = new ContentValues();
        fav.put("extension_id", item.getExtensionId());
        long id = Long.parseLong(resolver.insert(AppProvider.ExtensionContract.CONTENT_URI, fav).getLastPathSegment());
        ContentValues stored = new ContentValues();
        stored.put("bptl3addr", item.getSearchName());
        stored.put("sipuri", item.getSipUri());
        stored.put("type", item.getType());
        stored.put("description", item.getDisplayedName());
        stored.put("displayorder", id);
        stored.put("domainserver", domain);
        resolver.insert(AppProvider.FavoriteContactUris.CONTENT_URI, stored);
        return id;
    }

    @Test
    public void favouritesAreAddedSteppedThroughRemovedAndRestoredAfterAResync() {
        HashMap<String, String> camera = entry("Yard", "000000000301", "0A0B0E01", "301");
        camera.put("type", "c");
        db.insertContact(entry("Gate", "000000000201", "0A0B0D01", "201"));
        db.insertContact(camera);
        db.insertContact(entry("Anna", "001000000101", "0A0B0C01", "101"));
        db.insertContact(entry("Me", OWN, "0A0B0CFF", "100"));
        ContactItem gate = single(ContactDatabase.queryContactsBySipUri(app, "000000000201"));
        ContactItem yard = single(ContactDatabase.queryContactsBySipUri(app, "000000000301"));
        ContactItem anna = single(ContactDatabase.queryContactsBySipUri(app, "001000000101"));
        ContactItem me = single(ContactDatabase.queryContactsBySipUri(app, OWN));
        addFavorite(gate, DOMAIN);
        addFavorite(anna, DOMAIN + ":5060");
        addFavorite(yard, DOMAIN);
        addFavorite(me, DOMAIN);
        assertEquals(4, count(AppProvider.FAVORITES_VIEW_URI, null));

        // the video call steps through the favourite panels and cameras only, wrapping around
        ContactDatabase presenter = new ContactDatabase(app);
        assertEquals(1, presenter.findPositionByExtension(yard.getExtensionId()));
        assertEquals("Gate", presenter.nextDisplayedName());
        assertEquals("Gate", presenter.nextContact().getDisplayedName());
        assertEquals("Yard", presenter.nextContact().getDisplayedName());
        assertEquals("Gate", presenter.previousContact().getDisplayedName());
        assertEquals("Yard", presenter.previousDisplayedName());
        presenter.closeCursor();

        // removal as the screens do it
        assertEquals(1, resolver.delete(AppProvider.ExtensionContract.CONTENT_URI, "extension_id = ?",
                new String[] {String.valueOf(yard.getExtensionId())}));
        resolver.delete(AppProvider.FavoriteContactUris.CONTENT_URI, "sipuri = ? AND bptl3addr = ? AND domainserver = ?",
                new String[] {yard.getSipUri(), yard.getSearchName(), DOMAIN});
        assertEquals(0, count(AppProvider.FAVORITES_VIEW_URI, "extension_id = " + yard.getExtensionId()));

        // a resync wipes the contacts and favourites; the stored favourites of this domain come back, not the owner's
        db.deleteAllContacts();
        assertEquals(0, count(AppProvider.FAVORITES_VIEW_URI, null));
        assertFalse(db.importDomainContacts());
        db.insertContact(entry("Gate", "000000000201", "0A0B0D01", "201"));
        db.insertContact(camera);
        db.insertContact(entry("Anna", "001000000101", "0A0B0C01", "101"));
        db.insertContact(entry("Me", OWN, "0A0B0CFF", "100"));
        assertTrue(db.importDomainContacts());
        List<String> names = new ArrayList<>();
        try (Cursor c = resolver.query(AppProvider.FAVORITES_VIEW_URI, null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("description")));
        }
        assertEquals(List.of("Gate", "Anna"), names);
    }

    @Test
    public void theAddressAndFavouriteTablesAnswerQueries() {
        db.insertContact(entry("Gate", "000000000201", "0A0B0D01", "201"));
        ContactItem gate = single(ContactDatabase.queryContactsBySipUri(app, "000000000201"));
        long favorite = addFavorite(gate, DOMAIN);

        assertEquals(gate.getExtensionId(), intOf(AppProvider.DomainsTable.CONTENT_URI, null, "extension_id"));
        assertEquals(gate.getExtensionId(), intOf(ContentUris.withAppendedId(AppProvider.ExtensionContract.CONTENT_URI, favorite), null, "extension_id"));
    }

    @Test
    public void steppingThroughNoFavouritesGivesNoContact() {
        ContactDatabase presenter = new ContactDatabase(app);
        assertNull(presenter.nextContact());
        assertNull(presenter.previousContact());
        presenter.closeCursor();
    }

    @Test
    public void resetOwnerMovesTheOwnerMarkToTheConfiguredAccount() {
        long anna = db.insertContact(entry("Anna", OWN, "0A0B0C01", "101"));
        long bob = db.insertContact(entry("Bob", "001000000102", "0A0B0C02", "102"));
        db.updateContact(entry("Bob porter", "003001000002", "0A0B0C12", "112"), bob);
        addFavorite(single(ContactDatabase.queryContactsBySipUri(app, "001000000102")), DOMAIN);
        prefs.edit().putString(app.getString(R.string.pref_username_key), "001000000102").commit();

        new ContactDatabase(app).resetOwner();

        assertEquals(0, intOf(AppProvider.CONTACTS_VIEW_URI, "contact_id = " + anna, "isowner"));
        assertEquals(2, count(AppProvider.CONTACTS_VIEW_URI, "contact_id = " + bob + " AND isowner = 1"));
        assertEquals(0, count(AppProvider.FAVORITES_VIEW_URI, null));
    }

    @Test
    public void sipCodesGiveContactTypesAndIcons() {
        String[][] codes = {
            {"004012000001", "0"}, {"007001000001", "0"}, {"000000000001", "1"}, {"001000000001", "0"},
            {"002000000001", "3"}, {"003001000001", "4"}, {"003002000001", "5"}, {"004000000001", "0"},
            {"005000000001", "7"}, {"006000000001", "6"}, {"006001000001", "0"}, {"007000000001", "0"},
            {"server01", "8"}, {"008000000001", "1"}, {"asterisk", "9"}, {"999", "10"}, {"", "-1"}};
        for (String[] code : codes) {
            assertEquals(code[0], Integer.parseInt(code[1]), ContactDatabase.typeFromSipCode(code[0]));
        }
        assertEquals(-1, ContactDatabase.typeFromSipCode(null));
        assertEquals(104, ContactDatabase.typeForAccount("003001000001", "003001000001"));
        assertEquals(4, ContactDatabase.typeForAccount("003001000001", OWN));
        assertEquals(-1, ContactDatabase.typeForAccount("", ""));

        int[][] mapped = {{4, 0}, {5, 0}, {3, 2}, {0, 1}, {1, -1}, {104, -1}};
        for (int[] m : mapped) assertEquals(m[1], ContactDatabase.mapContactType(m[0]));

        assertEquals(R.drawable.ve_ic_targa, ContactDatabase.iconForType(1));
        assertEquals(R.drawable.ve_ic_camera, ContactDatabase.iconForType(2));
        assertEquals(R.drawable.ve_ic_vc, ContactDatabase.iconForType(0));
        assertEquals(R.drawable.ve_ic_star, ContactDatabase.iconForType(104));
        assertEquals(R.drawable.ve_ic_user, ContactDatabase.iconForType(100));
        assertEquals(R.drawable.xm_ic_tab_contacts, ContactDatabase.iconForType(10));
        assertEquals(R.drawable.xm_ic_tab_contacts, ContactDatabase.iconForType(-1));
    }
}
