/*
 * Gives subclasses equality, hashing and ordering by id. equals also requires the exact same
 * runtime class, so a station and a vehicle with equal ids are not equal.
 */
package be.valrania.mymove.sdk.service.pojo;

import java.io.Serializable;

/**
 * Base of the public SDK pojos that carry a server id. Two pojos of the same class with the same
 * id are equal (a vehicle read from a reservation equals the one read from the user's vehicles).
 * The natural order is by id; subclasses may sort otherwise.
 */
public abstract class KeyzeePojo implements Serializable, Comparable<KeyzeePojo> {

    private static final long serialVersionUID = 4630913578405062175L;

    private Long id;

    public KeyzeePojo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    @Override
    public int compareTo(KeyzeePojo pojo) {
        // Both ids must be non-null here; equals and hashCode accept null, where two null ids are
        // equal and hash to 0.
        return id.compareTo(pojo.getId());
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Long otherId = ((KeyzeePojo) obj).getId();
        return (id == null) ? (otherId == null) : id.equals(otherId);
    }
}
