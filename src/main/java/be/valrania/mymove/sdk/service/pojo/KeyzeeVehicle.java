/*
 * Holds one vehicle's server data, all set once in the constructor. It inherits equality, hashing
 * and ordering by id from KeyzeePojo, so two instances with the same id are equal whatever their
 * other fields hold.
 */
package be.valrania.mymove.sdk.service.pojo;

import be.valrania.mymove.sdk.enums.KeyzeeEnergyType;
import be.valrania.mymove.sdk.enums.KeyzeeVehicleType;

/**
 * A vehicle; equal to another vehicle with the same id and sorted by id (see KeyzeePojo).
 */
public final class KeyzeeVehicle extends KeyzeePojo {

    private static final long serialVersionUID = 7312868524119604526L;

    private String licensePlate;
    private String licenseCountry;
    private String model;
    private String manufacturer;
    private String picture;
    private String pictureThumbnail;
    private String keyLogo;
    private KeyzeeVehicleType category;
    private KeyzeeEnergyType energy;
    /**
     * Primitive ints default to 0 and cannot be null, unlike the boxed tank card Longs below.
     */
    private int tankCapacity;
    private int range;
    private int emissions;
    private int registrationYear;
    private Long tankCardPin;
    private Long tankCardNumber;

    /**
     * All four int arguments are positional, so swapping tank capacity, range, emissions or
     * registration year still compiles; the three picture and logo strings are likewise easy to
     * swap.
     */
    public KeyzeeVehicle(Long id, String licensePlate, String licenseCountry, String model,
            String manufacturer, String picture, String pictureThumbnail, String keyLogo,
            KeyzeeVehicleType category, KeyzeeEnergyType energy, int tankCapacity, int range,
            int emissions, int registrationYear, Long tankCardPin, Long tankCardNumber) {
        super(id);
        this.licensePlate = licensePlate;
        this.licenseCountry = licenseCountry;
        this.model = model;
        this.manufacturer = manufacturer;
        this.picture = picture;
        this.pictureThumbnail = pictureThumbnail;
        this.keyLogo = keyLogo;
        this.category = category;
        this.energy = energy;
        this.tankCapacity = tankCapacity;
        this.range = range;
        this.emissions = emissions;
        this.registrationYear = registrationYear;
        this.tankCardPin = tankCardPin;
        this.tankCardNumber = tankCardNumber;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getModel() {
        return model;
    }

    /**
     * Absolute URL of the picture; also its image cache key.
     */
    public String getPicture() {
        return picture;
    }

    public String getKeyLogo() {
        return keyLogo;
    }

    public KeyzeeVehicleType getCategory() {
        return category;
    }

    public KeyzeeEnergyType getEnergy() {
        return energy;
    }

    public int getRange() {
        return range;
    }
}
