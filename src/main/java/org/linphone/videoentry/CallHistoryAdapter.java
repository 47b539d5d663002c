/*
 * Draws each row of a call-history cursor into a VE_CallItem view and turns taps on its call
 * buttons into a call or, for some contact kinds on XTSX2 plants, a remote notification. getView
 * reads the row by position in the columns array: name, SIP address, plant type, an int marker
 * flag at index 4, and an optional sixth column that switches the row between favorite mode and
 * call-button mode. Each call button stores its row position, so onClick moves the same shared
 * cursor back to that row and reads it by fixed column names.
 */
package org.linphone.videoentry;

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

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.xipmobile.ui.XM_CallIcon;
import org.linphone.xipmobile.ui.ContactItem;

public class CallHistoryAdapter extends SimpleCursorAdapter implements View.OnClickListener {

    /**
     * The "from" column names, read by index in getView. At least five are needed, because
     * columns[4] is always read.
     */
    protected String[] columns;
    protected int[] viewIds;
    /**
     * Layout inflated whenever the list offers no view to recycle. Its root must be a VE_CallItem.
     */
    protected int layoutId;
    /**
     * Used for the inflater, preferences, string resources and toasts.
     */
    protected Context context;

    /**
     * Mirror of the adapter's cursor. changeCursor and getCursor keep it current, so getView and
     * onClick read the same cursor.
     */
    protected Cursor cursor;
    /**
     * These three hold only the row bound most recently, because each getView call overwrites
     * them.
     */
    protected VE_CallItem callItem;
    protected ViewGroup parentGroup;
    protected View currentView;


    /**
     * getView is overridden and never calls the base version, so the base class's from/to binding
     * is not applied. The copies kept here are what drive the binding.
     */
    public CallHistoryAdapter(Context context, int layoutId, Cursor c, String[] from, int[] to) {
        super(context,
                layoutId,
                c,
                from,
                to);
        this.cursor = c;
        this.context = context;
        this.layoutId = layoutId;
        this.columns = from;
        this.viewIds = to;
    }

    @Override
    public void changeCursor(Cursor c) {
        // The base class swaps in the new cursor first. The mirror is then updated, so getView and
        // onClick never keep reading the cursor that was replaced.
        super.changeCursor(c);
        this.cursor = c;
    }

