/*
 * Android helpers for the app version, dp conversion, toasts, vibration, private-file
 * serialization, locale switching and view offsets. Toast builders return the Toast without
 * showing it, so callers must call show(). Object files go through openFileOutput in private mode;
 * only writeObjectFile is synchronized, so writes are serialized against each other but not
 * against reads. Failures are printed rather than thrown.
 */
package be.valrania.mymove.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import be.valrania.mymove.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Silences the lint warning for creating a Toast without calling show(), since these methods
 * return toasts for callers to show.
 */
@SuppressLint("ShowToast")
public class AndroidUtils {

	protected static final int VIBRATION_TIME = 50;
	/**
	 * Caches the version name; once set, later calls skip the package lookup.
	 */
	private static String versionNo;
	
	public static String getVersion(final Context context) {
		try {
			if (versionNo == null) {
				// Looks up a fixed package name; if it is not installed the lookup throws and the
				// catch sets the cache to "", which is never retried.
				final PackageInfo pInfo = context.getPackageManager().getPackageInfo("be.cydazo.zencar", PackageManager.GET_META_DATA);
				// If no info comes back the cache stays null and the lookup runs again on the next
				// call.
				if (pInfo != null) {
					versionNo = pInfo.versionName;
				}
			}
		}
		catch (final Exception e) {
			versionNo = ""; 
			e.printStackTrace();
		}

		return versionNo;
	}

	public static int convertDipToPx(final Context context, final int dip) {
		// Scales by screen density and truncates, e.g. 10 dip at density 2.0 gives 20 px, and 10
		// dip at 1.5 gives 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static Toast toast(final Context context, final int gravity, final int textId, final int duration) {
		final Toast toast = Toast.makeText(context, textId, duration);
		// Only CENTER is applied, with the default offsets halved; any other gravity leaves the
		// toast in its default place.
		if (gravity == Gravity.CENTER) {
			toast.setGravity(gravity, toast.getXOffset() / 2, toast.getYOffset() / 2);
		}
		return toast;
	}

	public static Toast toastCenter(final Context context, final int textId) {
		return toast(context, Gravity.CENTER, textId, Toast.LENGTH_LONG);
	}

	public static Toast toastCenter(final Context context, final int textId, final int duration) {
		return toast(context, Gravity.CENTER, textId, duration);
	}

	public static Toast toastBottom(final Context context, final int textId, final int duration) {
		return toast(context, Gravity.BOTTOM, textId, duration);
	}

	public static Toast toastBottom(final Context context, final int textId) {
		// Resolves the text first; the toast has the same default placement and long duration as
		// the other bottom variants.
		return Toast.makeText(context, context.getResources().getString(textId), Toast.LENGTH_LONG);
	}

	public static Toast toastBottom(final Context context, final String text) {
		return Toast.makeText(context, text, Toast.LENGTH_LONG);
	}

	public static Toast toastError(final Context context) {
		return Toast.makeText(context, R.string.error, Toast.LENGTH_LONG);
	}

	public static void playVibration(final Context context) {
		playVibration(context, VIBRATION_TIME);
	}

	public static void playVibration(final Context context, final int timer) {
		final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for the given number of milliseconds; the app needs the VIBRATE permission.
		v.vibrate(timer);

	}

	public static void removeFile(final Context context, final String fileName) {
		context.deleteFile(fileName);
	}

	/**
	 * Synchronized on the class, so concurrent writers don't interleave bytes in the same file.
	 */
	public static synchronized void writeObjectFile(final Context context, final String fileName, final Object object) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			final ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.close();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or holds a class that can't be loaded.
	 */
	public static Object readObjectFile(final Context context, final String fileName) {
		Object object = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			final ObjectInputStream is = new ObjectInputStream(fis);
			object = is.readObject();
			is.close();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return object;
	}

	public static void writeFile(final Context context, final String fileName, final String... values) {
		try {
			final FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			final StringBuffer content = new StringBuffer();
			for (final String val : values) {
				content.append(val + "#");
			}
			// Removes the trailing "#" separator, the same join as in the sdk Utils.writeFile.
			content.delete(content.length() - 1, content.length());
			fos.write(content.toString().getBytes());
			fos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	public static void changeLanguage(final Context context, final Locale language) {
		if (language != null) {
			try {
				final Configuration conf = context.getResources().getConfiguration();

				// Changes the current configuration in place; updateConfiguration with null
				// display metrics keeps the existing ones, and only resources loaded afterwards
				// use the new locale.
				conf.locale = language;

				context.getResources().updateConfiguration(conf, null);

			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static int getRelativeViewLeft(final View v) {
		// Adds up each ancestor's left offset until the parent is the root view, so the result is
		// relative to the root; e.g. 10 inside a parent at 30 gives 40.
		if (v.getParent() == v.getRootView()) {
			return v.getLeft();
		} else {
			return v.getLeft() + getRelativeViewLeft((View) v.getParent());
		}
	}

	public static int getRelativeViewTop(final View v) {
		// Same recursion as getRelativeViewLeft, summing top offsets up to the root view.
		if (v.getParent() == v.getRootView()) {
			return v.getTop();
		} else {
			return v.getTop() + getRelativeViewTop((View) v.getParent());
		}
	}
}
