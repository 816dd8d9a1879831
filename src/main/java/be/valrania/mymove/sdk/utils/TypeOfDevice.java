/*
 * Lists the device kinds, each tied to a fixed description string, and getTypeOfDevice turns such
 * a string back into its constant.
 */
package be.valrania.mymove.sdk.utils;

public enum TypeOfDevice {

    WEB("WEBSITE"), ANDROID("ANDROID"), I_PHONE("IPHONE"), BLACKBERRY("BLACKBERRY"), FIRMWARE("FIRMWARE");

    private String description;

    TypeOfDevice(String description)
    {
        this.description = description;
    }

    /**
     * Get description
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Get the type of device using the description
     * 
     * @param description
     * @return the matching type, or null if none matches
     */
    public static TypeOfDevice getTypeOfDevice(String description)
    {
        for (final TypeOfDevice currentTypeOfDevice : TypeOfDevice.values())
        {
            // The match ignores case, so "iphone" finds I_PHONE; a null description matches
            // nothing.
            if (currentTypeOfDevice.getDescription().equalsIgnoreCase(description))
            {
                return currentTypeOfDevice;
            }
        }
        // Reached when no description matches, including for null input.
        return null;
    }
}
