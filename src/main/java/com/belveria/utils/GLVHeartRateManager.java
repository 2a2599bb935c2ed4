/*
 * Lazily created single instance that listens to the device's default heart-rate sensor and passes
 * each reading to registered listeners. start() and stop() register and unregister it with the
 * SensorManager, and both do nothing when the device has no such sensor, which
 * isHeartRateAccessible() reports.
 */
package com.belveria.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.memory.WeakList;

public class GLVHeartRateManager implements SensorEventListener {
    private static GLVHeartRateManager __singletonHeartRateManager;
    private Sensor heartRateSensor;
    private SensorManager sensorManager;

    private WeakList<GLVHeartRateManagerListener> mListeners = new WeakList<>();

    private GLVHeartRateManager() {
        sensorManager = (SensorManager) App.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a heart-rate sensor.
        heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
    }

    public static GLVHeartRateManager instance() {
        if (__singletonHeartRateManager == null) __singletonHeartRateManager = new GLVHeartRateManager();
        return __singletonHeartRateManager;
    }

    public void addListener(GLVHeartRateManagerListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(GLVHeartRateManagerListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        if (heartRateSensor != null) {
            // Unregistering first means repeated start() calls leave a single registration at the
            // normal rate.
            sensorManager.unregisterListener(GLVHeartRateManager.this);
            sensorManager.registerListener(GLVHeartRateManager.this, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (heartRateSensor != null) sensorManager.unregisterListener(GLVHeartRateManager.this);
    }

    public boolean isHeartRateAccessible() {
        return heartRateSensor != null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        for (GLVHeartRateManagerListener listener : mListeners.toArrayList()) {
            // For this sensor type, values[0] is the heart rate in beats per minute.
            listener.onHeartRateUpdate(event.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Implemented by callers of addListener to receive each reading.
     */
    public interface GLVHeartRateManagerListener {
        void onHeartRateUpdate(float value);
    }
}
