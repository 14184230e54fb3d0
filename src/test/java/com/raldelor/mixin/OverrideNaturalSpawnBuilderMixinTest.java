/*
 * Builds a jungle biome whose natural mob spawn attribute is an override table with one cow row
 * and a cow spawn cost. It runs a single biome modifier over that biome in the ADD phase and reads
 * the modified biome back. One case appends a sheep row through the standard builder path and
 * checks that the override stays, with the new row after the cow. The other case tries to write a
 * new cow cost and expects an IllegalStateException.
 */
package com.raldelor.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.serialization.MapCodec;
import com.raldelor.ecology.OverrideSpawnCompatibility;
import com.raldelor.ecology.PrimalSpawnBiomeModifier;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.modifier.AttributeModifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.MobSpawnSettingsBuilder;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import org.junit.jupiter.api.Test;

/** The override-spawn builder keeps a biome's override table while a standard-builder modifier adds rows, and refuses a writeback that changes its costs. */
class OverrideNaturalSpawnBuilderMixinTest {
    @Test
    void aModifierAddsRowsToTheOverrideTableAndMayNotChangeItsCosts() {
        var added = apply(spawns -> PrimalSpawnBiomeModifier.appendStandard(spawns,
                List.of(new OverrideSpawnCompatibility.Addition(EntityTypes.SHEEP, 6, 2, 3))))
                .environmentAttributes().get(EnvironmentAttributes.NATURAL_MOB_SPAWNS);
        // assertSame checks identity, so the override modifier instance itself must survive the
        // modifier pass.
        assertSame(AttributeModifier.override(), added.modifier());
        assertEquals(List.of(EntityTypes.COW, EntityTypes.SHEEP), ((MobSpawnSettings) added.argument())
                .getMobsToSpawn(MobCategory.CREATURE).unwrap().stream().map(row -> row.value().type()).toList());

        // The table already costs a cow 0.7 and 0.15; asking for 1.0 and 0.5 would change that
        // cost, which is refused.
        assertThrows(IllegalStateException.class, () -> apply(spawns -> spawns.addMobSpawnCost(EntityTypes.COW, 1.0, 0.5)));
    }

    private static ModifiableBiomeInfo.BiomeInfo apply(Consumer<MobSpawnSettingsBuilder> change) {
        var table = new MobSpawnSettings.Builder().addSpawn(EntityTypes.COW, 8, 2, 3).addMobSpawnCost(EntityTypes.COW, 0.7, 0.15).build();
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        Holder<Biome> jungle = biomes.register(ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:jungle")),
                new Biome(0.95F, EnvironmentAttributeMap.builder()
                        .modify(EnvironmentAttributes.NATURAL_MOB_SPAWNS, AttributeModifier.override(), table).build()));
        BiomeModifier modifier = new BiomeModifier() {
            @Override
            public void modify(RegistryAccess registries, Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
                // Other phases leave the builder untouched.
                if (phase == Phase.ADD) change.accept(builder.getMobSpawnSettings());
            }

            @Override
            public MapCodec<? extends BiomeModifier> codec() {
                return null;
            }
        };
        // Applying the list makes the biome's modifiable info hold the modified values that get()
        // returns below.
        jungle.value().modifiableBiomeInfo().applyBiomeModifiers(jungle, List.of(modifier), new RegistryAccess(List.of(biomes)));
        return jungle.value().modifiableBiomeInfo().get();
    }
}
