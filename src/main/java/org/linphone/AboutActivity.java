package org.linphone;

import android.app.Activity;

/**
 * The About screen, opened from Info &amp; Help ([settings] shows the app's name and version).
 */
public class AboutActivity extends Activity {
}
