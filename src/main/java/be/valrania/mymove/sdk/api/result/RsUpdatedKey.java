/*
 * The key is held by reference, so changes made to the returned SdkKey show up in this result.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;

/**
 * Result of updatedKey / updateEndDate; the key is null when the server sends none.
 */
public class RsUpdatedKey {

    private SdkKey key;

    public SdkKey getKey() {
        return key;
    }

    public void setKey(SdkKey key) {
        this.key = key;
    }
}
