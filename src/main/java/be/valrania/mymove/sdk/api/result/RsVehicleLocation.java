/*
 * Coordinates default to 0.0 when never set, and that is a real point on the map. A null
 * informationDate is what tells an absent position from a real one.
 */
package be.valrania.mymove.sdk.api.result;

import org.joda.time.DateTime;

/**
 * Result of vehicleLocation: last known position of the booked vehicle.
 */
public class RsVehicleLocation {

    private DateTime informationDate;
    private double longitude;
    private double latitude;

    public DateTime getInformationDate() {
        return informationDate;
    }

    public void setInformationDate(DateTime informationDate) {
        this.informationDate = informationDate;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
