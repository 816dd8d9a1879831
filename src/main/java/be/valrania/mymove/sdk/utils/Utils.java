/*
 * Collects string helpers, minute-precision date parsing and file storage in the app's private
 * files directory. Objects are stored with Java serialization under getFilesDir() and read back
 * with readObjectFile; a write failure throws KeyzeeException carrying State 20004, while a read
 * failure is logged and yields null. writeFile joins its values with "#" into one text file, which
 * readFile returns as one string.
 */
package be.valrania.mymove.sdk.utils;

import android.content.Context;
import android.util.Log;

import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utils {
	/**
	 * Twelve digits covering year, month, day, hour and minute, with no separators.
	 */
	private final static DateTimeFormatter dtSecurities = DateTimeFormat.forPattern("yyyyMMddHHmm");

	public static boolean contains(final String result, final String toSearch) {
		// Case-insensitive substring test; a null on either side gives false.
		return result != null && toSearch != null ? result.toLowerCase().contains(toSearch.toLowerCase()) : false;
	}

	public static boolean check(final String string) {
		// Returns true when the string is null or empty.
		return string == null || string.length() == 0;
	}

	/**
	 * Replaces every literal occurrence without regular expressions, e.g. "a.b.c" with "." and "-"
	 * gives "a-b-c"; text and search must not be null.
	 */
	public static String replace(final String text, final String search, final String replacement) {
		final StringBuffer sb = new StringBuffer();
		int searchStringPos = text.indexOf(search);
		int startPos = 0;
		final int searchStringLength = search.length();
		while (searchStringPos != -1) {
			sb.append(text.substring(startPos, searchStringPos)).append(replacement);
			// Resumes after the whole match, so matches never overlap: "aaa" searched for "aa" is
			// replaced once.
			startPos = searchStringPos + searchStringLength;
			searchStringPos = text.indexOf(search, startPos);
		}
		// Remainder.
		sb.append(text.substring(startPos, text.length()));
		return sb.toString();
	}

	public static String getDelayString(final int pulse) {
		// Always yields at least two digits: 5 gives "05", 12 gives "12", and 0 or a negative
		// value gives "01".
		return pulse > 9 ? String.valueOf(pulse) : pulse <= 0 ? "01" : "0" + String.valueOf(pulse);
	}

	public static DateTime convertToDate(final String dateS) {

		DateTime date = null;
		if (dateS != null) {
			// Throws IllegalArgumentException for a string that does not fit the pattern; a null
			// string returns null.
			date = dtSecurities.parseDateTime(dateS);
		}
		return date;
	}

	/**
	 * Deletes only the direct entries whose absolute path contains fileNameToRemove and keeps the
	 * folder itself; a matching directory is removed only if it is empty, since File.delete fails
	 * on non-empty directories.
	 */
	public static void removeFolderContent(final Context context, final String pathFolder, final boolean recursif, final String fileNameToRemove) {
		final File folder = new File(pathFolder);
		if (folder != null && folder.exists() && folder.isDirectory()) {
			for (final File file : folder.listFiles()) {
				if (file.getAbsolutePath().contains(fileNameToRemove)) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Subdirectories are emptied depth-first before their own delete, because File.delete fails on
	 * non-empty directories; when recursif is false, non-empty subdirectories stay and so does the
	 * folder.
	 */
	public static void removeFolderContent(final Context context, final String pathFolder, final boolean recursif) {
		final File folder = new File(pathFolder);
		if (folder != null && folder.exists() && folder.isDirectory()) {
			for (final File file : folder.listFiles()) {
				if (recursif && file.isDirectory()) {
					removeFolderContent(context, file.getAbsolutePath(), recursif);
				}
				file.delete();
			}
			folder.delete();
		}
	}

	public static void removeFile(final Context context, final String fileName) {
		context.deleteFile(fileName);
	}

	public static void writeObjectFile(final Context context, final String fileName, final Object object) throws KeyzeeException {
		FileOutputStream fos = null;
		try {
			final String path = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
			fos = new FileOutputStream(path);
			final ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.close();
		} catch (final Exception e) {
			// Every failure, whether in opening or serializing, is reported with the same state
			// code.
			throw new KeyzeeException(new State(20004));
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	public static Object readObjectFile(final Context context, final String fileName) {
		Object object = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(context.getFilesDir().getAbsolutePath() + File.separator + fileName);
			final ObjectInputStream is = new ObjectInputStream(fis);
			object = is.readObject();
			is.close();
		} catch (final Exception e) {
			LogUtils.addException(e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return object;
	}

	public static void writeFile(final Context context, final String fileName, final String... values) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(context.getFilesDir().getAbsolutePath() + File.separator + fileName);

			final StringBuffer content = new StringBuffer();
			for (final String val : values) {
				content.append(val + "#");
			}
			// Drops the trailing "#", so values "a" and "b" are written as "a#b"; with no values
			// the delete call throws, which is logged, and the opened file is left empty.
			content.delete(content.length() - 1, content.length());
			fos.write(content.toString().getBytes());
			fos.close();
		} catch (final Exception e) {
			LogUtils.addException(e);
		} finally {
			IOUtils.closeQuietly(fos);
		}

	}

	/**
	 * An instance method, unlike the rest of the class; each byte is cast to a char, so only
	 * single-byte text is read back correctly.
	 */
	public String readFile(final Context context, final String fileName) {
		Log.d("File", "Read " + fileName);

		String contentFile = "";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(context.getFilesDir().getAbsolutePath() + File.separator + fileName);

			final StringBuffer sB = new StringBuffer();
			for (;;) {
				final int ch = fis.read();
				if (ch == -1) {
					break;
				}
				sB.append((char) ch);

			}
			contentFile = sB.toString();
			fis.close();

		} catch (final FileNotFoundException e) {
			// A missing file leaves the result as the empty string.
			Log.d("Exception", e.getMessage());

		} catch (final IOException e) {
			Log.d("Exception", e.getMessage());
			// A file that could not be read is not an empty one.
			contentFile = null;
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return contentFile;
	}

	public static InputStream createInPutStreamFromString(final String contentFile) {
		if (contentFile != null) {
			try {
				// Encodes as UTF-8; a null input or an encoding failure returns null.
				return new ByteArrayInputStream(contentFile.getBytes("UTF-8"));
			} catch (final Exception e) {
			}
		}
		return null;
	}
}
