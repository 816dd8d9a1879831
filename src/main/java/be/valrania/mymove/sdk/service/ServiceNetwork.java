/*
 * Reports whether the phone has a connected network. init stores the application context once, and
 * isConnected asks the ConnectivityManager for the active network each time it is called.
 */
package be.valrania.mymove.sdk.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check made before every server call. init must run first (the SDK service does it
 * when it starts).
 */
public final class ServiceNetwork {

    private static Context context;

    public static void init(Context ctx) {
        // The application context outlives any activity or service passed in, so keeping it in a
        // static field does not hold that component.
        context = ctx.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null info, which counts as not connected.
        return info != null && info.isConnected();
    }
}
