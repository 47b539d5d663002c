/*
 * Shows the installed package's versionName on the About screen through the about_version string.
 * If the package manager cannot find the app's own package, the version line keeps what the layout
 * gives it and the error is logged.
 */
package org.linphone;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.came.videoentry.R;

/**
 * The About screen, opened from Info &amp; Help: the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AboutActivity", "No package info", e);
        }
    }
}
