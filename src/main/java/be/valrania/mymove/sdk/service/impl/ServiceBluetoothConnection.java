/*
 * Tracks Bluetooth ACL links for the SDK through static maps shared by three broadcast receivers.
 * init clears the connected map and registers the receivers, so events are only seen after it
 * runs. An address counts as connected only after replace stores its DeviceHandler. Connect events
 * for unknown addresses go to the single listener, which can then create and register a handler.
 * Disconnect events for known addresses remove that handler, disconnect it and record the time,
 * and a reconnect from that address within a few seconds is ignored.
 */
package be.valrania.mymove.sdk.service.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.listener.BluetoothConnectionListener;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Manages BLUETOOTH connections only.
 * 
 */
final class ServiceBluetoothConnection {
    private static final String TAG = "ServiceBluetoothConnection";

    /**
     * Number of seconds after a recorded disconnection during which a new connection from the same
     * address is ignored.
     */
    private static final int SECOND_BEFORE_DISCONNECTION = 3;
    private static BluetoothConnectionListener listener;
    /**
     * Maps device address to handler; entries are added only by replace and removed only by the
     * disconnection receiver.
     */
    private static Map<String, DeviceHandler> devicesConnected = new HashMap<String, DeviceHandler>();
    private static Map<String, DateTime> devicesDisconnectedTime = new HashMap<String, DateTime>();

    private static DisconnectionReceiver disconnectionReceiver = new DisconnectionReceiver();
    private static ConnectionReceiver connectionReceiver = new ConnectionReceiver();
    private static StateBluetoothAdapterReceiver stateBluetoothAdapterReceiver = new StateBluetoothAdapterReceiver();

    /**
     * Initializes the bluetooth connection service and registers its receivers.
     * 
     * @param ctx
     *            the context
     */
    public static void init(Context ctx) {
        // Only the connected map is cleared; disconnection times recorded earlier still apply
        // after a new init.
        devicesConnected.clear();

        // register receiver
        ctx.registerReceiver(disconnectionReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        ctx.registerReceiver(connectionReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        ctx.registerReceiver(stateBluetoothAdapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Gets the connection.
     * 
     * @param deviceAddress
     *            the device address
     * @return the connection
     */
    protected static DeviceHandler getConnection(final String deviceAddress) {
        // Returns null for any address not registered through replace.
        return devicesConnected.containsKey(deviceAddress) ? devicesConnected.get(deviceAddress) : null;
    }

    /**
     * Sets the listener (ONLY ONE AVAILABLE)
     * 
     * @param listeners
     *            the new listener
     */
    protected static void setListener(BluetoothConnectionListener listeners) {
        // Each call replaces the previous listener, so only the latest one receives events.
        ServiceBluetoothConnection.listener = listeners;
    }

    /**
     * Removes the listener if it is the current one.
     */
    public static void removeMe(BluetoothConnectionListener listener) {
        // Clears the listener only when the caller passes the current one (by equals), so an older
        // listener cannot remove a newer one.
        if ((ServiceBluetoothConnection.listener != null) && (listener != null) && ServiceBluetoothConnection.listener.equals(listener)) {
            ServiceBluetoothConnection.listener = null;
        }
    }

    /**
     * Replace.
     * 
     * @param connection
     *            the connection
     */
    public static void replace(DeviceHandler connection) {
        // Storing the handler marks the address as connected and drops any earlier disconnection
        // time for it.
        devicesConnected.put(connection.getAddress(), connection);
        devicesDisconnectedTime.remove(connection.getAddress());
    }

    private static class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only addresses missing from the connected map are reported below; events for an
            // address that already has a handler are dropped.
            String deviceAddress = device.getAddress();
            Log.d(TAG, "onConnection device : " + device.getAddress() + " name : " + device.getName());
            // connection a new one
            if (!devicesConnected.containsKey(deviceAddress)) {

                // ignore a connection too soon after a disconnection
                if (devicesDisconnectedTime.containsKey(deviceAddress)) {
                    DateTime lastTime = devicesDisconnectedTime.get(deviceAddress);
                    // Example: after a disconnection at time t, a connection event at t+2s gives
                    // t+3s, which is still after now, so it is ignored; an event at t+4s is
                    // forwarded.
                    lastTime = lastTime.plusSeconds(SECOND_BEFORE_DISCONNECTION);
                    if (lastTime.isAfterNow()) {
                        return;
                    }
                }

                Log.d(TAG, "onConnection device new one");
                if (listener != null) {
                    listener.onDeviceConnected(device);
                }
            }
        }
    };

    private static class DisconnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceAddress = device.getAddress();

            Log.d(TAG, "onDisconnection device : " + device.getAddress() + " name : " + device.getName());

            if (devicesConnected.containsKey(deviceAddress)) {
                Log.d(TAG, "Device disconnected and already connected " + device);
                // The handler is removed before the listener is told, then disconnected, and the
                // recorded time starts the ignore window used by the connection receiver.
                DeviceHandler connection = devicesConnected.remove(deviceAddress);
                if (listener != null) {
                    listener.onDeviceDisconnected(connection);
                }

                connection.disconnect();
                devicesDisconnectedTime.put(deviceAddress, new DateTime());
            }

        }
    };

    private static class StateBluetoothAdapterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (listener != null) {
                // The state is read again from the default adapter instead of from the intent
                // extras.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                int state = adapter.getState();

                Log.d(TAG, "Bluetooth adapter state = " + state);

                // Only STATE_ON and STATE_TURNING_OFF reach the listener; all other states are
                // only logged.
                switch (state) {
                case BluetoothAdapter.STATE_ON:
                    listener.onAdapterOn();
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    listener.onAdapterOff();
                    break;
                }
            }

        }
    };
}
