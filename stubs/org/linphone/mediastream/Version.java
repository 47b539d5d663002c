// Stand-in for the SIP engine's media-stream Version: the Android version checks the app calls; see README.
package org.linphone.mediastream;

import android.os.Build;

public final class Version {
    public static final int API26_O_80 = Build.VERSION_CODES.O;

    private Version() {
    }

    public static boolean sdkAboveOrEqual(int value) {
        return Build.VERSION.SDK_INT >= value;
    }
}
