/*
 * Joda DateTime is immutable, so callers cannot alter the stored date through the value the getter
 * returns.
 */
package be.valrania.mymove.sdk.api.result;

import org.joda.time.DateTime;

/**
 * Result of reservationMaxExtendDate; null when the server sends no date.
 */
public class RsReservationMaxExtendDate {

    private DateTime maxEntendDate;

    public DateTime getMaxEntendDate() {
        return maxEntendDate;
    }

    public void setMaxEntendDate(DateTime maxEntendDate) {
        this.maxEntendDate = maxEntendDate;
    }
}
