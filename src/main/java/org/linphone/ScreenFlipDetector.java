package org.linphone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the accelerometer for a listener and tells it when the phone is laid face down: gravity
 * then pulls against the screen's normal (the z axis).
 */
public class ScreenFlipDetector implements SensorEventListener {
    public enum Direction {
        DOWNWARD
    }

    /** Below this z acceleration (m/s^2) the screen faces the ground. */
    private static final float FACE_DOWN_Z = -8f;
    private static final Map<ScreenFlipListener, ScreenFlipDetector> detectors = new HashMap<>();

    private final SensorManager sensors;
    private final ScreenFlipListener listener;
    private boolean faceDown;

    private ScreenFlipDetector(SensorManager sensors, ScreenFlipListener listener) {
        this.sensors = sensors;
        this.listener = listener;
    }

    public static synchronized void register(Context context, ScreenFlipListener listener, Direction direction) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (accelerometer == null || detectors.containsKey(listener)) {
            return;
        }
        ScreenFlipDetector detector = new ScreenFlipDetector(sensors, listener);
        detectors.put(listener, detector);
        sensors.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static synchronized void unregister(ScreenFlipListener listener) {
        ScreenFlipDetector detector = detectors.remove(listener);
        if (detector != null) {
            detector.sensors.unregisterListener(detector);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean down = event.values[2] < FACE_DOWN_Z;
        if (down && !faceDown) {
            listener.onScreenFlipDown();
        }
        faceDown = down;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
