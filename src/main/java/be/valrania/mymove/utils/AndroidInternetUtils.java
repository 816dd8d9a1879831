/*
 * Reports whether the device has a network connection, optionally telling the user with a bottom
 * toast when it has none. The boolean overload shows a fixed no-connection message, the Integer
 * overload shows the given string resource, and both rely on the same ConnectivityManager check.
 */
package be.valrania.mymove.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import be.valrania.mymove.R;

import java.util.Date;

public class AndroidInternetUtils {

	public static boolean isConnected(final Context context) {
		return isConnected(context, false);

	}

	public static boolean isConnected(final Context context, final boolean showError) {
		// Passes null so the inner check shows no toast, leaving only the fixed message below.
		final boolean connected = isConnected(context, null);
		if (!connected && showError) {
			AndroidUtils.toastBottom(context, R.string.error_no_connection).show();
		}
		return connected;

	}

	public static boolean isConnected(final Context context, final Integer messageId) {

		try {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A network that is still connecting already counts as connected.
			if (cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
				return true;
			}
			if (messageId != null) {
				AndroidUtils.toastBottom(context, messageId.intValue()).show();
			}
		} catch (final Exception e) {
			// Any failure, such as a missing connectivity service, is treated as offline.
			e.printStackTrace();
		}
		return false;
	}

	public static Date getDateServer(final Context context) {
		// Returns the device clock's current time.
		return new Date();
	}
}
