/*
 * Holds the list by reference. It may be null when never set or empty when the server sends none,
 * and callers must handle both.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;

import java.util.List;

/**
 * Result of updatedKeys: every key the server holds for the user, possibly none.
 */
public class RsUpdatedKeys {

    private List<SdkKey> keys;

    public List<SdkKey> getKeys() {
        return keys;
    }

    public void setKeys(List<SdkKey> keys) {
        this.keys = keys;
    }
}
