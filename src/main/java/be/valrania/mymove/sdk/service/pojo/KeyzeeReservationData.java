/*
 * Takes the two dates from an internal SdkReservationData at construction and keeps them in a
 * public Serializable holder. Later changes to that SdkReservationData's fields are not seen here,
 * and Joda DateTime values are immutable.
 */
package be.valrania.mymove.sdk.service.pojo;

import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationData;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Public copy of the requested or real dates of a reservation; either date may be null.
 */
public final class KeyzeeReservationData implements Serializable {

    private static final long serialVersionUID = -1528466620932575377L;

    private DateTime startDate;
    private DateTime endDate;

    public KeyzeeReservationData(SdkReservationData data) {
        this.startDate = data.getStartDate();
        this.endDate = data.getEndDate();
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }
}
