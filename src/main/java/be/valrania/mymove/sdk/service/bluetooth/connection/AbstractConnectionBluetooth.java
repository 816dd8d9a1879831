/*
 * Connection step of a key connection. It holds what a subclass needs to open and, if needed, pair
 * the link with the module that was found. It reports progress under CONNECTING_TO_DEVICE. The
 * timeout goes through stopProcess, and the adapter events switch Bluetooth back on when it goes
 * off during the attempt.
 */
package be.valrania.mymove.sdk.service.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import be.valrania.mymove.sdk.enums.KeyzeeConnectionStatus;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.service.bluetooth.BluetoothProcess;
import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;
import be.valrania.mymove.sdk.service.listener.internal.ConnectDeviceListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKeySecurity;

/**
 * Connection phase: opens the link with the module found (pairing it first if needed).
 */
public abstract class AbstractConnectionBluetooth extends BluetoothProcess {

    /**
     * The listener receives the progress reports and, at the end, either a link or null.
     */
    protected ConnectDeviceListener listener;
    /**
     * The calling service passes itself as this context.
     */
    protected Context ctx;
    protected BluetoothAdapter adapter;
    protected BluetoothDevice device;
    protected SdkKeySecurity securities;
    protected DeviceHandler deviceHandler;
    /**
     * The volatile fields are written and read by different threads, so every thread sees the
     * latest value without locking.
     */
    protected volatile boolean shouldStopPairing;
    /**
     * Set while the adapter is switched off and on again; no connection is tried meanwhile.
     */
    protected volatile boolean restartBluetooth;

    protected AbstractConnectionBluetooth(ConnectDeviceListener listener, Context ctx,
            Handler handler, BluetoothDevice device, SdkKeySecurity securities) {
        super(handler);
        this.listener = listener;
        this.ctx = ctx;
        this.device = device;
        this.securities = securities;
        // This is the phone's default adapter; getDefaultAdapter returns null on a phone without
        // Bluetooth.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothProcess create(ServiceKeyzeeImpl service, Handler handler,
            ConnectDeviceListener listener, BluetoothDevice device, SdkKey key) {
        // Only the security data of the key's virtual key reaches this step.
        return new ConnectionBluetoothImpl(listener, service, handler, device,
                key.getVirtualKey().getSecurities());
    }

    protected abstract void onSuccess();

    protected void onFailure() {
        stopTimer();
        stateChange(KeyzeeConnectionSubStatus.FAILED);
        // A null result tells the listener that no link was opened.
        listener.onConnectedResult(null);
    }

    /**
     * Stopping the attempts ends them as a failure.
     */
    @Override
    protected void onTimeOut() {
        stopProcess();
    }

    @Override
    public void onAdapterOff() {
        // The adapter is turned back on at once. The step waits for onAdapterOn, and its timer
        // keeps running in the meantime.
        stateChange(KeyzeeConnectionSubStatus.ADAPTER_RESTARTING);
        adapter.enable();
    }

    @Override
    public void onAdapterOn() {
        // Clearing the flag allows connection attempts again.
        restartBluetooth = false;
        stateChange(KeyzeeConnectionSubStatus.ADAPTER_ON);
    }

    @Override
    protected void stateChange(KeyzeeConnectionSubStatus sub) {
        // Every report of this step is tagged CONNECTING_TO_DEVICE with code 0.
        listener.stateChange(new KeyzeeStatusConnection(KeyzeeConnectionStatus.CONNECTING_TO_DEVICE, sub, 0));
    }
}
