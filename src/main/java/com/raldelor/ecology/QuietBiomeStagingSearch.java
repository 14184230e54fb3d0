/*
 * Binds a QuietBiomeNoiseSearch to the running server's overworld and resolves biomes through the
 * biome source's uncached resolver. The constructor requires fence() to hold and the spawn to lie
 * in the overworld. It then captures the generator, the random state and a resolver built from
 * them, and starts the search at the spawn's x and z. The port re-checks fence() and checks that
 * the level still uses the same generator and random-state objects. Each tick() re-checks the
 * fence and a 1,200-tick window from construction, then runs one maximally budgeted search step.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class QuietBiomeStagingSearch {
    private final MinecraftServer owner;
    private final ServerLevel level;
    private final Path root;
    private final Thread thread = Thread.currentThread();
    private final ChunkGenerator generator;
    private final RandomState random;
    private final BiomeResolver resolver;
    private final QuietBiomeNoiseSearch search;
    private final int initialTick;

    public QuietBiomeStagingSearch(MinecraftServer server) throws IOException {
        owner = Objects.requireNonNull(server);
        level = server.overworld();
        // toRealPath resolves symbolic links and throws IOException if the world directory does
        // not exist.
        root = server.getWorldPath(LevelResource.ROOT).toRealPath().toAbsolutePath().normalize();
        // level and root are assigned first because fence() reads both.
        if (!fence()) {
            throw new IllegalStateException("Exact empty staging004 required");
        }
        ServerChunkCache cache = level.getChunkSource();
        generator = cache.getGenerator();
        random = cache.randomState();
        // The resolver depends on the captured random state, which is why valid() compares it by
        // identity on every query.
        resolver = generator.getBiomeSource().createUncachedResolver(random);
        GlobalPos spawn = level.getRespawnData().globalPos();
        if (!spawn.dimension().equals(level.dimension())) {
            throw new IllegalStateException("Overworld spawn required");
        }
        // Start of the 1,200-tick window checked in tick().
        initialTick = server.getTickCount();
        search = new QuietBiomeNoiseSearch(new QuietBiomeNoiseSearch.Port() {
            @Override
            public boolean valid() {
                return fence() && level.getChunkSource().getGenerator() == generator &&
                        level.getChunkSource().randomState() == random;
            }

            @Override
            public String biome(QuietNoiseSearchCursor.Point point) {
                // Out-of-bounds points throw here, and the search turns the exception into HOLD.
                if (!valid() || !level.isInWorldBounds(new BlockPos(point.x(), point.y(), point.z()))) {
                    throw new IllegalStateException("Invalid search context");
                }
                // getNoiseBiome takes quarter-resolution coordinates, which the point supplies
                // directly.
                Holder<Biome> value = resolver.getNoiseBiome(point.quartX(), point.quartY(),
                        point.quartZ());
                // An unregistered biome with no key makes orElseThrow fail, which also ends in
                // HOLD; otherwise this yields a "namespace:path" string for the id pattern check.
                return value.unwrapKey().orElseThrow().identifier().toString();
            }
        }, spawn.pos().getX(), spawn.pos().getZ());
    }

    // Holds only on the owning server thread of the expected, empty staging world.
    private boolean fence() {
        // valid() calls this before, inside and after each lookup, so a change of thread, server
        // state, player count, port, level, seed or world path during a tick ends the search in
        // HOLD.
        return Thread.currentThread() == thread && owner.isSameThread() &&
                ServerLifecycleHooks.getCurrentServer() == owner && owner.isRunning() &&
                owner.isReady() && !owner.isStopped() && !owner.isShutdown() &&
                owner.getPlayerCount() == 0 && owner.getPort() == 25566 &&
                level != null && level.getServer() == owner && owner.overworld() == level &&
                owner.getLevel(level.dimension()) == level && level.getSeed() == 3480036149116470230L &&
                root.getFileName().toString().equals("v101-biomes004-jungle-seed") &&
                owner.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(root);
    }

    public void tick() {
        // A negative difference also fails, so a tick counter lower than at construction is
        // rejected as well as one past 1,200 ticks.
        if (!fence() || owner.getTickCount() - initialTick < 0 ||
                owner.getTickCount() - initialTick > 1_200) {
            throw new IllegalStateException("Search context or timeout");
        }
        // These are the largest values QuietBiomeNoiseSearch.tick accepts.
        search.tick(32, 5_000_000L);
    }

    public QuietBiomeNoiseSearch.State state() {
        return search.state();
    }

    public QuietNoiseSearchCursor.Point candidate() {
        return search.candidate();
    }

    public int queries() {
        return search.queries();
    }
}
