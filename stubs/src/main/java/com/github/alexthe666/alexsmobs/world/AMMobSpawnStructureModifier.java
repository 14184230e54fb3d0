// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.github.alexthe666.alexsmobs.world;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.world.ModifiableStructureInfo;
import net.neoforged.neoforge.common.world.StructureModifier;

/**
 * Alex's Mobs' structure spawn modifier as built against the older NeoForge API: it has the three-argument
 * {@code modify} and does not yet implement the current {@link StructureModifier} (the project's mixin adds that).
 * No structure setting is modelled here, so it changes nothing.
 */
public class AMMobSpawnStructureModifier {
    public void modify(Holder<Structure> structure, StructureModifier.Phase phase,
            ModifiableStructureInfo.StructureInfo.Builder builder) {
        Objects.requireNonNull(structure);
        Objects.requireNonNull(phase);
        Objects.requireNonNull(builder);
    }
}
