/*
 * Shows the detail screen for one contact record, loaded from the app's content provider by the
 * "contact_id" extra, with that contact's extensions listed below it through an
 * ExtensionHistoryAdapter. onCreate reads the record into fields and picks which icons and buttons
 * appear based on contactType. It registers a SyncReceiver for the extension- and contact-list
 * sync actions and, for contact types 1 and 2, a preference listener that enables or disables the
 * door and aux buttons; onDestroy undoes these registrations. onClick handles every button: it
 * places a call or sends a remote command from the contact row, toggles the favorite through
 * addFavorite/removeFavorite, opens the aux command dialog, and stores or clears the
 * associated-open preferences. Favorite changes write two provider tables and broadcast a
 * favorite-list sync.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import org.linphone.ContactDatabase;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.xipmobile.ListRefreshListener;
import org.linphone.xipmobile.SyncReceiver;
import org.linphone.xipmobile.ui.AuxCommandDialog;
import org.linphone.xipmobile.ui.ContactItem;
import org.linphone.xipmobile.ui.XM_CallIcon;
import org.linphone.xipmobile.ui.XM_OpenDoorFavorite;

/**
 * The activity is its own listener for button clicks, the contact long click, aux command list
 * clicks, preference changes and list refresh; it is handed to SyncReceiver as the
 * ListRefreshListener.
 */
