/*
 * Checks how SdkKey works out its stage from the reservation and the expiration date. It also
 * checks that merging server damages keeps one per uuid, that damages to remove are hidden from
 * the shown list, and that a checked-in key survives Java serialization in a HashMap, as the key
 * cache stores it.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import static org.junit.Assert.assertEquals;

import be.valrania.mymove.sdk.enums.KeyzeeDamageStage;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.enums.internal.SdkDamageOperation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.utils.KeyUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

public class SdkKeyTest {

    @Test
    public void gracePeriodKeyIsOverOnceItsKeyExpires() {
        DateTime now = DateTime.now();
        // The requested end was 10 minutes ago and the real end 5 minutes ago, so with 15 minutes
        // of grace the key can be in GRACE_PERIOD.
        SdkReservation reservation = new SdkReservation(1L, 1, false, false, false, 0.01, 15, 0,
                new SdkReservationData(now.minusHours(2), now.minusMinutes(10), null, null),
                new SdkReservationData(now.minusHours(2), now.minusMinutes(5), null, null), null, null, null, "");
        reservation.setExpirationDate(now.plusMinutes(30));
        SdkKey key = new SdkKey(null, reservation);
        key.setStage(KeyzeeKeyStage.GRACE_PERIOD);
        assertEquals(KeyzeeKeyStage.GRACE_PERIOD, key.getStage());

        reservation.setExpirationDate(now.minusMinutes(1));
        // The stage is still set to GRACE_PERIOD, yet getStage reports OVER once the expiration
        // date is past.
        assertEquals(KeyzeeKeyStage.OVER, key.getStage());
    }

    @Test
    public void damagesAreKeptOncePerUuidAndRemovedOnesAreHidden() {
        DateTime now = DateTime.now();
        SdkReservation reservation = new SdkReservation(1L, 1, false, false, false, 0.01, 15, 0,
                new SdkReservationData(now.minusHours(1), now.plusHours(1), null, null), new SdkReservationData(),
                null, null, null, "");
        // Uuid "a" arrives twice under transactions t1 and t2, and "b" is marked TO_REMOVE.
        List<SdkDamage> server = Arrays.asList(damage("a", "t1", SdkDamageOperation.VALIDATE),
                damage("a", "t2", SdkDamageOperation.VALIDATE), damage("b", "t1", SdkDamageOperation.TO_REMOVE));
        SdkVirtualKey virtualKey = new SdkVirtualKey(null,
                new SdkVirtualKeyUpdates(new SdkVirtualKeyModificationDamage(server), null), null, null);
        SdkKey key = new SdkKey(virtualKey, reservation);
        // Merging twice, with the key as its own source, must not duplicate anything: "a" and "b"
        // stay once each.
        key.mergeDamage(key);
        key.mergeDamage(key);

        KeyzeeDamage found = new KeyzeeDamage(2L, 3L, 4L, 1L);
        found.setUuid("c");
        // doChecking adds damage "c" with transaction 42. That makes three damages held: a, b and
        // c. Of these, "b" is hidden from the shown list.
        key.doChecking("file", 42L, now, Collections.singletonList(found), true);

        assertEquals(3, key.getInformation().getDamages().size());
        List<KeyzeeDamage> shown = KeyUtils.extractDamageFromKey(key);
        assertEquals(Arrays.asList("a", "c"), Arrays.asList(shown.get(0).getUuid(), shown.get(1).getUuid()));
        // The damage added by doChecking comes after the merged ones, and its transaction uuid is
        // the transaction id 42 as text.
        assertEquals("42", key.getInformation().getDamages().get(2).getTransactionUuid());
    }

    /** The key cache is a serialized map of keys; everything a key holds must come back. */
    @Test
    public void keysSurviveTheKeyCache() throws Exception {
        DateTime now = DateTime.now();
        KeyzeeStation station = new KeyzeeStation(3L, "Midi", "", "", 4.35, 50.85, 100.0, "Europe/Brussels", "UTC+01:00", 15);
        SdkReservation reservation = new SdkReservation(1L, 1, false, false, false, 0.01, 15, 0,
                new SdkReservationData(now.minusHours(1), now.plusHours(1), 12.0, 5.0), new SdkReservationData(),
                station, station, null, "");
        SdkVirtualKeyCommand unlock = new SdkVirtualKeyCommand("K01\r\n", 1, true, KeyzeeKeyFunction.UNLOCK, 0);
        SdkVirtualKeyCommandState active = new SdkVirtualKeyCommandState(null, null, Arrays.asList(unlock));
        SdkVirtualKey virtualKey = new SdkVirtualKey(
                new SdkKeySecurity("b", "00:12:6F:AA:BB:CC", "1234", "n", "d", "202405010730", "202405021215"),
                new SdkVirtualKeyUpdates(new SdkVirtualKeyModificationDamage(Arrays.asList(damage("a", "t1", SdkDamageOperation.VALIDATE))),
                        new SdkVirtualKeyModificationTransaction("0")),
                new SdkVirtualKeyCommands(null, null, active, null), new SdkBluetoothParameter(false));
        SdkKey key = new SdkKey(virtualKey, reservation);
        // Merging and then checking in puts damage "a" and a check-in into the key's information
        // before it is serialized.
        key.mergeDamage(key);
        key.doChecking("file", 42L, now, null, true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The map is copied into a HashMap so the serialized object has the same type as the key
        // cache's map.
        out.writeObject(new HashMap<Long, SdkKey>(Collections.singletonMap(1L, key)));
        out.close();
        @SuppressWarnings("unchecked")
        SdkKey back = ((Map<Long, SdkKey>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).get(1L);

        // Once checked in but not yet posted, the key comes back in NEED_POST_CHECKING_IN. The
        // command looked up for that stage still holds the unlock function.
        assertEquals(KeyzeeKeyStage.NEED_POST_CHECKING_IN, back.getStage());
        assertEquals(KeyzeeKeyFunction.UNLOCK, back.getVirtualKey().getCommand(back.getStage()).getKeyFunctions().get(0).getKeyFunction());
        assertEquals("a", back.getInformation().getDamages().get(0).getUuid());
        assertEquals(42L, back.getInformation().getCheckingIn().getTransactionId());
        assertEquals(station, back.getReservation().getStationFrom());
    }

    @Test
    public void keyInUseWithoutAStageIsReady() {
        DateTime now = DateTime.now();
        SdkReservation reservation = new SdkReservation(1L, 1, false, false, false, 0.01, 15, 0,
                new SdkReservationData(now.minusHours(1), now.plusHours(1), null, null),
                new SdkReservationData(now.minusMinutes(50), null, null, null), null, null, null, "");
        assertEquals(KeyzeeKeyStage.READY, new SdkKey(null, reservation).getStage());
    }

    /**
     * All helper damages share the values 1, 1, 44 and 2 and the SERVER stage, so only uuid,
     * transaction and operation vary.
     */
    private static SdkDamage damage(String uuid, String transaction, SdkDamageOperation operation) {
        return new SdkDamage(1, uuid, transaction, operation, KeyzeeDamageStage.SERVER, 1L, 1L, 44L, 2L);
    }
}
