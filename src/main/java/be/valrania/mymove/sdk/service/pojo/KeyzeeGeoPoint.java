/*
 * Immutable latitude and longitude pair in double precision, the form in which KeyLocationListener
 * receives a module position.
 */
package be.valrania.mymove.sdk.service.pojo;

public final class KeyzeeGeoPoint {

    private double latitude;
    private double longitude;

    public KeyzeeGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
