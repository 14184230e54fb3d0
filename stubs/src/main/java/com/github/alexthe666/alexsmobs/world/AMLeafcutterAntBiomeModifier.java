// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.github.alexthe666.alexsmobs.world;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/**
 * Alex's Mobs' leafcutter-anthill modifier as built against the older NeoForge API: it has the three-argument
 * {@code modify} and does not yet implement the current {@link BiomeModifier} (the project's mixin adds that). It
 * adds a generation feature; no generation setting is modelled here, so it changes nothing.
 */
public class AMLeafcutterAntBiomeModifier {
    public void modify(Holder<Biome> biome, BiomeModifier.Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        Objects.requireNonNull(biome);
        Objects.requireNonNull(phase);
        Objects.requireNonNull(builder);
    }
}
