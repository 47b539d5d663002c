/*
 * Lists call history rows from a content URI and lets a long press delete one call or the whole
 * filtered set. Subclasses shape the behaviour through overridable hooks: baseSelection filters
 * the query, selectionClause and selectionArgs drive the bulk delete, and idSelection and idArgs
 * drive the delete-older case. Here the hooks return an empty string or null. uri and tabResId are
 * set only by the two-argument constructor. After each delete, runQuery requeries and the new
 * cursor is swapped into the adapter, and a SyncReceiver registered for the history sync action
 * links outside updates to refresh.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.came.videoentry.R;

import org.linphone.AppProvider.CallHistoryContract;
import org.linphone.KeyUtils;
import org.linphone.videoentry.legacy.BackPressHelper;
import org.linphone.xipmobile.ListRefreshListener;
import org.linphone.xipmobile.SyncReceiver;
import org.linphone.xipmobile.ui.TimedDialog;

public class VE_HistoryListActivity extends Activity implements FilterQueryProvider, View.OnClickListener, View.OnLongClickListener, ListRefreshListener {

	protected Uri uri;
	protected int tabResId;
	protected int primaryType;
	protected int secondaryType;
	protected EditText searchText;
	/**
	 * Stops the first onResume from requerying, because onCreate has just loaded the list.
	 */
	private boolean firstResume = true;

	private ListView contactList;
	private HistoryListAdapter adapter;

	private TimedDialog dialog;
	private TextView deleteCallView;
	private TextView deleteOlderView;
	private TextView deleteHistoryView;

	private BroadcastReceiver syncReceiver = new SyncReceiver(this);

	@Override
	public void refresh() {
		adapter.changeCursor(runQuery(null));
	}

	/**
	 * The only place uri and tabResId are set. The type defaults come from the overridable hooks,
	 * which return -1 here.
	 */
	public VE_HistoryListActivity(Uri uri, final Integer tabId) {
		this.uri = uri;
		this.tabResId = tabId;
		this.primaryType = defaultPrimaryType();
		this.secondaryType = defaultSecondaryType();
	}

	public VE_HistoryListActivity() {
	}

	protected int defaultPrimaryType() {
		return -1;
	}

	protected int defaultSecondaryType() {
		return -1;
	}

	protected String baseSelection() {
		return "";
	}

	protected String idSelection() {
		return null;
	}

	protected String[] idArgs(Long timestamp) {
		return null;
	}

	protected String selectionClause() {
		return null;
	}

	protected String[] selectionArgs() {
		return null;
	}

	/**
	 * Deletes whatever the selection hooks select, then reloads the list.
	 */
	public void deleteFilteredRecords() {

		String whereClause = selectionClause();
		String[] whereArgs = selectionArgs();

		getContentResolver().delete(CallHistoryContract.CONTENT_URI, whereClause, whereArgs);

		adapter.changeCursor(runQuery(null));
	}

	/**
	 * Opens the details screen with the history row id passed as contact_id and isowner 0. TabName
	 * makes the details title show this tab's name.
	 */
	public void openDetails(int recordId, int position) {
		Intent intent = new Intent();

		intent.putExtra(VE_FavoriteListActivity.class.getName(), VE_FavoriteListActivity.class.getSimpleName());
		intent.putExtra("contact_id", recordId);
		intent.putExtra("isowner", 0);
		intent.putExtra("TabName", tabResId);

		intent.setClass(VE_HistoryListActivity.this, VE_HistoryDetailsListActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		BackPressHelper.handleBackPress();
	}

	@Override
	public void onClick(View v) {

		if (v.equals(deleteCallView)) {

			// Deletes one row by the id that onLongClick stored in the dialog. The list is
			// reloaded only when exactly one row was removed.
			String whereClause = "_id= ?";
			String[] whereArgs = new String[] { String.valueOf(dialog.id) };

			if (1 == getContentResolver().delete(CallHistoryContract.CONTENT_URI, whereClause, whereArgs)) {
				adapter.changeCursor(runQuery(null));
			}

			dialog.dismiss();
		}

		if (v.equals(deleteOlderView)) {

			// Passes the row time captured in onLongClick to idArgs, which forms the arguments for
			// idSelection.
			long timestamp = dialog.timestamp;

			String whereClause = idSelection();
			String[] whereArgs = idArgs(timestamp);

			getContentResolver().delete(CallHistoryContract.CONTENT_URI, whereClause, whereArgs);

			dialog.dismiss();

			adapter.changeCursor(runQuery(null));
		}

		if (v.equals(deleteHistoryView)) {

			String whereClause = selectionClause();
			String[] whereArgs = selectionArgs();

			getContentResolver().delete(CallHistoryContract.CONTENT_URI, whereClause, whereArgs);

			dialog.dismiss();

			adapter.changeCursor(runQuery(null));
		}
	}

	/**
	 * A long press on a call's row (a VE_CallItem, see HistoryListAdapter) offers to delete it or
	 * this tab's calls.
	 */
	@Override
	public boolean onLongClick(View v) {
		// Moves the adapter's cursor to the pressed row's position to read its _id and datetime,
		// and stores them in the dialog before showing it.
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(((VE_CallItem) v).getPosition());
		dialog.id = cursor.getLong(cursor.getColumnIndex("_id"));
		dialog.timestamp = cursor.getLong(cursor.getColumnIndex("datetime"));
		dialog.show();
		return true;
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		firstResume = true;

		setContentView(R.layout.ve_favorite_picker);

		findViewById(R.id.vehelpfavorite).setVisibility(View.GONE);

		contactList = (ListView) findViewById(R.id.xmContactList);
		adapter = new HistoryListAdapter(this, R.layout.ve_history_list_item, runQuery(null), new String[] {
				"description", "call_code", "sipuri",
				"inout", "result", "datetime",
				"main_description", }, new int[] { R.id.xmname, R.id.xmsip_number, R.id.xmicon }, tabResId);
		adapter.setFilterQueryProvider(this);
		contactList.setAdapter(adapter);

		// The dialog is built on the parent activity's context, not on this activity's.
		dialog = new TimedDialog(getParent());
		dialog.setContentView(R.layout.xm_history_list_dialog);
		dialog.setTitle("");

		deleteCallView = (TextView) dialog.findViewById(R.id.deletecall);
		deleteCallView.setText(getResources().getString(R.string.edit_history_remove_item));
		deleteCallView.setOnClickListener(this);

		deleteOlderView = (TextView) dialog.findViewById(R.id.deleteolder);
		deleteOlderView.setVisibility(View.GONE);

		deleteHistoryView = (TextView) dialog.findViewById(R.id.deletehistory);
		// The bulk delete label includes this tab's name, formatted from tabResId.
		deleteHistoryView.setText(String.format(getResources().getString(R.string.edit_history_remove_list),
				getResources().getString(tabResId)));
		deleteHistoryView.setOnClickListener(this);

		((TextView) findViewById(R.id.vefavoritetitle)).setVisibility(View.GONE);

		IntentFilter intentFilter = new IntentFilter("it/bpt/xipmobile/SYNC_HISTORY_LIST");
		intentFilter.addAction("it/bpt/xipmobile/SYNC_HISTORY_LIST");
		registerReceiver(syncReceiver, intentFilter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercepted keys are consumed here. Back returns false so that this method does not
		// handle it.
		if (KeyUtils.isInterceptedKey(keyCode))
			return true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Requeries after the activity comes back from being stopped.
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (firstResume)
			firstResume = false;
		else
			adapter.changeCursor(runQuery(null));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(syncReceiver);
		// Hands the adapter a null cursor so it drops the current one.
		adapter.changeCursor(null);
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {

		// Only whether the constraint is empty is checked. The LIKE pattern uses searchText's
		// current text, escaped by sqlEscapeString: a base of inout=1 and text ab give inout=1 AND
		// description like '%ab%'. An empty base leaves out the AND, and refresh passes null, so
		// no filter is added.
		String whereClause = baseSelection();

		if (!TextUtils.isEmpty(constraint))
			whereClause += (whereClause.isEmpty() ? "" : " AND ") + "description like " + DatabaseUtils.sqlEscapeString("%" + searchText.getText() + "%");

		return getContentResolver().query(uri, null, whereClause, null, null);
	}
}
