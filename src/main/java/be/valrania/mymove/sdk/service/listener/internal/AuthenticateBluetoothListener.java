package be.valrania.mymove.sdk.service.listener.internal;

import be.valrania.mymove.sdk.service.impl.DataWriter;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;

/**
 * Authentication phase of a key connection.
 */
public interface AuthenticateBluetoothListener {

    /**
     * Progress of this phase, forwarded to the ConnectionListener.
     */
    void stateChange(KeyzeeStatusConnection status);

    /**
     * writer is null when the module refused the key.
     */
    void onAuthenticateResult(DataWriter writer);
}
