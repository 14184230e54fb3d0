// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The entities inside one 16x16x16 section. */
public class EntitySection<T extends EntityAccess> {
    private final List<T> storage = new ArrayList<>();

    void add(T entity) {
        storage.add(entity);
    }

    boolean remove(T entity) {
        return storage.remove(entity);
    }

    public boolean isEmpty() {
        return storage.isEmpty();
    }

    public Stream<T> getEntities() {
        return List.copyOf(storage).stream();
    }
}
