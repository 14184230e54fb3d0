/*
 * Writes an operator habitat file into a temporary world and checks that HabitatJson.readOperator
 * returns its rules as RuleDto values. For a file whose only rule is QUIET, it also checks that
 * quietOnly is reported. It then checks that an unknown key throws FormatException and that a path
 * outside the world throws IOException.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HabitatJsonTest {
    private static final HabitatJson.Limits LIMITS = new HabitatJson.Limits(65_536, 6, 32, 16, 16, 8, 256, 2);

    @TempDir
    Path temp;

    @Test
    void readsTheOperatorRulesAndRefusesAnUnknownKey() throws IOException {
        Path world = Files.createDirectories(temp.resolve("world")).toRealPath();
        Path file = Files.createDirectories(world.resolve("primalrealms")).resolve("habitat-operator.json");
        String json = """
                {"schema":1,"revision":2,"catalogBinding":"runtime","rules":[{"id":"primalrealms:calm_plains",
                 "dimension":"minecraft:overworld","category":"QUIET","selectors":[{"kind":"biome","id":"minecraft:plains"}],
                 "modes":["SURVIVAL"],"entities":[],"budget":null}]}""";
        Files.writeString(file, json);
        HabitatJson.OperatorDocument document = HabitatJson.readOperator(world, file, LIMITS);
        // The DTO keeps the JSON fields but places category after modes and before entities; the
        // null budget stays null.
        assertEquals(List.of(new HabitatRegistry.RuleDto("primalrealms:calm_plains", "minecraft:overworld",
                List.of(new HabitatRegistry.SelectorDto("biome", "minecraft:plains")), List.of("SURVIVAL"),
                "QUIET", List.of(), null)), document.proposedRules());
        assertTrue(document.quietOnly());

        // Adds an unknown note key inside the rule.
        Files.writeString(file, json.replace("\"budget\":null", "\"budget\":null,\"note\":\"x\""));
        assertThrows(HabitatJson.FormatException.class, () -> HabitatJson.readOperator(world, file, LIMITS));
        // elsewhere.json lies outside the world folder and is never written.
        assertThrows(IOException.class, () -> HabitatJson.readOperator(world, temp.resolve("elsewhere.json"), LIMITS));
    }
}
