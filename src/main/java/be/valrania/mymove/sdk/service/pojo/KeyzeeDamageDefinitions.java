/*
 * Holds damage definitions as a tree in areas, where each area maps ids to zones, each zone maps
 * to parts, and each part maps to severities. Alongside it, four flat id-to-definition maps are
 * filled only through their setters. Nothing in this class links the flat maps to the tree.
 */
package be.valrania.mymove.sdk.service.pojo;

import be.valrania.mymove.sdk.api.result.RsDamageDefinition;

import java.io.Serializable;
import java.util.Map;

public final class KeyzeeDamageDefinitions implements Serializable {

    private static final long serialVersionUID = 5612305013600144831L;
    
    /**
     * Root of the tree, keyed by area id; it is the only map set by the constructor, and the other
     * four stay null until their setters are called.
     */
    private Map<Long, AreaEntry> areas;
    private Map<Long, RsDamageDefinition.Definition> areasEntry;
    private Map<Long, RsDamageDefinition.Definition> zonesEntry;
    private Map<Long, RsDamageDefinition.Definition> partsEntry;
    private Map<Long, RsDamageDefinition.Definition> severitiesEntry;

    public KeyzeeDamageDefinitions(Map<Long, AreaEntry> areas) {
        this.areas = areas;
    }

    public Map<Long, AreaEntry> getAreas() {
        return areas;
    }

    public Map<Long, RsDamageDefinition.Definition> getAreasEntry() {
        return areasEntry;
    }

    public void setAreasEntry(Map<Long, RsDamageDefinition.Definition> areasEntry) {
        this.areasEntry = areasEntry;
    }

    public Map<Long, RsDamageDefinition.Definition> getZonesEntry() {
        return zonesEntry;
    }

    public void setZonesEntry(Map<Long, RsDamageDefinition.Definition> zonesEntry) {
        this.zonesEntry = zonesEntry;
    }

    public Map<Long, RsDamageDefinition.Definition> getPartsEntry() {
        return partsEntry;
    }

    public void setPartsEntry(Map<Long, RsDamageDefinition.Definition> partsEntry) {
        this.partsEntry = partsEntry;
    }

    public Map<Long, RsDamageDefinition.Definition> getSeveritiesEntry() {
        return severitiesEntry;
    }

    public void setSeveritiesEntry(Map<Long, RsDamageDefinition.Definition> severitiesEntry) {
        this.severitiesEntry = severitiesEntry;
    }

    /**
     * Base of each tree level: a definition with id and localisation plus a map from child ids to
     * child entries of type E, read through the typed getters of the subclasses.
     */
    public abstract static class EntryDamage<E> extends RsDamageDefinition.Definition implements Serializable {

        private static final long serialVersionUID = 1852611990331435954L;

       
        
        protected Map<Long, E>  entries;
        public EntryDamage(Long id, String localisation,  Map<Long, E>  entries) {
            super(id, localisation);
            this.entries = entries;
        }
        /**
         * This constructor leaves entries null; SeverityEntry uses it, so severities have no
         * children.
         */
        public EntryDamage(Long id, String localisation) {
            super(id, localisation);
        }
        
        
        
        
    }
    
    public static final class AreaEntry extends EntryDamage<ZoneEntry> {
        private static final long serialVersionUID = 694302809350227851L;
        
        public AreaEntry(Long id, String localisation,  Map<Long, ZoneEntry>  entries) {
            super(id, localisation, entries);
        }

        /**
         * Returns the stored map itself, the same one given to the constructor, so changes made
         * through it show in the tree.
         */
        public Map<Long, ZoneEntry> getZone() {
            return entries;
        }
        
        
    }
    
    public static final class ZoneEntry extends EntryDamage<PartEntry> {
        private static final long serialVersionUID = 98302809350227851L;
        
        public ZoneEntry(Long id, String localisation,  Map<Long, PartEntry>  entries) {
            super(id, localisation, entries);
        }

        /**
         * Like getZone, returns the stored child map of this zone, keyed by part id.
         */
        public Map<Long, PartEntry> getPart() {
            return entries;
        }
        
        
    }

    public static final class PartEntry extends EntryDamage<SeverityEntry> {
        private static final long serialVersionUID = 69830289350227851L;
        
        public PartEntry(Long id, String localisation,  Map<Long, SeverityEntry>  entries) {
            super(id, localisation, entries);
        }

        /**
         * Returns the stored map of severities for this part, keyed by severity id.
         */
        public Map<Long, SeverityEntry> getSeverity() {
            return entries;
        }
        
        
    }

    /**
     * Leaf level of the tree: it carries only an id and localisation, and its inherited entries
     * stay null.
     */
    public static final class SeverityEntry extends EntryDamage<RsDamageDefinition.Definition> {
        private static final long serialVersionUID = 6902809350227851L;
        
        public SeverityEntry(Long id, String localisation) {
            super(id, localisation);
        }
        
    }
    
    
   
}
