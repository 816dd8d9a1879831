/*
 * Builds the characteristic list of the module's GATT service and turns on notifications for each
 * characteristic, one per call. fillCharacteristic tags every characteristic by whether it can
 * notify. The caller then calls registerNextCharacteristic repeatedly until it returns false.
 */
package be.valrania.mymove.sdk.service.bluetooth.le.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.UUID;

/**
 * The module service: its characteristics are the command channel, notifying ones bring the
 * answers, the others take the commands.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class ServiceGattKeyzee extends ServiceGatt {

    /**
     * Client Characteristic Configuration descriptor.
     */
    private static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    ServiceGattKeyzee(UUID serviceUUID) {
        super(serviceUUID);
    }

    @Override
    protected void fillCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattService service) {
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            // Any characteristic without the notify property is tagged WRITE, including one that
            // can only be read.
            boolean notify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            addCharacteristics(new CharacteristicKeyzee(characteristic, CharacteristicKeyzee.CharacteristicAction.COMMAND,
                    notify ? CharacteristicKeyzee.CharacteristicEvent.NOTIFY : CharacteristicKeyzee.CharacteristicEvent.WRITE));
        }
    }

    @Override
    public boolean registerNextCharacteristic(BluetoothGatt gatt) {
        // A null here means nothing is left to register, and the false return tells the caller the
        // loop is over.
        CharacteristicKeyzee charac = getNextCharacteristicNotRegisted();
        if (charac == null) {
            return false;
        }
        // Android delivers onCharacteristicChanged for this characteristic only after this local
        // switch is on.
        gatt.setCharacteristicNotification(charac.getGattCharacteristic(), true);
        BluetoothGattDescriptor descriptor = charac.getGattCharacteristic().getDescriptor(NOTIFICATION_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Android allows one GATT descriptor write at a time, so only one characteristic is
            // handled per call. The next call should wait for that write to finish.
            gatt.writeDescriptor(descriptor);
        }
        // A characteristic without the descriptor is still marked registered and returns true, so
        // the caller moves on to the next one.
        charac.setRegistered(true);
        return true;
    }
}
