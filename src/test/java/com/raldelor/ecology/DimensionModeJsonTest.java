/*
 * Writes a dimension-modes file under a temporary world's primalrealms folder and checks that
 * DimensionModeJson.read turns it into a DimensionModeConfig.Config with its entries in file
 * order. It then checks that the read throws IOException for an unknown key or for a path outside
 * the world root.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DimensionModeJsonTest {
    private static final DimensionModeJson.Limits LIMITS = new DimensionModeJson.Limits(16_384, 4, 64, 256);

    @TempDir
    Path temp;

    @Test
    void readsTheDimensionModesAndRefusesAnUnknownKeyOrAFileOutsideTheRoot() throws IOException {
        // The world root is taken as a real path, since read is handed both the root and the file
        // it must place inside that root.
        Path world = Files.createDirectories(temp.resolve("world")).toRealPath();
        Path file = Files.createDirectories(world.resolve("primalrealms")).resolve("dimension-modes.json");
        String json = """
                {"schema":1,"revision":2,"worldBinding":"world","entries":[{"dimension":"minecraft:overworld","mode":"PVE"},
                 {"dimension":"minecraft:the_nether","mode":"PVP"}]}""";
        Files.writeString(file, json);
        assertEquals(new DimensionModeConfig.Config(1, 2, "world", List.of(
                new DimensionModeConfig.Entry("minecraft:overworld", "PVE"),
                new DimensionModeConfig.Entry("minecraft:the_nether", "PVP"))), DimensionModeJson.read(world, file, LIMITS));

        // Adds an unknown note key to the second entry only; the rest of the file stays valid.
        Files.writeString(file, json.replace("\"mode\":\"PVP\"", "\"mode\":\"PVP\",\"note\":\"x\""));
        assertThrows(IOException.class, () -> DimensionModeJson.read(world, file, LIMITS));
        // This path sits beside the world folder, not inside it, and is never written.
        assertThrows(IOException.class, () -> DimensionModeJson.read(world, temp.resolve("dimension-modes.json"), LIMITS));
    }
}
