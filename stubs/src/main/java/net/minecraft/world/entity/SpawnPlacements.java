// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

/** The spawn rules per entity type, filled from RegisterSpawnPlacementsEvent. */
public final class SpawnPlacements {
    private static final Map<EntityType<?>, SpawnPlacements.Data> DATA = new ConcurrentHashMap<>();

    private SpawnPlacements() {
    }

    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
                                                   Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {
        // A second registration for a type replaces the first here; the game throws on a
        // duplicate.
        DATA.put(type, new SpawnPlacements.Data(placementType, heightmap, predicate));
    }

    public static SpawnPlacementType getPlacementType(EntityType<?> type) {
        SpawnPlacements.Data data = DATA.get(type);
        // An unregistered type gives null here, where the game returns a no-restrictions placement
        // type.
        return data == null ? null : data.placementType();
    }

    public static boolean isSpawnPositionOk(EntityType<?> type, ServerLevelAccessor level, BlockPos pos) {
        SpawnPlacementType placementType = getPlacementType(type);
        return placementType == null || placementType.isSpawnPositionOk(level, pos, type);
    }

    /** The type's spawn predicate; a type without one may spawn. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level,
                                                             EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        SpawnPlacements.Data data = DATA.get(type);
        return data == null || ((SpawnPlacements.SpawnPredicate<T>) data.predicate()).test(type, level, reason, pos, random);
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }

    private record Data(SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<?> predicate) {
    }
}
