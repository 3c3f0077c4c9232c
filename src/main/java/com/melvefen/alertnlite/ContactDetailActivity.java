/*
 * Shows one contact passed in as a serializable "Contact" extra and lets the user call, text or
 * email it, mark it as the shake contact, edit it or delete it. While the screen is visible it
 * runs FusedLocationService. On API 23 and up, onStart asks for location permissions first; once
 * they are held it starts and binds the service. The connection callback then checks location
 * settings and either starts updates or asks the user to change settings. Help messages for SMS
 * and email read the service's static last location. onStop unbinds and stops the service, so each
 * visible period starts it anew. Request code 301 marks permissions, 100 the settings resolution
 * and 201 editing.
 */
package com.melvefen.alertnlite;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.melvefen.alertnlite.data_model.Contact;
import com.melvefen.alertnlite.utils.DatabaseHandler;
import com.melvefen.alertnlite.utils.FusedLocationService;
import com.melvefen.alertnlite.utils.Prefs;
import com.melvefen.alertnlite.utils.UIUtils;
import com.melvefen.alertnlite.utils.Utils;

public class ContactDetailActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Result code for the editor; on RESULT_OK onActivityResult replaces contact with the returned
     * one and redraws.
     */
    public static final int REQUEST_EDIT_CONTACT = 201;

    private CollapsingToolbarLayout collapsingToolbar;

    private View phone_layout, email_layout;
    private TextView tv_email, tv_phone;
    private ImageButton btn_sms;
    private FloatingActionButton fab_favourite;
    private ImageView avatar;

    private Contact contact;
    private Prefs prefs;
    private DatabaseHandler db;

    /**
     * Null until onServiceConnected runs, so buildLocationSettingsRequest and the code-100 result
     * handling only work once binding has completed.
     */
    private FusedLocationService fusedLocationService;
    /**
     * Set while the service is started and bound, so onStop releases it even before the
     * connection arrives.
     */
    private Intent locationIntent;

    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The cast works only while the service's onBind returns its LocationBinder.
            FusedLocationService.LocationBinder binder = (FusedLocationService.LocationBinder) iBinder;
            fusedLocationService = binder.getService();
            // The settings check waits for the connection because it needs the service's location
            // request and API client.
            buildLocationSettingsRequest();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        prefs = new Prefs(this);
        db = new DatabaseHandler(this);
        // The launching intent must carry this extra, since onCreate and updateViews read its
        // fields right away.
        contact = (Contact) getIntent().getSerializableExtra("Contact");

        initVars();
        setListener();
        fab_favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the shake contact: with stored id 5 and this contact's id 5, the stored
                // id becomes 0 and the star turns hollow; any other stored id is replaced by this
                // contact's id. 0 stands for no shake contact, as the delete path also uses.
                if (prefs.getShakeContact() != contact.id) {
                    prefs.setShakeContact(contact.id);
                    fab_favourite.setImageResource(R.drawable.ic_star);
                } else {
                    prefs.setShakeContact(0);
                    fab_favourite.setImageResource(R.drawable.ic_star_border);
                }
            }
        });
        // Also called after an edit result, so all view state is derived from contact here.
        updateViews();
    }

    private void initVars() {

        phone_layout = findViewById(R.id.phone_layout);
        email_layout = findViewById(R.id.email_layout);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_email = (TextView) findViewById(R.id.tv_email);
        btn_sms = (ImageButton) findViewById(R.id.btn_sms);
        avatar = (ImageView) findViewById(R.id.avatar);
        fab_favourite = (FloatingActionButton) findViewById(R.id.fab_favourite);
    }

    private void setListener() {

        phone_layout.setOnClickListener(this);
        email_layout.setOnClickListener(this);

        btn_sms.setOnClickListener(this);
    }

    private void updateViews() {

        collapsingToolbar.setTitle(contact.name);

        // A null or empty phone hides the whole row, so its call listener cannot be reached; email
        // follows the same rule below.
        if (contact.phone != null && !contact.phone.isEmpty()) {
            phone_layout.setVisibility(View.VISIBLE);
            tv_phone.setText(contact.phone);
        } else {

            phone_layout.setVisibility(View.GONE);
        }

        if (contact.email != null && !contact.email.isEmpty()) {

            email_layout.setVisibility(View.VISIBLE);
            tv_email.setText(contact.email);
        } else {

            email_layout.setVisibility(View.GONE);
        }

        // Without image bytes, the avatar shows the layout's default image.
        if (contact.userImage != null){

            avatar.setImageBitmap(Utils.createBitmapFromBytes(contact.userImage, null));
        } else {

            avatar.setImageResource(R.drawable.person_empty);
        }

        // The star is recomputed from Prefs on each update, so an edited contact keeps the right
        // icon.
        if (contact.id == prefs.getShakeContact()) {
            fab_favourite.setImageResource(R.drawable.ic_star);
        }else {
            fab_favourite.setImageResource(R.drawable.ic_star_border);
        }
    }

    private void startFusedLocationService(){

        // One intent is both started and bound; keeping it lets onStop undo both, and its non-null
        // value marks that this happened.
        locationIntent = new Intent(this, FusedLocationService.class);
        startService(locationIntent);
        bindService(locationIntent, locationConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runtime permission checks exist only from API 23; below that, install-time permissions
        // apply and the service starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            if (!(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {

                // The rationale snackbar appears only when the system reports a previous denial,
                // and the request is made either way.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                    Snackbar.make(fab_favourite, getString(R.string.location_permission_rationale),
                            Snackbar.LENGTH_LONG).show();
                }
                // Code 301 must match the check in onRequestPermissionsResult.
                requestPermissions(new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        301);
            } else {
                startFusedLocationService();
            }
        }
        else {
            startFusedLocationService();
        }
    }

    @Override
    protected void onStop() {
        // A null intent means the service was never started in this visible period, such as while
        // permission is pending or denied. Unbinding a connection that was never bound would throw
        // IllegalArgumentException.
        if (locationIntent != null){

            unbindService(locationConnection);
            stopService(locationIntent);
            // Cleared so a later onStop without a new start skips the unbind.
            locationIntent = null;
        }
        super.onStop();
    }

    private void buildLocationSettingsRequest() {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Checks device settings against the service's own request, so a pass means the updates it
        // will ask for can run.
        builder.addLocationRequest(fusedLocationService.getLocationRequest());
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(fusedLocationService.getGoogleApiClient()
                        , builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {

                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        fusedLocationService.startLocationUpdates();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(
                                    ContactDetailActivity.this,
                                    100);
                        } catch (IntentSender.SendIntentException e) {

                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 301){

            // Both grants are needed, in the order requested: index 0 fine, index 1 coarse. The
            // length check covers the empty array returned when the request is interrupted.
            if (grantResults.length > 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                startFusedLocationService();
            }
            else {

                Snackbar.make(fab_favourite, getString(R.string.permission_denied),
                        Snackbar.LENGTH_SHORT).show();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 100 is the code given to startResolutionForResult, so this is the user's answer to the
        // settings dialog.
        if (requestCode == 100) {

            if (resultCode == RESULT_OK) {

                Log.i("contact_detail", "User agreed to make required location settings changes.");
                fusedLocationService.startLocationUpdates();
            } else {

                Log.i("contact_detail", "User chose not to make required location settings changes.");
            }
        }

        // The editor returns the updated contact under the same "Contact" key; data must be
        // present on RESULT_OK.
        if (requestCode == REQUEST_EDIT_CONTACT && resultCode == RESULT_OK){

            contact = (Contact) data.getSerializableExtra("Contact");
            updateViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_contact_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts true so the items handled here report the event as consumed; only the default
        // branch asks the superclass.
        boolean val = true;

        int id = item.getItemId();
        switch (id){

            case R.id.action_edit:

                Intent i = new Intent(this, EditContactActivity.class);
                i.putExtra("Mode", EditContactActivity.MODE_EDIT);
                i.putExtra("Contact", contact);
                startActivityForResult(i, REQUEST_EDIT_CONTACT);
                break;

            case R.id.action_delete:

                UIUtils.showTwoOptionDialog(this, getString(R.string.app_name),
                        getString(R.string.delete_contact_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (which == DialogInterface.BUTTON_POSITIVE){

                                    // deleteContact returns a row count, so only a count above 0
                                    // counts as deleted; with 0 nothing happens and no message is
                                    // shown.
                                    int r = db.deleteContact(contact.id);
                                    if (r > 0){

                                        // When the deleted contact was the shake contact, its
                                        // stored id is cleared and shake-to-call is turned off, so
                                        // no later shake targets a removed record.
                                        if (contact.id == prefs.getShakeContact()) {

                                            prefs.setShakeContact(0);
                                            prefs.setShakeToCall(false);
                                        }
                                        Toast.makeText(ContactDetailActivity.this, "Contact deleted",
                                                Toast.LENGTH_SHORT).show();
                                        // Leaves the screen, since the contact it shows no longer
                                        // exists.
                                        onBackPressed();
                                    }
                                }
                            }
                        }, getString(R.string.dialog_delete), getString(R.string.dialog_cancel));

                break;

            case android.R.id.home:
                onBackPressed();
                break;

                default:
                    val = super.onOptionsItemSelected(item);
        }

        return val;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.phone_layout:
                Utils.callPhone(this, contact.phone);
                break;

            case R.id.btn_sms:

                // Appends a map link built from FusedLocationService's static last location,
                // whatever that holds at the time of the tap.
                String msg = "Help! My Location: " + Utils.getGoogleMapPath(FusedLocationService.location);
                String[] mobileNum = { contact.phone};
                // Devices without telephony get a snackbar instead of an SMS attempt.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

                    Utils.sendSMS(this, mobileNum, msg);
                } else {

                    Snackbar.make(view, "SMS feature not supported in this device.",
                            Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                break;

            case R.id.email_layout:

                // msg was declared in the SMS case and stays in scope across the switch, but Java
                // treats it as unassigned here, so it is set again.
                msg = "Help! My Location: " + Utils.getGoogleMapPath(FusedLocationService.location);
                // sendEmail only builds the intent; it is started on the next line.
                Intent i = Utils.sendEmail(new String[]{contact.email}, msg);
                startActivity(i);
                break;
        }
    }
}
