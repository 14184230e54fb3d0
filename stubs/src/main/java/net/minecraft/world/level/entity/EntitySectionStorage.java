// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.entity;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The non-empty entity sections of a level, grouped by chunk column. */
public class EntitySectionStorage<T extends EntityAccess> {
    /** The packed keys of the chunks that have sections. */
    public static final class ChunkKeys {
        private final long[] keys;

        private ChunkKeys(long[] keys) {
            this.keys = keys;
        }

        public long[] toLongArray() {
            return keys.clone();
        }
    }

    private final Map<Long, TreeMap<Integer, EntitySection<T>>> sections = new TreeMap<>();

    /** Packs chunk coordinates: x in the low 32 bits, z in the high 32 bits. */
    public static long chunkKey(int chunkX, int chunkZ) {
        return chunkX & 0xFFFFFFFFL | (chunkZ & 0xFFFFFFFFL) << 32;
    }

    public int count() {
        return sections.values().stream().mapToInt(Map::size).sum();
    }

    public ChunkKeys getAllChunksWithExistingSections() {
        return new ChunkKeys(sections.keySet().stream().mapToLong(Long::longValue).toArray());
    }

    public Stream<EntitySection<T>> getExistingSectionsInChunk(long chunkKey) {
        TreeMap<Integer, EntitySection<T>> column = sections.get(chunkKey);
        return column == null ? Stream.empty() : column.values().stream().toList().stream();
    }

    void add(int chunkX, int sectionY, int chunkZ, T entity) {
        sections.computeIfAbsent(chunkKey(chunkX, chunkZ), ignored -> new TreeMap<>())
                .computeIfAbsent(sectionY, ignored -> new EntitySection<>()).add(entity);
    }

    void remove(int chunkX, int sectionY, int chunkZ, T entity) {
        long key = chunkKey(chunkX, chunkZ);
        TreeMap<Integer, EntitySection<T>> column = sections.get(key);
        EntitySection<T> section = column == null ? null : column.get(sectionY);
        if (section == null || !section.remove(entity)) {
            throw new IllegalStateException("Entity not in its recorded section");
        }
        if (section.isEmpty()) {
            column.remove(sectionY);
            if (column.isEmpty()) {
                sections.remove(key);
            }
        }
    }
}
