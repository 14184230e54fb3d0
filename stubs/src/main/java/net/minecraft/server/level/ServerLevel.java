// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.level;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

/** A level on the server: its chunks, its entities (by UUID and in sections), seed and world spawn. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>();
    private LevelData.RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, ChunkGenerator generator,
            int minY, int height, LevelData.RespawnData respawnData) {
        super(dimension, false, server.registryAccess(), RandomSource.create(seed), minY, height);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(generator, new RandomState(seed));
        this.respawnData = Objects.requireNonNull(respawnData);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public long getSeed() {
        return seed;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    @Override
    public Entity getEntity(UUID id) {
        return entityManager.getEntity(id);
    }

    public Iterable<Entity> getAllEntities() {
        return entityManager.getAllEntities();
    }

    /** Adds a new entity; a spawn-cancelled mob, a removed entity or a known UUID is refused. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity instanceof Mob mob && mob.isSpawnCancelled()) {
            return false;
        }
        if (!entityManager.addNewEntity(entity)) {
            return false;
        }
        entity.setRemovalListener(() -> {
            entityManager.removeEntity(entity);
            entity.onRemovedFromLevel();
        });
        entity.onAddedToLevel();
        return true;
    }

    /** One game tick: time advances, entities tick, then each is filed in the section it now stands in. */
    public void tick() {
        setGameTime(getGameTime() + 1);
        for (Entity entity : entityManager.getAllEntities()) {
            if (!entity.isRemoved() && isPositionEntityTicking(entity.blockPosition())) {
                entity.tick();
            }
        }
        entityManager.tick();
    }

    /** The state in a loaded chunk; a position in an unloaded chunk is refused. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            // An unloaded chunk throws here. Minecraft instead loads or generates the chunk and
            // waits until it can answer.
            throw new IllegalStateException("Chunk not loaded at " + pos);
        }
        return chunk.getBlockState(pos);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getFullStatus().isOrAfter(FullChunkStatus.ENTITY_TICKING);
    }

    @Override
    protected Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        LevelChunk chunk = chunkSource.getChunkNow(quartX >> 2, quartZ >> 2);
        return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getBiomeSource().createUncachedResolver(chunkSource.randomState())
                .getNoiseBiome(quartX, quartY, quartZ);
    }

    /** Whether no full block and no unloaded chunk lies in the box. */
    public boolean noCollision(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                LevelChunk chunk = chunkSource.getChunkNow(x >> 4, z >> 4);
                if (chunk == null) {
                    return false;
                }
                for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Only full-block collision shapes count here. Minecraft's noCollision also
                    // tests partial shapes such as slabs, as well as the hard collision boxes of
                    // other entities.
                    if (isInWorldBounds(pos) && chunk.getBlockState(pos).isCollisionShapeFullBlock(this, pos)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The entity is ignored here. Minecraft uses it to shape block collisions and to leave the
        // entity itself out of the entity check.
        return noCollision(box);
    }

    /** Inside the border, and outside spawn protection unless the player may bypass it. */
    @Override
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return super.mayInteract(entity, pos)
                && !(entity instanceof Player player && server.isUnderSpawnProtection(this, pos, player));
    }
}
