/*
 * Authentication step of a key connection. create wraps the device link and the key in a
 * DataWriterImpl, and the subclass authenticates through that writer. On success the still-open
 * writer goes to the listener, which uses it for the rest of the connection. On failure the writer
 * is closed, the listener gets FAILED with the module code, and then a null writer.
 */
package be.valrania.mymove.sdk.service.bluetooth.authenticate;

import android.os.Handler;

import be.valrania.mymove.sdk.enums.KeyzeeConnectionStatus;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.service.bluetooth.BluetoothProcess;
import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.impl.DataWriter;
import be.valrania.mymove.sdk.service.impl.DataWriterImpl;
import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;
import be.valrania.mymove.sdk.service.listener.internal.AuthenticateBluetoothListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;

/**
 * Authentication phase: the key is presented to the module through the writer that will then
 * carry every operation of the connection.
 */
public abstract class AbstractAuthenticateBluetooth extends BluetoothProcess {

    protected DataWriter writer;
    private AuthenticateBluetoothListener listener;

    protected AbstractAuthenticateBluetooth(Handler handler, AuthenticateBluetoothListener listener,
            DataWriter writer) {
        super(handler);
        this.listener = listener;
        this.writer = writer;
    }

    /**
     * The module firmware versions are not known here: the writer gets none.
     */
    public static BluetoothProcess create(ServiceKeyzeeImpl service, Handler handler,
            AuthenticateBluetoothListener listener, DeviceHandler device, SdkKey key,
            boolean doOperationFromServer) {
        // The service argument is not used here; only the handler, listener, device and key reach
        // the step.
        return new AuthenticateBluetoothImpl(handler, listener,
                new DataWriterImpl(key, device, null, null, doOperationFromServer));
    }

    protected void onSuccess() {
        stopTimer();
        stateChange(KeyzeeConnectionSubStatus.SUCCESSFUL);
        // The writer stays open, and from here the listener owns it.
        listener.onAuthenticateResult(writer);
    }

    /**
     * The link is closed and FAILED carries the module code (51001 to 51006 are shown to the user).
     */
    protected void onFailure(int code) {
        stopTimer();
        // The writer is closed before the listener hears of the failure, so the listener never
        // receives a link that is still open.
        writer.close();
        listener.stateChange(new KeyzeeStatusConnection(KeyzeeConnectionStatus.AUTHENTICATING_TO_DEVICE,
                KeyzeeConnectionSubStatus.FAILED, code));
        // A null writer tells the listener that authentication ended without a usable link.
        listener.onAuthenticateResult(null);
    }

    @Override
    protected void stateChange(KeyzeeConnectionSubStatus sub) {
        // Progress reports always carry code 0; only onFailure sends a module code.
        listener.stateChange(new KeyzeeStatusConnection(KeyzeeConnectionStatus.AUTHENTICATING_TO_DEVICE, sub, 0));
    }
}