    @Override
    public Cursor getCursor() {
        // Re-reads the base cursor on every call, so a cursor set through another path of the base
        // class is picked up the next time anyone asks.
        cursor = super.getCursor();

        return cursor;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // use convert view if exists
        View view = convertView;
        if (view == null) {
            // contruct a new one
            LayoutInflater vi = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the ListView attaches it.
            view = vi.inflate(layoutId, null);
        }
        currentView = view;
        parentGroup = parent;

        // Throws ClassCastException if the layout root is not a VE_CallItem.
        callItem = (VE_CallItem) view;
        callItem.setPosition(pos);

        // The shared cursor is left on this row; onClick repositions it before reading.
        cursor.moveToPosition(pos);
        String displayNameContact = cursor.getString(cursor.getColumnIndex(columns[0]));
        String sipAddress = cursor.getString(cursor.getColumnIndex(columns[1]));

        String plantType = cursor.getString(cursor.getColumnIndex(columns[2]));

        // Combines the row's plant type with the account user name from preferences (empty if
        // unset). Types 1 and 2 choose the eye and the "pe" call icon below.
        int callType = org.linphone.ContactDatabase.typeForAccount(plantType,
                PreferenceManager.getDefaultSharedPreferences(
                        context).
                        getString(context.
                            getString(R.string.pref_username_key), ""));

        // A sixth column is only consulted when it exists. Its name picks the mode.
        if (columns.length > 5) {

            if (!columns[5].equals("main_description")) {
                // Favorite mode hides both call buttons and shows one marker for a nonzero
                // favorite_id. For example, favoriteId 7 with callType 2 shows the eye and hides
                // the star; with callType 5 it shows the star. A favoriteId of 0 hides both.
                if (columns[5].equals("favorite_id")) {
                    view.findViewById(R.id.vehookcall).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.vehookcallpe).setVisibility(View.INVISIBLE);
                    int favoriteId = cursor.getInt(cursor.getColumnIndex(columns[5]));
                    if ((callType == 1) || (callType == 2)) {
                        ((ImageView) view.findViewById(R.id.xmstar)).setVisibility(View.INVISIBLE);
                        if (favoriteId != 0) {
                            ((ImageView) view.findViewById(R.id.xmeye)).setVisibility(View.VISIBLE);
                        } else {
                            ((ImageView) view.findViewById(R.id.xmeye)).setVisibility(View.INVISIBLE);
                        }

                    } else {
                        ((ImageView) view.findViewById(R.id.xmeye)).setVisibility(View.INVISIBLE);
                        if (favoriteId != 0) {
                            ((ImageView) view.findViewById(R.id.xmstar)).setVisibility(View.VISIBLE);
                        } else {
                            ((ImageView) view.findViewById(R.id.xmstar)).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                // Call-button mode, skipped when the description column is the same column as the
                // name (compared ignoring case).
                if (!columns[5].equalsIgnoreCase(columns[0])) {
                    // The description replaces the SIP address on the second line only when it
                    // differs from the name. For example, name "Gate" and description "Rear gate"
                    // shows "Rear gate"; a description of "Gate" keeps the SIP address.
                    if (!cursor.getString(cursor.getColumnIndex(columns[5])).equals(displayNameContact))
                        sipAddress = cursor.getString(cursor.getColumnIndex(columns[5]));

                    XM_CallIcon xmIcon = ((XM_CallIcon) view.findViewById(R.id.vehookcall));
                    XM_CallIcon xmPeIcon = ((XM_CallIcon) view.findViewById(R.id.vehookcallpe));
                    // Only one of the two call icons is visible. Whichever it is gets the row
                    // position and this adapter as listener, so onClick can find the row again.
                    if ((callType == 1) || (callType == 2)) {
                        xmIcon.setVisibility(View.INVISIBLE);
                        xmPeIcon.setVisibility(View.VISIBLE);
                        xmPeIcon.setPosition(pos);
                        xmPeIcon.setOnClickListener(this);
                    } else {
                        xmIcon.setVisibility(View.VISIBLE);
                        xmPeIcon.setVisibility(View.INVISIBLE);
                        xmIcon.setPosition(pos);
                        xmIcon.setOnClickListener(this);
                    }

                }
            }
        }
        ((TextView) view.findViewById(R.id.xmname)).setText(displayNameContact);


        TextView sipTextView = (TextView) view.findViewById(R.id.xmsip_number);
        sipTextView.setText(sipAddress);

        ImageView icon = (ImageView) view.findViewById(R.id.xmicon);

        icon.setImageResource(org.linphone.ContactDatabase.iconForType(callType));

        XM_CallIcon xmIcon =(XM_CallIcon) view.findViewById(R.id.xmhook);
        // This hook icon is hidden in every row.
        xmIcon.setVisibility(View.INVISIBLE);

        ImageView metag = (ImageView) view.findViewById(R.id.xmmetag);
        // Only the exact value 1 shows the marker; 0, 2 or any other value hides it.
        int isMetagment = cursor.getInt(cursor.getColumnIndex(columns[4]));
        if (1 == isMetagment) {
            metag.setVisibility(View.VISIBLE);
        } else {
            metag.setVisibility(View.INVISIBLE);
        }


        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Reads by fixed column names rather than the columns array, so the cursor must also hold
        // description, bptl3addr, contact_type, call_code, sipuri, type, extension_id and
        // contact_id.
        if ((R.id.vehookcall == v.getId())||(R.id.vehookcallpe == v.getId())) {

            int position = ((XM_CallIcon) v).getPosition();
            // The position stored on the icon selects the row, not the row bound last.
            cursor.moveToPosition(position);

            String contactName = cursor.getString(cursor.getColumnIndex("description"));
            String bptl3del = cursor.getString(cursor.getColumnIndex("bptl3addr"));
            int kind = cursor.getInt(cursor.getColumnIndex("contact_type"));

            String callCode = cursor.getString(cursor.getColumnIndex("call_code"));
            String sipAddress =  cursor.getString(cursor.getColumnIndex("sipuri"));
            // Only an exactly empty call code falls back to the SIP URI.
            String call = !"".equals(callCode) ? callCode : sipAddress;
            int deviceId = cursor.getInt (cursor.getColumnIndex ("type"));
            int extensionId = cursor.getInt (cursor.getColumnIndex ("extension_id"));
            int contactId = cursor.getInt (cursor.getColumnIndex ("contact_id"));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing plant type preference reads as "", which never equals the XTSX2 type, so
            // such contacts are always dialed.
            String plantType = prefs.getString(context.getString(R.string.pref_plant_type),
                                               "");
            // on XTSX2 plants these contact kinds are notified instead of being called
            if (plantType.equals(context.getString(R.string.xtsx2_plant_type))
                   && (kind == 3
                       || kind == 4
                       || kind == 103
                       || kind == 104)) {
                String bptl3addr = prefs.getString(context.getString(R.string.pref_user_bptl3addr),
                                                   "");

                // Sends the user's own bptl3addr from preferences, the row's bptl3addr, the row's
                // SIP URI and the fixed command code.
                LinphoneActivity.instance().sendRemoteCommand(bptl3addr, bptl3del, sipAddress, "998");
                Toast.makeText(context, context.getString(R.string.ConciergeCallNotified), Toast.LENGTH_LONG).show();

                // Returning here skips the call.
                return;
            }
            else {
                ContactItem contactnew = new ContactItem(call,
                        contactName,
                        sipAddress,
                        bptl3del,
                        deviceId,
                        extensionId,
                        contactId);
                // Dials the contact built from the row, with both flags false.
                LinphoneManager.getInstance().callContact(contactnew, false, false);
            }
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Runs on the filter's thread: the filtered cursor reaches the mirror through changeCursor,
        // on the UI thread, together with the row count.
        return super.runQueryOnBackgroundThread(constraint);
    }
}
