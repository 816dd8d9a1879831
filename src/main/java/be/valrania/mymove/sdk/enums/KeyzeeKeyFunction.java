/*
 * Turns text into a key function by matching constant names case-insensitively in declaration
 * order; unmatched text or null falls back to NONE instead of throwing.
 */
package be.valrania.mymove.sdk.enums;

public enum KeyzeeKeyFunction {

	UNLOCK,
    LOCK,
    TRUNK,
    HEATER,
    PANIC,
    CHARGE,
    ACTIVATE,
    DISACTIVATE,
    NONE;


    public static KeyzeeKeyFunction getKeyFunction(String description) {
        for (KeyzeeKeyFunction currentKeyFunction:KeyzeeKeyFunction.values()){
            if(currentKeyFunction.toString().equalsIgnoreCase(description))
                return currentKeyFunction;
        }
        return KeyzeeKeyFunction.NONE;
    }
}
