/*
 * Hashes strings into text. computeSHA512 hashes the ASCII bytes of the input and Base64-encodes
 * the 64-byte digest; computeFileNameSHA512 runs it and then replaces every character outside
 * letters, digits, parentheses and square brackets with "M" so the result can be used as a file
 * name. SHA-512 failures are rethrown as RuntimeException, while the MD5 method prints the error
 * and returns null.
 */
package be.valrania.mymove.sdk.utils;

import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {

	private static final int NO_OPTIONS = 0;
	/**
	 * Base64 characters '+', '/', '=' and any line-break characters all fall outside this class
	 * and become "M".
	 */
	private final static String REGULAR_EXPRESSIONS_FILE_NAME = "[^A-Za-z0-9()\\[\\]]";
	private final static String CARACTERES_SUBSTITUTION_FILE_NAME = "M";

	private static String convertToBase64(final byte[] data) throws IOException {
		return Base64.encodeToString(data, 0, data.length, NO_OPTIONS);
	}

	public static String computeFileNameSHA512(final String string)
	{
		try
		{
			return computeSHA512(string).replaceAll(REGULAR_EXPRESSIONS_FILE_NAME, CARACTERES_SUBSTITUTION_FILE_NAME);
		}
		catch (final Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static String computeSHA512(final String string) {
		try {
			final MessageDigest digest = java.security.MessageDigest.getInstance("SHA-512");
			// Characters that are not ASCII are encoded as the charset's replacement byte, so
			// inputs differing only in such characters hash alike.
			digest.update(string.getBytes("ASCII"));
			final byte[] data = digest.digest();
			return convertToBase64(data);
		} catch (final Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static String computeMD5Hash(final String password) {

		try {  
			// Create MD5 Hash  
			final MessageDigest digest = MessageDigest.getInstance("MD5");  
			// Uses the platform default charset, unlike the ASCII bytes used for SHA-512.
			digest.update(password.getBytes());  
			final byte messageDigest[] = digest.digest();  

			// Create Hex String  
			final StringBuffer MD5Hash = new StringBuffer();  
			for (int i = 0; i < messageDigest.length; i++) {  
				// Masking with 0xFF turns the signed byte into 0..255, so -1 gives "ff" instead of
				// "ffffffff".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit values, e.g. 0x0A gives "a" and then "0a", so the 16-byte
				// digest always yields 32 hex characters.
				while (h.length() < 2)  {
					h = "0" + h;
				}

				MD5Hash.append(h);  
			}  
			return MD5Hash.toString();  

		} catch (final NoSuchAlgorithmException ex) {  
			ex.printStackTrace();  
		}   
		// Reached only when the MD5 algorithm is unavailable.
		return null;  
	}  

}
