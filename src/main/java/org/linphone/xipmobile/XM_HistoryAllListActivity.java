package org.linphone.xipmobile;

import com.came.videoentry.R;

import org.linphone.AppProvider;
import org.linphone.videoentry.VE_HistoryListActivity;

/**
 * History list activity showing all calls.
 */
public class XM_HistoryAllListActivity extends VE_HistoryListActivity {

    /**
     * Each constructor overwrites this, so it holds the most recently created instance.
     */
    public static XM_HistoryAllListActivity latestInstance;

    public XM_HistoryAllListActivity() {
        super(AppProvider.CallHistoryContract.CONTENT_URI, R.string.tab_history_all);
        latestInstance = this;
    }

    // The default query has the base query (in this case, null), necessary to be append it by filters
    @Override
    protected String selectionClause() {
        // A null clause has no placeholders, so selectionArgs also returns null.
        return null;
    }

    @Override
    protected String selectionArgs()[] {
        return null;
    }

    @Override
    protected String idSelection() {
        // The single placeholder takes the id from idArgs.
        return "datetime<= ?";
    }

    @Override
    protected String []idArgs(Long id) {
        return new String[] {
                String.valueOf (id)
        };
    }

    @Override
    protected String baseSelection() {
        return "";
    }

    @Override
    protected int defaultPrimaryType() {
        // Returns -1 rather than a CallHistoryContract value, since this list has no inout or
        // result condition.
        return -1;
    }

    @Override
    protected int defaultSecondaryType() {
        return -1;
    }

}
