/*
 * Abstract text link with one Bluetooth module. Subclasses send commands, read answers by line, by
 * size or up to a given string, and read single characters. The base class keeps the device and
 * nulls-safe access to its address. The sleep helper is there for subclasses that wait between
 * reads.
 */
package be.valrania.mymove.sdk.service.bluetooth.handler;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

/**
 * Line link with one module: commands go out as text, answers come back line by line.
 */
public abstract class DeviceHandler {

    /**
     * A subclass sets this to null on disconnect; the getters read it as that state.
     */
    protected BluetoothDevice device;

    public DeviceHandler(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Callers can check this before sending, since a command on a closed link cannot get an
     * answer.
     */
    public abstract boolean isConnected();

    public abstract void disconnect();

    public abstract boolean doCommand(String cmd);

    /**
     * Sends the command and returns the answer that is read back, unlike doCommand, which reports
     * only whether the send worked.
     */
    public abstract String doCommandAndRead(String cmd);

    public abstract String doCommandAndRead(String cmd, int nbrCommande);

    public abstract String readLine();

    public abstract String getStringFormatCommand(String value);

    public abstract String readString(int size) throws IOException;

    public abstract String readString(String compare) throws IOException;

    public abstract boolean checkString(String compare);

    public abstract int readOne() throws IOException;

    public abstract boolean available() throws IOException;

    public abstract void clean();

    /**
     * @return null once the handler is disconnected
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * @return the module MAC address, null once the handler is disconnected
     */
    public String getAddress() {
        // The null check lets callers ask for the address after disconnect without guarding first.
        return device == null ? null : device.getAddress();
    }

    protected void sleep(int ms) {
        try {
            // An interrupt only ends the wait early; the caller then carries on as if the time had
            // passed.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // NOP
        }
    }
}
