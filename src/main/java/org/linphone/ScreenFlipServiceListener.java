/*
 * A started, unbound service that registers itself as its own flip listener in onCreate and
 * unregisters in onDestroy. The static running reference lets stop end it from elsewhere, and
 * isRunning is true from onCreate until onDestroy.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Runs while a pushed call rings: when the phone is turned face down it sends the local
 * "onFlipStateChanged" broadcast, on which the push service silences the ring.
 */
public class ScreenFlipServiceListener extends Service implements ScreenFlipListener {
    private static final String TAG = "ScreenFlipService";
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
        ScreenFlipDetector.register(this, this, ScreenFlipDetector.Direction.DOWNWARD);
    }

    @Override
    public void onScreenFlipDown() {
        Log.d(TAG, "Screen flipped downward");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("onFlipStateChanged"));
    }

    @Override
    public void onDestroy() {
        // Unregistered before the static references are cleared.
        ScreenFlipDetector.unregister(this);
        running = null;
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }
}
