/*
 * Holds either a booked key or alternatives. Nothing stops both or neither from being set, so
 * callers go by the error code rather than by which field is non-null.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;

/**
 * Result of createReservation / updateReservation: the booked key, or on error 3 the alternatives.
 */
public class RsCreateBooking {

    private SdkKey key;
    private RsUserVehicles alternative;

    public SdkKey getKey() {
        return key;
    }

    public void setKey(SdkKey key) {
        this.key = key;
    }

    public RsUserVehicles getAlternative() {
        return alternative;
    }

    public void setAlternative(RsUserVehicles alternative) {
        this.alternative = alternative;
    }
}
