/*
 * Drives the contacts, favourites, entry and history screens inside LinphoneActivity's tabs on
 * Robolectric. The contacts come from setUp, which writes them through ContactDatabase for the
 * account 001000000001 at intercom.local. Helpers open a tab through the dashboard, find a list
 * row by its description column, open a contact's card, check the single call the engine started,
 * run the command service the app started and count provider rows. Each test seeds only what it
 * needs, acts through clicks, then checks the engine's calls, sent messages, toasts and stored
 * rows. After each test every screen is closed and the engine's interactor is shut down.
 */
package org.linphone.videoentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.linphone.videoentry.VE_ActivityDashboardTest.entry;
import static org.linphone.videoentry.VE_ActivityDashboardTest.innermost;
import static org.linphone.videoentry.VE_ActivityDashboardTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppProvider;
import org.linphone.AppScreens;
import org.linphone.ContactDatabase;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.VideoEntryApp;
import org.linphone.XM_SendCommandService;
import org.linphone.XM_VideoCallActivity;
import org.linphone.core.Call;
import org.linphone.core.ChatMessage;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The contact, favourite and history screens as a new user meets them, on contacts stored through
 * ContactDatabase: their calls, the panel's door and aux messages, favourites, clearing the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppScreens.PlatformTabHost.class, AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class,
        AppScreens.PlatformTabActivity.class, AppScreens.NoSdkSandbox.class})
public class ListScreensTest {
    /** Filters run on their own thread, as on a device (Robolectric's own Filter runs them on the caller's). */
    @Implements(Filter.class)
    public static class PlatformFilter {
    }

