/*
 * Immutable value object for an assignation: an id plus begin and end dates, two request flags, a
 * station and a vehicle, with identity based on the dates and the id.
 */
package be.valrania.mymove.sdk.service.pojo;

import org.joda.time.DateTime;

public final class KeyzeeAssignation extends KeyzeePojo{

    private static final long serialVersionUID = -6983592005147629572L;

    private DateTime beginDate;
    private DateTime endDate;
    private boolean requestExtReference;
    private boolean availableNow;
    private KeyzeeStation station;
    private KeyzeeVehicle vehicle;


    /**
     * requestExtReference and availableNow are unboxed into primitive fields, so passing null for
     * either throws NullPointerException.
     */
    public KeyzeeAssignation(Long id,
            DateTime beginDate,
            DateTime endDate,
            Boolean requestExtReference,
            Boolean availableNow,
            KeyzeeStation station,
            KeyzeeVehicle vehicle) {
        super(id);
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.requestExtReference = requestExtReference;
        this.availableNow = availableNow;
        this.station = station;
        this.vehicle = vehicle;
    }


    public DateTime getBeginDate() {
        return beginDate;
    }


    public DateTime getEndDate() {
        return endDate;
    }


    public boolean isRequestExtReference() {
        return requestExtReference;
    }


    public boolean isAvailableNow() {
        return availableNow;
    }






    public KeyzeeStation getStation() {
        return station;
    }


    public KeyzeeVehicle getVehicle() {
        return vehicle;
    }


    /**
     * Combines only beginDate, endDate and the id, the same fields equals compares, so equal
     * objects get equal hashes; a null field contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((beginDate == null) ? 0 : beginDate.hashCode());
        result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison: an object of any other class is never equal, even with the same
        // id and dates.
        if (getClass() != obj.getClass())
            return false;
        KeyzeeAssignation other = (KeyzeeAssignation) obj;
        if (beginDate == null) {
            if (other.beginDate != null)
                return false;
        } else if (!beginDate.equals(other.beginDate))
            return false;
        if (endDate == null) {
            if (other.endDate != null)
                return false;
        } else if (!endDate.equals(other.endDate))
            return false;
        // Station, vehicle and the two flags are not compared, so assignations differing only in
        // them are equal.
        if (getId() == null) {
            if (other.getId() != null)
                return false;
        } else if (!getId().equals(other.getId()))
            return false;
        return true;
    }









}
