/*
 * Keeps one detector per listener in a static map, so that unregister can find the matching
 * SensorManager registration. register and unregister are synchronized on the class to keep the
 * map consistent. Each detector tests the z axis of every accelerometer reading against a
 * threshold and keeps the last result. It reports only a change from not face down to face down.
 */
package org.linphone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the accelerometer for a listener and tells it when the phone is turned face down: a
 * reading with gravity pulling out of the screen (z strongly negative) after one that was not.
 * A phone already lying face down when the listener registers has not been turned.
 */
public class ScreenFlipDetector implements SensorEventListener {

    public enum Direction {
        DOWNWARD
    }

    private static final String TAG = "ScreenFlipDetector";
    /** Face down from about 35 degrees off flat: z below -0.8 g. */
    private static final float FACE_DOWN_Z = -0.8f * SensorManager.GRAVITY_EARTH;

    /**
     * Keyed by listener. register removes an existing entry first, so a listener never holds two
     * sensor registrations.
     */
    private static final Map<ScreenFlipListener, ScreenFlipDetector> detectors = new HashMap<>();

    private final SensorManager sensorManager;
    private final ScreenFlipListener listener;
    /** The last reading: null before the first one. */
    private Boolean faceDown;

    private ScreenFlipDetector(SensorManager sensorManager, ScreenFlipListener listener) {
        this.sensorManager = sensorManager;
        this.listener = listener;
    }

    /**
     * Starts telling listener about flips in direction, until unregister; a listener registered
     * again replaces its earlier registration.
     */
    public static synchronized void register(Context context, ScreenFlipListener listener, Direction direction) {
        unregister(listener);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        // Without a sensor service or an accelerometer nothing is stored, so a later unregister
        // does nothing.
        if (sensor == null) {
            Log.w(TAG, "No accelerometer: screen flips are not detected");
            return;
        }
        ScreenFlipDetector detector = new ScreenFlipDetector(sensorManager, listener);
        detectors.put(listener, detector);
        sensorManager.registerListener(detector, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static synchronized void unregister(ScreenFlipListener listener) {
        ScreenFlipDetector detector = detectors.remove(listener);
        if (detector != null) {
            detector.sensorManager.unregisterListener(detector);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With GRAVITY_EARTH about 9.81, the threshold is about -7.85 m/s². A phone lying flat on
        // its face reads about -9.81 and counts; one tilted to z = -5 does not.
        boolean down = event.values[2] < FACE_DOWN_Z;
        // Boolean.FALSE.equals is false while faceDown is still null, so the first reading never
        // fires. A run of face-down readings fires only once, on the change.
        boolean turned = down && Boolean.FALSE.equals(faceDown);
        faceDown = down;
        if (turned) {
            Log.d(TAG, "Screen flipped downward");
            listener.onScreenFlipDown();
        }
    }

    /**
     * Accuracy changes do not affect the threshold test.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
