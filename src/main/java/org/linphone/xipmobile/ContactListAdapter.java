package org.linphone.xipmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.came.videoentry.R;

import org.linphone.ContactDatabase;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.xipmobile.ui.ContactItem;
import org.linphone.xipmobile.ui.XM_CallIcon;

/**
 * Class that links the different cells of the list with the data to fill them
 */
public class ContactListAdapter extends SimpleCursorAdapter implements View.OnClickListener {

    protected Context context;
    protected int layoutId;
    /**
     * This is the adapter's own reference to the current cursor. changeCursor and getCursor update
     * it, so getView and onClick read the rows the list is showing.
     */
    protected Cursor cursor;
    protected String[] columnNames;
    protected int[] viewIds;

    /**
     * Create the adapter and keep its arguments to inflate the rows
     *
     * @param context     Context of where it is used
     * @param layoutId    Layout of a row
     * @param cursor      Cursor with the contact data
     * @param columnNames Column names
     * @param ids         View ids
     */
    public ContactListAdapter(Context context, int layoutId, Cursor cursor, String[] columnNames, int[] ids) {

        super(context, layoutId, cursor, columnNames, ids);

        // Store arguments to be able to inflate the list layout
        this.cursor = cursor;
        this.context = context;
        this.layoutId = layoutId;
        this.columnNames = columnNames;
        // getView reads columnNames by index up to 4, and up to 5 when present, so at least five
        // names are needed.
        this.viewIds = ids;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        this.cursor = cursor;
    }

    @Override
    public Cursor getCursor() {
        // Keep the adapter's current cursor
        this.cursor = super.getCursor();
        return this.cursor;
    }

    //Draw one list cell at the specified position with the data got from the cursor
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // If the row view hasn't been created yet, it is done now inflating the layout of the row
        View row = convertView;
        // Recycled rows keep their old state, so the texts, icons and visibilities below are set
        // again on every call.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = li.inflate(layoutId, null);
        }

        // Position the cursor so data is gathered and shown
        cursor.moveToPosition(position);

        // Get the fields values from the data for the current cell
        String name = cursor.getString(cursor.getColumnIndex(columnNames[0]));
        // Index 1 gives the second line and index 2 the sip uri used for the type lookup.
        String sip_number = cursor.getString(cursor.getColumnIndex(columnNames[1]));
        String sip_num = cursor.getString(cursor.getColumnIndex(columnNames[2]));

        // Index 5 only exists when there are six or more columns. Its name selects between the
        // main description line and the favorite star.
        if (columnNames.length > 5) {
            if (columnNames[5].equals("main_description") && !columnNames[5].
                    equalsIgnoreCase(columnNames[0])) {
                // Show the main description as second line when it differs from the description
                if (!cursor.getString(cursor.getColumnIndex(columnNames[5])).equals(name)) {
                    sip_number = cursor.getString(cursor.getColumnIndex(columnNames[5]));
                }
            } else if (columnNames[5].equals("favorite_id")) { // Favorite
                // Show the star for favorites
                if (cursor.getInt(cursor.getColumnIndex(columnNames[5])) != 0) {
                    ((ImageView) row.findViewById(R.id.xmstar)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) row.findViewById(R.id.xmstar)).setVisibility(View.GONE);
                }
            }
        }

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String account = sharedPref.getString(
                context.getString(R.string.pref_username_key), "");
        // The type depends on both the row's sip uri and the stored username: 100 is added when
        // the two are the same.
        int type = ContactDatabase.typeForAccount(sip_num, account);

        // Set the texts of the fields
        ((TextView) row.findViewById(R.id.xmname)).setText(name);
        ((TextView) row.findViewById(R.id.xmsip_number)).setText(sip_number);

        // Set the image of the type of contact, which has different icon
        ((ImageView) row.findViewById(R.id.xmicon)).setImageResource(ContactDatabase.iconForType(type));

        // Set the call icon, to be clickable, depending on the contact type
        XM_CallIcon hook = (XM_CallIcon) row.findViewById(R.id.xmhook);
        // The call icon is shown only for types below 100, except 6. Otherwise INVISIBLE hides it
        // but keeps its space in the row.
        if (type < 100 && type != 6) {
            hook.setVisibility(View.VISIBLE);
            // The position is reset on every bind, because a recycled icon would otherwise carry
            // an older row's position into onClick.
            hook.setPosition(position);
            hook.setOnClickListener(this);
        } else {
            hook.setVisibility(View.INVISIBLE);
        }

        ImageView metag = (ImageView) row.findViewById(R.id.xmmetag);
        // Index 4 holds the owner flag, and only a value of exactly 1 shows the tag.
        if (1 == cursor.getInt(cursor.getColumnIndex(columnNames[4]))) {
            metag.setVisibility(View.VISIBLE);
        } else {
            metag.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Process a call click on a listed contact: call it, or notify the concierge
     * for contact types 3, 4, 103 and 104 on xtsx2 plants.
     *
     * Interface from OnClickListener
     *
     * @param v View that shows the call button being pressed
     */
    @Override
    public void onClick(View v) {
        // In getView only XM_CallIcon views get this listener, so the cast holds.
        XM_CallIcon hook = (XM_CallIcon) v;
        if (R.id.xmhook == hook.getId()) {
            // Get the position of the list cell that has been clicked from the passed view that holds the position
            int position = hook.getPosition();

            // Reads the clicked row from the current cursor at the position stored on the icon.
            cursor.moveToPosition(position);
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String bptl3addr = cursor.getString(cursor.getColumnIndex("bptl3addr"));
            int contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
            String callCode = cursor.getString(cursor.getColumnIndex("call_code"));
            String sipuri = cursor.getString(cursor.getColumnIndex("sipuri"));
            // An empty call_code falls back to sipuri.
            String sip_num = "".equals(callCode) ? sipuri : callCode;
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int extensionId = cursor.getInt(cursor.getColumnIndex("extension_id"));
            int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            String plantFromPref = sharedPref.getString(
                    context.getString(R.string.pref_plant_type), "");
            String xtsx2PlantType = context.getString(R.string.xtsx2_plant_type);
            if (!plantFromPref.equals(xtsx2PlantType) ||
                    (contactType != 3 &&
                            contactType != 4 &&
                            contactType != 103 &&
                            contactType != 104))
            {
                // Create the data structure representing the contact
                ContactItem contact = new ContactItem(sip_num,
                        description, sipuri, bptl3addr,
                        type, extensionId, contactId);

                // Call the contact
                LinphoneManager.getInstance().callContact(contact, false, false);
            } else {
                // Empty when the user's bptl3addr preference has not been set.
                String mainBptl3Addr = sharedPref.getString(
                        context.getString(R.string.pref_user_bptl3addr), "");
                // Notify the concierge of the call
                LinphoneActivity.instance().sendRemoteCommand(mainBptl3Addr, bptl3addr, sipuri, "998");
                Toast.makeText(context,
                             context.getString(R.string.ConciergeCallNotified),
                            Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Runs on the filter's thread: the filtered cursor reaches this.cursor through changeCursor,
        // on the UI thread, together with the row count.
        return super.runQueryOnBackgroundThread(constraint);
    }
}
