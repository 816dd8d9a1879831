/*
 * Small string formatting helpers: left-padding a number with zeros and upper-casing a first
 * letter.
 */
package be.valrania.mymove.utils;

public class AndroidStringUtils {

    public static String getNumberWithZeros(int number, int nbZeroMax) {
        String zeros = String.valueOf(number);

        if (nbZeroMax <= 0) {
            return zeros;
        }

        // Each recursion level adds one zero until the length reaches nbZeroMax: 7 with 3 gives
        // "007", 1234 with 3 gives "1234"; a minus sign counts toward the length, so -5 with 3
        // gives "0-5".
        int size = ("" + number).length();
        if (size < nbZeroMax) {
            zeros = "0" + getNumberWithZeros(number, nbZeroMax - 1);
        } else {
            zeros = String.valueOf(number);
        }

        return zeros;
    }

    public static String capitalize(String input) {
        if (input == null || input.length() == 0) {
            return "";
        }

        char first = input.charAt(0);

        if (Character.isUpperCase(first)) {
            return input;
        } else {
            // Only the first character changes; the rest keeps its case.
            return Character.toUpperCase(first) + input.substring(1);
        }
    }
}
