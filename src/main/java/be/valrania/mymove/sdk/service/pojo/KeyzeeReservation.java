/*
 * Public view of a reservation built from an SdkReservation plus a list of damages. It derives a
 * status from the requested and real dates compared with the current time and orders reservations
 * by that status and the requested start date. Most fields are set once in the constructor and
 * only read afterwards.
 */
package be.valrania.mymove.sdk.service.pojo;

import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservation;

import java.util.List;

import org.joda.time.DateTime;

public final class KeyzeeReservation extends KeyzeePojo {

    private static final long serialVersionUID = -6983592005116629572L;


    private Integer version;
    private boolean requestMileage;
    private boolean requestFuelLevel;
    private Double fuelLevelDisplayType;
    private Integer gracePeriodDuration;
    private KeyzeeReservationData requestData;
    private KeyzeeReservationData realData;
    private KeyzeeStation stationFrom;
    private KeyzeeStation stationTo;
    private KeyzeeVehicle vehicle;
    private DateTime expirationDate;
    private String extReference;
    private boolean activateLocationFunctionality;
    private int bufferLocationFunctionality;
    private List<KeyzeeDamage> damages;




    /**
     * Version, fuel level display type and grace period are unboxed and extReference is copied, so
     * each must be non-null in the source reservation or the constructor throws.
     */
    public KeyzeeReservation(SdkReservation reservation, List<KeyzeeDamage> damages) {
        super(reservation.getId());
        this.version = reservation.getVersion().intValue();
        this.requestMileage = reservation.isRequestMileage();
        this.requestFuelLevel = reservation.isRequestFuelLevel();
        this.fuelLevelDisplayType = reservation.getFuelLevelDisplayType().doubleValue();
        this.gracePeriodDuration = reservation.getGracePeriodDuration().intValue();
        this.requestData = new KeyzeeReservationData(reservation.getRequestData());
        this.realData = new KeyzeeReservationData(reservation.getRealData());
        this.stationFrom = reservation.getStationFrom();
        this.stationTo =reservation.getStationTo();
        this.vehicle = reservation.getVehicle();
        this.expirationDate = reservation.getExpirationDate();
        // Copies the reference string into a new String instance rather than keeping the source
        // reservation's object.
        this.extReference = new String(reservation.getExtReference());
        this.activateLocationFunctionality = reservation.isActivateLocationFunctionality();
        this.bufferLocationFunctionality = reservation.getBufferLocationFunctionality();
        this.damages = damages;
    }




    public Integer getVersion() {
        return version;
    }


    public boolean isRequestMileage() {
        return requestMileage;
    }


    public boolean isRequestFuelLevel() {
        return requestFuelLevel;
    }


    public Double getFuelLevelDisplayType() {
        return fuelLevelDisplayType;
    }


    public Integer getGracePeriodDuration() {
        return gracePeriodDuration;
    }


    public KeyzeeReservationData getRequestData() {
        return requestData;
    }


    public KeyzeeReservationData getRealData() {
        return realData;
    }






    public KeyzeeStation getStationFrom() {
        return stationFrom;
    }





    public KeyzeeStation getStationTo() {
        return stationTo;
    }





    public KeyzeeVehicle getVehicle() {
        return vehicle;
    }





    public String getExtReference() {
        return extReference;
    }


    public List<KeyzeeDamage> getDamages() {
        return damages;
    }



    public boolean isActivateLocationFunctionality() {
        return activateLocationFunctionality;
    }



    public int getBufferLocationFunctionality() {
        return bufferLocationFunctionality;
    }



    /**
     * A reservation without an expiration date never counts as expired.
     */
    public boolean isExpired(){
        return (expirationDate != null) && expirationDate.isBeforeNow();
    }

    /**
     * Started and not ended gives LATE or IN_USE, depending on whether the requested end has
     * passed. Started and ended gives GRACE_PERIOD or FINISHED. Not started gives PAST, READY or
     * CREATED from the requested dates. requestData needs its dates set, since they are
     * dereferenced without checks.
     */
    public KeyzeeReservationStatus getStatus(){
        if ((realData != null) && (realData.getStartDate() != null)) {
            if (realData.getEndDate() == null) {
                return requestData.getEndDate().isBeforeNow() ? KeyzeeReservationStatus.LATE
                        : KeyzeeReservationStatus.IN_USE;
            } else {
                // Example: with a 15 minute grace period and a real end at 10:00, the status is
                // GRACE_PERIOD at 10:10 and FINISHED at 10:20.
                return realData.getEndDate().plusMinutes(gracePeriodDuration)
                        .isAfterNow() ? KeyzeeReservationStatus.GRACE_PERIOD
                        : KeyzeeReservationStatus.FINISHED;
            }
        } else {
            if (requestData.getEndDate().isBeforeNow()) {
                return KeyzeeReservationStatus.PAST;
            } else {
                return requestData.getStartDate().isBeforeNow() ? KeyzeeReservationStatus.READY :
                    KeyzeeReservationStatus.CREATED;
            }

        }
    }

  

    /**
     * Equal statuses sort by requested start date. Otherwise a GRACE_PERIOD reservation sorts
     * first, and other mixed statuses also fall back to start date. Example: this IN_USE against
     * another in GRACE_PERIOD returns 1. The cast means the argument must be a KeyzeeReservation.
     */
    @Override
    public int compareTo(KeyzeePojo pojo) {
        KeyzeeReservation o = ((KeyzeeReservation) pojo);
        KeyzeeReservationStatus oStatus = o.getStatus();
        KeyzeeReservationStatus tStatus = getStatus();

        DateTime oStartDate = o.getRequestData().getStartDate();
        DateTime tStartDate = getRequestData().getStartDate();
        return  (tStatus.equals(oStatus) ? tStartDate.compareTo(oStartDate)
                : (oStatus.equals(KeyzeeReservationStatus.GRACE_PERIOD) ? 1
                        : (tStatus.equals(KeyzeeReservationStatus.GRACE_PERIOD) ? -1
                                : tStartDate.compareTo(oStartDate))));
    }
}
