/*
 * Turns an operation name into a constant by case-insensitive match on the constant names;
 * unmatched text or null returns NONE rather than failing.
 */
package be.valrania.mymove.sdk.enums.internal;

public enum SdkDamageOperation {

    CREATED,
    ALREADY_RETURNED,
    VALIDATE,
    TO_REMOVE,
    REACTIVATE,
    NONE;

    public static SdkDamageOperation getDamageOperation(String description) {
        for (SdkDamageOperation currentDamageOperation:SdkDamageOperation.values()){
            if(currentDamageOperation.toString().equalsIgnoreCase(description))
                return currentDamageOperation;
        }
        return SdkDamageOperation.NONE;
    }
}
