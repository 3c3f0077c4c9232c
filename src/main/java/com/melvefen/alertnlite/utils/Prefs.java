/*
 * Wraps one private SharedPreferences file that holds the shake contact's id and the shake-to-call
 * switch. Every Prefs instance over the same file name sees the same values, which is how
 * MainActivity and ShakeService, each creating its own instance, share them.
 */
package com.melvefen.alertnlite.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the id of the contact called on a shake (0 means none) and whether
 * shake-to-call is on.
 */
public class Prefs {

    private static final String PREFS_NAME = "alert_prefs";
    private static final String KEY_SHAKE_CONTACT = "shake_contact";
    private static final String KEY_SHAKE_TO_CALL = "shake_to_call";

    private SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getShakeContact() {
        // Returns 0 when nothing has been stored.
        return (int) preferences.getLong(KEY_SHAKE_CONTACT, 0);
    }

    public void setShakeContact(long id) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after this already sees the new value.
        preferences.edit().putLong(KEY_SHAKE_CONTACT, id).apply();
    }

    public boolean getShakeToCall() {
        return preferences.getBoolean(KEY_SHAKE_TO_CALL, false);
    }

    public void setShakeToCall(boolean shakeToCall) {
        preferences.edit().putBoolean(KEY_SHAKE_TO_CALL, shakeToCall).apply();
    }
}
