/*
 * Wraps a single preference string, the ring sound. Every getInstance returns a new wrapper that
 * holds only the context, and every read or write fetches the default preferences again, so
 * wrappers share no state beyond the stored value.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.came.videoentry.R;

/**
 * The ring sound the user chose: pref_selected_sound of the default preferences, which RingerPlayer
 * plays. It holds a sound's URI (the picker's, which may carry the title as its "title" query
 * parameter), the path of the default ring, or nothing (the default ring).
 */
public class RingtonePrefs {
    private final Context context;

    private RingtonePrefs(Context context) {
        this.context = context;
    }

    /**
     * The context is only kept here and used once a value is read, so an activity may ask from a
     * field initializer, before it has its base context.
     */
    public static RingtonePrefs getInstance(Context context) {
        return new RingtonePrefs(context);
    }

    /**
     * Fetched on each call rather than in the constructor; that is what lets getInstance run
     * before the context is usable.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The chosen sound, or null when none was chosen.
     */
    public String getRingtone() {
        return preferences().getString(context.getString(R.string.pref_selected_sound), null);
    }

    public void setRingtone(String ringtone) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        // Storing null removes the key, so getRingtone returns null again.
        preferences().edit().putString(context.getString(R.string.pref_selected_sound), ringtone).apply();
    }

    /**
     * The path of the default ring, which the app copies to its files when it starts.
     */
    public String getDefaultRingtone() {
        // This same path is stored for the default entry and compared against by
        // LinphonePreferencesTone, so both must keep building it this way.
        return context.getFilesDir().getAbsolutePath() + "/share/sounds/linphone/rings/oldphone-mono.wav";
    }
}
