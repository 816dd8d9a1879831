/*
 * Moves a damage between components in two ways. As a Parcelable, the fields are written and read
 * back in one fixed order, photo included; as a Serializable, the photo is dropped. Every
 * constructor chains onto the four-id one, so a photo, or a uuid with a version, is added on top
 * of the ids.
 */
package be.valrania.mymove.sdk.service.pojo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A damage of a vehicle: area, zone, part and severity ids from the damage definitions, the
 * uuid it is known by on the module and the server, and for a new damage its photo. The photo is
 * kept in a Parcel but not serialized. A new damage has version 0 until the server gives it one.
 */
public final class KeyzeeDamage implements Parcelable, Serializable {

    private static final long serialVersionUID = -4180587231473129262L;

    private String uuid;
    private Long areaId;
    private Long zoneId;
    private Long partId;
    private Long severityId;
    /**
     * Stays 0 unless the uuid constructor or setVersion sets another value.
     */
    private Long version = 0L;
    /**
     * Being transient, it is skipped by Java serialization, so a deserialized damage has a null
     * image; only the Parcel path keeps it.
     */
    private transient Bitmap image;

    public KeyzeeDamage() {
    }

    public KeyzeeDamage(Long areaId, Long zoneId, Long partId, Long severityId) {
        this.areaId = areaId;
        this.zoneId = zoneId;
        this.partId = partId;
        this.severityId = severityId;
    }

    public KeyzeeDamage(Long areaId, Long zoneId, Long partId, Long severityId, Bitmap image) {
        this(areaId, zoneId, partId, severityId);
        this.image = image;
    }

    public KeyzeeDamage(String uuid, Long areaId, Long zoneId, Long partId, Long severityId, Long version) {
        this(areaId, zoneId, partId, severityId);
        this.uuid = uuid;
        this.version = version;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getAreaId() {
        return areaId;
    }

    public void setAreaId(Long areaId) {
        this.areaId = areaId;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public Long getPartId() {
        return partId;
    }

    public void setPartId(Long partId) {
        this.partId = partId;
    }

    public Long getSeverityId() {
        return severityId;
    }

    public void setSeverityId(Long severityId) {
        this.severityId = severityId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Same area, zone, part and severity as the given damage; uuid, version and photo are not
     * compared. The given damage must have all four ids.
     */
    public boolean isLike(KeyzeeDamage damage) {
        // Calls equals on the argument's ids. A null id in the given damage throws
        // NullPointerException, while a null id in this damage only makes the match fail.
        return damage.getAreaId().equals(areaId) && damage.getZoneId().equals(zoneId)
                && damage.getPartId().equals(partId) && damage.getSeverityId().equals(severityId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR; the Long ids go through
        // writeValue, so a null id survives the round trip.
        dest.writeString(uuid);
        dest.writeValue(areaId);
        dest.writeValue(zoneId);
        dest.writeValue(partId);
        dest.writeValue(severityId);
        dest.writeValue(version);
        // With no photo, a null marker is written, and readParcelable turns it back into null.
        dest.writeParcelable(image, flags);
    }

    public static final Parcelable.Creator<KeyzeeDamage> CREATOR = new Parcelable.Creator<KeyzeeDamage>() {
        @Override
        public KeyzeeDamage createFromParcel(Parcel source) {
            ClassLoader loader = KeyzeeDamage.class.getClassLoader();
            // Uses the uuid constructor, whose argument order (uuid, area, zone, part, severity,
            // version) matches the write order; Java evaluates arguments left to right, which
            // keeps the reads in sequence.
            KeyzeeDamage damage = new KeyzeeDamage(source.readString(), (Long) source.readValue(loader),
                    (Long) source.readValue(loader), (Long) source.readValue(loader),
                    (Long) source.readValue(loader), (Long) source.readValue(loader));
            // Read last because writeToParcel writes the photo last.
            damage.image = source.readParcelable(Bitmap.class.getClassLoader());
            return damage;
        }

        @Override
        public KeyzeeDamage[] newArray(int size) {
            return new KeyzeeDamage[size];
        }
    };
}
