/*
 * Immutable pair fixed at construction with no setters, so a refreshed token means a new instance.
 */
package be.valrania.mymove.sdk.api.pojo;

import org.joda.time.DateTime;

/**
 * Session token; the expiration date is null when the server sends an empty one.
 */
public class ServerToken {

    private final String value;
    private final DateTime expirationDate;

    public ServerToken(String value, DateTime expirationDate) {
        this.value = value;
        this.expirationDate = expirationDate;
    }

    public String getValue() {
        return value;
    }
}
