/*
 * Drives the Bluetooth session for one key through four stages in order: find the device, connect,
 * authenticate, then sync. Each stage is a process created by a factory, registered on the service
 * as the delegated Bluetooth connection listener and started; its result callback stops and clears
 * it and starts the next stage, while a null or failed result calls service.endModuleSession.
 * Status changes are posted through a Handler, so listeners are called on the handler's thread,
 * and a failed or canceled status also ends the session. Once authentication yields a DataWriter,
 * commands, checks and location requests are forwarded to it; close stops every stage and drops
 * the service.
 */
package be.valrania.mymove.sdk.service.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.KeyBluetooth;
import be.valrania.mymove.sdk.service.bluetooth.BluetoothProcess;
import be.valrania.mymove.sdk.service.bluetooth.authenticate.AbstractAuthenticateBluetooth;
import be.valrania.mymove.sdk.service.bluetooth.connection.AbstractConnectionBluetooth;
import be.valrania.mymove.sdk.service.bluetooth.find.AbstractFindBluetooth;
import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.listener.ConnectionListener;
import be.valrania.mymove.sdk.service.listener.KeyCheckingListener;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
import be.valrania.mymove.sdk.service.listener.KeyLocationListener;
import be.valrania.mymove.sdk.service.listener.KeyStageListener;
import be.valrania.mymove.sdk.service.listener.internal.AuthenticateBluetoothListener;
import be.valrania.mymove.sdk.service.listener.internal.ConnectDeviceListener;
import be.valrania.mymove.sdk.service.listener.internal.FindDeviceListener;
import be.valrania.mymove.sdk.service.listener.internal.SyncDeviceListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommand;

import java.util.List;

/**
 * class that is controlling connection for 1 key.
 * 
 * 1. it finds the device.
 * 
 * 2. authenticates
 * 
 * 3. sync
 * 
 */
