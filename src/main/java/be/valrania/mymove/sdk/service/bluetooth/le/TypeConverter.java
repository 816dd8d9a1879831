/*
 * Turns BLE frame bytes into a number or into text for logs and comparisons.
 */
package be.valrania.mymove.sdk.service.bluetooth.le;

/**
 * Byte conversions of the BLE frames.
 */
public final class TypeConverter {

	/**
	 * Big-endian, unsigned bytes: {0x01, 0x02} gives 258.
	 */
	public static int byteArrayToInt(byte[] bytes) {
		int res = 0;
		for (byte b : bytes) {
			// Each byte shifts the earlier ones up, so only the last four bytes count, and an
			// empty array gives 0.
			res = (res << 8) | (b & 0xFF);
		}
		return res;
	}

	/**
	 * {0x0D, 0x0A} gives "0D0A".
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder res = new StringBuilder();
		for (byte b : bytes) {
			// A negative byte still prints as two digits, so -1 gives "FF".
			res.append(String.format("%02X", b));
		}
		return res.toString();
	}
}
