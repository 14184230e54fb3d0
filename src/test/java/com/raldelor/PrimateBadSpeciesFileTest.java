/*
 * Writes a valid world and species file, renames one key in the species JSON and expects the start
 * to throw. It then checks that the entity registry holds no primalrealms key, which shows the
 * failure came before registration.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: a species file with an unknown key stops the load before anything registers. */
class PrimateBadSpeciesFileTest {
    @TempDir
    Path temp;

    @Test
    void aBadSpeciesFileStopsTheLoad() throws Exception {
        StandInStart.world(temp);
        PrimateWorld.species(temp, false);
        Path file = temp.resolve("config/primalrealms/primate-species.json");
        // replaceFirst renames only the first tagIds key, the one in the capuchin entry, to the
        // unknown key tags.
        Files.writeString(file, Files.readString(file).replaceFirst("\"tagIds\"", "\"tags\""));
        List<String> out = new ArrayList<>();
        assertThrows(IllegalStateException.class, () -> StandInStart.start(temp, out));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.keySet().stream().noneMatch(key -> key.getNamespace().equals("primalrealms")));
    }
}
