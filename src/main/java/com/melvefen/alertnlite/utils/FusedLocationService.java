/*
 * Runs a Google Play services location client for as long as the service exists and copies each
 * fix it receives into the static location field, which other code reads without binding. onCreate
 * builds and connects the client, and onConnected seeds the field from the last known fix. Fixes
 * reach onLocationChanged only after startLocationUpdates has registered this service with the
 * request. onDestroy unregisters and disconnects, but the static field keeps its last value.
 */
package com.melvefen.alertnlite.utils;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Keeps the newest known location in {@link #location} for help messages, while a screen that
 * sends them is bound.
 */
public class FusedLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Readers see null until a first fix arrives; Utils.getGoogleMapPath turns null into plain
     * text.
     */
    public static Location location;

    private final IBinder binder = new LocationBinder();
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    public class LocationBinder extends Binder {
        public FusedLocationService getService() {
            return FusedLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Asks for a fix every 10000 ms, that is every 10 seconds, once updates have been started.
        locationRequest = LocationRequest.create().setInterval(10000);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public void startLocationUpdates() {
        // Fixes are delivered to onLocationChanged, with this service acting as the
        // LocationListener. The client must be connected when this is called.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location last = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        // getLastLocation returns null when the device has no cached fix. The check keeps that
        // null from overwriting a value already stored.
        if (last != null)
            location = last;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once; when the connection returns, onConnected runs again and reseeds the
        // field.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The parameter shadows the static field, so the class name is needed to assign it.
        FusedLocationService.location = location;
    }

    @Override
    public void onDestroy() {
        // Removing updates needs a connected client, so both steps are skipped if the connection
        // never came up.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }
}
