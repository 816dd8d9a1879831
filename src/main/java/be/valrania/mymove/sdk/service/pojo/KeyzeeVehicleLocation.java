/*
 * Pairs a vehicle with one latitude and longitude reading; the constructor sets all three values
 * once and they are only read afterwards, since the class has no setters.
 */
package be.valrania.mymove.sdk.service.pojo;

/**
 * Last known position of the vehicle of a reservation.
 */
public final class KeyzeeVehicleLocation {

    private KeyzeeVehicle vehicle;
    private double latitude;
    private double longitude;

    public KeyzeeVehicleLocation(KeyzeeVehicle vehicle, double latitude, double longitude) {
        this.vehicle = vehicle;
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
