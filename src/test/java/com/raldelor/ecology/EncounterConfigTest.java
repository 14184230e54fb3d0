/*
 * Writes one encounter file into a temporary world and checks that EncounterConfig.read parses it
 * into typed profiles. It also checks that a misspelled field name makes the read throw
 * IOException instead of being ignored.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncounterConfigTest {
    /**
     * Holds one overworld budget and one enabled traveller profile with two fixed candidates and
     * one waypoint; retainedProfiles is empty.
     */
    private static final String JSON = """
            {"schema": 1, "revision": 1, "worldBinding": "world",
             "namespace": "4f0c2a56-1d2e-4b7f-9a3c-5e6d7f8a9b0c", "enabled": true,
             "rightsScope": "VANILLA_ONLY_NO_CLAIMS",
             "expectedMods": {"primalrealms": "1.0.0"}, "expectedPacks": ["vanilla"],
             "limits": {"candidatesPerTick": 4, "routesPerTick": 4, "queryPositions": 64,
                        "membersPerRun": 4, "pendingRuns": 2, "storedRuns": 16},
             "budgets": [{"dimension": "minecraft:overworld", "mode": "PVE", "maxOccupied": 8,
                          "maxPending": 4, "maxGroup": 4, "attemptsPerWindow": 2,
                          "windowTicks": 24000, "cooldownTicks": 1200}],
             "currentProfiles": [{"id": "primalrealms:trader_camp", "revision": 1,
               "controller": "0b7e7c1a-3f9d-4c52-8e21-6a4d2b9f1c30", "enabled": true,
               "kind": "TRAVELLER", "entity": "minecraft:wandering_trader", "category": "FRIENDLY",
               "dimension": "minecraft:overworld", "mode": "PVE", "rule": "primalrealms:plains_friendly",
               "regionKey": "primalrealms:spawn_plains",
               "bounds": {"minX": -64, "minY": 60, "minZ": -64, "maxX": 64, "maxY": 90, "maxZ": 64},
               "sampling": "FIXED", "candidates": [{"x": 0, "y": 64, "z": 0}, {"x": 2, "y": 64, "z": 0}],
               "waypoints": [{"x": 10, "y": 64, "z": 10}], "minGroup": 1, "maxGroup": 2,
               "attemptIntervalTicks": 200, "routeIntervalTicks": 40, "lifetimeTicks": 6000,
               "arrivalRadiusBlocks": 2}],
             "retainedProfiles": []}
            """;

    private static Path world(Path temp, String json) throws IOException {
        // Creates world/primalrealms and returns the world folder itself, as a real path, because
        // read takes the world root rather than the file.
        Path root = Files.createDirectories(temp.resolve("world").resolve("primalrealms")).getParent().toRealPath();
        // The file name comes from EncounterConfig.FILE_NAME, the same constant the reader's file
        // name is checked against here.
        Files.writeString(root.resolve("primalrealms").resolve(EncounterConfig.FILE_NAME), json, StandardCharsets.UTF_8);
        return root;
    }

    @Test
    void readsTheWorldsEncounterFileAndRefusesAMisspelledField(@TempDir Path temp) throws IOException {
        // read returns an Optional, and orElseThrow fails the test if no config was found.
        var config = EncounterConfig.read(world(temp, JSON)).orElseThrow();
        assertTrue(config.enabled());
        var profile = config.currentProfiles().get(0);
        assertEquals(EncounterRoutePolicy.Kind.TRAVELLER, profile.kind());
        // The bounds object maps onto Territory in the same order: min x, y, z, then max x, y, z.
        assertEquals(new EncounterRoutePolicy.Territory(-64, 60, -64, 64, 90, 64), profile.bounds().territory());
        // Checks a round trip: a scope built from binding "world" and the config's sha256 maps
        // back to the very same profile.
        assertEquals(profile, config.mapping(profile.scope("world", config.sha256())).orElseThrow().profile());

        // A separate parent folder gives the misspelled file a world of its own.
        Path other = Files.createDirectory(temp.resolve("typo"));
        // Only lifetimeTicks is renamed, so the refusal rests on that one field alone.
        assertThrows(IOException.class, () -> EncounterConfig.read(world(other,
                JSON.replace("\"lifetimeTicks\"", "\"lifetimeTick\""))));
    }
}
