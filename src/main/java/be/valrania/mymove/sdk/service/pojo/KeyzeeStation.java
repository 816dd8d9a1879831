/*
 * Holds a station's server data and replaces the inherited ordering with an order by name, while
 * equality and hashing still go by id.
 */
package be.valrania.mymove.sdk.service.pojo;

/**
 * A station where vehicles are made available. Stations sort by name, the order in which the
 * station choice lists them.
 */
public final class KeyzeeStation extends KeyzeePojo {

    private static final long serialVersionUID = -2795163027478410431L;

    private String name;
    private String address;
    private String callCenterNumber;
    /**
     * Boxed Doubles, so these coordinates and the radius can hold null, unlike the int buffer.
     */
    private Double longitude;
    private Double latitude;
    private Double radius;
    private String timeZone;
    private String utcLabel;
    private int bufferBetweenReservation;

    public KeyzeeStation(Long id, String name, String address, String callCenterNumber,
            Double longitude, Double latitude, Double radius, String timeZone, String utcLabel,
            int bufferBetweenReservation) {
        super(id);
        this.name = name;
        this.address = address;
        this.callCenterNumber = callCenterNumber;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radius = radius;
        this.timeZone = timeZone;
        this.utcLabel = utcLabel;
        this.bufferBetweenReservation = bufferBetweenReservation;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Minutes kept free after each reservation of the station's vehicles.
     */
    public int getBufferBetweenReservation() {
        return bufferBetweenReservation;
    }

    /**
     * By name, ignoring case. The argument must be a KeyzeeStation.
     */
    @Override
    public int compareTo(KeyzeePojo pojo) {
        // Gives 0 for names that differ only in case, even when the ids differ and equals is
        // false: "Gare" and "gare" give 0, so a sorted set keeps only one. "Abbey" against "gare"
        // gives a negative value. A null name or a non-station argument throws.
        return name.compareToIgnoreCase(((KeyzeeStation) pojo).getName());
    }
}
