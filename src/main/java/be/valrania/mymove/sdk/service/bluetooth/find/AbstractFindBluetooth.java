/*
 * Discovery step of a key connection. create checks that the phone has Bluetooth before starting
 * anything. The subclass runs Bluetooth discovery and passes each device it sees to onDeviceFind.
 * The step succeeds on the first device whose address matches the key securities, and fails when
 * its timer runs out.
 */
package be.valrania.mymove.sdk.service.bluetooth.find;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import be.valrania.mymove.sdk.enums.KeyzeeConnectionStatus;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.service.bluetooth.BluetoothProcess;
import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;
import be.valrania.mymove.sdk.service.listener.internal.FindDeviceListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKeySecurity;

/**
 * Search phase: looks for the module whose MAC address is in the key securities.
 */
public abstract class AbstractFindBluetooth extends BluetoothProcess {

    protected Context ctx;
    protected BluetoothAdapter adapter;
    protected SdkKeySecurity securities;
    /**
     * Set between onDiscoveryStart and onDiscoveryStop, so a subclass can tell whether a scan is
     * currently running.
     */
    protected boolean discoveringInProgress;
    private FindDeviceListener listener;

    protected AbstractFindBluetooth(Context ctx, Handler handler, FindDeviceListener listener,
            SdkKeySecurity securities) {
        super(handler);
        this.ctx = ctx;
        this.listener = listener;
        this.securities = securities;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * @return the search phase, or null (reported as ADAPTER_NOT_COMPATIBLE and a failed search)
     *         when the phone has no Bluetooth
     */
    public static BluetoothProcess create(ServiceKeyzeeImpl service, Handler handler,
            FindDeviceListener listener, SdkKey key) {
        AbstractFindBluetooth find = new FindBluetoothImpl(service, handler, listener,
                key.getVirtualKey().getSecurities());
        // The check runs before start, so an unsupported phone never posts a timer or reports
        // BEGIN. Its only reports are ADAPTER_NOT_COMPATIBLE and a null result.
        if (!find.isCompatible()) {
            // The report goes out through the step itself, so it is still tagged
            // SEARCHING_FOR_DEVICE.
            find.stateChange(KeyzeeConnectionSubStatus.ADAPTER_NOT_COMPATIBLE);
            listener.onFindResult(null);
            return null;
        }
        return find;
    }

    public abstract void startDiscovery();

    public abstract boolean isCompatible();

    protected void onSuccess(BluetoothDevice device) {
        // The timer is removed first, so a late timeout cannot send a null result after the
        // device.
        stopTimer();
        stateChange(KeyzeeConnectionSubStatus.SUCCESSFUL);
        listener.onFindResult(device);
    }

    protected void onDeviceFind(BluetoothDevice device) {
        // This is an exact string comparison. The MAC in the securities must match the format of
        // getAddress, including case, or the module is never matched. A null device is ignored.
        if (device != null && device.getAddress().equals(securities.getMacAdress())) {
            onSuccess(device);
        }
    }

    protected void onDiscoveryStart() {
        discoveringInProgress = true;
    }

    /**
     * A discovery ends by itself after a while: it is started again until the module is found or
     * the time is over.
     */
    protected void onDiscoveryStop() {
        discoveringInProgress = false;
        // A new scan is started each time the previous one ends. This repeats until onSuccess or
        // the timeout ends the step.
        startDiscovery();
    }

    @Override
    protected void onTimeOut() {
        // The failure goes to the listener as a null device, just as on an unsupported phone.
        stateChange(KeyzeeConnectionSubStatus.FAILED);
        listener.onFindResult(null);
    }

    @Override
    protected void stateChange(KeyzeeConnectionSubStatus sub) {
        listener.stateChange(new KeyzeeStatusConnection(KeyzeeConnectionStatus.SEARCHING_FOR_DEVICE, sub, 0));
    }
}
