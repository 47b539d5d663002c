package org.linphone;

import android.app.Activity;

/**
 * The settings screen ([settings] fills it). Pushes are ignored while it is visible.
 */
public class LinphonePreferencesActivity extends Activity {
    private static boolean visible = false;
    private static boolean openSettings = false;

    public static boolean isVisible() {
        return visible;
    }

    /**
     * Whether the dashboard opens this screen again when it resumes; asked once.
     */
    public static boolean shouldOpenSettings() {
        boolean open = openSettings;
        openSettings = false;
        return open;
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
