/*
 * Connects to the Bluetooth device whose MAC is in the key security data, pairing first when the
 * adapter has no bond with it. startProcess may register a receiver that answers the pairing
 * request with the stored code, then runs an AsyncTask that starts connection threads until one
 * connects, tries run out or a stop is flagged. A normal finish goes to onSuccess, which hands the
 * handler to the listener or falls back to onFailure. A cancel goes to onFailure. stopProcess
 * cancels the task, unregisters the receiver and sets the shared stop flag.
 */
package be.valrania.mymove.sdk.service.bluetooth.connection;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.service.bluetooth.handler.BluetoothHandlerImpl;
import be.valrania.mymove.sdk.service.impl.SdkParameter;
import be.valrania.mymove.sdk.service.listener.internal.ConnectDeviceListener;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKeySecurity;
import be.valrania.mymove.sdk.utils.LogUtils;

import java.util.Set;

/**
 * Start a connection with the BLUETOOTH DEVICE. The pairing is only when no pairing is ever done.
 *
 */
final class ConnectionBluetoothImpl extends AbstractConnectionBluetooth {

    private static final String TAG = ConnectionBluetoothImpl.class.getSimpleName();
    private static final int TIMEOUT_CONNECTION = 3000 * 6;
    private static final int TIMEOUT_PAIRING_TO_ADD = 15000;

    // Flag to check if device should be pared
    private boolean shouldBePaired;
    private AsyncConnection async;
    /**
     * This is non-null only while registered, so stopProcess never unregisters a receiver that was
     * never added, and onReceive ignores late broadcasts.
     */
    private PairingRequestReceiver pairReceiver;

    public ConnectionBluetoothImpl(ConnectDeviceListener connectDeviceListener, Context ctx, Handler handler, final BluetoothDevice device,
                                   SdkKeySecurity securities) {
        super(connectDeviceListener, ctx, handler, device, securities);
    }

    @Override
    protected void onSuccess() {
        // The timer is stopped first so the delay from getDelayTimer cannot also run out for an
        // attempt that has already ended.
        stopTimer();
        async = null;
        if (shouldStopPairing) {
            deviceHandler.disconnect();
        }
        // onPostExecute also arrives here when tries run out, so the handler's state, not the
        // task's end, decides success.
        if (deviceHandler.isConnected()) {
            stateChange(KeyzeeConnectionSubStatus.SUCCESSFUL);
            listener.onConnectedResult(deviceHandler);
        } else {
            onFailure();
        }
    }

    @Override
    protected void onFailure() {
        super.onFailure();
        // deviceHandler is null when the task failed before creating it.
        if (deviceHandler != null) {
            deviceHandler.disconnect();
        }
    }

    @Override
    protected void startProcess() {
        // Check if the device is already paired
        if (!isDeviceAlreadyPaired(securities.getMacAdress())) {
            Log.d(TAG, "Device need to be paired, add broadcast");
            shouldBePaired = true;
            pairReceiver = new PairingRequestReceiver();
            ctx.registerReceiver(pairReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        }
        async = new AsyncConnection();
        async.execute();
    }


    @Override
    protected void stopProcess() {
        // The loop never checks for cancellation, so shouldStopPairing is what actually ends it;
        // onCancelled then leads to onFailure.
        if (async != null) {
            async.cancel(true);
        }
        if(pairReceiver != null){
            ctx.unregisterReceiver(pairReceiver);
        }
        if (async != null) {
            async.cancel(true);
        }
        async = null;
        pairReceiver = null;
        shouldStopPairing = true;
    }

    @Override
    protected long getDelayTimer() {
        // For example, an unbonded device gets 15000 + 18000 = 33000 ms, and a bonded one gets
        // 18000 ms.
        int delay = 0;
        if (shouldBePaired) {
            delay += TIMEOUT_PAIRING_TO_ADD;
        }
        delay += TIMEOUT_CONNECTION;
        return delay;
    }

    /**
     * Check if the device is already paired.
     */
    private boolean isDeviceAlreadyPaired(String macAdress) {
        // Get paired devices to a check if the device has done authentication
        Set<BluetoothDevice> setDevices = adapter.getBondedDevices();
        for (BluetoothDevice dev : setDevices) {
            if(dev.getAddress().equals(macAdress))
                return true;
        }
        return false;
    }

    /**
     * An asynchronous class which try to connect to the device
     *
     */
    private class AsyncConnection extends AsyncTask<Void, KeyzeeConnectionSubStatus, Void> {

        /**
         * Each attempt thread decrements triesLeft; at 1 it disables the adapter instead of
         * connecting, and the loop ends once triesLeft is below 0.
         */
        private static final int MAX_TRY = 8;
        private static final int MAX_TRY_RESTART = 1;

        private int triesLeft;

        public AsyncConnection() {
            triesLeft = MAX_TRY;
        }

        /**
         * Connect with the device
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // restart bluetooth state
            Log.d(TAG, "Begin connection");
            // This is cleared at the start so that a restart flag left from an earlier run does
            // not block the first attempt.
            restartBluetooth = false;

            // Create the bloetooth device
            String mac = securities.getMacAdress();
            if(device == null){
                device = adapter.getRemoteDevice(mac);
            }

            deviceHandler = new BluetoothHandlerImpl(device);

            Long time = null;
            // Get connection MODE

            boolean connectionSwitch = SdkParameter.isEmulation;
            Thread t = null;
            // Connection
            do {
                // A thread starts only when none is running and no restart is pending, or when
                // device is null; while restartBluetooth stays set, the loop just sleeps in 100 ms
                // steps.
                if (!((t != null && t.isAlive()) || restartBluetooth) || device == null) {
                    // A fast failure flips the mode: a thread started at t=0 and already finished
                    // at a check at t=900 ms makes the next attempt use the other mode, while one
                    // that ran 2000 ms keeps it.
                    if (time != null && ((System.currentTimeMillis() - time) <= 1500)) {
                       connectionSwitch = !connectionSwitch;
                    }
                    /**
                     * Try to connect with thread to avoid current thread blocking.
                     */
                    time = System.currentTimeMillis();
                    t = new Thread(new RunnableConnection(connectionSwitch));
                    t.start();
                } else {
                    // Sleep before retry
                    if (!shouldStopPairing) {
                        sleep(100);
                    }
                }

            } while (!deviceHandler.isConnected() && triesLeft >= 0 && !shouldStopPairing && deviceHandler.getDevice() != null);