public class VE_ExtensionListActivity extends Activity  implements  View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, ListRefreshListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Built with this activity as its listener; registered at the end of onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver syncReceiver = new SyncReceiver(this);

    /**
     * The "_id" of the loaded contact record; it becomes the extension_id of any favorite row
     * added or removed from this screen.
     */
    private int extensionId;
    private String titleBar;
    private String userName;
    private ListView extensionListView;
    private LinearLayout contactContainer;
    private ExtensionHistoryAdapter extensionAdapter;
    private ExtensionContactDialog contactDialog;
    private AuxCommandDialog auxCommandDialog;
    /**
     * The record's "type" column, passed into ContactItem when calling and stored with favorites;
     * contactType is a separate column that drives the layout choices.
     */
    private int type;
    private String description;
    private String sipUri;
    private String bptl3Addr;
    private TextView addFavoriteButton;
    private ListView auxCommandList;
    private TextView sipNumberView;
    /**
     * An empty call code hides the number row, and the contact row then dials sipUri instead of
     * the call code.
     */
    private String callCode;
    private RelativeLayout contactRow;
    private ImageView iconImage;
    private TextView nameView;
    /**
     * Points at either the star view or the eye view, depending on contactType; its selected state
     * tracks whether a favorite row exists for this record.
     */
    XM_CallIcon callIcon;
    private int contactId;
    private int contactType;
    private int whereCreated;
    /**
     * Zero means the record had no favorite when the screen opened, so callIcon starts unselected.
     */
    private int favoriteId;
    private int favoriteListPosition;
    private SharedPreferences preferences;
    private XM_CallIcon ancillaryButton;
    private ImageView metagIcon;
    /**
     * The "isowner" extra; only the value 1 makes the metag icon visible.
     */
    private int owner;
    private XM_CallIcon auxMenuButton;
    private XM_OpenDoorFavorite favoriteButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(LinphoneActivity.screenOrientation);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; a missing "contact_id" reads as 0 through
        // Bundle.getInt.
        contactId = bundle.getInt("contact_id");

        owner = bundle.getInt("isowner");
        // Without a "TitleBar" extra, the title falls back to the back-button string.
        if (bundle.containsKey("TitleBar")){
            titleBar = bundle.getString("TitleBar");
        }
        else{
            titleBar = getResources().getString(R.string.back_btn);
        }
        if (bundle.containsKey("FavoriteListPosition")){
            favoriteListPosition = bundle.getInt("FavoriteListPosition");
        }
        else{
            favoriteListPosition = -1;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        userName = preferences.getString(getApplicationContext().getString(R.string.pref_username_key), "");
        String plantType = preferences.getString(getApplicationContext().getString(R.string.pref_plant_type), "");

        ContentResolver resolver = getContentResolver();

        // The record is read only when the query returns exactly one row; otherwise every field
        // keeps its default (0 or null), so the screen opens with a null description and a zero
        // favoriteId.
        Cursor c = resolver.query(ContentUris.withAppendedId(AppProvider.ContactRecordUris.CONTENT_URI, contactId), null, null, null, null);
        if (c.getCount() == 1){
            c.moveToFirst();
            extensionId = c.getInt(c.getColumnIndex("_id"));
            description = c.getString(c.getColumnIndex("description"));
            contactType = c.getInt(c.getColumnIndex("contact_type"));
            whereCreated = c.getInt(c.getColumnIndex("wherecreated"));
            type = c.getInt(c.getColumnIndex("type"));
            callCode = c.getString(c.getColumnIndex("call_code"));
            sipUri = c.getString(c.getColumnIndex("sipuri"));
            bptl3Addr = c.getString(c.getColumnIndex("bptl3addr"));
            favoriteId = c.getInt(c.getColumnIndex("favorite_id"));
        }
        // The cursor is closed before any view is built; after this point only the copied fields
        // are used.
        c.close();

        setContentView(R.layout.ve_extension_picker);

        iconImage  = (ImageView)findViewById(R.id.xmicon_main);
        iconImage.setImageResource(ContactDatabase.iconForType(contactType));
        // ImageView.setAlpha(int) takes 0 to 255, so 180 draws the icon at about 70% opacity.
        iconImage.setAlpha(180);
        iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        nameView = (TextView)findViewById(R.id.xmname_main);
        nameView.setText(description);

        this.metagIcon = (ImageView) findViewById(R.id.xmicon_metag) ;

        if(1 == owner) {
            metagIcon.setVisibility(View.VISIBLE);
        }
        else {
            metagIcon.setVisibility(View.INVISIBLE);
        }

        // iconImage is reused for the star view and hidden, so the field no longer refers to the
        // main icon.
        iconImage  = (ImageView)findViewById(R.id.xmicon_star);
        iconImage.setVisibility(View.GONE);

        ((TextView)findViewById(R.id.veextensiontitle)).setText(titleBar);


        // Both the title and the bar finish the activity; onClick matches them by id.
        findViewById(R.id.veextensiontitle).setOnClickListener(this);
        findViewById(R.id.veextensioncbar).setOnClickListener(this);


        ((XM_OpenDoorFavorite) findViewById(R.id.opendoor_favorite)).setOnClickListener(this);
        ((XM_OpenDoorFavorite) findViewById(R.id.opendoor_favorite)).setOnDisabledClickListener(this);

        // Types other than 1 and 2 show the star and hide the open-door favorite button; types 1
        // and 2 show the eye and the open-door button. callIcon follows whichever of star or eye
        // is visible.
        if (contactType != 1  && contactType != 2) {
            findViewById(R.id.vestar).setVisibility(View.VISIBLE);
            findViewById(R.id.veeye).setVisibility(View.INVISIBLE);
            favoriteButton = (XM_OpenDoorFavorite) findViewById(R.id.opendoor_favorite);
            favoriteButton.setVisibility(View.INVISIBLE);
            callIcon = (XM_CallIcon) findViewById(R.id.vestar);
        }
        else{
            findViewById(R.id.vestar).setVisibility(View.INVISIBLE);
            findViewById(R.id.veeye).setVisibility(View.VISIBLE);
            favoriteButton = (XM_OpenDoorFavorite) findViewById(R.id.opendoor_favorite);
            favoriteButton.setVisibility(View.VISIBLE);

            callIcon = (XM_CallIcon) findViewById(R.id.veeye);
        }
        // A nonzero favorite_id from the record marks the toggle as already selected.
        if (0 == favoriteId){
            callIcon.setSelected(false);
        }
        else{
            callIcon.setSelected(true);
        }
        callIcon.setOnClickListener(this);

        sipNumberView = (TextView)findViewById(R.id.xmsip_number_main);

        // The open-door button starts highlighted only when the stored associated-open entry
        // points at this contact and at the current user.
        favoriteButton.setFavorite(isOpenDoorAssociated(preferences));
        // Call code is shown only when specified
        if ("".equals(callCode)){
            findViewById(R.id.xmnumber_description).setVisibility( View.INVISIBLE);
        }
        else{
            findViewById(R.id.xmnumber_description).setVisibility( View.VISIBLE);
            sipNumberView.setText( callCode);
        }

        ((ImageView)findViewById(R.id.xmicon_from)).setVisibility(View.GONE);

        extensionListView = (ListView) findViewById(R.id.xmExtensionList);

        // queryContacts also switches the separator views, so it must run after setContentView.
        extensionAdapter = new ExtensionHistoryAdapter(this, R.layout.ve_extension_list_item, description, queryContacts(null), new String[] {
                "description", "call_code", "sipuri",
                "contact_type", "favorite_id" }, new int[] { R.id.xmname,
                R.id.xmsip_number, R.id.xmicon });

        contactContainer = (LinearLayout) findViewById(R.id.xmcontact_main);
        // A long click on this container opens the add-favorite dialog through onLongClick.
        contactContainer.setOnLongClickListener(this);

        contactRow = (RelativeLayout) findViewById(R.id.vemaincontact);

        extensionListView.setAdapter(extensionAdapter);


        if (bundle.containsKey(VE_FavoriteListActivity.class.getName())) {
        }

        ancillaryButton = (XM_CallIcon)findViewById(R.id.xmancillary_main);
        auxMenuButton = (XM_CallIcon)findViewById(R.id.xmauxmenu_main);

        // Only types 1 and 2 get the door and aux buttons. Both normal clicks and disabled clicks
        // go to onClick, which shows an alert when the button is disabled.
        if ( contactType == 2  || contactType == 1) {
            findViewById(R.id.xmmainname).setVisibility(View.INVISIBLE);
            findViewById(R.id.vemainpeicon).setVisibility(View.VISIBLE);
            findViewById(R.id.vemainicon).setVisibility(View.INVISIBLE);
            findViewById(R.id.xmbuttons_main).setVisibility(View.VISIBLE);
            ancillaryButton.setVisibility(View.VISIBLE);
            ancillaryButton.setOnClickListener(this);
            ancillaryButton.setOnDisabledClickListener(this);

            auxMenuButton.setVisibility(View.VISIBLE);
            auxMenuButton.setOnClickListener(this);
            auxMenuButton.setOnDisabledClickListener(this);

            // 'Can send remote commands' is checked on the relative preference
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.registerOnSharedPreferenceChangeListener(this);
            // With no stored value, remote commands count as allowed and both buttons start
            // enabled.
            setRemoteCommandsEnabled(preferences.getBoolean(getResources().getString(R.string.can_send_remote_commands), true));

        }
        else{
            findViewById(R.id.xmmainname).setVisibility(View.VISIBLE);
            findViewById(R.id.vemainpeicon).setVisibility(View.INVISIBLE);
            findViewById(R.id.vemainicon).setVisibility(View.VISIBLE);
            findViewById(R.id.xmbuttons_main).setVisibility(View.GONE);
            ancillaryButton.setVisibility(View.GONE);
            auxMenuButton.setVisibility(View.GONE);
        }


        // The same view as the earlier lookup; its click places the call or the concierge command.
        contactRow = (RelativeLayout) findViewById(R.id.vemaincontact);
        contactRow.setOnClickListener(this);

        RelativeLayout rowContact = contactRow;
        // The row is shown only for contact types below 100, except type 6; for example, type 3
        // shows it and type 103 hides it.
        if (contactType < 100 && contactType != 6) {
            rowContact.setVisibility(View.VISIBLE);
            rowContact.setOnClickListener(this);
        }
        else {
            rowContact.setVisibility(View.GONE);
        }


        // One dialog is created for the life of the activity; onLongClick refills its fields
        // before each show.
        contactDialog = new ExtensionContactDialog(this);
        contactDialog.setContentView(R.layout.xm_contact_list_dialog);
        contactDialog.setTitle("Custom Dialog");
        addFavoriteButton = (TextView)contactDialog.findViewById(R.id.addfavorite);

        addFavoriteButton.setText( getResources().getString( R.string.edit_favorites_add));
        addFavoriteButton.setOnClickListener(this);

        // aux commands dialog
        String[] auxCommands = getResources().getStringArray( R.array.aux_commands);
        auxCommandDialog = new AuxCommandDialog( this, description, auxCommands);
        auxCommandList = auxCommandDialog.getCommandList();
        auxCommandList.setOnItemClickListener( this);

        // Listens for both extension-list and contact-list sync actions with the same receiver.
        IntentFilter filter = new IntentFilter( "it/bpt/xipmobile/SYNC_EXTENSION_LIST");
        filter.addAction( "it/bpt/xipmobile/SYNC_CONTACT_LIST");
        registerReceiver( syncReceiver, filter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver must be unregistered here because it was registered in onCreate with this
        // activity's context.
        unregisterReceiver( syncReceiver);
        // Swapping in a null cursor makes the CursorAdapter close the cursor it held.
        extensionAdapter.changeCursor(null);
        Intent sync = new Intent();
        sync.setAction("it/bpt/xipmobile/SYNC_CONTACT_LIST");
        // Tells any receiver of the contact-list sync action to reload once this screen closes.
        getApplicationContext().sendBroadcast(sync);

        // release the button listeners
        if( null != ancillaryButton) {
            ancillaryButton.setOnClickListener(null);
            ancillaryButton.setOnDisabledClickListener( null);
        }
        if( null != auxMenuButton) {
            auxMenuButton.setOnClickListener(null);
            auxMenuButton.setOnDisabledClickListener( null);
        }

        if(null != preferences) {
            preferences.unregisterOnSharedPreferenceChangeListener( this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the contact container opens the dialog; any other view still returns true and so
        // consumes the event.
        if (v.equals(contactContainer)) {
            // When the contact's sipUri is the user's own username, the long click is left
            // unconsumed and no dialog appears.
            if (userName.equals(sipUri)) {
                return false;
            }
            contactDialog.extensionId = extensionId;
            // The dialog's type comes from the SIP code, not from the record's contact_type, and
            // this value is what gets stored in the favorite-contact row.
            contactDialog.contactType = ContactDatabase.typeFromSipCode(sipUri);
            contactDialog.sipUri = sipUri;
            contactDialog.bptl3Addr = bptl3Addr;
            contactDialog.description = description;
            contactDialog.visible = true;
            contactDialog.show();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the aux command list is handled. Commands are numbered from 1, so tapping the third
        // entry (position 2) sends "3" from the user's stored bptl3 address to this contact.
        if (parent.equals( auxCommandList)) {
            // Send remote command
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String userBptl3Addr = preferences.getString(getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
            LinphoneActivity.instance().sendRemoteCommand(
                    userBptl3Addr, bptl3Addr, sipUri, String.valueOf( position + 1));
            // The dialog closes after every command, so each command takes a fresh open.
            auxCommandDialog.dismiss();
        }
    }

    /**
     * The constraint is ignored; the query always returns all extensions of contactId. The caller
     * owns the returned cursor, and refresh hands it to the adapter, which closes the previous
     * one.
     */
    public Cursor queryContacts(CharSequence constraint) {
        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(ContentUris.withAppendedId(AppProvider.CONTACT_EXTENSIONS_URI, contactId), null, null, null, null);

        // With no extensions, the plain separator line replaces the titled separator.
        if (c.getCount() == 0){
            findViewById(R.id.veseparatortext).setVisibility( View.GONE);
            findViewById(R.id.veseparatorline).setVisibility( View.VISIBLE);
        }
        else{
            findViewById(R.id.veseparatortext).setVisibility( View.VISIBLE);
            findViewById(R.id.veseparatorline).setVisibility( View.GONE);
        }
        return c;
    }

    @Override
    public void refresh() {
        // Requeries extensions and swaps the cursor; addFavorite, removeFavorite and the dialog's
        // add button call this after changing favorites.
        extensionAdapter.changeCursor(queryContacts(null));
    }



    /**
     * Inserts a favorite row for recordId, then a favorite-contact row holding the contact
     * details. The second row's displayorder is the id parsed from the first insert's URI; for
     * example, a returned URI ending in /5 gives displayorder 5. Returns true as soon as the first
     * insert succeeds, whatever the second insert does.
     */
    public boolean addFavorite( int recordId, int type, String sipuri, String bptl3addr, String description){
        String domainServer;
        Resources resource = getApplicationContext().getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        domainServer = prefs.getString(resource.getString(R.string.pref_domain_key), "");
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("extension_id", (long) recordId);
        // A null URI means the provider made no favorite row; nothing else is written and false is
        // returned.
        Uri contactUri = resolver.insert(AppProvider.FavoriteUris.CONTENT_URI, values);
        if (contactUri != null) {
            Intent sync = new Intent();
            sync.setAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
            getApplicationContext().sendBroadcast(sync);

            refresh();

            // Integer.valueOf throws NumberFormatException if the last path segment is not
            // numeric.
            Integer id = Integer.valueOf((contactUri.getLastPathSegment()));

            values = new ContentValues();
            values.put("bptl3addr", bptl3addr);
            values.put("sipuri", sipuri);
            values.put("type", type);
            values.put("description", description);
            values.put("displayorder", id);
            values.put("domainserver", domainServer);

            Uri favoriteContactUri = resolver.insert(AppProvider.FavoriteContactUris.CONTENT_URI, values);

            return true;
        }
        return false;
    }

    /**
     * Deletes the favorite row or rows for recordId. The matching favorite-contact row is deleted
     * only when exactly one favorite row went away, and it must match sipuri, bptl3addr,
     * description and the current domain server all at once.
     */
    public void removeFavorite( int recordId, String sipuri, String bptl3addr, String description){
        // get domain server
        String domainServer;
        Resources resource = getApplicationContext().getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        domainServer = prefs.getString(resource.getString(R.string.pref_domain_key), "");

        ContentResolver resolver = getContentResolver();

        String selection = "extension_id" + "=?";
        String [] selectionArgs = new String[]{
                String.valueOf(recordId)
        };

        int resultCount = resolver.delete(AppProvider.FavoriteUris.CONTENT_URI, selection, selectionArgs);
        // With zero or several deleted rows, there is no refresh, no sync broadcast and no
        // favorite-contact delete.
        if (1 == resultCount){

            // re-query local favorite list
            refresh();
            Intent sync = new Intent();
            sync.setAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
            getApplicationContext().sendBroadcast(sync);

            String sipuriCondition = "sipuri" + "=?";
            String bptl3Condition = "bptl3addr" + "=?";
            String descriptionCondition = "description" + "=?";
            String domainserverCondition = "domainserver" + "=?";
            // The four conditions are joined with AND and bound in the same order as the argument
            // array below.
            selection = sipuriCondition + " AND " + bptl3Condition + " AND " + descriptionCondition + " AND " + domainserverCondition;
            String [] favoriteContactSelectionArgs = new String[]{
                    sipuri,
                    bptl3addr,
                    description,
                    domainServer
            };

            resolver.delete(AppProvider.FavoriteContactUris.CONTENT_URI, selection, favoriteContactSelectionArgs);

        }
    }

    @Override
    public void onClick(View v) {


        // The branches below are independent if-tests rather than else-ifs, so each click is
        // compared against every handled view.
        if (v.equals(contactRow)) {

            // Concierge call for XTSX2 plants, depending on the contact type
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String plantType = prefs.getString(getApplicationContext().getString(R.string.pref_plant_type), "");
            // On XTSX2 plants, contact types 3, 4, 103 and 104 get remote command "998" and a
            // toast instead of a call.
            if( plantType.equals(getApplicationContext().getString(R.string.xtsx2_plant_type)) &&
                    (contactType == 3 ||
                     contactType == 4 ||
                     contactType == 103 ||
                     contactType == 104))
            {
                String userBptl3Addr = prefs.getString(getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
                LinphoneActivity.instance().sendRemoteCommand(
                        userBptl3Addr, bptl3Addr, sipUri, "998");
                Toast msg = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.ConciergeCallNotified), Toast.LENGTH_LONG);
                msg.show();
            }
            else
            {
                ContactItem item;
                // An empty call code dials sipUri; otherwise the call code is dialed, and sipUri,
                // bptl3Addr and the ids ride along in the item.
                if ("".equals(callCode)) {
                    item = new ContactItem(sipUri, description, sipUri, bptl3Addr, type, extensionId, contactId, description);
                } else {
                    item = new ContactItem(callCode, description, sipUri, bptl3Addr, type, extensionId, contactId, description);
                }
                if(this.sipUri != null && this.sipUri.startsWith( "003004")) {
                    ContentResolver resolver = getContentResolver();
                    Cursor c = resolver.query(ContentUris.withAppendedId(AppProvider.CONTACT_EXTENSIONS_URI, contactId), null, null, null, null);
                    final int NUM_RECORDS = c.getCount();
                    c.moveToFirst();
                    int k;
                    for (k = 0; k < NUM_RECORDS; k++){
                        c.moveToPosition(k);
                        String ac_code = c.getString(c.getColumnIndex("sipuri")).substring( 0, 3);
                        if (ac_code.equals( "001")){
                            break;
                        }
                    }
                    c.close();

                }

                LinphoneManager.getInstance().callContact(item, false, false);
            }

        }
        // Uses the contact captured in the dialog at long-click time, not this screen's fields. It
        // writes the same two rows as addFavorite, but the favorite-contact type is the one
        // derived from the SIP code.
        if (v.equals(addFavoriteButton)) {
            // insert favorite list item in table
            String domainServer;
            Resources resource = getApplicationContext().getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            domainServer = prefs.getString(resource.getString(R.string.pref_domain_key), "");

            long recordId = contactDialog.extensionId;
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("extension_id", recordId);
            Uri contactUri = resolver.insert(AppProvider.FavoriteUris.CONTENT_URI, values);
            // On success, the star icon is shown, the favorite-list sync is broadcast and the
            // extension list is requeried before the details row is inserted.
            if (contactUri != null) {
                // show the favourite star
                findViewById(R.id.xmicon_star).setVisibility(View.VISIBLE);

                Intent sync = new Intent();
                sync.setAction("it/bpt/xipmobile/SYNC_FAVORITE_LIST");
                getApplicationContext().sendBroadcast(sync);

                refresh();

                Integer id = Integer.valueOf((contactUri.getLastPathSegment()));

                values = new ContentValues();
                values.put("bptl3addr", contactDialog.bptl3Addr);
                values.put("sipuri", contactDialog.sipUri);
                values.put("type", contactDialog.contactType);
                values.put("description", contactDialog.description);
                values.put("displayorder", id);
                values.put("domainserver", domainServer);

                Uri favoriteContactUri = resolver.insert(AppProvider.FavoriteContactUris.CONTENT_URI, values);
                Integer favID = Integer.valueOf((favoriteContactUri.getLastPathSegment()));

            }
            // The dialog closes whether or not the insert worked, and dismiss resets its id and
            // type to -1.
            contactDialog.dismiss();
        }
        // A disabled button still reaches this handler through its disabled-click listener, and
        // then shows the alert instead of acting.
        if( v.equals( ancillaryButton)) {
            if(ancillaryButton.isEnabled()) {
                // Opening the door additionally requires contact type 1 or 2; it sends from the
                // user's stored bptl3 address to this contact.
                if(contactType == 2 || contactType == 1) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String userBptl3Addr = preferences.getString(getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
                    LinphoneActivity.instance().openDoor(
                            userBptl3Addr, bptl3Addr, sipUri);
                }
            }
            else {
                showDisabledAlert( ancillaryButton.getId());
            }
        }

        if( v.equals( auxMenuButton)) {
            // Whether the aux menu is enabled follows the can_send_remote_commands preference
            // through setRemoteCommandsEnabled.
            if(auxMenuButton.isEnabled()) {
                auxCommandDialog.show();
            }
            else {
                showDisabledAlert( auxMenuButton.getId());
            }
        }

        if (v.equals(callIcon)) {
            // toggle favorite
            if (callIcon.isSelected()) {
                // Removing always clears the selection, even when removeFavorite deleted nothing.
                removeFavorite(extensionId, sipUri, bptl3Addr, description);
                callIcon.setSelected(false);
            }
            else {

                // Adding selects the toggle only when the favorite row was inserted.
                boolean added = addFavorite(extensionId, contactType, sipUri, bptl3Addr, description);
                callIcon.setSelected(added);
            }

        }

        // Matched by id because two different views both finish the screen.
        if (v.getId() == R.id.veextensioncbar || v.getId() == R.id.veextensiontitle ) {
            finish();
        }

        // Toggles the single associated-open entry kept in preferences; choosing this contact
        // overwrites any earlier association with the user address, this contact's bptl3 address
        // and its sipUri.
        if(v.equals (favoriteButton)){

            XM_OpenDoorFavorite openDoorFavorite = (XM_OpenDoorFavorite)v;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if(openDoorFavorite.getIsFavorite())
            {
                // Reset Associated Open preferences
                prefs.edit().putString(getString( R.string.associated_open_src), "").apply();
                // Each put uses its own editor and apply, so the four writes are queued separately
                // and saved asynchronously.
                prefs.edit().putString(getString( R.string.associated_open_dst), "").apply();
                prefs.edit().putString(getString( R.string.associated_open_to), "").apply();
                prefs.edit().putBoolean(getString( R.string.associated_open), false).apply();
                openDoorFavorite.setFavorite( false);
            }
            else {
                // Set Associated Open preferences
                String userBptl3Addr = prefs.getString(getApplicationContext().getString(R.string.pref_user_bptl3addr), "");
                prefs.edit().putString(getString(R.string.associated_open_src), userBptl3Addr).apply();
                prefs.edit().putString(getString(R.string.associated_open_dst), bptl3Addr).apply();
                prefs.edit().putString(getString(R.string.associated_open_to), sipUri).apply();
                prefs.edit().putBoolean( getString( R.string.associated_open), true).apply();
                openDoorFavorite.setFavorite( true);
            }

        }
    }

    /**
     * True only when the associated_open key exists, whatever its boolean value, and the stored
     * source, target URI and destination match the current user address, this sipUri and this
     * bptl3Addr respectively.
     */
    private boolean isOpenDoorAssociated( SharedPreferences prefs) {
        return (prefs.contains( getString( R.string.associated_open)) &&
                (prefs.getString( getString( R.string.associated_open_src), "").equals(
                        prefs.getString( getApplicationContext().getString(R.string.pref_user_bptl3addr), "")) &&
                        (prefs.getString( getString( R.string.associated_open_to), "").equals( sipUri)) &&
                        prefs.getString( getString( R.string.associated_open_dst), "").equals( bptl3Addr)));
    }

    // The door and aux buttons are enabled only if remote commands can be sent;
    // when disabled, a click shows an alert instead
    private void setRemoteCommandsEnabled(boolean status) {
        // Both buttons are non-null here because onCreate assigns them before it registers the
        // listener or calls this.
        ancillaryButton.setEnabled( status );
        auxMenuButton.setEnabled(status);
    }

    private void showDisabledAlert(int btId) {
        // An id that matches neither button leaves the message empty, and the alert shows only its
        // title.
        String message = "";
        switch(btId) {
            case R.id.xmancillary_main:
                message = getString( R.string.alert_opendoor_button_disabled_message);
                break;

            case R.id.xmauxmenu_main:
                message = getString( R.string.alert_aux_button_disabled_message);
                break;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder( this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message).
                setTitle( getString( R.string.alert_button_disabled_title));
        builder.setPositiveButton( R.string.alert_disable_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // Not cancelable, so the OK button is the only way to close the alert.
        builder.setCancelable( false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored; the default of true matches the one used in onCreate.
        if( getString(R.string.can_send_remote_commands).equals(key)) {
            setRemoteCommandsEnabled(sharedPreferences.getBoolean(getString(R.string.can_send_remote_commands), true));
        }
    }

    /**
     * Holds the contact picked by the last long click until the add-favorite button uses it.
     * dismiss puts the id and type back to -1, while sipUri, bptl3Addr and description keep their
     * last values until the next long click overwrites them.
     */
    private class ExtensionContactDialog extends Dialog {
        public long extensionId = -1;
        public int contactType = -1;
        public String sipUri;
        public String bptl3Addr;
        public String description;
        public boolean visible = false;


        public ExtensionContactDialog(Context context) {
            super(context);
        }

        @Override
        public void dismiss() {
            // -1 marks that no contact is currently held by the dialog.
            extensionId = -1;
            contactType = -1;
            visible = false;
            super.dismiss();
        }
    }
}