final class KeyBluetoothImpl implements KeyBluetooth, FindDeviceListener, ConnectDeviceListener,
        AuthenticateBluetoothListener, SyncDeviceListener {

    /**
     * Message code for status updates; updateUI ignores any other code.
     */
    private static final int STATE_CHANGE = 1;
    /**
     * Set to null by close, after which getKey returns null.
     */
    private SdkKey key;

    private BluetoothProcess auth;

    private BluetoothProcess connection;

    private BluetoothProcess finding;

    private ServiceKeyzeeImpl service;

    private DataWriter writer;

    private KeyFunctionListener functionListener;

    /**
     * Set once a sync completes with a key; resumeConnection then replays the key's current stage
     * through the writer.
     */
    private boolean connectionOver;

    /**
     * Last status passed to stateChange, kept so resumeConnection can resend it to a listener
     * attached later.
     */
    private KeyzeeStatusConnection lastStatus;

    private ConnectionListener connectionListener;

    private SyncDevice sync;

    /**
     * Passed to the authentication process when it is created, and to the writer on resume.
     */
    private boolean doOperationFromServer;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread running this
     * initializer, so the object must be constructed on a thread that has a Looper; every status
     * update reaches updateUI there.
     */
    @SuppressLint("HandlerLeak")
    protected final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            KeyBluetoothImpl.this.updateUI(msg.what, msg.obj);
        }
    };

    /**
     * Serializes onFindResult and onConnectedResult, so a find or connect result is acted on once
     * even if callbacks arrive from different threads.
     */
    private Object mutex = new Object();

    /**
     * Constructor
     * 
     * @param service
     * @param sdkKey
     */
    public KeyBluetoothImpl(ServiceKeyzeeImpl service, SdkKey sdkKey) {
        this.key = sdkKey;
        this.service = service;
    }

    /**
     * Can be called from a Bluetooth process thread; lastStatus is stored before the message is
     * posted, and the listener runs later on the handler thread, not here.
     */
    @Override
    public void stateChange(KeyzeeStatusConnection status) {
        lastStatus = status;
        Message message = new Message();
        message.what = STATE_CHANGE;
        message.obj = status;

        handler.sendMessage(message);
    }

    /**
     * A repeated call while a search already exists only swaps the listeners and flag; if the
     * factory returns null, nothing starts and the session is not ended.
     */
    @Override
    public void connection(ConnectionListener connectionListener,
            KeyFunctionListener functionListener, boolean doOperationFromServer) {
        this.connectionListener = connectionListener;
        this.functionListener = functionListener;
        this.doOperationFromServer = doOperationFromServer;

        if (finding == null) {
            // connection to process
            finding = AbstractFindBluetooth.create(service, handler, this, key);
            if (finding != null) {
                service.setDelegatedBluetoothConnectionListener(finding);
                finding.start();
            }

        }
    }

    /**
     * Skips the search stage for a device already known. A null device, or a connection stage
     * already present, ends the module session instead.
     */
    @Override
    public void connection(BluetoothDevice bluetoothDevice, ConnectionListener connectionListener,
            KeyFunctionListener functionListener, boolean doOperationFromServer) {
        this.connectionListener = connectionListener;
        this.functionListener = functionListener;
        this.doOperationFromServer = doOperationFromServer;

        if (bluetoothDevice != null && connection == null) {

            connection = AbstractConnectionBluetooth.create(service, handler, this,
                    bluetoothDevice, key);
            if (connection != null) {
                service.setDelegatedBluetoothConnectionListener(connection);
                connection.start();
            }
        }
        else {
            service.endModuleSession();
        }

    }

    @Override
    public void resumeConnection(ConnectionListener connectionListener,
            KeyFunctionListener functionListener, boolean doOperationFromServer) {
        this.connectionListener = connectionListener;
        this.functionListener = functionListener;
        this.doOperationFromServer = doOperationFromServer;
        // switch it property again of writer to communicate on UI level
        if (writer != null) {
            // Aligns the writer's flag with the new caller before any stage is replayed.
            writer.setDoOperationFromServer(doOperationFromServer);
            if (connectionOver) {
                // The stage is replayed only after a completed sync, so a caller resuming
                // mid-connection waits for the normal callbacks.
                writer.doOperationState(key.getStage(), true);
            }
        }
        // Resends the remembered status, if any, through the handler to the new listener.
        if (lastStatus != null) {
            // Goes through the handler again, so the replay reaches the new connectionListener on
            // the handler thread.
            stateChange(lastStatus);
        }
    }

    /**
     * A null device ends the session, as does a device arriving while a connection stage already
     * exists.
     */
    @Override
    public void onFindResult(BluetoothDevice bluetoothDevice) {

        synchronized (mutex) {
            if (finding != null) {
                // stop finding, so there can't be several notification concurrently anymore
                finding.stop();
                // Clearing finding inside the lock sends any later result to the else branch
                // below.
                finding = null;

                if (bluetoothDevice != null && connection == null) {
                    connection = AbstractConnectionBluetooth.create(service, handler, this,
                            bluetoothDevice, key);
                    if (connection != null) {
                        service.setDelegatedBluetoothConnectionListener(connection);
                        connection.start();
                    }
                }
                else {
                    service.endModuleSession();
                }
            }
            else {
                // A result arriving after finding was cleared ends the session; after close there
                // is no service and nothing left to end.
                if (service != null) {
                    service.endModuleSession();
                }
            }
        }
    }

    /**
     * A result with no connection stage pending, such as one after close, is ignored. On success
     * the device handler is given to ServiceBluetoothConnection.replace before authentication
     * starts.
     */
    @Override
    public void onConnectedResult(DeviceHandler deviceHandler) {
        synchronized (mutex) {
            if (this.connection != null) {
                this.connection.stop();
                this.connection = null;

                // A handler that is null or reports not connected ends the session instead of
                // starting authentication.
                if (deviceHandler != null && deviceHandler.isConnected()) {

                    ServiceBluetoothConnection.replace(deviceHandler);

                    if (auth == null) {
                        auth = AbstractAuthenticateBluetooth.create(service, handler, this,
                                deviceHandler, key, this.doOperationFromServer);
                        if (auth != null) {
                            service.setDelegatedBluetoothConnectionListener(auth);
                            auth.start();
                        }
                    }
                }
                else {
                    service.endModuleSession();
                }
            }

        }
    }

    /**
     * Update UI
     * 
     * @param what what to update
     * @param obj global object.
     */
    protected void updateUI(int what, Object obj) {
        // Runs on the handler thread. Without a connectionListener the update is dropped, though
        // lastStatus still keeps it for resumeConnection.
        if (connectionListener != null) {
            // update connection state.
            switch (what) {
                case STATE_CHANGE:
                    // For STATE_CHANGE, obj is expected to be the KeyzeeStatusConnection that
                    // stateChange posts.
                    switch (((KeyzeeStatusConnection) obj).getSub()) {
                        case CANCELED:
                        case FAILED:
                            // Reports the failure with code 0, then ends the session unless close
                            // has already dropped the service.
                            connectionListener.onConnectionFailed(
                                    (KeyzeeStatusConnection) obj, 0);
                            // when failed, component can be shutted down.
                            if (this.service != null) {
                                this.service.endModuleSession();
                            }
                            break;
                        default:
                            connectionListener.onConnectionChange((KeyzeeStatusConnection) obj);
                            break;

                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Not guarded by mutex; an authentication result arriving after close finds auth null and is
     * ignored.
     */
    @Override
    public void onAuthenticateResult(DataWriter writer) {
        if (auth != null) {
            // stop process
            auth.stop();
            auth = null;
            // Stored before the null check, so a null writer also replaces any earlier one and the
            // forwarding methods then do nothing.
            this.writer = writer;
            if (this.writer != null) {
                if (sync == null) {
                    // continue.
                    sync = new SyncDevice(this, service, key, writer);
                    // run is an ordinary method call here, so it executes on the thread delivering
                    // this callback before the next line runs.
                    sync.run();

                    service.setDelegatedBluetoothConnectionListener(connection);
                }
            }
            else {
                // auth not ok -> close connections
                if (this.service != null) {
                    this.service.endModuleSession();
                }
            }
        }
    }

    /**
     * The key parameter hides the key field, and only its nullness is checked. A null key ends the
     * session; otherwise the listener delegation is cleared and the connection is marked over.
     */
    @Override
    public void onSyncResult(KeyzeeKey key, boolean changeKey) {
        if (sync != null) {
            // stop sync
            sync.stop();
            sync = null;

            service.setDelegatedBluetoothConnectionListener(null);

            // verify syncResult.
            if (key != null) {
                // mark connection as finished, so the stage can be replayed on resume
                connectionOver = true;
                if (changeKey) {
                    try {
                        // Keys are persisted only when the sync reports a changed key; a save
                        // failure ends the session but leaves connectionOver set.
                        service.saveKeys();
                    }
                    catch (KeyzeeException e) {
                        service.endModuleSession();
                    }
                }
            }
            else {
                // error, close
                if (this.service != null) {
                    this.service.endModuleSession();
                }
            }
        }
    }

    @Override
    public synchronized void close() {
        // notify process that they can stop immediately then terminate corresponding
        // thread

        if (this.writer != null) {
            // if reading occurs, immediately stop it.
            this.writer.close();
        }
        // The writer is closed first so any read in progress stops, then each stage in pipeline
        // order; all references are nulled afterwards so late callbacks find nothing to act on and
        // updateUI skips endModuleSession. connectionListener is kept, so a status already posted
        // can still reach it.
        if (finding != null) {
            finding.stop();
        }

        if (connection != null) {
            connection.stop();
        }

        if (auth != null) {
            auth.stop();
        }

        if (sync != null) {
            sync.stop();
        }

        this.sync = null;
        this.key = null;
        this.auth = null;
        this.connection = null;
        this.finding = null;
        this.writer = null;
        this.functionListener = null;
        this.service = null;
    }

    @Override
    public void setFunctionListener(KeyFunctionListener functionListener) {
        this.functionListener = functionListener;
    }

    @Override
    public void doCommand(SdkVirtualKeyCommand virtualCommand) {
        // Until authentication supplies a writer, this and the other forwarding methods below do
        // nothing.
        if (writer != null) {
            writer.doCommand(functionListener, virtualCommand);
        }
    }

    @Override
    public void checking(KeyzeeKey key, KeyCheckingListener keyCheckingListener,
            List<KeyzeeDamage> newDamages, boolean allowAutoReconnect) {
        if (writer != null) {
            writer.checking(keyCheckingListener, newDamages, allowAutoReconnect);
        }
    }

    @Override
    public void postChecking(KeyzeeKey key, KeyStageListener keyStageListener, int energyLevel,
            int kilometers) {
        if (writer != null) {
            writer.postChecking(keyStageListener, energyLevel, kilometers);
        }

    }

    @Override
    public void getLocation(KeyLocationListener listener) {
        if (writer != null) {
            writer.doLocation(listener);
        }
    }

    @Override
    public SdkKey getKey() {
        return this.key;
    }

}
