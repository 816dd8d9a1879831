/*
 * Five collections filled by setters: four maps from id to Definition, one each for area, zone,
 * part and severity, and a list of definition ids as strings. The maps are held by reference, so a
 * change to a returned map changes this result. Lookups need a Long key. For example, get(5L) can
 * find an entry, but get(5) autoboxes to Integer 5, which never equals Long 5 and returns null.
 */
package be.valrania.mymove.sdk.api.result;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Result of damagesDefinition: the flat area, zone, part and severity definitions keyed by id, and
 * the definition ids that tie them together. PojoConverter builds KeyzeeDamageDefinitions from it.
 */
public class RsDamageDefinition {

    /**
     * Kept as strings even though the maps are keyed by Long. Nothing here parses them.
     */
    private List<String> definitionId;
    private Map<Long, Definition> areaDefinition;
    private Map<Long, Definition> zoneDefinition;
    private Map<Long, Definition> partDefinition;
    private Map<Long, Definition> severityDefinition;

    public List<String> getDefinitionId() {
        return definitionId;
    }

    public void setDefinitionId(List<String> definitionId) {
        this.definitionId = definitionId;
    }

    public Map<Long, Definition> getAreaDefinition() {
        return areaDefinition;
    }

    public void setAreaDefinition(Map<Long, Definition> areaDefinition) {
        this.areaDefinition = areaDefinition;
    }

    public Map<Long, Definition> getZoneDefinition() {
        return zoneDefinition;
    }

    public void setZoneDefinition(Map<Long, Definition> zoneDefinition) {
        this.zoneDefinition = zoneDefinition;
    }

    public Map<Long, Definition> getPartDefinition() {
        return partDefinition;
    }

    public void setPartDefinition(Map<Long, Definition> partDefinition) {
        this.partDefinition = partDefinition;
    }

    public Map<Long, Definition> getSeverityDefinition() {
        return severityDefinition;
    }

    public void setSeverityDefinition(Map<Long, Definition> severityDefinition) {
        this.severityDefinition = severityDefinition;
    }

    /**
     * One damage definition: an id and its localised label. Cached and put in Bundles through
     * KeyzeeDamageDefinitions, hence Serializable.
     */
    public static class Definition implements Serializable {

        /**
         * The fixed UID keeps cached Definitions readable as long as the fields stay compatible.
         */
        private static final long serialVersionUID = -2795165473416384117L;

        private Long id;
        private String localisation;

        /**
         * Leaves both fields null, to be filled through the setters.
         */
        public Definition() {
        }

        public Definition(Long id, String localisation) {
            this.id = id;
            this.localisation = localisation;
        }

        public Long getId() {
            return id;
        }

        /**
         * Takes a primitive and boxes it, so once this setter runs the id is never null. An id
         * that was never set reads as null from getId.
         */
        public void setId(long id) {
            this.id = Long.valueOf(id);
        }

        public String getLocalisation() {
            return localisation;
        }

        public void setLocalisation(String localisation) {
            this.localisation = localisation;
        }
    }
}
