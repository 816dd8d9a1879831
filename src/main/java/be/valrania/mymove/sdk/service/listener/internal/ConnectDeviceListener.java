package be.valrania.mymove.sdk.service.listener.internal;

import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;

/**
 * Connection phase of a key connection.
 */
public interface ConnectDeviceListener {

    /**
     * Progress of this phase, forwarded to the ConnectionListener.
     */
    void stateChange(KeyzeeStatusConnection status);

    /**
     * handler is null when the connection failed.
     */
    void onConnectedResult(DeviceHandler handler);
}
