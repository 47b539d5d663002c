/*
 * Shows call-history rows and turns taps on them into calls, notices or a details screen. The
 * adapter keeps its own cursor reference in step with SimpleCursorAdapter's, and getView and
 * onClick both reposition that one cursor. getView binds name, number, date, time, direction icon
 * and info icon for a position and stamps that position on the row views; onClick reads it back to
 * select the row again. Display columns come from the from array by index, while onClick reads
 * fixed column names, so the cursor must carry both. Plant type and user name are read from the
 * default shared preferences on every bind and tap.
 */
package org.linphone.videoentry;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.came.videoentry.R;

import org.linphone.AppProvider;
import org.linphone.ContactDatabase;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.VideoEntryApp;
import org.linphone.xipmobile.ui.ContactItem;
import org.linphone.xipmobile.ui.XM_CallIcon;

/**
 * Binds call history rows from a cursor. The columns array is read by index: 0 name, 1 full SIP
 * number, 2 simple SIP number, 3 direction, 4 outcome, 5 timestamp in milliseconds, and optionally
 * 6 an alternative number. bptl3addr is read by name.
 */
public class HistoryListAdapter extends SimpleCursorAdapter implements View.OnClickListener {
  /**
   * The host context: used for preferences, strings and the content resolver, cast to
   * View.OnLongClickListener in getView, and checked against VE_HistoryListActivity in onClick.
   */
  protected Context context;
  /**
   * The from array as given; getView reads entries 0 to 5 by index, so it needs at least six, and
   * a seventh turns on the column 6 override.
   */
  protected String[] columns;
  protected int[] viewIds;
  /**
   * Inflated by getView only when no recycled view is passed in.
   */
  protected int layoutId;
  /**
   * Kept in step with the adapter's own cursor by changeCursor and getCursor, because getView and
   * onClick move it directly.
   */
  protected Cursor cursor;
  protected int mode;

