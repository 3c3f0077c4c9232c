/*
 * Registers for accelerometer readings when created and unregisters when destroyed; it is started
 * and stopped, never bound. Each reading is turned into a force in g. A strong enough reading, at
 * least a second after the last counted shake, reads the settings fresh and launches
 * AutoCallActivity only if shake-to-call is on and a shake contact is stored.
 */
package com.melvefen.alertnlite.utils;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.melvefen.alertnlite.AutoCallActivity;

/**
 * Listens to the accelerometer while shake-to-call is on; a shake starts the countdown call to
 * the shake contact.
 */
public class ShakeService extends Service implements SensorEventListener {

    /**
     * Acceleration, in multiples of gravity, above which a reading counts as a shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    /**
     * After a counted shake, further readings are ignored for this many ms, so one shake opens the
     * call screen once.
     */
    private static final long SHAKE_INTERVAL_MS = 1000;

    private SensorManager sensorManager;
    /**
     * Starting one interval in the past lets the very first strong reading count, since
     * elapsedRealtime is never negative.
     */
    private long lastShake = -SHAKE_INTERVAL_MS;

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The magnitude across the three axes, divided by standard gravity. A phone lying still
        // gives about 9.81 / 9.81 = 1.0, so passing 2.7 needs about 26.5 m/s².
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = SystemClock.elapsedRealtime();
        if (gForce < SHAKE_THRESHOLD_GRAVITY || now - lastShake < SHAKE_INTERVAL_MS)
            return;
        // The window restarts even when no call is placed below, so a shake while the setting is
        // off still mutes the next second.
        lastShake = now;

        // The settings are read on every shake rather than cached, so changes made on the screens
        // take effect without restarting the service.
        Prefs prefs = new Prefs(this);
        if (prefs.getShakeToCall() && prefs.getShakeContact() != 0) {
            Intent intent = new Intent(this, AutoCallActivity.class);
            // Needed to start an activity from a Service context, which has no task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
