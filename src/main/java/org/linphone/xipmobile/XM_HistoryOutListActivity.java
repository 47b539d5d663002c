/*
 * Supplies the shared history screen with query pieces for answered outgoing calls: a
 * parameterised clause with its arguments, a clause that also bounds datetime for an id, the same
 * condition with inline values, and the default direction and result. Each new instance overwrites
 * latestInstance.
 */
package org.linphone.xipmobile;

import com.came.videoentry.R;

import org.linphone.AppProvider;
import org.linphone.videoentry.VE_HistoryListActivity;

/**
 * History list activity showing the answered outgoing calls.
 */
public class XM_HistoryOutListActivity extends VE_HistoryListActivity {

    /**
     * Holds the most recently constructed instance, which is not necessarily the one on screen.
     */
    public static XM_HistoryOutListActivity latestInstance;

    public XM_HistoryOutListActivity() {
        super(AppProvider.CallHistoryContract.CONTENT_URI, R.string.tab_history_out);
        latestInstance = this;
    }

    // The default query has the base query (inout = CallHistoryContract.INOUT_OUTGOING) && (result = CallHistoryContract.CALLHISTORY_ANSWERED)
    // necessary to be append it by filters
    @Override
    protected String selectionClause() {
        return "(inout = ? AND result = ?)";
    }

    @Override
    protected String []selectionArgs() {
        return new String[] {
                String.valueOf(AppProvider.CallHistoryContract.INOUT_OUTGOING),
                String.valueOf(AppProvider.CallHistoryContract.CALLHISTORY_ANSWERED),
        };
    }

    @Override
    protected String idSelection() {
        // idArgs fills these placeholders by position: the datetime bound first, then the outgoing
        // direction, then the answered result.
        return "(datetime<= ? AND inout = ? AND result = ?)";
    }

    @Override
    protected String []idArgs(Long id) {
        return new String[]{
                String.valueOf (id),
                String.valueOf(AppProvider.CallHistoryContract.INOUT_OUTGOING),
                String.valueOf(AppProvider.CallHistoryContract.CALLHISTORY_ANSWERED),
        };
    }

    @Override
    protected String baseSelection() {
        // Same condition as selectionClause with the constants written inline, for use where no
        // argument array is passed.
        return "(inout=" + AppProvider.CallHistoryContract.INOUT_OUTGOING +
                " AND result=" + AppProvider.CallHistoryContract.CALLHISTORY_ANSWERED +
                ")";
    }

    @Override
    protected int defaultPrimaryType() {
        return AppProvider.CallHistoryContract.INOUT_OUTGOING;
    }

    @Override
    protected int defaultSecondaryType() {
        return AppProvider.CallHistoryContract.CALLHISTORY_ANSWERED;
    }
}
