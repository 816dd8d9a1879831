/*
 * Turns text into a vehicle type by matching constant names case-insensitively; unknown text or
 * null gives OTHER, which is also a real constant.
 */
package be.valrania.mymove.sdk.enums;

public enum KeyzeeVehicleType {

	TWO_SEATER,
    FOUR_SEATER,
    FIVE_SEATER,
    SEVEN_SEATER,
    E_BIKE,
    OTHER;

    public static KeyzeeVehicleType getVehicleType(String description) {
        for (KeyzeeVehicleType currentVehicleType:KeyzeeVehicleType.values()){
            if(currentVehicleType.toString().equalsIgnoreCase(description))
                return currentVehicleType;
        }
        return KeyzeeVehicleType.OTHER;
    }
}
