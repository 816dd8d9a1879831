/*
 * Seven constants whose ordinals rise in the listed order, from CREATED to PAST.
 */
package be.valrania.mymove.sdk.enums;

/**
 * Computed on the device from the reservation dates (see SdkReservation.getStatus), never sent by
 * the server. Listed in life-cycle order.
 */
public enum KeyzeeReservationStatus {

    CREATED,
    READY,
    IN_USE,
    LATE,
    GRACE_PERIOD,
    FINISHED,
    PAST
}
