// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Access to the server level behind a spawn or generation step. */
public interface ServerLevelAccessor extends BlockGetter {
    ServerLevel getLevel();

    boolean addFreshEntity(Entity entity);

    /** Adds the entity, then its passengers and theirs; each add refuses what the level refuses. */
    default void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) {
            addFreshEntityWithPassengers(passenger);
        }
    }
}
