/*
 * Base of each step of a key connection. start posts a timeout on the given Handler, reports BEGIN
 * and then lets the subclass start its work. The subclass ends the step itself and removes the
 * timer, or the timer fires onTimeOut on the Handler's thread. While the step runs, it receives
 * the Bluetooth listener callbacks, and each subclass overrides only the events it needs.
 */
package be.valrania.mymove.sdk.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.listener.BluetoothConnectionListener;

/**
 * One phase of a key connection (find, connect, authenticate). It reports BEGIN when started and
 * has getDelayTimer() ms to end, after which onTimeOut() makes it fail. While it runs, the service
 * hands it the adapter and device events; by default they are ignored.
 */
public abstract class BluetoothProcess implements BluetoothConnectionListener {

    /**
     * The timer is posted here and removed from here, so onTimeOut runs on this Handler's thread.
     */
    private final Handler handler;

    /**
     * There is one Runnable instance per step, so removeCallbacks can find it and cancel exactly
     * this step's timeout.
     */
    private final Runnable timer = new Runnable() {

        @Override
        public void run() {
            onTimeOut();
        }
    };

    protected BluetoothProcess(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        // The timer is posted before startProcess, so a step that ends at once can still remove it
        // with stopTimer.
        handler.postDelayed(timer, getDelayTimer());
        stateChange(KeyzeeConnectionSubStatus.BEGIN);
        startProcess();
    }

    /**
     * Can be called several times.
     */
    public void stop() {
        // removeCallbacks does nothing when the timer has already fired or was never posted, so
        // stop is harmless when called again.
        stopTimer();
        stopProcess();
    }

    protected void stopTimer() {
        handler.removeCallbacks(timer);
    }

    protected abstract void startProcess();

    protected abstract void stopProcess();

    protected abstract long getDelayTimer();

    protected abstract void onTimeOut();

    /**
     * Reports the progress of this phase to its listener.
     */
    protected abstract void stateChange(KeyzeeConnectionSubStatus sub);

    @Override
    public void onAdapterOn() {
    }

    @Override
    public void onAdapterOff() {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(DeviceHandler handler) {
    }
}
