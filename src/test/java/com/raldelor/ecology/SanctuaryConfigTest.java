/*
 * Checks that SanctuaryConfig.read returns empty when the world has no sanctuary file and parses a
 * written file into a SanctuaryConfig record. It also checks that the read throws IOException when
 * the file carries an extra key.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SanctuaryConfigTest {
    @TempDir
    Path temp;

    @Test
    void readsTheWorldSanctuaryAndRefusesAnUnknownKey() throws IOException {
        Path world = Files.createDirectories(temp.resolve("world")).toRealPath();
        assertTrue(SanctuaryConfig.read(world).isEmpty());
        Path file = Files.createDirectories(world.resolve("primalrealms")).resolve("sanctuary.json");
        String json = """
                {"schema":1,"revision":3,"worldBinding":"world","enabled":true,"dimension":"minecraft:overworld",
                 "bounds":{"minX":-8,"minY":60,"minZ":-8,"maxX":8,"maxY":90,"maxZ":8}}""";
        Files.writeString(file, json);
        SanctuaryConfig config = SanctuaryConfig.read(world).orElseThrow();
        // The expected record takes sha256 from the parsed config, so the test checks every other
        // field without fixing the hash.
        assertEquals(new SanctuaryConfig(true, "minecraft:overworld", -8, 60, -8, 8, 90, 8, 3, config.sha256()), config);

        // Inserts an extra key before enabled and leaves the rest unchanged.
        Files.writeString(file, json.replace("\"enabled\"", "\"extra\":1,\"enabled\""));
        assertThrows(IOException.class, () -> SanctuaryConfig.read(world));
    }
}
