/*
 * Copies the example datapack's sheep biome modifier into a fresh world, starts the server and
 * checks three things: the jungle biome's natural mob spawns attribute is an override, its
 * creature table lists cow then sheep, and a spawn at -3 -3 reports a sheep. It then sets one
 * row's weight to 0 and expects the restart to throw IOException and leave the server stopped.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Main;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.modifier.AttributeModifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J7: the example datapack's bounded_spawns modifier adds its rows to the named biomes and keeps their override tables. */
class BoundedSpawnsTest {
    /**
     * The same relative path locates the modifier in the example world and in the test world.
     */
    private static final String MODIFIER = "datapacks/primal_spawns/data/primalrealms/neoforge/biome_modifier/sheep.json";

    @TempDir
    Path temp;

    @Test
    void theModifierAddsRowsToOverrideTablesAndABadRowStopsTheStart() throws Exception {
        Path world = StandInStart.world(temp);
        Path file = Files.createDirectories(world.resolve(MODIFIER).getParent()).resolve("sheep.json");
        String modifier = Files.readString(StandInStart.EXAMPLES.resolve("world").resolve(MODIFIER));
        Files.writeString(file, modifier);
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        var jungle = host.server().registryAccess().lookupOrThrow(Registries.BIOME)
                .getValue(Identifier.parse("minecraft:jungle")).getAttributes().get(EnvironmentAttributes.NATURAL_MOB_SPAWNS);
        assertSame(AttributeModifier.override(), jungle.modifier());
        // The list comparison is ordered, so the sheep row must come after the table's cow row.
        assertEquals(List.of(EntityTypes.COW, EntityTypes.SHEEP), ((MobSpawnSettings) jungle.argument())
                .getMobsToSpawn(MobCategory.CREATURE).unwrap().stream().map(row -> row.value().type()).toList());
        host.run("tick");
        // Cleared so that the first output line belongs to the spawn command.
        out.clear();
        host.run("spawn minecraft:overworld -3 -3");
        assertTrue(out.getFirst().contains("minecraft:sheep"), out.getFirst());

        // The replace needs the exact text with one space after the colon; if the example file is
        // formatted differently, nothing changes and the restart does not fail.
        Files.writeString(file, modifier.replace("\"weight\": 6", "\"weight\": 0"));
        assertThrows(IOException.class, () -> host.restart(25565));
        assertFalse(host.running());
    }
}
