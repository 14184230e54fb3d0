// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;

/** Where an entity type may stand when it spawns. */
@FunctionalInterface
public interface SpawnPlacementType {
    boolean isSpawnPositionOk(ServerLevelAccessor level, BlockPos pos, EntityType<?> type);
}
