package be.valrania.mymove.sdk.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import be.valrania.mymove.sdk.enums.KeyzeeEnergyType;
import be.valrania.mymove.sdk.enums.KeyzeeEnvironment;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.enums.KeyzeeRole;
import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.listener.ConnectionListener;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.box.CarBox;

/**
 * A key used as the booking and key screens use it, with the car box stand-in in range or not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {CarBox.Socket.class, CarBox.Radio.class})
public class KeyzeeKeyBluetoothTest {

    private static final String MAC = "00:12:6F:00:00:21";
    private static final long RESERVATION = 101L;

    private final CarBox box = new CarBox(MAC);
    private ServiceKeyzeeImpl service;
    private final List<String> statuses = new ArrayList<>();
    private KeyzeeStatusConnection failure;

    private final ConnectionListener connection = new ConnectionListener() {
        @Override
        public void onConnectionChange(KeyzeeStatusConnection status) {
            statuses.add(status.getStatus() + " " + status.getSub());
        }

        @Override
        public void onConnectionFailed(KeyzeeStatusConnection status, Integer errorCode) {
            statuses.add(status.getStatus() + " " + status.getSub());
            failure = status;
        }
    };

    private final KeyFunctionListener functions = new KeyFunctionListener() {
        @Override
        public void onFunctionDone(KeyzeeKeyFunction function) {
        }

        @Override
        public void onError(KeyzeeKeyFunction function, StateModule state) {
        }
    };

    @Before
    public void signedInWithOneKey() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("02:00:00:00:00:01");
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.buildService(ServiceKeyzeeImpl.class).create().get();
        ((ServiceKeyzeeImpl.KeyzeeBinder) service.onBind(null)).getService("api-key", KeyzeeEnvironment.PRODUCTION);

        DateTime now = DateTime.now();
        KeyzeeVehicle vehicle = new KeyzeeVehicle(21L, "1-ABC-021", "B", "Compact", "Generic Motors", null, null, null,
                null, KeyzeeEnergyType.GASOLINE, 45, 700, 110, 2021, null, null);
        SdkReservation reservation = new SdkReservation(RESERVATION, 1, false, false, false, 0.125, 15, 30,
                new SdkReservationData(now.minusMinutes(10), now.plusHours(2), null, null), new SdkReservationData(),
                null, null, vehicle, "");
        SdkVirtualKeyCommand unlock = new SdkVirtualKeyCommand("U01\r\n", 1, true, KeyzeeKeyFunction.UNLOCK, 0);
        SdkVirtualKeyCommandState keyFunctions = new SdkVirtualKeyCommandState(null, null, Arrays.asList(unlock));
        SdkVirtualKeyCommandState active = new SdkVirtualKeyCommandState(new SdkVirtualKeyCommand("I00,A01\r\n", 2, true, null, 0),
                new SdkVirtualKeyCommand("A00,I01\r\n", 2, true, null, 0), Arrays.asList(unlock));
        SdkVirtualKey virtualKey = new SdkVirtualKey(
                new SdkKeySecurity("BOX-0021", MAC, "2121", "n0nce", "d1gest", "202401010000", "203001010000"),
                new SdkVirtualKeyUpdates(null, new SdkVirtualKeyModificationTransaction("0")),
                new SdkVirtualKeyCommands(keyFunctions, keyFunctions, active, keyFunctions), null);
        Map<Long, SdkKey> keys = new HashMap<>();
        keys.put(RESERVATION, new SdkKey(virtualKey, reservation));
        CacheHandler cache = CacheHandler.getInstance(service);
        cache.setSdkUser(new SdkUser(new KeyzeeUser(7L, "anna", Locale.ENGLISH, KeyzeeRole.USER,
                new KeyzeeTermsAndConditions(3L, "", "3.0"), null), null));
        cache.setSdkKeys(keys);
    }

    @After
    public void leave() {
        service.endModuleSession();
        CarBox.leaveRange();
    }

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
}
