/*
 * Checks how ContactDetailActivity handles location: it starts and binds FusedLocationService
 * while shown, falls back when permission is denied, sends map-link messages by SMS and email, and
 * takes a detour through settings when every provider is off. Each test clears the static
 * FusedLocationService.location and saves one contact through TestSupport. startDetail grants both
 * location permissions and registers a real binder before launching the screen. Fixes are
 * delivered through Robolectric's shadow LocationManager.
 */
package com.melvefen.alertnlite;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.FusedLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import static com.melvefen.alertnlite.TestSupport.app;
import static com.melvefen.alertnlite.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Built from fix()'s latitude 51.5 and longitude -0.12, so changing fix() means changing this
     * text as well.
     */
    private static final String MESSAGE = "Help! My Location: http://maps.google.com/?q=51.5,-0.12";

    private ShadowLocationManager locationManager;
    private Contact anna;

    @Before
    public void setUp() {
        // The field is static and would otherwise keep a fix from an earlier test, letting the
        // settings test pass without any update arriving.
        FusedLocationService.location = null;
        locationManager = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // Passed as the "Contact" extra; its number 111 and its address become smsto:111 and the
        // EXTRA_EMAIL recipient.
        anna = TestSupport.saveContact("Anna Lee", "111", "anna@example.com");
    }

    private Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        return location;
    }

    /**
     * Android's part: both permissions granted, and the started service's binder for the binding.
     */
    private ActivityController<ContactDetailActivity> startDetail() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not bind services on its own. Registering this created service's binder
        // under its component makes the activity's bindService receive it, so this must happen
        // before the activity is set up.
        FusedLocationService service = Robolectric.buildService(FusedLocationService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), FusedLocationService.class), service.onBind(null));
        Intent intent = new Intent(app(), ContactDetailActivity.class).putExtra("Contact", anna);
        ActivityController<ContactDetailActivity> controller = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void detailScreenRunsLocationServiceWhileShown() {
        ActivityController<ContactDetailActivity> controller = startDetail();
        assertEquals(FusedLocationService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());

        // Pausing and stopping the screen is expected to unbind once and stop the service, so the
        // service runs only while the detail screen is shown.
        controller.pause().stop();
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
        assertEquals(FusedLocationService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void deniedLocationShowsSnackbarAndStartsNothing() {
        // No permissions are granted and no binder is registered here, so setup can do no more
        // than ask for permission.
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app(), ContactDetailActivity.class).putExtra("Contact", anna)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denies every permission requested, one result per entry; the array assumes two were
        // asked for, fine and coarse.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        idle();
        assertNotNull(TestSupport.findText(activity.getWindow().getDecorView(), "Permission denied."));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void smsAndEmailCarryTheMapLink() {
        ContactDetailActivity activity = startDetail().get();
        // Sends the fix to registered listeners; idle() runs their callbacks so the message has
        // coordinates before any button is pressed.
        locationManager.simulateLocation(fix());
        idle();

        // With telephony present, SMS must be an smsto: intent with an sms_body extra. Once the
        // feature is turned off, the same button must show a notice and start nothing.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        activity.findViewById(R.id.btn_sms).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:111", sms.getDataString());
        assertEquals(MESSAGE, sms.getStringExtra("sms_body"));

        activity.findViewById(R.id.email_layout).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{ "anna@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(MESSAGE, email.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        activity.findViewById(R.id.btn_sms).performClick();
        idle();
        assertNotNull(TestSupport.findText(activity.getWindow().getDecorView(), "SMS feature not supported"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void locationOffOpensSettingsThenUpdatesStart() {
        // With GPS and network both disabled, the screen is expected to open the location-source
        // settings for a result.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ContactDetailActivity activity = startDetail().get();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // GPS is enabled before the result arrives, so the activity finds a provider on return;
        // the next fix must then fill the static location.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        locationManager.simulateLocation(fix());
        idle();
        assertTrue(FusedLocationService.location != null);
    }
}
