package be.valrania.mymove.sdk.service.pojo;

import org.joda.time.DateTime;

/**
 * Last known position of the vehicle of a reservation, and when it was known.
 */
public final class KeyzeeVehicleLocation {

    private KeyzeeVehicle vehicle;
    private DateTime informationDate;
    private double latitude;
    private double longitude;

    public KeyzeeVehicleLocation(KeyzeeVehicle vehicle, DateTime informationDate, double latitude, double longitude) {
        this.vehicle = vehicle;
        this.informationDate = informationDate;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public KeyzeeVehicle getVehicle() {
        return vehicle;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
