/*
 * Checks the status that SdkReservation and KeyzeeReservation derive from requested and real
 * dates, and expiry through setExpirationDate. It also checks the sort order of reservations,
 * stations and assignations, and vehicle equality. The reservation helper takes minute offsets
 * from one NOW and a 15-minute grace period, so each case is read as times relative to now.
 */
package be.valrania.mymove.sdk.service.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.valrania.mymove.sdk.enums.KeyzeeEnergyType;
import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.enums.KeyzeeVehicleType;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationData;
import be.valrania.mymove.sdk.utils.KeyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class KeyzeeReservationTest {

    /**
     * Taken once when the class loads, so every offset in every test counts from the same instant.
     */
    private static final DateTime NOW = DateTime.now();

    @Test
    public void statusFollowsTheRequestedAndRealDates() {
        // The cases read: no real start and a future start is CREATED; a past start with no real
        // start is READY; a past end with no real start is PAST; a real start is IN_USE; a real
        // start with the requested end past and no real end is LATE.
        assertStatus(KeyzeeReservationStatus.CREATED, reservation(1, 60, 120, null, null));
        assertStatus(KeyzeeReservationStatus.READY, reservation(1, -10, 120, null, null));
        assertStatus(KeyzeeReservationStatus.PAST, reservation(1, -120, -10, null, null));
        assertStatus(KeyzeeReservationStatus.IN_USE, reservation(1, -60, 60, -50, null));
        assertStatus(KeyzeeReservationStatus.LATE, reservation(1, -120, -10, -110, null));
        // 15 minutes of grace after the real end.
        assertStatus(KeyzeeReservationStatus.GRACE_PERIOD, reservation(1, -120, -10, -110, -10));
        // With a real end 20 minutes ago the 15-minute grace period is over, while 10 minutes ago
        // still falls within it.
        assertStatus(KeyzeeReservationStatus.FINISHED, reservation(1, -120, -10, -110, -20));
    }

    @Test
    public void reservationExpiresWithItsKey() {
        SdkReservation reservation = reservation(1, -60, 60, -50, null);
        assertFalse(new KeyzeeReservation(reservation, null).isExpired());
        // Without an expiration date the in-use reservation is not expired; one set a minute in
        // the past makes it expired.
        reservation.setExpirationDate(NOW.minusMinutes(1));
        assertTrue(new KeyzeeReservation(reservation, null).isExpired());
    }

    @Test
    public void bookingsListGracePeriodFirstThenByStart() {
        // Reservation 3 is in its grace period, so it sorts first. The rest follow by requested
        // start: 2 at -60, 4 at +30, 1 at +60.
        List<SdkKey> keys = Arrays.asList(key(reservation(1, 60, 120, null, null)),
                key(reservation(2, -60, 60, -50, null)),
                key(reservation(3, -120, -10, -110, -10)),
                key(reservation(4, 30, 90, null, null)));
        List<KeyzeeReservation> list = KeyUtils.extractReservationsFromKeys(keys);
        Collections.sort(list);

        List<Long> ids = new ArrayList<Long>();
        for (KeyzeeReservation reservation : list) {
            ids.add(reservation.getId());
        }
        assertEquals(Arrays.asList(3L, 2L, 4L, 1L), ids);
    }

    @Test
    public void stationsSortByNameAssignationsById() {
        // Names sort ignoring case. Plain String order would put "arts-Loi" last, but here it
        // comes first, giving ids 2, 3, 1.
        List<KeyzeeStation> stations = new ArrayList<KeyzeeStation>(Arrays.asList(station(1, "Schuman"),
                station(2, "arts-Loi"), station(3, "Midi")));
        Collections.sort(stations);
        assertEquals(Arrays.asList(2L, 3L, 1L), Arrays.asList(stations.get(0).getId(), stations.get(1).getId(), stations.get(2).getId()));

        KeyzeeVehicle vehicle = vehicle(5);
        // Assignations sort by id, so 4 comes before 12 even though it was added second.
        List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>(Arrays.asList(
                new KeyzeeAssignation(12L, NOW, null, false, true, stations.get(0), vehicle),
                new KeyzeeAssignation(4L, NOW, null, false, true, stations.get(1), vehicle)));
        Collections.sort(assignations);
        assertEquals(Long.valueOf(4), assignations.get(0).getId());

        // A vehicle read again from another answer is the same vehicle.
        assertEquals(vehicle, vehicle(5));
        // The vehicles differ only in id, so id takes part in equality.
        assertFalse(vehicle.equals(vehicle(6)));
    }

    /**
     * Checks that the SdkReservation and the KeyzeeReservation built from it report the same
     * status.
     */
    private static void assertStatus(KeyzeeReservationStatus expected, SdkReservation reservation) {
        assertEquals(expected, reservation.getStatus());
        assertEquals(expected, new KeyzeeReservation(reservation, null).getStatus());
    }

    /**
     * Times are minutes from now; a null real time is not set. The grace period is 15 minutes.
     */
    static SdkReservation reservation(long id, int start, int end, Integer realStart, Integer realEnd) {
        // The requested dates always get set. A null realStart or realEnd stays null through at(),
        // which gives an empty real start or end.
        return new SdkReservation(id, 1, false, false, false, 0.01, 15, 0,
                new SdkReservationData(NOW.plusMinutes(start), NOW.plusMinutes(end), null, null),
                new SdkReservationData(at(realStart), at(realEnd), null, null), null, null, null, "");
    }

    private static DateTime at(Integer minutes) {
        return minutes == null ? null : NOW.plusMinutes(minutes);
    }

    private static SdkKey key(SdkReservation reservation) {
        return new SdkKey(null, reservation);
    }

    private static KeyzeeStation station(long id, String name) {
        return new KeyzeeStation(id, name, "", "", 4.35, 50.85, 100.0, "Europe/Brussels", "UTC+01:00", 0);
    }

    private static KeyzeeVehicle vehicle(long id) {
        return new KeyzeeVehicle(id, "1-ABC-123", "BE", "Zoe", "Renault", "", "", "",
                KeyzeeVehicleType.FIVE_SEATER, KeyzeeEnergyType.ELECTRIC, 0, 300, 0, 2015, 0L, 0L);
    }
}
