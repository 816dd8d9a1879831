/*
 * Pairs one GATT characteristic with its role and its direction, and tracks whether its
 * notifications are on. ServiceGattKeyzee creates these objects while it scans a service and marks
 * each one registered once notifications are enabled.
 */
package be.valrania.mymove.sdk.service.bluetooth.le.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

/**
 * A GATT characteristic of the module, by what it is for (action) and its direction (event).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CharacteristicKeyzee {

    /**
     * COMMAND is the only role so far; every characteristic of the module service gets it.
     */
    public enum CharacteristicAction {
        COMMAND
    }

    public enum CharacteristicEvent {
        /**
         * NOTIFY marks a characteristic that brings answers back; WRITE marks one that takes
         * commands.
         */
        WRITE, NOTIFY
    }

    private final BluetoothGattCharacteristic gattCharacteristic;
    private final CharacteristicAction action;
    private final CharacteristicEvent event;
    /**
     * The flag starts false and is set only through setRegistered.
     */
    private boolean registered;

    public CharacteristicKeyzee(BluetoothGattCharacteristic gattCharacteristic, CharacteristicAction action,
            CharacteristicEvent event) {
        this.gattCharacteristic = gattCharacteristic;
        this.action = action;
        this.event = event;
    }

    public BluetoothGattCharacteristic getGattCharacteristic() {
        return gattCharacteristic;
    }

    public CharacteristicAction getAction() {
        return action;
    }

    public CharacteristicEvent getEvent() {
        return event;
    }

    /**
     * @return true once its notifications are enabled
     */
    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Sets the value the next write of the characteristic sends.
     */
    public boolean writeValue(byte[] value) {
        // Only the local copy of the value changes here; nothing is sent until the characteristic
        // is written through the BluetoothGatt. The return value is that of setValue.
        return gattCharacteristic.setValue(value);
    }
}
