package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a ringing call waits for the phone to be turned face down ([push] gives it the flip
 * detection and its "onFlipStateChanged" broadcast).
 */
public class ScreenFlipServiceListener extends Service {
    public static boolean isRunning = false;
    private static ScreenFlipServiceListener running;

    /**
     * Stops the running service, if any.
     */
    public static void stop() {
        if (running != null) {
            running.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        running = null;
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
