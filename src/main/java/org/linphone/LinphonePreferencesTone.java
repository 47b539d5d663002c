/*
 * An invisible activity: onCreate launches the system picker, preselecting the stored sound, and
 * onActivityResult stores the pick and finishes. Because a stored value is either a URI string or
 * the default ring's path, both directions translate the default ring between its file path and
 * its file URI.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.came.videoentry.R;

import java.io.File;

/**
 * Lets the user pick the ring sound with the system's ringtone picker, whose "default" entry is
 * the app's default ring, and stores the choice in RingtonePrefs. It shows nothing of its own.
 */
public class LinphonePreferencesTone extends Activity {
    private static final int PICK_RINGTONE = 1;

    private RingtonePrefs ringtonePrefs;
    private Uri defaultRing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ringtonePrefs = RingtonePrefs.getInstance(this);
        // Both the preselection and the comparison in onActivityResult use this same URI, so a
        // pick of the default entry is recognised.
        defaultRing = Uri.fromFile(new File(ringtonePrefs.getDefaultRingtone()));

        // Recreated while the picker is open, the picker's result still comes here.
        if (savedInstanceState == null) {
            String current = ringtonePrefs.getRingtone();
            // A null value or the default path preselects the default entry. Any other stored
            // value is parsed back into the URI it was saved from.
            Uri existing = current == null || current.equals(ringtonePrefs.getDefaultRingtone())
                    ? defaultRing : Uri.parse(current);
            Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone_picker_title))
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultRing)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
            startActivityForResult(picker, PICK_RINGTONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, leaves the stored sound as it was.
        if (requestCode == PICK_RINGTONE && resultCode == RESULT_OK && data != null) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (picked != null) {
                // The default entry is stored as the default ring's path, which RingerPlayer and
                // LinphonePreferencesRingtones know; any other sound as its URI.
                ringtonePrefs.setRingtone(picked.equals(defaultRing)
                        ? ringtonePrefs.getDefaultRingtone() : picked.toString());
            }
        }
        // Finishes after every result, including a cancel, since the activity shows nothing once
        // the picker is gone.
        finish();
    }
}
