/*
 * Writes a caught exception at error level under one fixed tag and passes the exception itself, so
 * its stack trace is logged too.
 */
package be.valrania.mymove.sdk.utils;

import android.util.Log;

/**
 * Logs exceptions the SDK and the app catch and carry on from.
 */
public final class LogUtils {

    private static final String TAG = "LogUtils";

    public static void addException(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
