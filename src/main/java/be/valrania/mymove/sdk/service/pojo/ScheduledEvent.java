/*
 * Holds one busy interval of a vehicle planning and, when known, the reservation and the contact
 * details of its user. The short constructor gives an interval with no reservation or user data;
 * the long one delegates to it for the dates and then sets the rest.
 */
package be.valrania.mymove.sdk.service.pojo;

import org.joda.time.DateTime;

/**
 * A busy period in a vehicle planning. Periods made on the device (buffers, padding) have no
 * reservation id; periods from the server have one (0 when they belong to no reservation).
 */
public final class ScheduledEvent {

    private DateTime beginDate;
    private DateTime endDate;
    private Long reservationId;
    private Long userId;
    private String userLogin;
    private String userSalutation;
    private String userFirstName;
    private String userLastName;
    private String userPhone;
    private String userMobile;
    private String userEmail;

    /**
     * Every field except the two dates stays null, so getReservationId returns null for periods
     * built this way.
     */
    public ScheduledEvent(DateTime beginDate, DateTime endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public ScheduledEvent(DateTime beginDate, DateTime endDate, Long reservationId, Long userId,
            String userLogin, String userSalutation, String userFirstName, String userLastName,
            String userPhone, String userMobile, String userEmail) {
        // Chaining keeps the date assignments in one place.
        this(beginDate, endDate);
        this.reservationId = reservationId;
        this.userId = userId;
        this.userLogin = userLogin;
        this.userSalutation = userSalutation;
        this.userFirstName = userFirstName;
        this.userLastName = userLastName;
        this.userPhone = userPhone;
        this.userMobile = userMobile;
        this.userEmail = userEmail;
    }

    public DateTime getBeginDate() {
        return beginDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public Long getReservationId() {
        return reservationId;
    }
}
