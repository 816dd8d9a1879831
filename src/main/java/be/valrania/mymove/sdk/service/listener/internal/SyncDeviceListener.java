package be.valrania.mymove.sdk.service.listener.internal;

import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;

/**
 * Synchronisation phase of a key connection.
 */
public interface SyncDeviceListener {

    /**
     * Progress of this phase, forwarded to the ConnectionListener.
     */
    void stateChange(KeyzeeStatusConnection status);

    /**
     * key is null when the synchronisation failed; changeKey tells whether the key must be saved.
     */
    void onSyncResult(KeyzeeKey key, boolean changeKey);
}
