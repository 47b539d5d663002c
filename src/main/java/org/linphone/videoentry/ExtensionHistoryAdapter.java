/*
 * Extends the call-history adapter for extension and history-detail lists. Tapping anywhere on a
 * row dials it, and a star or eye icon toggles the row's favorite through whichever of two detail
 * activities hosts the list. getView reads the name, SIP address and plant type from the first
 * three columns and an optional favorite_id at index 4, then shows a marker for types of 100 and
 * above. Calls carry the user name given at construction, and they read the shared cursor from the
 * base class at the tapped row's position.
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
import android.widget.TextView;
import android.widget.Toast;

import com.came.videoentry.R;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.xipmobile.ui.XM_CallIcon;
import org.linphone.xipmobile.ui.ContactItem;

public class ExtensionHistoryAdapter extends CallHistoryAdapter
{
    /**
     * Type of the row bound most recently. It is overwritten on each getView call and is not read
     * by onClick.
     */
    private int callType;
    /**
     * The row bound last. onClick uses it only for its view id.
     */
    VE_CallItem lastCallItem;
    /**
     * Passed as the extra last argument of every ContactItem this adapter dials.
     */
    String userName = "";

    public ExtensionHistoryAdapter(Context context, int layoutId, String userName, Cursor c, String[] from, int[] to) {
        super(context,
                layoutId,
                c,
                from,
                to);

        this.userName = userName;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            // contruct a new one
            LayoutInflater vi = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutId, null);

        }
        // The row itself listens for clicks, so any tap on it reaches onClick and dials.
        lastCallItem = (VE_CallItem) view;
        lastCallItem.setOnClickListener(this);
        lastCallItem.setPosition(pos);

        // The shared cursor is moved to this row; onClick moves it again from the stored position.
        cursor.moveToPosition(pos);
        String displayNameContact = cursor.getString(cursor.getColumnIndex(columns[0])),
                sipAddress = cursor.getString(cursor.getColumnIndex(columns[1]));

        String plantType = cursor.getString(cursor.getColumnIndex(columns[2]));

        callType = org.linphone.ContactDatabase.typeForAccount(plantType,
                PreferenceManager.getDefaultSharedPreferences(
                        context).
                        getString(context.
                                getString(R.string.pref_username_key), ""));

        // Here the favorite flag is at index 4, not index 5 as in the base adapter.
        if ((columns.length > 4) ) {
            if (columns[4].equals("favorite_id")) {
                int favoriteId = cursor.getInt(cursor.getColumnIndex(columns[4]));
                // Types 1 and 2 get the "pe" call icon and the eye as their favorite toggle. All
                // other types get the plain call icon and the star.
                if ((callType == 1) || (callType == 2)) {
                    (view.findViewById(R.id.vecallicon)).setVisibility(View.INVISIBLE);
                    (view.findViewById(R.id.vecallpeicon)).setVisibility(View.VISIBLE);
                    (view.findViewById(R.id.vestar)).setVisibility(View.INVISIBLE);
                    (view.findViewById(R.id.veeye)).setVisibility(View.VISIBLE);
                    XM_CallIcon xmCallIcon = (XM_CallIcon) view.findViewById(R.id.veeye);
                    // The selected state records whether favorite_id is nonzero. onClick reads it
                    // back to decide between removing and adding.
                    xmCallIcon.setSelected(favoriteId != 0);
                    xmCallIcon.setOnClickListener(this);
                    xmCallIcon.setPosition(pos);

                } else {
                    ((ImageView) view.findViewById(R.id.vecallicon)).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.vecallpeicon)).setVisibility(View.INVISIBLE);
                    ((ImageView) view.findViewById(R.id.vestar)).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.veeye)).setVisibility(View.INVISIBLE);
                    XM_CallIcon xmCallIcon = (XM_CallIcon) view.findViewById(R.id.vestar);
                    xmCallIcon.setSelected(favoriteId != 0);
                    xmCallIcon.setOnClickListener(this);
                    xmCallIcon.setPosition(pos);
                }
            }
        }

        ((TextView) view.findViewById(R.id.vecontactname)).setText(displayNameContact);

        ImageView metag = (ImageView) view.findViewById(R.id.xmmetag);
        // Runs after the favorite block, so for types of 100 and above both toggles are hidden
        // whatever was set above. For example, type 103 shows only the marker, while type 3 keeps
        // its star.
        if (callType >= 100) {
            metag.setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.vestar)).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.veeye)).setVisibility(View.INVISIBLE);

        } else {
            metag.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        if ((R.id.vestar == v.getId())||(R.id.veeye == v.getId())) {


            // The icon carries the row position, so the cursor is read at the tapped row.
            XM_CallIcon star = (XM_CallIcon) v;
            int position = ((XM_CallIcon) v).getPosition();
            cursor.moveToPosition(position);
            // The record id and row fields are handed to the activity, which performs the change.
            int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
            String sipUri = cursor.getString(cursor.getColumnIndex("sipuri"));

            String accessCode = cursor.getString(cursor.getColumnIndex("bptl3addr"));
            int contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
            String description = cursor.getString(cursor.getColumnIndex("description"));

            // Favorites change through the detail screen that shows the list.
            if (context instanceof VE_ExtensionListActivity) {
                // Only removal clears the selected state here. In any other host context the tap
                // changes nothing.
                if (star.isSelected()) {

                    ((VE_ExtensionListActivity) context).removeFavorite(recordId, sipUri, accessCode, description);
                    star.setSelected(false);
                }
                else {
                    ((VE_ExtensionListActivity) context).addFavorite(recordId, contactType, sipUri, accessCode, description);
                }
            }
            else if (context instanceof VE_HistoryDetailsListActivity) {
                if (star.isSelected()) {
                    ((VE_HistoryDetailsListActivity) context).removeFavorite(recordId, sipUri, accessCode, description);
                    star.setSelected(false);
                }
                else {
                    ((VE_HistoryDetailsListActivity) context).insertFavorite(recordId, contactType, sipUri, accessCode, description);
                }
            }


        }

        // Any row matches, because rows share an id. The position comes from the clicked row, not
        // from lastCallItem.
        if (lastCallItem.getId() == v.getId()) {

            // The position comes from the row view. The same fixed column names as in the base
            // adapter must be present.
            int position = ((VE_CallItem) v).getPosition();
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

            // A missing preference reads as "", so the notify branch is never taken.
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

                // Sends the user's bptl3addr, the row's bptl3addr, the SIP URI and the fixed
                // command code, then returns without dialing.
                LinphoneActivity.instance().sendRemoteCommand(bptl3addr, bptl3del, sipAddress, "998");
                Toast.makeText(context, context.getString(R.string.ConciergeCallNotified), Toast.LENGTH_LONG).show();

                return;
            }
            else {
                // Same fields as the base adapter's call, plus the user name.
                ContactItem contactnew = new ContactItem(call,
                        contactName,
                        sipAddress,
                        bptl3del,
                        deviceId,
                        extensionId,
                        contactId,
                        userName);
                LinphoneManager.getInstance().callContact(contactnew, false, false);
            }
        }
    }
}