  public HistoryListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int mode) {
    super(context, layout, c, from, to);
    this.cursor = c;
    this.context = context;
    this.layoutId = layout;
    this.columns = from;
    this.viewIds = to;
    this.mode = mode;
  }

  /**
   * SimpleCursorAdapter's changeCursor closes the old cursor, so the field must follow at once or
   * getView and onClick would move a closed one.
   */
  @Override
  public void changeCursor(Cursor cursor) {
    super.changeCursor(cursor);
    this.cursor = cursor;
  }

  /**
   * Refreshes the field from the superclass on every read, so a cursor the superclass now holds is
   * picked up here as well.
   */
  @Override
  public Cursor getCursor() {
    this.cursor = super.getCursor();
    return this.cursor;
  }

  @Override
  public View getView(int pos, View inView, ViewGroup parent) {
    View v = inView;

    // A null inView is a row's first bind; a recycled view is reused as it is, and every view
    // below is set again.
    if (v == null) {
      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with no parent, so the root layout parameters from the XML are not applied
      // against the list.
      v = li.inflate(this.layoutId, null);
    }

    // getView and onClick both move this shared cursor, so no position is assumed to last between
    // calls.
    this.cursor.moveToPosition(pos);

    String contactName = cursor.getString(cursor.getColumnIndex(columns[0]));
    String fullSipNumber = cursor.getString(cursor.getColumnIndex(columns[1]));
    String simpleSipNumber = cursor.getString(cursor.getColumnIndex(columns[2]));
    String inout = cursor.getString(cursor.getColumnIndex(columns[3]));
    String bptl3addr = cursor.getString(cursor.getColumnIndex("bptl3addr"));

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    String pType = settings.getString(context.getString(R.string.pref_plant_type), "");

    // The type uses the row's simple number and the stored user name ("" when unset), and it
    // decides only the info icon below.
    int contactType = ContactDatabase.typeForAccount(simpleSipNumber, settings.getString(context.getString(R.string.pref_username_key), ""));

    // Column 6 replaces the shown full number only when at least seven columns are given, column 6
    // names a different column from column 0, and its value is neither null, the contact name nor
    // empty.
    if (this.columns.length > 6) if (!this.columns[6].equalsIgnoreCase(this.columns[0])) if (cursor.getString(cursor.getColumnIndex(columns[6])) != null) if (!cursor.getString(cursor.getColumnIndex(columns[6])).equals(contactName)) if (!cursor.getString(cursor.getColumnIndex(columns[6])).equals("")) fullSipNumber = cursor.getString(cursor.getColumnIndex(columns[6]));

    // Convert timestamp into date and time
    DateFormat date_df = new DateFormat();
    // Date and time come from the same column 5 milliseconds, formatted in the device's default
    // time zone.
    CharSequence date = date_df.format("dd/MM/yyyy", cursor.getLong(cursor.getColumnIndex(columns[5])));
    CharSequence time = date_df.format("k:mm:ss", cursor.getLong(cursor.getColumnIndex(columns[5])));

    TextView time_xmtv = (TextView) v.findViewById(R.id.xmtime);
    TextView date_xmtv = (TextView) v.findViewById(R.id.xmdate);
    time_xmtv.setText(time.toString());
    date_xmtv.setText(date.toString());

    TextView nametv = (TextView) v.findViewById(R.id.xmname);

    // On the xtsx2 plant type, a row with address "00000000" and inout "0" shows the generic
    // intercom name. The same test hides the info icon below and blocks the call in onClick.
    if (pType.equals(context.getString(R.string.xtsx2_plant_type)) && bptl3addr.equals("00000000") && inout.equals("0")) nametv.setText(context.getString(R.string.xm_generic_intercom)); else nametv.setText(contactName);

    // For example, with column 6 set to main_description holding "Lobby" for a row named "Gate",
    // fullSipNumber became "Lobby" above and, since it differs from the simple number, is shown in
    // this view.
    TextView sipnumbertv = (TextView) v.findViewById(R.id.xmsip_number);
    // The number is shown only when it differs from the simple number. Otherwise the text is
    // cleared, so a recycled row keeps no old text.
    if (!simpleSipNumber.equals(fullSipNumber)) sipnumbertv.setText(fullSipNumber); else sipnumbertv.setText("");

    // Column 3 is read again, now as an int for the icon; above it was read as text for the inout
    // "0" test.
    int in_out = cursor.getInt(cursor.getColumnIndex(columns[3]));
    int success_ko = cursor.getInt(cursor.getColumnIndex(columns[4]));

    // Any in_out value other than INOUT_OUTGOING takes the else branch below and is drawn as an
    // incoming call.
    ImageView img = (ImageView) v.findViewById(R.id.xmicon);
    // A failed call gets the same icon in either direction.
    if (in_out == AppProvider.CallHistoryContract.INOUT_OUTGOING) {
      if (success_ko == AppProvider.CallHistoryContract.CALLHISTORY_ANSWERED) img.setImageResource(R.drawable.ve_ic_out_call); else img.setImageResource(R.drawable.ve_ic_ko_call);
    } else {
      if (success_ko == AppProvider.CallHistoryContract.CALLHISTORY_ANSWERED) img.setImageResource(R.drawable.ve_ic_in_call); else img.setImageResource(R.drawable.ve_ic_ko_call);
    }

    XM_CallIcon hook = (XM_CallIcon) v.findViewById(R.id.xmhook);
    // Hidden on every bind, so a recycled row never shows a hook in this list.
    hook.setVisibility(View.INVISIBLE);

    XM_CallIcon infoIcon = (XM_CallIcon) v.findViewById(R.id.veinfo);

    VE_CallItem callItem = (VE_CallItem) v.findViewById(R.id.vehistoryitem);
    // Views are recycled, so the row position is set again on every bind for onClick to find its
    // cursor row.
    callItem.setPosition(pos);
    callItem.setOnClickListener(this);
    // The cast requires the context to implement View.OnLongClickListener, or binding a row throws
    // ClassCastException.
    callItem.setOnLongClickListener((View.OnLongClickListener) context);

    // Info is offered only for contact types below 100 other than 6 and -1, and never for the
    // generic intercom row.
    if ((contactType < 100 && contactType != 6 && contactType != -1) && !(pType.equals(context.getString(R.string.xtsx2_plant_type)) && bptl3addr.equals("00000000") && inout.equals("0"))) {
      // For example, type 5 on a plant other than xtsx2 shows the icon, while types 6, -1 and 103
      // hide it.
      infoIcon.setVisibility(View.VISIBLE);
      infoIcon.setPosition(pos);
      infoIcon.setOnClickListener(this);
    } else infoIcon.setVisibility(View.INVISIBLE);

    return v;
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  @Override
  public void onClick(View v) {
    // Move to the clicked row before reading its columns
    if (R.id.vehistoryitem == v.getId()) this.cursor.moveToPosition(((VE_CallItem) v).getPosition());
    else if (R.id.veinfo == v.getId() || R.id.xmhook == v.getId()) this.cursor.moveToPosition(((XM_CallIcon) v).getPosition());

    // These columns are read by name, so the cursor must carry them whatever columns were passed
    // in. Only an empty call_code falls back to the SIP number; a null one stays null.
    String call_code = this.cursor.getString(this.cursor.getColumnIndex("call_code"));
    String simpleSipNumber = this.cursor.getString(this.cursor.getColumnIndex("sipuri"));

    if ("".equals(call_code)) call_code = simpleSipNumber;

    // inout is read by name here, while getView reads the same value through columns[3].
    String inout = this.cursor.getString(this.cursor.getColumnIndex("inout"));

    // In building mode, contact types 1 and 2 are refused for every click, including the info
    // icon. With inout "1" the type is looked up by call code, otherwise by SIP number.
    if (VideoEntryApp.getInstance().isBuildingMode()) {
      // For example, inout "1" with an empty call_code looks the type up by sipuri, because the
      // fallback above has already replaced the empty code.
      int contactType = ContactDatabase.typeFromSipCode(inout.equals("1") ? call_code : simpleSipNumber);
      if (contactType == 1 || contactType == 2) {
        // This toast takes the clicked view's context; the other toasts use the adapter's context.
        Toast toast = Toast.makeText(v.getContext(), R.string.building_mode_no_external, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        return;
      }
    }

    // Each branch below moves the cursor again from its own view's position, so none relies on the
    // move made above.
    if (R.id.veinfo == v.getId()) {
      int pos = ((XM_CallIcon) v).getPosition();
      this.cursor.moveToPosition(pos);
      int cont_id = this.cursor.getInt(this.cursor.getColumnIndex("contact_id"));
      // Details open only when the context is the history list activity. Otherwise the click does
      // nothing.
      if (this.context instanceof VE_HistoryListActivity) ((VE_HistoryListActivity) this.context).openDetails(cont_id, pos);
    }

    if (R.id.xmhook == v.getId()) {
      int pos = ((XM_CallIcon) v).getPosition();
      this.cursor.moveToPosition(pos);

    }

    // main_description is read only on this path and travels with the ContactItem, so the cursor
    // needs that column as well.
    if (R.id.vehistoryitem == v.getId()) {
      int pos = ((VE_CallItem) v).getPosition();
      this.cursor.moveToPosition(pos);

      String phone_name = this.cursor.getString(this.cursor.getColumnIndex("description"));
      String bptl3addr = this.cursor.getString(this.cursor.getColumnIndex("bptl3addr"));
      int phone_type = this.cursor.getInt(this.cursor.getColumnIndex("type"));
      int extension_id = this.cursor.getInt(this.cursor.getColumnIndex("extension_id"));
      int cont_id = this.cursor.getInt(this.cursor.getColumnIndex("contact_id"));
      String main_desc = this.cursor.getString(this.cursor.getColumnIndex("main_description"));
      // The type here comes from typeFromSipCode on sipuri, not from getView's typeForAccount, and
      // it decides the concierge branch below.
      int contactType = ContactDatabase.typeFromSipCode(simpleSipNumber);

      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
      String planttype_str = settings.getString(this.context.getString(R.string.pref_plant_type), "");

      //XTS2
      if (planttype_str.equals(this.context.getString(R.string.xtsx2_plant_type))) {
        // These contact types are not called on this plant type. Instead, a concierge call notice
        // is sent with this user's address and the row's address.
        if (contactType == 3 || contactType == 4 || contactType == 103 || contactType == 104) {
          String myOwnBptl3addr = settings.getString(this.context.getString(R.string.pref_user_bptl3addr), "");
          LinphoneActivity.instance().sendRemoteCommand(myOwnBptl3addr, bptl3addr, simpleSipNumber, "998");
          Toast.makeText(this.context, this.context.getString(R.string.ConciergeCallNotified), Toast.LENGTH_LONG).show();
          return;
        }
        // The refusal toast is call_error formatted with the generic intercom name, the same name
        // getView shows for this row.
        if (bptl3addr.equals("00000000") && inout.equals("0")) {
          Toast.makeText(this.context, String.format(this.context.getString(R.string.call_error), this.context.getString(R.string.xm_generic_intercom)), Toast.LENGTH_LONG).show();
          return;
        }
      }

      // Null and empty numbers stop here.
      if (simpleSipNumber == null || simpleSipNumber.equals("")) {
        Toast.makeText(this.context, String.format(this.context.getString(R.string.call_error), ""), Toast.LENGTH_LONG).show();
        return;
      }

      String outPrefix;
      if (simpleSipNumber.startsWith("003004")) {
        // The extensions are queried by the row's contact_id appended to CONTACT_EXTENSIONS_URI,
        // and this cursor is closed before the call starts.
        Cursor c = this.context.getContentResolver().query(ContentUris.withAppendedId(AppProvider.CONTACT_EXTENSIONS_URI, cont_id), null, null, null, null);
        int numContacts = c.getCount();
        c.moveToFirst();
        for (int j = 0; j < numContacts; j++) {
          c.moveToPosition(j);
          String sip = c.getString(c.getColumnIndex("sipuri"));
          outPrefix = sip.substring(0, 3);
          if (outPrefix.equals("001")) break;
        }
        c.close();
      }

      // The call uses call_code after the fallback and the row's SIP number, not the column 6
      // number shown in the list.
      ContactItem contItem = new ContactItem(call_code, phone_name, simpleSipNumber, bptl3addr, phone_type, extension_id, cont_id, main_desc);
      LinphoneManager.getInstance().callContact(contItem, false, false);
    }
  }

  @Override
  public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    // Runs on the filter's thread: the filtered cursor reaches this.cursor through changeCursor, on
    // the UI thread, together with the row count.
    return super.runQueryOnBackgroundThread(constraint);
  }
}