    private Application app;
    private ContactDatabase db;
    // The tabbed main screen. It is set by openMainScreen, and tab, card and the dashboard steps
    // need it set first.
    private LinphoneActivity main;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_username_key), "001000000001")
                .putString(app.getString(R.string.pref_domain_key), "intercom.local").commit();
        db = new ContactDatabase(app);
        // Me's address, lower-cased, appears as the from address of every panel command sent
        // below.
        db.insertContact(entry("Me", "001000000001", "0A0B0C00", "100"));
        long annaId = db.insertContact(entry("Anna", "001000000101", "0A0B0C01", "101"));
        // updateContact on Anna's id adds a second extension, Anna office with call code 102,
        // which is listed on her card.
        db.updateContact(entry("Anna office", "001000000102", "0A0B0C02", "102"), annaId);
        // Gate is the panel that the door and aux commands go to, and it is called at 201.
        db.insertContact(entry("Gate", "000000000201", "0A0B0D01", "201"));
    }

    @After
    public void stopEngine() {
        // Runs after every test, even a failed one, so no screens from one test stay open into the
        // next.
        AppScreens.closeAll();
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    private void openMainScreen() {
        main = AppScreens.launch(new Intent(app, LinphoneActivity.class));
    }

    /** The tab a dashboard button shows (the activity on screen inside it). */
    private Activity tab(int button) {
        // The dashboard sits on the home tab, so home is shown before its button is clicked,
        // whichever tab was current.
        main.getTabHost().setCurrentTabByTag("home");
        VE_ActivityDashboard.instance.findViewById(button).performClick();
        AppScreens.idle();
        // Tabs can hold nested activities, so innermost descends to the one actually shown.
        return innermost(main.getCurrentActivity());
    }

    /** The row view the list shows for name. */
    private static View row(Activity screen, int listId, String name) {
        ListView view = screen.findViewById(listId);
        // Rows are matched by the cursor's description column, not by the text on screen. getView
        // with no recycled view builds a fresh row for the test to click. A name that matches no
        // row fails the test.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) view.getAdapter().getItem(i);
            if (name.equals(row.getString(row.getColumnIndex("description")))) {
                return view.getAdapter().getView(i, null, view);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The contact's card, opened by a tap on its row in the contacts tab. */
    private VE_ExtensionListActivity card(String name) {
        ListView contacts = tab(R.id.contactsButton).findViewById(R.id.xmContactList);
        View row = row((Activity) contacts.getContext(), R.id.xmContactList, name);
        // The contact list reacts to item clicks, at the position the row records. The card opens
        // as an activity start, which AppScreens.launch then runs.
        contacts.performItemClick(row, ((VE_CallItem) row).getPosition(), 0);
        return AppScreens.launch(AppScreens.nextStarted());
    }

    /** The engine's one call goes to uri; it ends. */
    private static void assertCalled(String uri) {
        Core core = LinphoneManager.getCore();
        // Exactly one call must exist. Terminating it lets the next assertCalled in the same test
        // find exactly one call again.
        assertEquals(1, core.getCallsNb());
        Call call = core.getCalls()[0];
        // Only the URI is compared, so any display name in the address is ignored.
        assertEquals(uri, call.getRemoteAddress().asStringUriOnly());
        call.terminate();
    }

    /** Runs the command service the app started, as Android would; the message it left with to. */
    private ChatMessage sentMessage(String to) {
        // Robolectric only records a started service. Building it and calling startCommand runs
        // its command here, as the system would.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(XM_SendCommandService.class, started).create().startCommand(0, 1);
        // The message is read back from the engine's chat room for the target URI, which proves
        // the service sent it there.
        ChatMessage message = LinphoneManager.getCore().getChatRoomFromUri(to).getLastMessageInHistory();
        assertEquals("text/xml", message.getContentType());
        return message;
    }

    private int count(Uri table, String selection) {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor rows = app.getContentResolver().query(table, null, selection, null, null)) {
            return rows.getCount();
        }
    }

    /** Favourites kept across a contact resync (favoritestorage rows). */
    private int storedFavourites() {
        return count(AppProvider.FavoriteContactUris.CONTENT_URI, null);
    }

    private int historyRows(String selection) {
        return count(AppProvider.CallHistoryContract.CONTENT_URI, selection);
    }

    /** A finished call with the address a call brings, logged as the call layer logs it. */
    private void logCall(String sipuri, String bptl3addr, int inout, int result) {
        // call_code is empty and no description is given, so any name the history shows for this
        // row comes from the stored contacts.
        ContentValues call = new ContentValues();
        call.put("sipuri", sipuri);
        call.put("bptl3addr", bptl3addr);
        call.put("call_code", "");
        call.put("inout", inout);
        call.put("result", result);
        db.insertHistory(call);
    }

    /** Filters the screen's list on text as its filter field does; its answer is on its way to the main thread. */
    private static ListView filter(Activity screen, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.xmContactFilter)).setText(text);
        ListView list = screen.findViewById(R.id.xmContactList);
        ((Filterable) list.getAdapter()).getFilter().filter(text);
        // The filter answers on its own thread. This waits up to 200 × 10 ms = 2 s for that answer
        // to be posted, which makes the main looper no longer idle, without running the answer.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The answer is still queued, so the caller can act on the list before it is applied.
        return list;
    }

    /** The screen's rows once the main thread has taken the filter's answer (they change), or after 5 s. */
    private static List<String> filteredRows(Activity screen) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s, idling the main looper each round so the posted answer
        // can be applied. If nothing changes, the rows are returned as they stand.
        List<String> before = rows(screen);
        for (int i = 0; i < 500 && rows(screen).equals(before); i++) {
            Thread.sleep(10);
            AppScreens.idle();
        }
        return rows(screen);
    }

    @Test
    public void callsFromEachListReachTheEngineAtTheirCallCodes() {
        ContentValues favorite = new ContentValues();
        // The ExtensionContract row carries the extension id of Gate, looked up by its SIP number
        // 000000000201.
        favorite.put("extension_id", ContactDatabase.queryContactsBySipUri(app, "000000000201").get(0).getExtensionId());
        app.getContentResolver().insert(AppProvider.ExtensionContract.CONTENT_URI, favorite);
        // An incoming call from Anna's SIP number and address gives the history a row named Anna.
        logCall("001000000101", "0a0b0c01", AppProvider.CallHistoryContract.INOUT_INCOMING, 0);
        openMainScreen();

        // Calls go to the call code at the stored domain, not to the SIP number: Anna's card calls
        // 101 and her second extension calls 102.
        VE_ExtensionListActivity card = card("Anna");
        card.findViewById(R.id.vemaincontact).performClick();
        assertCalled("sip:101@intercom.local");
        row(card, R.id.xmExtensionList, "Anna office").performClick();
        assertCalled("sip:102@intercom.local");

        // Gate is listed on the entry tab and is called at its code 201.
        row(tab(R.id.entryButton), R.id.xmContactList, "Gate").performClick();
        assertCalled("sip:201@intercom.local");

        Activity history = tab(R.id.historyButton);
        // The history row is kept so that its info button can be clicked after the row itself.
        View call = row(history, R.id.xmContactList, "Anna");
        call.performClick();
        assertCalled("sip:101@intercom.local");
        // veinfo opens VE_HistoryDetailsListActivity, whose main contact button calls the same
        // code again.
        call.findViewById(R.id.veinfo).performClick();
        Activity details = AppScreens.launch(AppScreens.nextStarted());
        assertEquals(VE_HistoryDetailsListActivity.class, details.getClass());
        details.findViewById(R.id.vemaincontact).performClick();
        assertCalled("sip:101@intercom.local");
    }

    @Test
    public void aCallToACardsCallCodeIsNamedOnTheCallScreenAndInTheHistoryWhoseRowCallsItAgain() {
        openMainScreen();
        card("Gate").findViewById(R.id.vemaincontact).performClick();
        // Advances the main looper 100 ms so the call screen's start is requested before
        // nextStarted reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        XM_VideoCallActivity screen = AppScreens.launch(AppScreens.nextStarted());
        assertEquals("Gate", ((TextView) screen.findViewById(R.id.incoming_caller_name)).getText().toString());

        // When the far side ends the call, the app logs it to the history. Another 100 ms lets
        // that logging run.
        LinphoneManager.getCore().getCurrentCall().remoteTerminate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int gate = ContactDatabase.queryContactsBySipUri(app, "000000000201").get(0).getContactId();
        // Exactly one history row must carry Gate's description, SIP number and contact id
        // together.
        assertEquals(1, historyRows("description = 'Gate' AND sipuri = '000000000201' AND contact_id = " + gate));
        row(tab(R.id.historyButton), R.id.xmContactList, "Gate").performClick();
        assertCalled("sip:201@intercom.local");
    }

    @Test
    public void inBuildingModePanelsInContactsAndHistoryAreNotCalled() {
        // Building mode is turned on before the main screen opens. From then on, tapping Gate in
        // contacts or history only shows the building_mode_no_external toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_building_mode_key), true).commit();
        logCall("000000000201", "0a0b0d01", AppProvider.CallHistoryContract.INOUT_INCOMING, 0);
        openMainScreen();

        ListView contacts = tab(R.id.contactsButton).findViewById(R.id.xmContactList);
        View gate = row((Activity) contacts.getContext(), R.id.xmContactList, "Gate");
        contacts.performItemClick(gate, ((VE_CallItem) gate).getPosition(), 0);
        assertEquals(app.getString(R.string.building_mode_no_external), ShadowToast.getTextOfLatestToast());
        // Unlike the tap in card, no activity is started.
        assertNull(AppScreens.nextStarted());

        // Clearing the toast record lets the next assertion see only the toast from the history
        // tap.
        ShadowToast.reset();
        row(tab(R.id.historyButton), R.id.xmContactList, "Gate").performClick();
        assertEquals(app.getString(R.string.building_mode_no_external), ShadowToast.getTextOfLatestToast());
        assertEquals(0, LinphoneManager.getCore().getCallsNb());
    }

    @Test
    public void panelsOpenDoorAndAuxCommandSendTheirMessagesToThePanel() {
        // can_send_remote_commands is set before the main screen opens, ahead of the card's
        // command buttons being pressed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.can_send_remote_commands), true).commit();
        openMainScreen();
        VE_ExtensionListActivity gate = card("Gate");

        gate.findViewById(R.id.xmancillary_main).performClick();
        // from is Me's address and to is Gate's, both lower-cased from setUp, sent to Gate's SIP
        // number at the domain.
        assertEquals("<opendoor from=\"0a0b0c00\" to=\"0a0b0d01\"/>",
                sentMessage("sip:000000000201@intercom.local").getTextContent());

        gate.findViewById(R.id.xmauxmenu_main).performClick();
        ListView commands = ShadowDialog.getLatestDialog().findViewById(R.id.xm_aux_command_list);
        // The second aux item, position 1, sends code="2".
        commands.performItemClick(null, 1, 1);
        assertEquals("<command from=\"0a0b0c00\" to=\"0a0b0d01\" code=\"2\"/>",
                sentMessage("sip:000000000201@intercom.local").getTextContent());

        // the panel's door, associated on its card, opens from the dashboard
        gate.findViewById(R.id.opendoor_favorite).performClick();
        // Back on home, the dashboard's Opendoor asks for confirmation. The positive button sends,
        // and idle lets the send run before the started service is looked for.
        main.getTabHost().setCurrentTabByTag("home");
        VE_ActivityDashboard.instance.findViewById(R.id.Opendoor).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppScreens.idle();
        assertEquals("<opendoor from=\"0a0b0c00\" to=\"0a0b0d01\"/>",
                sentMessage("sip:000000000201@intercom.local").getTextContent());
    }

    @Test
    public void aContactStarredOnItsCardIsInItsFavouritesTabUntilUnstarred() {
        openMainScreen();
        Activity favourites = tab(R.id.favoriteButton);
        // setUp adds no favourites, so the tab starts empty.
        assertEquals(List.of(), rows(favourites));

        VE_ExtensionListActivity card = card("Anna");
        // The star toggles. The first tap adds Anna to the open favourites tab and stores one
        // favourite, and the second tap removes both, without the tab being reopened.
        card.findViewById(R.id.vestar).performClick();
        AppScreens.idle();
        assertEquals(List.of("Anna"), rows(favourites));
        assertEquals(1, storedFavourites());

        card.findViewById(R.id.vestar).performClick();
        AppScreens.idle();
        assertEquals(List.of(), rows(favourites));
        assertEquals(0, storedFavourites());
    }

    @Test
    public void longPressesAddAFavouriteFromTheContactsRemoveItFromItsTabAndDeleteACall() {
        logCall("001000000101", "0a0b0c01", AppProvider.CallHistoryContract.INOUT_INCOMING, 0);
        openMainScreen();
        Activity favourites = tab(R.id.favoriteButton);
        ListView contacts = tab(R.id.contactsButton).findViewById(R.id.xmContactList);
        View anna = row((Activity) contacts.getContext(), R.id.xmContactList, "Anna");
        // The long-click listener is called directly with the row and its position, as the list
        // would call it, and opens a dialog of actions.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, anna, ((VE_CallItem) anna).getPosition(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.addfavorite).performClick();
        AppScreens.idle();
        assertEquals(List.of("Anna"), rows(favourites));
        assertEquals(1, storedFavourites());

        favourites = tab(R.id.favoriteButton);
        row(favourites, R.id.xmContactList, "Anna").performLongClick();
        // On the favourites tab the same addfavorite action removes the favourite.
        ShadowDialog.getLatestDialog().findViewById(R.id.addfavorite).performClick();
        AppScreens.idle();
        assertEquals(List.of(), rows(favourites));
        assertEquals(0, storedFavourites());

        row(tab(R.id.historyButton), R.id.xmContactList, "Anna").performLongClick();
        // deletecall on the history row removes the only logged call.
        ShadowDialog.getLatestDialog().findViewById(R.id.deletecall).performClick();
        assertEquals(0, historyRows(null));
    }

    @Test
    public void theTrashClearsTheChosenTabOrEveryCall() {
        // Three calls: Anna incoming and outgoing, both with result 0, and Gate incoming with
        // result 2.
        logCall("001000000101", "0a0b0c01", AppProvider.CallHistoryContract.INOUT_INCOMING, 0);
        logCall("001000000101", "0a0b0c01", AppProvider.CallHistoryContract.INOUT_OUTGOING, 0);
        logCall("000000000201", "0a0b0d01", AppProvider.CallHistoryContract.INOUT_INCOMING, 2);
        openMainScreen();
        tab(R.id.historyButton);
        TabActivity history = (TabActivity) main.getCurrentActivity();

        // Only the "in" sub-tab is selected, so confirming the trash clears that tab alone and
        // removes one of the three rows.
        history.getTabHost().setCurrentTabByTag("in");
        AppScreens.idle();
        history.findViewById(R.id.vetrash).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppScreens.idle();
        assertEquals(0, historyRows("inout=0 AND result=0"));
        assertEquals(2, historyRows(null));

        history.findViewById(R.id.vetrash).performClick();
        // In this dialog the negative button does not cancel: it clears every call, whichever tab
        // is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppScreens.idle();
        assertEquals(0, historyRows(null));
    }

    @Test
    @Config(shadows = PlatformFilter.class)
    public void filtersNarrowTheContactsAndTheFavouritesWhileTheListsRedraw() throws InterruptedException {
        // Anna is made a favourite so the favourites list has a row for the Zoe filter to remove.
        ContentValues favorite = new ContentValues();
        favorite.put("extension_id", ContactDatabase.queryContactsBySipUri(app, "001000000101").get(0).getExtensionId());
        app.getContentResolver().insert(AppProvider.ExtensionContract.CONTENT_URI, favorite);
        openMainScreen();

        Activity contacts = tab(R.id.contactsButton);
        // This index is valid in the unfiltered list but lies beyond the one row left after
        // filtering.
        int last = rows(contacts).size() - 1;
        ListView list = filter(contacts, "Gate");
        // the list redraws its last row before the main thread takes the filter's answer
        list.getAdapter().getView(last, null, list);
        // Drawing that out-of-range row while the answer is still pending must not fail, and the
        // list then settles on Gate alone.
        assertEquals(List.of("Gate"), filteredRows(contacts));

        Activity favourites = tab(R.id.favoriteButton);
        filter(favourites, "Zoe");
        assertEquals(List.of(), filteredRows(favourites));
        // When the filtered favourites list is empty, the vehelpfavorite help is shown.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.vehelpfavorite).getVisibility());
    }

    @Test
    public void shortNumbersAreCalledFromTheirCardTheFavouritesAndTheHistory() {
        // Lift has SIP number 201 and no call code. Anna's extension becomes Anna lift, 202, also
        // without a call code.
        db.insertContact(entry("Lift", "201", "0A0B0E01", ""));
        db.updateContact(entry("Anna lift", "202", "0A0B0C03", ""),
                ContactDatabase.queryContactsBySipUri(app, "001000000101").get(0).getContactId());
        ContentValues favorite = new ContentValues();
        favorite.put("extension_id", ContactDatabase.queryContactsBySipUri(app, "202").get(0).getExtensionId());
        app.getContentResolver().insert(AppProvider.ExtensionContract.CONTENT_URI, favorite);
        // The history row uses the short number as its sipuri.
        logCall("201", "0a0b0e01", AppProvider.CallHistoryContract.INOUT_INCOMING, 0);
        openMainScreen();

        card("Lift").findViewById(R.id.vemaincontact).performClick();
        assertCalled("sip:201@intercom.local");
        row(tab(R.id.favoriteButton), R.id.xmContactList, "Anna lift").performClick();
        assertCalled("sip:202@intercom.local");
        row(tab(R.id.historyButton), R.id.xmContactList, "Lift").performClick();
        assertCalled("sip:201@intercom.local");
    }

    @Test
    public void aCallLoggedWithoutMainDescriptionIsListedInTheHistory() {
        // Unlike logCall, this row carries its own description, and its SIP number matches no
        // stored contact.
        ContentValues call = new ContentValues();
        call.put("sipuri", "001000000301");
        call.put("bptl3addr", "0a0b0f01");
        call.put("call_code", "");
        call.put("description", "Visitor");
        call.put("inout", AppProvider.CallHistoryContract.INOUT_INCOMING);
        call.put("result", 0);
        db.insertHistory(call);
        openMainScreen();
        View visitor = row(tab(R.id.historyButton), R.id.xmContactList, "Visitor");
        // The row's name text shows that stored description.
        assertEquals("Visitor", ((TextView) visitor.findViewById(R.id.xmname)).getText().toString());
    }

    @Test
    public void theListScreensStopListeningForSyncsOnceDestroyed() {
        openMainScreen();
        tab(R.id.contactsButton);
        tab(R.id.favoriteButton);
        // closeAll destroys the contacts and favourites screens opened above. Neither may leave a
        // receiver registered for either sync action.
        AppScreens.closeAll();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("it/bpt/xipmobile/SYNC_CONTACT_LIST")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("it/bpt/xipmobile/SYNC_FAVORITE_LIST")));
    }
}
