/*
 * Callbacks for the adapter going on or off and for a device connecting or disconnecting; a
 * disconnect passes the device's handler rather than the device.
 */
package be.valrania.mymove.sdk.service.listener;

import android.bluetooth.BluetoothDevice;

import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;

/**
 * Bluetooth adapter and device connection events, relayed by ServiceBluetoothConnection.
 */
public interface BluetoothConnectionListener {

    void onAdapterOn();

    void onAdapterOff();

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(DeviceHandler handler);
}
