// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.github.alexthe666.alexsmobs.world;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/**
 * Alex's Mobs' spawn modifier as built against the older NeoForge API: it has the three-argument {@code modify}
 * and does not yet implement the current {@link BiomeModifier} (the project's mixin adds that). In the ADD phase
 * it adds its one spawn to the named biomes.
 */
public class AMMobSpawnBiomeModifier {
    private final HolderSet<Biome> biomes;
    private final EntityType<?> type;
    private final int weight;
    private final int minimum;
    private final int maximum;

    public AMMobSpawnBiomeModifier(HolderSet<Biome> biomes, EntityType<?> type, int weight, int minimum, int maximum) {
        this.biomes = Objects.requireNonNull(biomes);
        this.type = Objects.requireNonNull(type);
        this.weight = weight;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public void modify(Holder<Biome> biome, BiomeModifier.Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        if (phase == BiomeModifier.Phase.ADD && biomes.contains(biome)) {
            builder.getMobSpawnSettings().addSpawn(type, weight, minimum, maximum);
        }
    }
}
