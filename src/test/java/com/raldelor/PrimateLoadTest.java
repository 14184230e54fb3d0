/*
 * Starts the host on a world that has only the species file and checks that the first output line
 * lists both types in order. It then looks up each type in the entity registry and expects the
 * maximum health from the species file (8 for the capuchin, 24 for the gorilla) and ground spawn
 * placement.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Main;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: the species file registers both primate types with the file's attributes and their spawn placements. */
class PrimateLoadTest {
    @TempDir
    Path temp;

    @Test
    void theSpeciesFileRegistersBothPrimates() throws Exception {
        StandInStart.world(temp);
        PrimateWorld.species(temp, false);
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        assertTrue(host.running());
        assertEquals("Loaded primalrealms 1.0.0 (DEDICATED_SERVER): [primalrealms:capuchin_monkey, primalrealms:gorilla]",
                out.getFirst());
        // Each pair holds the registry path and the expected health; assertEquals compares the
        // boxed Double with the supplier's double through equals.
        for (var expected : List.of(List.of("capuchin_monkey", 8.0), List.of("gorilla", 24.0))) {
            var type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("primalrealms", (String) expected.get(0)));
            // The registry yields EntityType<?>, but DefaultAttributes.getSupplier needs a living
            // type, hence the unchecked cast.
            @SuppressWarnings("unchecked")
            var living = (EntityType<? extends LivingEntity>) type;
            assertEquals(expected.get(1), DefaultAttributes.getSupplier(living).getValue(Attributes.MAX_HEALTH));
            assertEquals(SpawnPlacementTypes.ON_GROUND, SpawnPlacements.getPlacementType(type));
        }
    }
}
