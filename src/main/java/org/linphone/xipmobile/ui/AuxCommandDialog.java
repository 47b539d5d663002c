/*
 * Shows a titled dialog whose list displays an array of command strings, one row per string. The
 * constructor sets the layout and title and finds the list, so the list already exists when
 * onCreate styles it and attaches the adapter. Callers reach the list through getCommandList.
 */
package org.linphone.xipmobile.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.came.videoentry.R;

/**
 * Dialog showing a list of auxiliary commands.
 *
 */
public class AuxCommandDialog extends Dialog implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs after the constructor, so commandList is already set; a one-pixel grey
        // line separates the rows.
        commandList.setDivider(new ColorDrawable(context.getResources().getColor(
                R.color.listdivider_grey)));
        commandList.setDividerHeight(1);

        // Each string in commands goes into the text1 view of one item row; an empty array gives
        // an empty list.
        commandList.setAdapter(new ArrayAdapter(context, R.layout.ve_aux_command_item, android.R.id.text1,
                commands));
    }

    public AuxCommandDialog(Context context, String title, String[] commands) {
        super(context);
        this.context = context;
        this.title = title;
        this.commands = commands;
        this.setContentView(R.layout.ve_aux_command_dialog);
        setTitle(this.title);
        // This lookup has to follow setContentView, because before that call the dialog has no
        // views to search.
        commandList = (ListView) findViewById(R.id.xm_aux_command_list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * @return the commandList
     */
    public ListView getCommandList() {
        return commandList;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private Context context;
    private String title;
    private String[] commands;

    private ListView commandList;
}
