/*
 * A stateless singleton. update reads the default display's rotation each time it is called and
 * passes it to the engine, if there is one.
 */
package org.linphone;

import android.content.Context;
import android.view.WindowManager;

import org.linphone.core.Core;

/**
 * Keeps the engine's video in line with the device: after a camera switch, update tells the engine
 * how far the display is turned, so the camera now in use sends upright video.
 */
public class VideoDeviceManager {
    private static final VideoDeviceManager instance = new VideoDeviceManager();

    public static VideoDeviceManager getInstance() {
        return instance;
    }

    public void update() {
        Core core = LinphoneManager.getCore();
        WindowManager windows = (WindowManager) VideoEntryApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        if (core != null) {
            // getRotation gives 0 to 3 quarter turns, so ROTATION_270 (3) becomes 270 degrees.
            core.setDeviceRotation(windows.getDefaultDisplay().getRotation() * 90);
        }
    }
}
