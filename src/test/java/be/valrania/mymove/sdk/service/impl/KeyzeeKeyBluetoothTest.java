/*
 * Drives a cached key through Bluetooth connection, check-in and command framing, with the CarBox
 * shadows answering for the socket and the adapter. Before each test, signedInWithOneKey turns on
 * the shadow adapter, binds ServiceKeyzeeImpl and puts one user and one key for RESERVATION into
 * CacheHandler. After each test, leave ends the session and takes the box out of range. Connection
 * callbacks record each change as a "status sub" string in statuses and keep the last failure in
 * failure, and pumpUntil drains the main looper until one of these meets a test's condition. Two
 * tests replace the adapter shadow with subclasses that refuse discovery or enabling. They run the
 * blocking BluetoothManager calls on daemon threads, so a hang shows up as a thread that is still
 * alive instead of a stuck build.
 */
package be.valrania.mymove.sdk.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import be.valrania.mymove.sdk.enums.KeyzeeEnergyType;
import be.valrania.mymove.sdk.enums.KeyzeeEnvironment;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.enums.KeyzeeRole;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.bluetooth.le.BluetoothLeCommandHandler;
import be.valrania.mymove.sdk.service.bluetooth.le.HProtParser;
import be.valrania.mymove.sdk.service.bluetooth.le.service.CharacteristicKeyzee;
import be.valrania.mymove.sdk.service.listener.KeyCheckingListener;
import be.valrania.mymove.sdk.service.listener.KeyStageListener;
import be.valrania.mymove.sdk.service.listener.ConnectionListener;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.sdk.service.pojo.KeyzeeTermsAndConditions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKeySecurity;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationData;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommand;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommandState;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommands;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyModificationTransaction;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyUpdates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.box.CarBox;

