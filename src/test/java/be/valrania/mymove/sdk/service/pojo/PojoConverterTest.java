/*
 * Checks PojoConverter's two conversions. The first splits damage definition ids into an area,
 * zone, part and severity tree with labels, and also keeps flat maps by id. The second turns a
 * server user and its token into an SdkUser, with or without a token.
 */
package be.valrania.mymove.sdk.service.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import be.valrania.mymove.sdk.api.pojo.ServerAccount;
import be.valrania.mymove.sdk.api.pojo.ServerTc;
import be.valrania.mymove.sdk.api.pojo.ServerToken;
import be.valrania.mymove.sdk.api.pojo.ServerUser;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition.Definition;
import be.valrania.mymove.sdk.enums.KeyzeeRole;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.PartEntry;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.ZoneEntry;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PojoConverterTest {

    @Test
    public void definitionIdsBuildTheAreaZonePartSeverityTree() {
        RsDamageDefinition rs = new RsDamageDefinition();
        // Each id reads as area-zone-part-severity; "1-1-44-2" is area 1, zone 1, part 44,
        // severity 2. The four ids give area 1 with zones 1 and 2 and area 3 with zone 1, and part
        // 44 gets severities 2 and 3.
        rs.setDefinitionId(Arrays.asList("1-1-44-2", "1-1-44-3", "1-2-5-2", "3-1-7-1"));
        rs.setAreaDefinition(labels(1L, "Front", 3L, "Rear"));
        rs.setZoneDefinition(labels(1L, "Inside", 2L, "Left"));
        rs.setPartDefinition(labels(44L, "Documents", 5L, "Door", 7L, "Bumper"));
        rs.setSeverityDefinition(labels(1L, "Scratch", 2L, "Missing", 3L, "Broken"));

        KeyzeeDamageDefinitions definitions = PojoConverter.convert(rs);

        // Keys are compared as lists, which also fixes their order: ascending here, the same order
        // as first appearance in the id list.
        assertEquals(new ArrayList<Long>(Arrays.asList(1L, 3L)), new ArrayList<Long>(definitions.getAreas().keySet()));
        Map<Long, ZoneEntry> zones = definitions.getAreas().get(1L).getZone();
        assertEquals(new ArrayList<Long>(Arrays.asList(1L, 2L)), new ArrayList<Long>(zones.keySet()));
        PartEntry documents = zones.get(1L).getPart().get(44L);
        assertEquals("Documents", documents.getLocalisation());
        assertEquals(new ArrayList<Long>(Arrays.asList(2L, 3L)), new ArrayList<Long>(documents.getSeverity().keySet()));
        assertEquals("Broken", documents.getSeverity().get(3L).getLocalisation());
        assertEquals("Bumper", definitions.getAreas().get(3L).getZone().get(1L).getPart().get(7L).getLocalisation());
        // The flat maps stay available for the look-ups by id of the damage details screen.
        assertEquals("Rear", definitions.getAreasEntry().get(3L).getLocalisation());
        assertEquals("Missing", definitions.getSeveritiesEntry().get(2L).getLocalisation());
    }

    @Test
    public void serverUserBecomesTheSdkUserWithItsToken() {
        ServerAccount account = new ServerAccount();
        account.setId(9);
        account.setCallCenterNumber("+32 2 000 00 00");
        ServerUser server = new ServerUser();
        server.setId(7);
        server.setLogin("jdoe");
        server.setLocale("fr");
        // The role text "Fleet Manager" must map to KeyzeeRole.FLEET_MANAGER, and the locale "fr"
        // to a Locale whose language is "fr".
        server.setRole("Fleet Manager");
        server.setAccount(account);
        server.setTc(new ServerTc(3L, "<p>terms</p>", "1.0"));

        // Only the token's value is checked afterwards; the second ServerToken argument is left
        // null.
        SdkUser user = PojoConverter.convert(server, new ServerToken("abc", null));

        assertEquals(Long.valueOf(7), user.getUser().getId());
        assertEquals("jdoe", user.getUser().getLogin());
        assertEquals("fr", user.getUser().getLanguage().getLanguage());
        assertEquals(KeyzeeRole.FLEET_MANAGER, user.getUser().getRole());
        assertEquals(Long.valueOf(3), user.getUser().getTermsAndConditions().getId());
        assertEquals(Long.valueOf(9), user.getUser().getAccount().getId());
        assertEquals("+32 2 000 00 00", user.getUser().getAccount().getCallCenterNumber());
        assertEquals("abc", user.getTokenValue());
        // Without a token the next sign-in falls back to login and password.
        assertNull(PojoConverter.convert(server, null).getTokenValue());
    }

    /**
     * Arguments alternate between an id and its label. Ids must be Long literals or the cast
     * throws, and an odd count throws on the missing label.
     */
    private static Map<Long, Definition> labels(Object... idThenLabel) {
        Map<Long, Definition> map = new HashMap<Long, Definition>();
        for (int i = 0; i < idThenLabel.length; i += 2) {
            map.put((Long) idThenLabel[i], new Definition((Long) idThenLabel[i], (String) idThenLabel[i + 1]));
        }
        return map;
    }
}
