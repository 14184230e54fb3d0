// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/** What the entity manager needs of an entity: its identity and the block it stands in. */
public interface EntityAccess {
    UUID getUUID();

    BlockPos blockPosition();
}
