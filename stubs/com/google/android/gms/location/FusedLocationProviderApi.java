/*
 * Stand-in for Google Play services' location client, which needs the Play services app on the
 * phone. Only what this project calls; the work is handed on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    /**
     * The newest last known location of the enabled providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        Location newest = null;
        for (String provider : LocationServices.enabledProviders(client)) {
            Location location = LocationServices.locationManager(client).getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        forwarders.put(listener, forwarder);
        // Subscribes each enabled provider on its own, with the request's interval and no minimum
        // distance, so the listener can get separate GPS and network fixes, unlike Play services'
        // single fused stream.
        for (String provider : LocationServices.enabledProviders(client)) {
            LocationServices.locationManager(client).requestLocationUpdates(provider, request.getInterval(), 0,
                    forwarder, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null)
            LocationServices.locationManager(client).removeUpdates(forwarder);
    }
}
