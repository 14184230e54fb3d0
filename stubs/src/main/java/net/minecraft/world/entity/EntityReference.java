// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** A link to an entity by id, resolved again in a level when the entity itself is gone. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private T entity;

    public EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The entity, if it is alive here or can be found by id in the level and is of the type. */
    public T getEntity(Level level, Class<T> type) {
        if (entity != null && !entity.isRemoved() && entity.level() == level) return entity;
        Entity found = level.getEntity(uuid);
        if (!type.isInstance(found)) return null;
        entity = type.cast(found);
        return entity;
    }
}
