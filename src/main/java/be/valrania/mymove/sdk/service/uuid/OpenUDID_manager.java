/*
 * Keeps the device id in a static field that sync loads or creates and getOpenUDID reads. Both
 * methods lock the class, so a read never sees a half-done sync.
 */
package be.valrania.mymove.sdk.service.uuid;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Device id: a random 64-bit value in hexadecimal, generated once and kept in the app's
 * preferences. getOpenUDID is null until sync has run.
 */
public final class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID;

    public static synchronized void sync(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        openUDID = prefs.getString(PREF_KEY, null);
        if (openUDID == null) {
            // toString(16) drops leading zeros, so the id has 1 to 16 hex digits; a value of 255
            // would read "ff".
            openUDID = new BigInteger(64, new SecureRandom()).toString(16);
            prefs.edit().putString(PREF_KEY, openUDID).commit();
        }
    }

    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
