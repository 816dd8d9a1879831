/*
 * A contract with no state of its own. A caller opens a session with one of the connection methods
 * and may give it new listeners through resumeConnection or setFunctionListener. While connected
 * it can run doCommand, checking, postChecking or getLocation, and it ends the session with close.
 * Results come back through the listener objects rather than return values; getKey is the only
 * query.
 */
package be.valrania.mymove.sdk.service;

import android.bluetooth.BluetoothDevice;

import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.listener.ConnectionListener;
import be.valrania.mymove.sdk.service.listener.KeyCheckingListener;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
import be.valrania.mymove.sdk.service.listener.KeyLocationListener;
import be.valrania.mymove.sdk.service.listener.KeyStageListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommand;

import java.util.List;

/**
 * Bluetooth session of one key with its module: connection, then the operations on the module.
 */
public interface KeyBluetooth {

    /**
     * Finds the module, then connects, authenticates and synchronises.
     */
    void connection(ConnectionListener connectionListener, KeyFunctionListener functionListener,
            boolean doOperationFromServer);

    /**
     * Same, with the module already known (it called the phone).
     */
    void connection(BluetoothDevice bluetoothDevice, ConnectionListener connectionListener,
            KeyFunctionListener functionListener, boolean doOperationFromServer);

    /**
     * Gives a running session new listeners, which get its last status.
     */
    void resumeConnection(ConnectionListener connectionListener, KeyFunctionListener functionListener,
            boolean doOperationFromServer);

    void close();

    void setFunctionListener(KeyFunctionListener functionListener);

    void doCommand(SdkVirtualKeyCommand virtualCommand);

    void checking(KeyzeeKey key, KeyCheckingListener keyCheckingListener, List<KeyzeeDamage> newDamages,
            boolean allowAutoReconnect);

    /**
     * energyLevel and kilometers are ints, so readings are whole numbers. Their units are not
     * defined here.
     */
    void postChecking(KeyzeeKey key, KeyStageListener keyStageListener, int energyLevel, int kilometers);

    void getLocation(KeyLocationListener listener);

    /**
     * Returns the internal SdkKey, not the KeyzeeKey that checking and postChecking take.
     */
    SdkKey getKey();
}
