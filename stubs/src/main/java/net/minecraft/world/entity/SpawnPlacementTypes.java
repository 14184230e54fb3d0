// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.Direction;

public final class SpawnPlacementTypes {
    /** A sturdy top face below and room for the body at the position and above it. */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                    && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();

    private SpawnPlacementTypes() {
    }
}
