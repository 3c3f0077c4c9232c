/*
 * Stand-in for Google Play services' location client, which needs the Play services app on the
 * phone. Only what this project calls; the work is handed on to Android's LocationManager.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
