package be.valrania.mymove.sdk.service.listener.internal;

import android.bluetooth.BluetoothDevice;

import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;

/**
 * Search phase of a key connection.
 */
public interface FindDeviceListener {

    /**
     * Progress of this phase, forwarded to the ConnectionListener.
     */
    void stateChange(KeyzeeStatusConnection status);

    /**
     * device is null when the search failed.
     */
    void onFindResult(BluetoothDevice device);
}
