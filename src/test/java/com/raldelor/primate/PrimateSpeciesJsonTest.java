/*
 * Reads a primate species file built from one template per species and checks that it equals the
 * development defaults. It then checks that a goal priority clash and an unknown key are each
 * refused.
 */
package com.raldelor.primate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrimateSpeciesJsonTest {
    /**
     * The four placeholders fill width, height, maxHealth and movementSpeed; the goals, diet and
     * feeding settings are the same for both species.
     */
    private static final String DEFINITION = """
            {"engine":{"width":%s,"height":%s,"maxHealth":%s,"movementSpeed":%s,
              "goals":{"floatPriority":0,"strollPriority":2,"lookPriority":3,"idlePriority":4,
                "strollSpeedModifier":1.0,"lookDistance":8.0}},
             "diet":{"itemIds":["minecraft:apple","minecraft:melon_slice"],"tagIds":[]},
             "feeding":{"feedingEnabled":true,"breedingEnabled":true,"breedPriority":1,"breedSpeed":1.0}}""";

    @TempDir
    Path temp;

    @Test
    void readsBothSpeciesAsTheDevelopmentDefaultsAndRefusesAClashOrAnUnknownKey() throws IOException {
        Path file = Files.createDirectories(temp.resolve("primalrealms")).resolve("primate-species.json");
        String json = "{\"schemaVersion\":1,\"revision\":\"v101-dev-1\",\"species\":{\"CAPUCHIN\":"
                + DEFINITION.formatted("0.625", "1.125", "8.0", "0.22") + ",\"GORILLA\":"
                + DEFINITION.formatted("1.25", "1.4375", "24.0", "0.20") + "}}";
        Files.writeString(file, json);
        assertEquals(PrimateSpeciesConfig.developmentDefaultsV1(), PrimateSpeciesJson.read(file));

        // The breed goal may not share a priority with another goal.
        Files.writeString(file, json.replaceFirst("\"breedPriority\":1", "\"breedPriority\":2"));
        // replaceFirst edits only the first species, CAPUCHIN, whose breedPriority becomes 2 and
        // so equals its strollPriority of 2.
        assertThrows(IOException.class, () -> PrimateSpeciesJson.read(file));
        Files.writeString(file, json.replaceFirst("\"tagIds\"", "\"tags\""));
        // The renamed key appears in CAPUCHIN only, where tags is not a known key.
        assertThrows(IOException.class, () -> PrimateSpeciesJson.read(file));
    }
}