/**
 * A key used as the booking and key screens use it, with the car box stand-in in range or not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {CarBox.Socket.class, CarBox.Radio.class})
public class KeyzeeKeyBluetoothTest {

    // The same address is given to the CarBox and to the key's SdkKeySecurity, so connecting the
    // key reaches this box.
    private static final String MAC = "00:12:6F:00:00:21";
    // The id the key is cached under and the id every useKey call looks up; it is also the
    // reservation's own id.
    private static final long RESERVATION = 101L;

    // The CarBox is configured per test through comeInRange and refuseKeys, and box.log() is read
    // back to see what reached it.
    private final CarBox box = new CarBox(MAC);
    private ServiceKeyzeeImpl service;
    // Entries look like "SYNC_TO_DEVICE SUCCESSFUL". connectUntilSynchronised clears the list
    // first, so contains checks only the latest attempt.
    private final List<String> statuses = new ArrayList<>();
    // Set only by onConnectionFailed and never reset, so once an attempt has failed, later waits
    // on failure != null end at once.
    private KeyzeeStatusConnection failure;

    private final ConnectionListener connection = new ConnectionListener() {
        @Override
        public void onConnectionChange(KeyzeeStatusConnection status) {
            statuses.add(status.getStatus() + " " + status.getSub());
        }

        // Failures are added to statuses as well, so the message printed by the assertion on
        // statuses shows the failed step.
        @Override
        public void onConnectionFailed(KeyzeeStatusConnection status, Integer errorCode) {
            statuses.add(status.getStatus() + " " + status.getSub());
            failure = status;
        }
    };

    // Left empty because the tests assert on connection states and stages, not on key function
    // results.
    private final KeyFunctionListener functions = new KeyFunctionListener() {
        @Override
        public void onFunctionDone(KeyzeeKeyFunction function) {
        }

        @Override
        public void onError(KeyzeeKeyFunction function, StateModule state) {
        }
    };

    // Runs before every test; useKey and connect depend on the enabled adapter, the bound service
    // and the cached key it sets up.
    @Before
    public void signedInWithOneKey() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("02:00:00:00:00:01");
        shadowOf(adapter).setEnabled(true);
        // The binder's getService is called to hand the service its api key and environment; its
        // return value is not used.
        service = Robolectric.buildService(ServiceKeyzeeImpl.class).create().get();
        ((ServiceKeyzeeImpl.KeyzeeBinder) service.onBind(null)).getService("api-key", KeyzeeEnvironment.PRODUCTION);

        // A single now means the reservation started 10 minutes ago and ends in 2 hours, so it is
        // in progress when the tests connect.
        DateTime now = DateTime.now();
        KeyzeeVehicle vehicle = new KeyzeeVehicle(21L, "1-ABC-021", "B", "Compact", "Generic Motors", null, null, null,
                null, KeyzeeEnergyType.GASOLINE, 45, 700, 110, 2021, null, null);
        SdkReservation reservation = new SdkReservation(RESERVATION, 1, false, false, false, 0.125, 15, 30,
                new SdkReservationData(now.minusMinutes(10), now.plusHours(2), null, null), new SdkReservationData(),
                null, null, vehicle, "");
        // The unlock command is the only key function, and every command state below shares it.
        SdkVirtualKeyCommand unlock = new SdkVirtualKeyCommand("U01\r\n", 1, true, KeyzeeKeyFunction.UNLOCK, 0);
        SdkVirtualKeyCommandState keyFunctions = new SdkVirtualKeyCommandState(null, null, Arrays.asList(unlock));
        // Only this state, the third one given to SdkVirtualKeyCommands, carries its own two
        // command strings; the others hold just the unlock list.
        SdkVirtualKeyCommandState active = new SdkVirtualKeyCommandState(new SdkVirtualKeyCommand("I00,A01\r\n", 2, true, null, 0),
                new SdkVirtualKeyCommand("A00,I01\r\n", 2, true, null, 0), Arrays.asList(unlock));
        // The pin "2121" in the security block is the same one
        // pairingWhileBluetoothStaysOffGivesUp passes to pairWithDevice.
        SdkVirtualKey virtualKey = new SdkVirtualKey(
                new SdkKeySecurity("BOX-0021", MAC, "2121", "n0nce", "d1gest", "202401010000", "203001010000"),
                new SdkVirtualKeyUpdates(null, new SdkVirtualKeyModificationTransaction("0")),
                new SdkVirtualKeyCommands(keyFunctions, keyFunctions, active, keyFunctions), null);
        Map<Long, SdkKey> keys = new HashMap<>();
        keys.put(RESERVATION, new SdkKey(virtualKey, reservation));
        // CacheHandler holds the signed-in user and the keys. The check-in test later reads the
        // key back from here through getSdkKeys and edits it in place.
        CacheHandler cache = CacheHandler.getInstance(service);
        cache.setSdkUser(new SdkUser(new KeyzeeUser(7L, "anna", Locale.ENGLISH, KeyzeeRole.USER,
                new KeyzeeTermsAndConditions(3L, "", "3.0"), null), null));
        cache.setSdkKeys(keys);
    }

    @After
    public void leave() {
        // The session ends before the box leaves range, so the next test starts with no connected
        // key.
        service.endModuleSession();
        CarBox.leaveRange();
    }

    // The refusal code set on the box must come back unchanged as the failure's error code. The
    // box must have logged exactly one exchange, and no key may remain connected.
    @Test
    public void aRefusedKeyEndsTheConnection() {
        box.comeInRange();
        box.refuseKeys(51003);
        service.useKey(RESERVATION).connect(connection, null, functions, true, true);
        pumpUntil(() -> failure != null);
        assertEquals("AUTHENTICATING_TO_DEVICE FAILED", failure.getStatus() + " " + failure.getSub());
        assertEquals(51003, failure.getErrorCode());
        assertEquals(1, box.log().size());
        assertNull(service.getConnectedKey());
    }

    /** Runs the main looper, in real time, until done; the box answers on the app's threads. */
    private void pumpUntil(BooleanSupplier done) {
        // The deadline is 20 seconds of real time. The 10 ms sleep lets the box's threads post
        // their answers between idles, and an interrupt is turned into a test failure.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("time out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // disconnect comes right after connect, so the discovery result is still queued; the idle
    // delivers it after the session has ended.
    @Test
    public void leavingRightAfterTappingTheKeyEndsTheSessionQuietly() {
        box.comeInRange();
        KeyzeeKey key = service.useKey(RESERVATION);
        key.connect(connection, null, functions, true, true);
        key.disconnect();

        // The discovery's result, already on its way, comes after the session has ended.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(service.getConnectedKey());
        // An empty log shows that nothing was sent to the box after the early disconnect.
        assertTrue(box.log().isEmpty());
    }

    // The key loses its modification transaction while keeping its securities and commands. It
    // then connects, checks in with no damages, posts the check-in, ends the session and connects
    // again, and this second connection must still synchronise and leave the key READY.
    @Test
    public void aKeyWithNoUploadedTransactionConnectsAgainAfterItsCheckIn() {
        SdkKey sdkKey = CacheHandler.getInstance(service).getSdkKeys().get(RESERVATION);
        SdkVirtualKey virtualKey = sdkKey.getVirtualKey();
        sdkKey.setVirtualKey(new SdkVirtualKey(virtualKey.getSecurities(), new SdkVirtualKeyUpdates(null, null),
                virtualKey.getCommands(), null));
        box.comeInRange();
        connectUntilSynchronised();
        // The one flag goes both ways: onChecking sets it to true, and onStageChange sets it back
        // to false, which is what the second pumpUntil waits for.
        final boolean[] done = new boolean[1];
        service.useKey(RESERVATION).checkingIn(new KeyCheckingListener() {
            public void onChecking(KeyzeeKey key, List<KeyzeeDamage> newDamages) {
                done[0] = true;
            }

            public void onInvalidStageChange(KeyzeeKey key) {
                throw new AssertionError("invalid stage");
            }

            public void onError(StateModule state) {
                throw new AssertionError(state.toString());
            }
        }, Collections.<KeyzeeDamage>emptyList(), false);
        pumpUntil(() -> done[0]);
        service.useKey(RESERVATION).postCheckingIn(new KeyStageListener() {
            public void onStageChange(KeyzeeKey key) {
                done[0] = false;
            }

            public void onInvalidStageChange(KeyzeeKey key) {
                throw new AssertionError("invalid stage");
            }

            public void onError(StateModule state) {
                throw new AssertionError(state.toString());
            }
        }, 50, 12000);
        pumpUntil(() -> !done[0]);
        // Ending the session here makes the second connectUntilSynchronised a fresh connection,
        // not a reuse of the first.
        service.endModuleSession();

        connectUntilSynchronised();

        // The whole statuses list is the failure message, so a failed run shows the sequence of
        // states reached.
        assertTrue(statuses.toString(), statuses.contains("SYNC_TO_DEVICE SUCCESSFUL"));
        assertEquals(KeyzeeKeyStage.READY, service.getConnectedKey().getKeyStage());
    }

    // Builds a GATT service with one write and one notify characteristic and a command handler for
    // "G\r\n". It feeds the handler a one-byte first response and then the answer split into
    // frames by HProtParser. The test passes only if sendNextFrameToDevice then returns false.
    @Test
    public void aBoxAnswerWhoseLastFrameCarriesOneByteIsNotTakenForAnAcknowledgement() {
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("d8a7ae19-4df8-4c1e-9fe4-d47097ad10f7"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        gattService.addCharacteristic(write);
        gattService.addCharacteristic(notify);
        // A GATT connection through the shadow adapter is enough here; its callback is empty
        // because the test calls the handler's methods directly.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
                });
        BluetoothLeCommandHandler command = new BluetoothLeCommandHandler(
                new CharacteristicKeyzee(write, CharacteristicKeyzee.CharacteristicAction.COMMAND,
                        CharacteristicKeyzee.CharacteristicEvent.WRITE),
                new CharacteristicKeyzee(notify, CharacteristicKeyzee.CharacteristicAction.COMMAND,
                        CharacteristicKeyzee.CharacteristicEvent.NOTIFY),
                "G\r\n");
        command.writeData(gatt);
        // A single zero byte is the notified value for the first write response.
        notify.setValue(new byte[] { 0 });
        command.onWriteResponse(gatt);

        // The box answers with 16 bytes: a first frame of 15 and a last frame of one.
        for (byte[] frame : new HProtParser().prepareQueue("1 5084503 4351\r\n".getBytes())) {
            notify.setValue(frame);
            command.onWriteResponse(gatt);
        }

        assertFalse(command.sendNextFrameToDevice(gatt));
    }

    @Test
    @Config(shadows = RadioThatCannotScan.class)
    public void findingTheBoxWhenNoDiscoveryCanStartReturns() throws InterruptedException {
        final BluetoothManager manager = new BluetoothManager();
        final boolean[] found = { true };
        Thread finder = new Thread(() -> found[0] = manager.findDevice(MAC, service));
        finder.setDaemon(true);
        finder.start();
        finder.join(5000);

        assertFalse("still waiting", finder.isAlive());
        assertFalse(found[0]);
    }

    @Test
    @Config(shadows = RadioThatStaysOff.class)
    public void pairingWhileBluetoothStaysOffGivesUp() throws InterruptedException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        final BluetoothManager manager = new BluetoothManager();
        final boolean[] paired = { true };
        Thread pairing = new Thread(() -> paired[0] = manager.pairWithDevice(service, MAC, "2121"));
        pairing.setDaemon(true);
        pairing.start();
        pairing.join(15000);

        assertFalse("still waiting", pairing.isAlive());
        assertFalse(paired[0]);
    }

    // The wait ends on either a failure or a successful sync, and this method does not check which
    // one; callers assert on statuses or on the key afterwards.
    private void connectUntilSynchronised() {
        statuses.clear();
        service.useKey(RESERVATION).connect(connection, null, functions, true, true);
        pumpUntil(() -> failure != null || statuses.contains("SYNC_TO_DEVICE SUCCESSFUL"));
    }

    /** An adapter whose discovery cannot start, as when the phone may not scan. */
    @Implements(BluetoothAdapter.class)
    public static class RadioThatCannotScan extends CarBox.Radio {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            return false;
        }
    }

    /** An adapter that is not let turn on. */
    @Implements(BluetoothAdapter.class)
    public static class RadioThatStaysOff extends CarBox.Radio {
        @Implementation
        @Override
        protected boolean enable() {
            return false;
        }
    }
}
