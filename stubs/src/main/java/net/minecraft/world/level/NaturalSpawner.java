// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Natural spawning. For each group member: the spawn placement and predicate are checked, the mob is created,
 * {@link EventHooks#finalizeMobSpawn} runs, and the mob is added with its passengers (the add refuses a
 * spawn-cancelled mob).
 */
public class NaturalSpawner {
    /** One pass over a loaded chunk: a group of each category. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, List<MobCategory> categories) {
        for (MobCategory category : categories) {
            spawnCategoryForChunk(category, level, chunk);
        }
    }

    /** A group of the category around a random surface position of the chunk. */
    public static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk) {
        spawnCategoryForPosition(category, level, randomSurfacePosition(chunk, level.getRandom()));
    }

    /** Picks a row of the category from the spawn settings at the position and spawns its group around it. */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos center) {
        RandomSource random = level.getRandom();
        MobSpawnSettings settings = level.environmentAttributes().getValue(EnvironmentAttributes.NATURAL_MOB_SPAWNS, center);
        Optional<MobSpawnSettings.SpawnerData> picked = settings.getMobsToSpawn(category).getRandom(random);
        if (picked.isEmpty()) {
            return;
        }
        SpawnGroupData group = null;
        for (int member = groupSize(picked.get(), random); member > 0; member--) {
            BlockPos pos = center.offset(random.nextInt(6) - random.nextInt(6), 0, random.nextInt(6) - random.nextInt(6));
            Mob mob = createMob(level, picked.get().type(), pos, random, EntitySpawnReason.NATURAL);
            if (mob == null) {
                continue;
            }
            group = EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, group);
            level.addFreshEntityWithPassengers(mob);
        }
    }

    /** A group of the biome's creatures placed with a newly generated chunk. */
    public static void spawnMobsForChunkGeneration(
            ServerLevelAccessor levelAccessor, Holder<Biome> biome, ChunkPos chunkPos, RandomSource random) {
        ServerLevel level = levelAccessor.getLevel();
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x(), chunkPos.z());
        MobSpawnSettings defaults = EnvironmentAttributes.NATURAL_MOB_SPAWNS.defaultValue();
        EnvironmentAttributeMap.Entry<MobSpawnSettings, ?> entry = biome.value().getAttributes()
                .get(EnvironmentAttributes.NATURAL_MOB_SPAWNS);
        Optional<MobSpawnSettings.SpawnerData> picked = (entry == null ? defaults : entry.applyModifier(defaults))
                .getMobsToSpawn(MobCategory.CREATURE).getRandom(random);
        if (chunk == null || picked.isEmpty()) {
            return;
        }
        SpawnGroupData group = null;
        for (int member = groupSize(picked.get(), random); member > 0; member--) {
            BlockPos pos = randomSurfacePosition(chunk, random);
            Mob mob = createMob(level, picked.get().type(), pos, random, EntitySpawnReason.CHUNK_GENERATION);
            if (mob == null) {
                continue;
            }
            group = EventHooks.finalizeMobSpawn(mob, levelAccessor, level.getCurrentDifficultyAt(pos),
                    EntitySpawnReason.CHUNK_GENERATION, group);
            levelAccessor.addFreshEntityWithPassengers(mob);
        }
    }

    private static BlockPos randomSurfacePosition(LevelChunk chunk, RandomSource random) {
        int localX = random.nextInt(16);
        int localZ = random.nextInt(16);
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
        return new BlockPos(chunk.getPos().x() << 4 | localX, y, chunk.getPos().z() << 4 | localZ);
    }

    private static int groupSize(MobSpawnSettings.SpawnerData data, RandomSource random) {
        int min = data.count().minInclusive();
        return min + random.nextInt(data.count().maxInclusive() - min + 1);
    }

    /** The mob at the position if the placement and the type's spawn predicate allow it there, else null. */
    private static Mob createMob(
            ServerLevel level, EntityType<?> type, BlockPos pos, RandomSource random, EntitySpawnReason reason) {
        if (!level.isInWorldBounds(pos) || !level.hasChunkAt(pos)
                || !SpawnPlacements.isSpawnPositionOk(type, level, pos)
                || !SpawnPlacements.checkSpawnRules(type, level, reason, pos, random)
                || !level.noCollision(type.getDimensions().makeBoundingBox(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) {
            return null;
        }
        Entity entity = type.create(level, reason);
        if (!(entity instanceof Mob mob)) {
            return null;
        }
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        return mob;
    }
}
