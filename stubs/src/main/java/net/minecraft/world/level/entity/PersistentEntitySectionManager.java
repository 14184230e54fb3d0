// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** A level's entities by UUID and in sections. */
public class PersistentEntitySectionManager<T extends EntityAccess> {
    private final EntitySectionStorage<T> sectionStorage = new EntitySectionStorage<>();
    private final Map<UUID, T> knownUuids = new LinkedHashMap<>();
    private final Map<UUID, BlockPos> filedAt = new LinkedHashMap<>();

    /** Adds an entity new to the level (not read from disk). */
    public boolean addNewEntity(T entity) {
        return addEntity(entity, false);
    }

    // Posts EntityJoinLevelEvent first; a cancelled join adds nothing.
    private boolean addEntity(T entity, boolean loadedFromDisk) {
        if (entity instanceof Entity joining
                && NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(joining, joining.level(), loadedFromDisk)).isCanceled()) {
            return false;
        }
        return addEntityWithoutEvent(entity, loadedFromDisk);
    }

    private boolean addEntityWithoutEvent(T entity, boolean loadedFromDisk) {
        UUID id = entity.getUUID();
        if (knownUuids.containsKey(id)) {
            return false;
        }
        knownUuids.put(id, entity);
        file(id, entity);
        return true;
    }

    private void file(UUID id, T entity) {
        BlockPos pos = entity.blockPosition().immutable();
        sectionStorage.add(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4, entity);
        filedAt.put(id, pos);
    }

    private void unfile(UUID id, T entity) {
        BlockPos pos = filedAt.remove(id);
        sectionStorage.remove(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4, entity);
    }

    /** Removes an entity that left the level. */
    public void removeEntity(T entity) {
        UUID id = entity.getUUID();
        if (knownUuids.get(id) != entity) {
            throw new IllegalStateException("Entity not managed here: " + id);
        }
        unfile(id, entity);
        knownUuids.remove(id);
    }

    /** Moves each entity to the section of its current position. */
    public void tick() {
        for (Map.Entry<UUID, T> entry : List.copyOf(knownUuids.entrySet())) {
            BlockPos now = entry.getValue().blockPosition();
            BlockPos then = filedAt.get(entry.getKey());
            if (now.getX() >> 4 != then.getX() >> 4 || now.getY() >> 4 != then.getY() >> 4
                    || now.getZ() >> 4 != then.getZ() >> 4) {
                unfile(entry.getKey(), entry.getValue());
                file(entry.getKey(), entry.getValue());
            }
        }
    }

    public boolean isLoaded(UUID id) {
        return knownUuids.containsKey(id);
    }

    public T getEntity(UUID id) {
        return knownUuids.get(id);
    }

    public List<T> getAllEntities() {
        return List.copyOf(knownUuids.values());
    }
}
