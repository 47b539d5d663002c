/*
 * Supplies the shared history screen with query pieces for calls whose result is at or above the
 * missed result code, with -1 as the default direction. Each new instance overwrites
 * latestInstance.
 */
package org.linphone.xipmobile;

import com.came.videoentry.R;

import org.linphone.AppProvider;
import org.linphone.videoentry.VE_HistoryListActivity;

/**
 * History list activity showing the missed calls.
 */
public class XM_HistoryMissedListActivity extends VE_HistoryListActivity {

    public static XM_HistoryMissedListActivity latestInstance;

    public XM_HistoryMissedListActivity() {
        super(AppProvider.CallHistoryContract.CONTENT_URI, R.string.tab_history_missed);
        latestInstance = this;
    }

    @Override
    protected String []selectionArgs() {
        // One argument, matching the single placeholder in selectionClause.
        return new String[] {
                String.valueOf(AppProvider.CallHistoryContract.CALLHISTORY_MISSED),
        };
    }

    @Override
    protected String []idArgs(Long id) {
        return new String[] {
                String.valueOf (id),
                String.valueOf(AppProvider.CallHistoryContract.CALLHISTORY_MISSED),
        };
    }

    @Override
    protected String baseSelection() {
        // The >= comparison includes every result code from the missed value upward.
        return "inout=" + AppProvider.CallHistoryContract.INOUT_INCOMING +
                " AND result>=" + AppProvider.CallHistoryContract.CALLHISTORY_MISSED;
    }

    @Override
    protected int defaultSecondaryType() {
        return AppProvider.CallHistoryContract.CALLHISTORY_MISSED;
    }

    @Override
    protected String selectionClause() {
        return "result >= ?";
    }

    @Override
    protected String idSelection() {
        // idArgs fills these two placeholders in order: the datetime bound from the id, then the
        // missed result code.
        return "datetime<= ? AND result >= ?";
    }

    @Override
    protected int defaultPrimaryType() {
        return -1;
    }
}
