/*
 * Turns a text description into an energy type by matching it against each constant's name,
 * ignoring case; any other text, null included, yields OTHER.
 */
package be.valrania.mymove.sdk.enums;

public enum KeyzeeEnergyType {

     DIESEL,
     ELECTRIC,
     GASOLINE,
     HYBRID,
     CNG,
     OTHER;

    public static KeyzeeEnergyType getEnergyType(String description) {
        for (KeyzeeEnergyType currentEnergyType:KeyzeeEnergyType.values()){
            if(currentEnergyType.toString().equalsIgnoreCase(description))
                return currentEnergyType;
        }
        return KeyzeeEnergyType.OTHER;
    }
}
