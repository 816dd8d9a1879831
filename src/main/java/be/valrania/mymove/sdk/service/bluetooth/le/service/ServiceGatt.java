package be.valrania.mymove.sdk.service.bluetooth.le.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BluetoothGatt and BluetoothGattService are only available from API level 18.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class ServiceGatt {
    public static final int MAX_VALUE_LENGTH = 20;
    public final static UUID KEYZEE_SERVICE_UUID = UUID.fromString("d8a7ae19-4df8-4c1e-9fe4-d47097ad10f7");

    private UUID serviceUUID;
    private List<CharacteristicKeyzee> characteristics = new ArrayList<>();

    protected ServiceGatt(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    /**
     * Returns null when the service is null or its UUID is not KEYZEE_SERVICE_UUID. Only a
     * recognised service gets its characteristics filled.
     */
    public static ServiceGatt createService(BluetoothGatt bluetoothGatt, BluetoothGattService service) {
        ServiceGatt serviceGatt = null;
        if (service != null && KEYZEE_SERVICE_UUID.equals(service.getUuid())) {
            serviceGatt = new ServiceGattKeyzee(KEYZEE_SERVICE_UUID);
        }
        // The null check keeps fillCharacteristic from ever receiving an unrecognised or null
        // service.
        if (serviceGatt != null) {
            serviceGatt.fillCharacteristic(bluetoothGatt, service);
        }
        return serviceGatt;
    }

    protected abstract void fillCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattService service);

    /**
     * Duplicates are kept. A later duplicate is never returned by the lookups below, because they
     * stop at the first match.
     */
    protected boolean addCharacteristics(CharacteristicKeyzee charac) {
        return characteristics.add(charac);
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    /**
     * Recuperation de la characteristic a partir de son action et de son evenement
     */
    public CharacteristicKeyzee getCharacteristic(CharacteristicKeyzee.CharacteristicAction characAction,
            CharacteristicKeyzee.CharacteristicEvent caractEvent) {
        CharacteristicKeyzee res = null;
        CharacteristicKeyzee charac;
        // Returns the first match in insertion order, or null when no characteristic has both this
        // action and this event.
        for (int i = 0; i < characteristics.size(); i++) {
            charac = characteristics.get(i);
            if (charac.getAction() == characAction && charac.getEvent() == caractEvent) {
                res = charac;
                break;
            }
        }
        return res;
    }

    /**
     * Recuperation de la characteristic d'envoi (WRITE) a partir de son action
     */
    public CharacteristicKeyzee getCharacteristicWrite(CharacteristicKeyzee.CharacteristicAction characAction) {
        return getCharacteristic(characAction, CharacteristicKeyzee.CharacteristicEvent.WRITE);
    }

    /**
     * Recuperation de la characteristic de reception (NOTIFY) a partir de son action
     */
    public CharacteristicKeyzee getCharacteristicNotify(CharacteristicKeyzee.CharacteristicAction characAction) {
        return getCharacteristic(characAction, CharacteristicKeyzee.CharacteristicEvent.NOTIFY);
    }

    /**
     * Renvoie la prochaine caracteristic de notification qui n'a pas encor
     * ete enregistrer
     */
    public CharacteristicKeyzee getNextCharacteristicNotRegisted() {
        CharacteristicKeyzee res = null;
        // Returns the first unregistered NOTIFY characteristic in insertion order. Returns null
        // once every NOTIFY characteristic is registered, or when there are none.
        for (CharacteristicKeyzee charac : characteristics) {
            if (!charac.isRegistered() && charac.getEvent().equals(CharacteristicKeyzee.CharacteristicEvent.NOTIFY)) {
                res = charac;
                break;
            }
        }
        return res;
    }

    /**
     * Permet d'enregistrer les events pour la premiere caracteristic de notification
     * qui ne l'ai pas encore
     */
    public abstract boolean registerNextCharacteristic(BluetoothGatt gatt);
}
