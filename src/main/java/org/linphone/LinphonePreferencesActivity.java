/*
 * A settings screen built from a preferences XML. The settings store themselves in the default
 * preferences, and this class only adds the routing around the Wi-Fi door unit wizard. The static
 * visible flag follows onResume and onPause. openSettings is a one-shot request that
 * shouldOpenSettings reads and clears.
 */
package org.linphone;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.came.videoentry.R;

import org.linphone.plx.PlxConfigActivity;

/**
 * The settings screen: the account and its servers, the remote connection, door opening and
 * commands, the ringtone and the Wi-Fi door unit wizard. Pushes are ignored while it is visible.
 * The dashboard unregisters the account before opening it, and registers it again with the saved
 * settings when the screen comes back with RESULT_OK.
 */
public class LinphonePreferencesActivity extends PreferenceActivity {
    /** The extra the Wi-Fi door unit wizard passes when it ends, and its value: its accounts step. */
    public static final String PLX_WIZARD_CONFIG = "PlxWizardConfig";
    public static final int PLX_WIZARD_ACCOUNTS = 1638;

    /**
     * Set in onResume and cleared in onPause, so it is true only while the screen is in the
     * foreground.
     */
    private static boolean visible = false;
    /**
     * Set when the Wi-Fi door unit wizard opens the account part, and by the launcher when the
     * auto-configuration wizard ends with "Manual setup"; see shouldOpenSettings.
     */
    static boolean openSettings = false;

    public static boolean isVisible() {
        return visible;
    }

    /**
     * Whether the dashboard opens this screen again when it resumes; asked once.
     */
    public static boolean shouldOpenSettings() {
        // Reads and clears in one step, so only the first caller after the flag is set gets true.
        boolean open = openSettings;
        openSettings = false;
        return open;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.linphone_preferences);
        // However the screen is left, what it saved is what the account registers with.
        setResult(RESULT_OK);

        findPreference(getString(R.string.pref_plx_wizard_key)).setOnPreferenceClickListener(preference -> {
            // The wizard ends by opening the settings itself: this screen makes way for it.
            startActivity(new Intent(this, PlxConfigActivity.class));
            finish();
            return true;
        });

        if (getIntent().getIntExtra(PLX_WIZARD_CONFIG, 0) == PLX_WIZARD_ACCOUNTS) {
            // Opened by the wizard, outside the dashboard, this screen's result reaches no one: the
            // dashboard opens the settings again when it shows, and their result registers the
            // account that is set here.
            openSettings = true;
            // Replaces the root screen with the nested accounts screen, so only the account
            // settings show.
            setPreferenceScreen((PreferenceScreen) findPreference(getString(R.string.pref_accounts_key)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }
}
