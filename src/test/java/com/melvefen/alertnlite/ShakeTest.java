/*
 * Checks shake-to-call. The home switch stores the preference and starts or stops ShakeService,
 * and an accelerometer event strong enough opens AutoCallActivity, but only when a shake contact
 * is set. That countdown screen dials the contact after about six seconds unless cancelled.
 * Preferences and saved contacts are written through the application context, which the code under
 * test reads.
 */
package com.melvefen.alertnlite;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.Prefs;
import com.melvefen.alertnlite.utils.ShakeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static com.melvefen.alertnlite.TestSupport.app;
import static com.melvefen.alertnlite.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    private final Prefs prefs = new Prefs(app());

    /**
     * Advances the clock two seconds before each event, so shakes are spaced in time. The event is
     * (0, force, 9.8): steady gravity on z with the varying force on y.
     */
    private void shake(ShadowSensorManager sensors, Sensor accelerometer, float force) {
        idleFor(2000);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{ 0, force, 9.8f }).build());
    }

    @Test
    public void shakeStartsCountdownOnlyWhenSwitchedOnWithShakeContact() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        // Robolectric reports no accelerometer unless one is added, so without this the service
        // would have no sensor to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.switch_shake).performClick();
        assertTrue(prefs.getShakeToCall());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ShakeService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built from that intent and
        // created by hand to register its listener.
        Robolectric.buildService(ShakeService.class, started).create();

        // A strong shake with no shake contact set must open nothing.
        shake(sensors, accelerometer, 40);
        assertNull(shadowOf(app()).getNextStartedActivity());

        prefs.setShakeContact(TestSupport.saveContact("Anna Lee", "111", "").id);
        // A force of 2 is expected to stay below the shake threshold and a force of 40 to go above
        // it.
        shake(sensors, accelerometer, 2);
        assertNull(shadowOf(app()).getNextStartedActivity());
        shake(sensors, accelerometer, 40);
        Intent countdown = shadowOf(app()).getNextStartedActivity();
        assertEquals(AutoCallActivity.class.getName(), countdown.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required because the countdown is launched from a service
        // rather than an activity.
        assertTrue((countdown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Switching off is expected to clear the preference and stop the service, after which a
        // strong shake opens nothing.
        home.findViewById(R.id.switch_shake).performClick();
        assertFalse(prefs.getShakeToCall());
        assertEquals(ShakeService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        shake(sensors, accelerometer, 40);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void countdownCallsAfterSixSecondsUnlessCancelled() {
        Contact anna = TestSupport.saveContact("Anna Lee", "111", "");
        prefs.setShakeContact(anna.id);
        // recreate() checks that the contact is shown and the phone vibrates even after the
        // activity is rebuilt.
        AutoCallActivity activity = Robolectric.buildActivity(AutoCallActivity.class).setup().recreate().get();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("Anna Lee\n111", ((TextView) activity.findViewById(R.id.tv_contact)).getText().toString());
        assertTrue(shadowOf(vibrator).isVibrating());
        // Back is ignored while the countdown runs.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // At 3.1 s the count reads "2", with no call yet; by 6.1 s exactly one tel:111 call has
        // started, the screen is finishing and vibration has been cancelled.
        idleFor(3100);
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_count)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        idleFor(3000);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:111", call.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(vibrator).isCancelled());

        AutoCallActivity cancelled = Robolectric.buildActivity(AutoCallActivity.class).setup().get();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        // Even well past six seconds, a cancelled countdown must not dial; it only closes.
        idleFor(7000);
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());
    }
}
