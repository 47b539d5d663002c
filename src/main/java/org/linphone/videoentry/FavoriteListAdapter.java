/*
 * Binds favorite rows through CallHistoryAdapter and turns taps on them into actions. getView lets
 * the parent bind the row, hides the two vehook icons, shows the xmhook icon and stamps the row
 * position on both the item and the hook. onClick reads that position back, moves the inherited
 * cursor there and reads the row's columns by name. A hook tap passes contact_id, isowner and the
 * position to a host VE_FavoriteListActivity; an item tap either sends the concierge notice or
 * builds a ContactItem and starts the call through LinphoneManager.
 */
package org.linphone.videoentry;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.came.videoentry.R;

import org.linphone.AppProvider;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.xipmobile.ui.ContactItem;
import org.linphone.xipmobile.ui.XM_CallIcon;

/**
 * Call-history adapter whose rows either start a call or send a concierge notification, and whose
 * hook icon opens the extension list of the favorite list.
 */
public class FavoriteListAdapter extends CallHistoryAdapter{
	/**
	 * Adds no state of its own: layout, cursor and column mapping all go to CallHistoryAdapter,
	 * whose context and cursor fields getView and onClick read.
	 */
	public FavoriteListAdapter(Context p_Context, int p_LayoutId, Cursor p_Cursor, String[] p_From, int[] p_To) {
		super(p_Context, p_LayoutId, p_Cursor, p_From, p_To);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows can be recycled, so the listeners and the position are set again on every call and
		// a reused view never keeps an earlier row's position.
		convertView = super.getView(position, convertView, parent);
		VE_CallItem oCallItem = (VE_CallItem)convertView.findViewById(R.id.vecallitem);
		oCallItem.setOnClickListener(this);
		// The cast requires the hosting context to implement View.OnLongClickListener; any other
		// context throws ClassCastException as soon as a row is bound.
		oCallItem.setOnLongClickListener((View.OnLongClickListener) context);
		oCallItem.setPosition(position);
		// INVISIBLE rather than GONE, so both hidden icons still hold their space in the row
		// layout.
		convertView.findViewById(R.id.vehookcall).setVisibility(View.INVISIBLE);	//Hide this
		convertView.findViewById(R.id.vehookcallpe).setVisibility(View.INVISIBLE);	//Hide this
		XM_CallIcon ivXmHook = (XM_CallIcon)convertView.findViewById(R.id.xmhook);
		ivXmHook.setVisibility(View.VISIBLE);
		ivXmHook.setOnClickListener(this);
		ivXmHook.setPosition(position);
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		// The two id checks are separate ifs, but a view has one id, so a tap runs at most one
		// branch.
		if (R.id.xmhook == v.getId()){
			XM_CallIcon xmcall = (XM_CallIcon) v;
			int pos = xmcall.getPosition();
			// The position comes from the tapped view, so the shared cursor reads that row's
			// columns, not the last row drawn.
			cursor.moveToPosition(pos);
			int contactid = cursor.getInt(cursor.getColumnIndex("contact_id"));
			int allowOwner = cursor.getInt(cursor.getColumnIndex("isowner"));
			
			// Only a VE_FavoriteListActivity host reacts to the hook; in any other context the tap
			// does nothing.
			if (context instanceof VE_FavoriteListActivity){
				((VE_FavoriteListActivity)context).openExtensionList(contactid,allowOwner, pos);
			}
		}
		
		if (R.id.vecallitem == v.getId()){
			VE_CallItem vecall = (VE_CallItem)v;
			int pos = vecall.getPosition();
			cursor.moveToPosition(pos);
			
			String displayName = cursor.getString(cursor.getColumnIndex("description"));
			String plantName = cursor.getString(cursor.getColumnIndex("bptl3addr"));
			// The type here is read from the contact_type column; nothing in this method derives
			// it from the SIP number.
			int contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
			String calledUri = cursor.getString(cursor.getColumnIndex("call_code"));
			String sipuri = cursor.getString(cursor.getColumnIndex("sipuri"));
			// An empty call_code falls back to the row's sipuri. A null call_code is kept, because
			// "".equals(null) is false.
			calledUri = "".equals(calledUri)?sipuri:calledUri;
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			int extensionId = cursor.getInt(cursor.getColumnIndex("extension_id"));
			int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			
			// The plant type is read from the preferences on every tap, so a change there takes
			// effect on the next tap without rebinding the list.
			String plantType = sharedPref.getString(context.getString(R.string.pref_plant_type), "");
			
			// On xtsx2 plants, contact types 3, 4, 103 and 104 are never dialed. A concierge
			// notification with code "998" is sent and the method returns before any call.
			if (plantType.equals(context.getString(R.string.xtsx2_plant_type)) && 
					(contactType == 3 || contactType == 4 || contactType == 103 || contactType == 104)){

				String bptl3addrOwner = sharedPref.getString(context.getString(R.string.pref_user_bptl3addr), "");
				// The notice goes from the user's stored bptl3addr ("" if unset) to the row's
				// bptl3addr and sipuri, and no call is placed.
				LinphoneActivity.instance().sendRemoteCommand(bptl3addrOwner, plantName, sipuri, "998");

				Toast.makeText(context, context.getString(R.string.ConciergeCallNotified), Toast.LENGTH_LONG).show();
				return;
			}
			else {
				// A null or short sipuri is no 003004 one and is called as it is.
				if (sipuri != null && sipuri.startsWith("003004")){
					//inside house: look for the first interior extension of the contact
					Cursor shared_cursor = context.getContentResolver().query(	ContentUris.withAppendedId(AppProvider.CONTACT_EXTENSIONS_URI, contactId),
					        null,
					        null, 
					        null,
					        null);

					int total = shared_cursor.getCount();
					shared_cursor.moveToFirst();

					for (int i=0; i<total; i++){
						shared_cursor.moveToPosition(i);
						String sipuri_t = shared_cursor.getString(shared_cursor.getColumnIndex("sipuri"));
						if (sipuri_t.substring(0,3).equals("001")){
							//found an interior
							break;
						}
					}
					shared_cursor.close();

				}

				// calledUri is the dialed target; sipuri, plant and ids travel with the item.
				ContactItem item = new ContactItem(calledUri, displayName, sipuri, plantName, type, extensionId, contactId);
				// Both false flags are the same ones HistoryListAdapter passes when it starts its
				// calls.
				LinphoneManager.getInstance().callContact(item, false, false);
			}
		}
	}
}
