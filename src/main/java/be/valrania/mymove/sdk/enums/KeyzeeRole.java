/*
 * Each role carries a display value, and getEnumFromValue matches text against those values rather
 * than the constant names, ignoring case.
 */
package be.valrania.mymove.sdk.enums;

public enum KeyzeeRole {

    USER("User"),
    DRIVER("Driver"),
    DEVELOPPEUR("Developer"),
    VIEWER("Viewer"),
    FLEET_MANAGER("Fleet Manager"),
    ADMIN("Admin");

    private String value;

    KeyzeeRole(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static KeyzeeRole getEnumFromValue(String value){
        for (KeyzeeRole currentRole : KeyzeeRole.values()) {
            if(currentRole.getValue().equalsIgnoreCase(value))
                return currentRole;
        }
        // Unmatched text or null gives USER, so "DEVELOPPEUR" yields USER while "developer" yields
        // DEVELOPPEUR.
        return KeyzeeRole.USER;
    }
}
