/*
 * Stand-in for Google Play services' location client, which needs the Play services app on the
 * phone. Only what this project calls; the work is handed on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
