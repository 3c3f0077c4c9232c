/*
 * Stand-in for Google Play services' location client, which needs the Play services app on the
 * phone. Only what this project calls; the work is handed on to Android's LocationManager.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
