// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Natural spawning. For each group member: the spawn placement and predicate are checked, the mob is created,
 * {@link EventHooks#finalizeMobSpawn} runs, and the mob is added unless its spawn was cancelled.
 */
public class NaturalSpawner {
    /** One pass over a loaded chunk: per category, a group at a random surface position of the chunk. */
    public static List<Mob> spawnForChunk(ServerLevel level, LevelChunk chunk, List<MobCategory> categories) {
        List<Mob> added = new ArrayList<>();
        RandomSource random = level.getRandom();
        for (MobCategory category : categories) {
            int localX = random.nextInt(16);
            int localZ = random.nextInt(16);
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
            BlockPos pos = new BlockPos(chunk.getPos().x() << 4 | localX, y, chunk.getPos().z() << 4 | localZ);
            added.addAll(spawnCategoryForPosition(category, level, pos));
        }
        return added;
    }

    /** Picks a row of the category from the spawn settings at the position and spawns its group around it. */
    public static List<Mob> spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos center) {
        RandomSource random = level.getRandom();
        MobSpawnSettings settings = level.environmentAttributes().getValue(EnvironmentAttributes.NATURAL_MOB_SPAWNS, center);
        Optional<MobSpawnSettings.SpawnerData> picked = settings.getMobsToSpawn(category).getRandom(random);
        if (picked.isEmpty()) {
            return List.of();
        }
        MobSpawnSettings.SpawnerData data = picked.get();
        int min = data.count().minInclusive();
        int count = min + random.nextInt(data.count().maxInclusive() - min + 1);
        List<Mob> added = new ArrayList<>();
        SpawnGroupData group = null;
        for (int member = 0; member < count; member++) {
            BlockPos pos = center.offset(random.nextInt(6) - random.nextInt(6), 0, random.nextInt(6) - random.nextInt(6));
            if (!isValidSpawnPositionForType(level, data.type(), pos, random)) {
                continue;
            }
            Entity entity = data.type().create(level, EntitySpawnReason.NATURAL);
            if (!(entity instanceof Mob mob)) {
                continue;
            }
            mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            group = EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, group);
            if (!mob.isSpawnCancelled() && level.addFreshEntity(mob)) {
                added.add(mob);
            }
        }
        return added;
    }

    private static boolean isValidSpawnPositionForType(
            ServerLevel level, EntityType<?> type, BlockPos pos, RandomSource random) {
        return level.isInWorldBounds(pos) && level.hasChunkAt(pos)
                && SpawnPlacements.isSpawnPositionOk(type, level, pos)
                && SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, random)
                && level.noCollision(type.getDimensions().makeBoundingBox(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
    }
}
