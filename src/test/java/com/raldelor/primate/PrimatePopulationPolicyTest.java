/*
 * Reads the primate population policy from JSON and checks each parsed part: revision,
 * per-dimension caps, census bounds, encounter budget limits and an optional region span. A
 * missing file reads as empty. An empty object is refused, and so is a cap the census bound cannot
 * reach.
 */
package com.raldelor.primate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrimatePopulationPolicyTest {
    @TempDir
    Path temp;

    @Test
    void readsThePolicyAsTheLifetimeFixtureWritesItAndRefusesEmptyOrUntrackableCaps() throws IOException {
        Path directory = Files.createDirectories(temp.resolve("world").resolve("primalrealms")).toRealPath();
        Path file = directory.resolve("primate-population.json");
        // Nothing exists at the path yet, which reads as an empty result rather than an error.
        assertTrue(PrimatePopulationPolicy.read(file).isEmpty());
        String json = "{\"schemaVersion\":1,\"revision\":\"lifetime-fixture-only\",\n"
                + "\"dimensionCaps\":{\"minecraft:overworld\":8},\n"
                + "\"bounds\":{\"levels\":3,\"sections\":4096,\"entities\":8192,\"primates\":64},\n"
                + "\"limits\":{\"regions\":128,\"totalPerRegion\":32,\"group\":4,\"pending\":8,\n"
                + "\"attemptsPerWindow\":100,\"window\":1200,\"cooldown\":0}}\n";
        Files.writeString(file, json);
        PrimatePopulationPolicy policy = PrimatePopulationPolicy.read(file).orElseThrow();
        assertEquals("lifetime-fixture-only", policy.revision());
        assertEquals(Map.of(HabitatRegistry.Id.parse("minecraft:overworld"), 8), policy.dimensionCaps());
        assertEquals(new PrimateLoadedCensusCapture.Bounds(3, 4096, 8192, 64), policy.bounds());
        // Limits take the JSON fields in the order regions, totalPerRegion, group, pending,
        // attemptsPerWindow, window, cooldown, giving 128, 32, 4, 8, 100, 1200 and 0.
        assertEquals(new EncounterBudget.Limits(128, 32, 4, 8, 100, 1200L, 0L), policy.limits());
        // regionSpanChunks is absent from the JSON, so it reads as 0; the next step inserts it
        // with 8.
        assertEquals(0, policy.regionSpanChunks());
        Files.writeString(file, json.replace("\"revision\"", "\"regionSpanChunks\":8,\"revision\""));
        assertEquals(8, PrimatePopulationPolicy.read(file).orElseThrow().regionSpanChunks());

        Files.writeString(file, "{}");
        assertThrows(IOException.class, () -> PrimatePopulationPolicy.read(file));
        // A cap above the census primate bound could never be reached.
        Files.writeString(file, json.replace("\"minecraft:overworld\":8", "\"minecraft:overworld\":65"));
        // 65 exceeds the census primate bound of 64 by one.
        assertThrows(IOException.class, () -> PrimatePopulationPolicy.read(file));
    }
}
