/*
 * Shows four call-history lists (all, incoming, outgoing, missed) as tabs. Each tab is an activity
 * started with this activity's data URI. onCreate must set the layout before setupTabs, because
 * setupTabs looks up the tab widget and the trash button in it. Every tab change resets all
 * indicators to one style and makes only the current one transparent. The trash button opens a
 * dialog that clears the filtered records of the current tab's list or of the "all" list. It
 * reaches each list through the static latestInstance field of that list's class.
 */
package org.linphone.videoentry;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.came.videoentry.R;

import org.linphone.xipmobile.XM_HistoryAllListActivity;
import org.linphone.xipmobile.XM_HistoryInListActivity;
import org.linphone.xipmobile.XM_HistoryMissedListActivity;
import org.linphone.xipmobile.XM_HistoryOutListActivity;

public class VE_HistoryTabActivity extends TabActivity implements TabHost.OnTabChangeListener,View.OnClickListener  {

    /**
     * Paired by index with mColors: the first entry is for the selected state, the second for the
     * unselected one.
     */
    private int[][] colorStates = new int[][] {
            new int[] {android.R.attr.state_selected},
            new int[] {-android.R.attr.state_selected},

    };

    private int mColors[] = new int[] {

            0x80ffffff,
            0x00000000};

    /**
     * Display density, read from the application's display metrics when the tabs are first built.
     */
    private float density;

    private synchronized void setupTabs() {
        TabWidget wgt = (TabWidget) findViewById(android.R.id.tabs);
        int n = wgt.getChildCount();
        // Returns early once tabs exist, so calling this again never adds duplicate tabs.
        if (n != 0) return;

        // Each list activity receives the same data URI this activity was started with.
        Intent al = new Intent().setClass(this, XM_HistoryAllListActivity.class).setData(getIntent().getData());
        // An icon id of 0 gives a text-only indicator.
        addTab("all", al, R.string.tab_history_all, 0);
        Intent in = new Intent().setClass(this, XM_HistoryInListActivity.class).setData(getIntent().getData());
        addTab("in", in, R.string.tab_history_in, 0);
        Intent out = new Intent().setClass(this, XM_HistoryOutListActivity.class).setData(getIntent().getData());
        addTab("out", out, R.string.tab_history_out, 0);
        Intent miss = new Intent().setClass(this, XM_HistoryMissedListActivity.class).setData(getIntent().getData());
        addTab("missed", miss, R.string.tab_history_missed, 0);


        TabHost mTabHost=getTabHost();
        // The listener is registered before the first tab is selected, and before the indicators
        // are styled below.
        mTabHost.setOnTabChangedListener(this);
        selectAllTab();
        density = getApplicationContext().getResources().getDisplayMetrics().density;

        for (int i = 0; i<getTabHost().getTabWidget().getChildCount();i++) {

            // The background resource set later in this loop replaces this color.
            getTabHost().getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#7acfef"));


            getTabHost().getTabWidget().getChildAt(i).findViewById(android.R.id.icon).setVisibility(View.GONE);

            TextView cellText=(TextView) getTabHost().getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            cellText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
            ((TextView) getTabHost().getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
            getTabHost().getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.ve_history_tab_bg);
            ((RelativeLayout) getTabHost().getTabWidget().getChildAt(i)).setGravity(Gravity.CENTER);

        }


        getTabHost().getTabWidget().setDividerDrawable(R.drawable.divider_vertical_white);
        getTabHost().getTabWidget().setStripEnabled(false);
        // translucent white strip background
        mTabHost.getTabWidget().setBackgroundColor(0x40ffffff);
        ((ImageView) findViewById(R.id.vetrash)).setOnClickListener(this);
    }


    private void selectAllTab() {
        getTabHost().setCurrentTabByTag("all");
    }

