// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A block position in one dimension. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public GlobalPos {
        Objects.requireNonNull(dimension);
        pos = Objects.requireNonNull(pos).immutable();
    }
}
