/*
 * Forwards a back press to the current LinphoneActivity and returns true only when such an
 * instance exists.
 */
package org.linphone.videoentry.legacy;

import org.linphone.LinphoneActivity;

public class BackPressHelper {
    public static boolean handleBackPress() {
        LinphoneActivity current = LinphoneActivity.instance();
        if (current != null) {
            current.onBackPressed();
            return true;
        }
        return false;
    }
}