            return null;
        }

        private void sleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                // NOP
            }
        }

        /**
         * Runnable thread to try to connect.
         *
         */
        class RunnableConnection implements Runnable {
            private boolean tryFirstConnection;

            public RunnableConnection(boolean tryFirstConnection) {
                this.tryFirstConnection = tryFirstConnection;
            }

            @Override
            public void run() {
                try {
                    // With MAX_TRY 8, the attempts connect at 7 down to 2, and the value 1
                    // triggers the adapter restart.
                    triesLeft--;
                    Log.d(TAG, "New Thread connection");

                    if (triesLeft == 1) {
                        Log.d(TAG, "Try to restart bluetooth.");
                        // try to restart bluetooth process to solve issue
                        restartBluetooth = true;
                        adapter.disable();

                    } else {
                        // Emulation always forces the first connection mode, overriding the mode
                        // the loop alternated.
                        tryFirstConnection = SdkParameter.isEmulation ? SdkParameter.isEmulation : tryFirstConnection;
                        if(!((BluetoothHandlerImpl)deviceHandler).connection(tryFirstConnection)){
                            //If connect to a wrong device
                            shouldStopPairing = true;
                        }else{
                            Log.d(TAG,"Try successfull");
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are only logged, so the loop treats the attempt as an ended
                    // thread and may start another.
                    Log.e(TAG, "Exception pairing with device : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled(Void result) {
            // A cancel from stopProcess ends here instead, so onSuccess and the listener's
            // connected callback are skipped.
            onFailure();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onSuccess();
        }
    }

    /**
     * Receiver to register the pairing
     *
     */
    private class PairingRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (pairReceiver != null) {
                try {
                    Log.d(TAG, "Pairing action");
                    BluetoothDevice pairingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Requests for other devices are left alone; only the target MAC, compared
                    // ignoring case, gets the stored pairing code.
                    if (pairingDevice.getAddress().equalsIgnoreCase(securities.getMacAdress())) {
                        if (device != null) {
                            // The pairing code is sent as UTF-8 bytes, and each of the three
                            // pairing methods is looked up and invoked by reflection.
                            Class<? extends BluetoothDevice> deviceClass = pairingDevice.getClass();
                            // Force pairing
                            deviceClass.getMethod("setPin", new Class[]{byte[].class}).invoke(pairingDevice, new Object[]{securities.getPairingCode().getBytes("UTF-8")});
                            deviceClass.getMethod("setPairingConfirmation", new Class[]{boolean.class}).invoke(device, new Object[]{true});
                            deviceClass.getMethod("cancelPairingUserInput", new Class[]{boolean.class}).invoke(device, new Object[0]);
                            Log.d("AndroidBluetoothManager", "Bluetooth Manager setPin");
                        }
                    }
                } catch (Exception e) {
                    // Any reflection or encoding error is only recorded, leaving that pairing
                    // request unanswered by this receiver.
                    LogUtils.addException(e);
                }
            }
        }
    }
}
