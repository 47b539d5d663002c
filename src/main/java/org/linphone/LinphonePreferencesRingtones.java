/*
 * Shows the ringtone stored in RingtonePrefs and opens LinphonePreferencesTone to change it.
 * onCreate labels it from the URI's "title" query parameter. onResume relabels it on each return,
 * showing the default_ringtone string for the bundled ring file and otherwise falling back to a
 * MediaStore title lookup.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.came.videoentry.R;

public class LinphonePreferencesRingtones extends Activity {
    /**
     * Obtained when the activity object is constructed, passing the activity itself before
     * onCreate runs.
     */
    RingtonePrefs ringtonePrefs = RingtonePrefs.getInstance(this);
    TextView selectedSoundText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linphone_preferences_ringtones);

        LinphoneManager.getInstance().initialize();

        LinearLayout go = findViewById(R.id.goToRingtone);
        selectedSoundText = findViewById(R.id.selected_sound_text_view);

        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(LinphonePreferencesRingtones.this, LinphonePreferencesTone.class));
            }
        });

        // This label is provisional: onResume always follows onCreate and sets the full label,
        // including the default-ringtone text.
        String ringtone = ringtonePrefs.getRingtone();

        if (ringtone != null) {
            selectedSoundText.setText(Uri.parse(ringtone).getQueryParameter("title"));
        } else {
            selectedSoundText.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String ringtone = ringtonePrefs.getRingtone();
        String text;
        if (ringtone != null) {
            // Exact string match against the bundled ring file under the app's files directory;
            // any other path or URI takes the lookup branch.
            if (ringtone.equals(getFilesDir().getAbsolutePath()+"/share/sounds/linphone/rings/oldphone-mono.wav")) {
                text = getResources().getString(R.string.default_ringtone);
            } else {
                Uri ringtoneUri = Uri.parse(ringtone);
                text = ringtoneUri.getQueryParameter("title");
                // URIs without a title query parameter fall back to the MediaStore TITLE column of
                // the first row; with no such row (no content URI, a deleted entry) the label is
                // empty.
                if(text == null) {
                    Cursor c = getContentResolver().query(ringtoneUri, null, null, null, null);
                    if (c != null) {
                        int title = c.getColumnIndex(MediaStore.MediaColumns.TITLE);
                        if (title >= 0 && c.moveToFirst()) {
                            text = c.getString(title);
                        }
                        c.close();
                    }
                }
            }
            selectedSoundText.setText(text);
        } else {
            // With nothing stored, the default label is shown, unlike onCreate's empty text.
            selectedSoundText.setText(getResources().getString(R.string.default_ringtone));
        }
    }
}