    /**
     * A nonzero iconId adds a drawable to the indicator; every call in setupTabs passes 0.
     */
    private void addTab(String tag, Intent intent, int labelId, int iconId) {
        TabHost.TabSpec tab = null;
        if (iconId != 0) {
            Drawable icon = getResources().getDrawable(iconId);
            tab = getTabHost().newTabSpec(tag).setIndicator(getString(labelId), icon).setContent(intent);
        } else {
            tab = getTabHost().newTabSpec(tag).setIndicator(getString(labelId)).setContent(intent);
        }
        getTabHost().addTab(tab);
    }


    @Override
    public void onClick(View v) {
        if (R.id.vetrash == v.getId()) {
            // The current tab index follows the order in which setupTabs added the tabs: 0 all, 1
            // in, 2 out, 3 missed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("")
                    .setTitle(this.getResources().getString(R.string.edit_history_remove_calls));
            // Tabs 1 to 3 add a button that clears only that tab's list. Tab 0 reaches default and
            // gets no such button, so it is left with the clear-all and close buttons.
            switch (getTabHost().getCurrentTab()) {
                case 1:
                    // The list's tab label is inserted into the format string to name the button.
                    builder.setPositiveButton(String.format(this.getResources().getString(R.string.edit_history_remove_list), this.getResources().getString(R.string.tab_history_in)),
                            (dialog,it) -> {
                                // latestInstance is null until that tab's list activity exists.
                                // The null check then makes the button do nothing.
                                VE_HistoryListActivity activity = XM_HistoryInListActivity.latestInstance;
                                if (activity != null) {
                                    activity.deleteFilteredRecords();
                                }
                            });
                    break;
                case 2:
                    builder.setPositiveButton(String.format(this.getResources().getString(R.string.edit_history_remove_list), this.getResources().getString(R.string.tab_history_out)),
                            (dialog,it) -> {
                                VE_HistoryListActivity activity = XM_HistoryOutListActivity.latestInstance;
                                if (activity != null) {
                                    activity.deleteFilteredRecords();
                                }
                            });
                    break;
                case 3:
                    builder.setPositiveButton(String.format(this.getResources().getString(R.string.edit_history_remove_list), this.getResources().getString(R.string.tab_history_missed)),
                            (dialog,it) -> {
                                VE_HistoryListActivity activity = XM_HistoryMissedListActivity.latestInstance;
                                if (activity != null) {
                                    activity.deleteFilteredRecords();
                                }
                            });
                    break;
                default:
            }
            // This button clears the "all" list on every tab.
            builder.setNegativeButton(this.getResources().getString(R.string.edit_history_remove_all),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    VE_HistoryListActivity activity = XM_HistoryAllListActivity.latestInstance;
                                    if (activity != null) {
                                        activity.deleteFilteredRecords();
                                    }
                                }
                            });
            // The neutral button only closes the dialog.
            builder.setNeutralButton(this.getResources().getString(R.string.close_button_text),
                    (dialog,it) -> { });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ve_tabview_layout);
        setupTabs();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercepted keys are consumed before any other handling.
        if (org.linphone.KeyUtils.isInterceptedKey(keyCode))
            return true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is reported as unhandled and never reaches the base class handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);

    }
    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onTabChanged(String tabId) {
        final TabHost mTabHost = getTabHost();
        // Resets every indicator to the same style first, so a tab that loses the selection drops
        // its transparent background.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount();i++) {

            mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon).setVisibility(View.GONE);

            mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#7acfef"));
            TextView cellText=(TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            cellText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);

            ((TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.ve_history_tab_bg);
            ((RelativeLayout) getTabHost().getTabWidget().getChildAt(i)).setGravity(Gravity.CENTER);
        }
        // The current tab index doubles as the child index, which holds because tabs were added in
        // widget order.
        mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundResource(android.R.color.transparent);

        mTabHost.getTabWidget().setStripEnabled(false);
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.divider_vertical_white);
        mTabHost.getTabWidget().setBackgroundColor(0x40ffffff);
    }

}
