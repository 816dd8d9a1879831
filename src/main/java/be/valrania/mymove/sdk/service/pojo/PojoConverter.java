/*
 * Static converters that turn server response objects into SDK pojos. The user converter calls the
 * token and terms converters and wraps the account, so one call builds the whole signed-in user.
 * The damage converter turns a flat list of combined ids into a nested map tree and fetches labels
 * through a look-up that tolerates nulls.
 */
package be.valrania.mymove.sdk.service.pojo;

import be.valrania.mymove.sdk.api.pojo.ServerAccount;
import be.valrania.mymove.sdk.api.pojo.ServerTc;
import be.valrania.mymove.sdk.api.pojo.ServerToken;
import be.valrania.mymove.sdk.api.pojo.ServerUser;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition;
import be.valrania.mymove.sdk.enums.KeyzeeRole;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.AreaEntry;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.PartEntry;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.SeverityEntry;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.ZoneEntry;
import be.valrania.mymove.sdk.service.pojo.internal.SdkAccount;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns what the server sent into the SDK's pojos.
 */
public final class PojoConverter {

    /** Separator of the four ids in a definition id: "area-zone-part-severity". */
    private static final String DEFINITION_ID_SEPARATOR = "-";

    /**
     * The user, his account and accepted terms, with the session token. The locale is a language
     * code and the role a KeyzeeRole display value (unknown roles give USER).
     */
    public static SdkUser convert(ServerUser user, ServerToken token) {
        ServerAccount account = user.getAccount();
        // The locale text goes whole to the Locale constructor, so a value such as "fr" becomes a
        // language-only locale with no country.
        KeyzeeUser keyzeeUser = new KeyzeeUser(user.getId(), user.getLogin(), new Locale(user.getLocale()),
                KeyzeeRole.getEnumFromValue(user.getRole()), convert(user.getTc()),
                new SdkAccount(account.getId(), account.getCallCenterNumber()));
        // The token may be null; the user is then built without one, and getTokenValue on it
        // returns null.
        return new SdkUser(keyzeeUser, convert(token));
    }

    /**
     * @return the token, or null without one
     */
    public static KeyzeeToken convert(ServerToken token) {
        return token == null ? null : new KeyzeeToken(token.getValue());
    }

    public static KeyzeeTermsAndConditions convert(ServerTc tc) {
        return new KeyzeeTermsAndConditions(tc.getId(), tc.getTermsAndConditions(), tc.getVersionNumber());
    }

    /**
     * Builds the area > zone > part > severity tree from the definition ids, each of which
     * names one allowed combination as "area-zone-part-severity" (e.g. "1-1-44-2"). Labels come
     * from the flat definitions, which are also kept as they are for look-ups by id. Entries
     * keep the order of the definition ids.
     */
    public static KeyzeeDamageDefinitions convert(RsDamageDefinition definition) {
        Map<Long, AreaEntry> areas = new LinkedHashMap<Long, AreaEntry>();
        // Each id is handled on its own, so the tree holds only the combinations listed here, even
        // when the flat definitions carry more labels.
        for (String definitionId : definition.getDefinitionId()) {
            // Splitting "1-1-44-2" gives "1", "1", "44" and "2". Fewer than four parts throws
            // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException;
            // either one aborts the whole conversion. Parts after the fourth are ignored.
            String[] ids = definitionId.split(DEFINITION_ID_SEPARATOR);
            Long areaId = Long.valueOf(ids[0]);
            Long zoneId = Long.valueOf(ids[1]);
            Long partId = Long.valueOf(ids[2]);
            Long severityId = Long.valueOf(ids[3]);

            // Each level is created the first time one of its ids appears and reused afterwards,
            // so "1-1-44-2" and "1-1-44-3" share area 1, zone 1 and part 44 and differ only in
            // severity.
            AreaEntry area = areas.get(areaId);
            if (area == null) {
                area = new AreaEntry(areaId, localisation(definition.getAreaDefinition(), areaId),
                        new LinkedHashMap<Long, ZoneEntry>());
                areas.put(areaId, area);
            }
            ZoneEntry zone = area.getZone().get(zoneId);
            if (zone == null) {
                zone = new ZoneEntry(zoneId, localisation(definition.getZoneDefinition(), zoneId),
                        new LinkedHashMap<Long, PartEntry>());
                area.getZone().put(zoneId, zone);
            }
            PartEntry part = zone.getPart().get(partId);
            if (part == null) {
                part = new PartEntry(partId, localisation(definition.getPartDefinition(), partId),
                        new LinkedHashMap<Long, SeverityEntry>());
                zone.getPart().put(partId, part);
            }
            // Severities are put without a check. A repeated full id replaces its entry with an
            // equal one, and LinkedHashMap keeps the entry at its first position.
            part.getSeverity().put(severityId,
                    new SeverityEntry(severityId, localisation(definition.getSeverityDefinition(), severityId)));
        }

        KeyzeeDamageDefinitions definitions = new KeyzeeDamageDefinitions(areas);
        definitions.setAreasEntry(definition.getAreaDefinition());
        definitions.setZonesEntry(definition.getZoneDefinition());
        definitions.setPartsEntry(definition.getPartDefinition());
        definitions.setSeveritiesEntry(definition.getSeverityDefinition());
        return definitions;
    }

    /**
     * Label of the given id, or null when the group or the id is missing.
     */
    private static String localisation(Map<Long, RsDamageDefinition.Definition> group, Long id) {
        // A missing group or id gives the entry a null label instead of stopping the conversion.
        RsDamageDefinition.Definition definition = (group == null) ? null : group.get(id);
        return (definition == null) ? null : definition.getLocalisation();
    }
}
