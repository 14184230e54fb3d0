/*
 * Samples the terrain surface around one fixed rainforest candidate in a fixed empty staging world
 * and builds a SurfaceSummary of floor heights, floor blocks, headroom, water, canopy and biomes.
 * The constructor checks thread, candidate and world, then gives a StagingResidencyLease a Port
 * whose install and remove add and drop a radius-2 chunk ticket at the candidate's chunk and whose
 * sample calls sampleColumns. Callers drive it through tick on the server thread. Sampling
 * progress is kept in fields across calls, so the 7x7 grid is read a few columns at a time.
 * summary is readable only once the lease reports READY with no cleanup left, and close releases
 * the lease.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class JungleSurfaceStagingProbe implements AutoCloseable {
    /**
     * Totals for the 49 sampled columns. minFloorY and maxFloorY are -1 when no column found a
     * floor, and both maps are unmodifiable copies keyed by registry id.
     */
    public record SurfaceSummary(int candidateX, int candidateY, int candidateZ, String expectedBiome,
            int totalColumns, int resolvedFloors, int unresolvedFloors, int minFloorY, int maxFloorY,
            int dryTwoHeadroomColumns, int waterTopColumns, int canopyTagColumns,
            Map<String, Integer> floorBlockCounts, Map<String, Integer> headBiomeCounts) {
    }

    /**
     * Block offsets from the candidate on each axis. colIndex / 7 picks the X offset and colIndex
     * % 7 the Z offset, giving a 7x7 grid spanning 24 blocks each way.
     */
    private static final int[] OFFSETS = { -12, -8, -4, 0, 4, 8, 12 };
    private final MinecraftServer owner;
    private final ServerLevel level;
    private final Path rootPath;
    private final Thread thread;
    private final StagingResidencyLease lease;
    private final ChunkPos centerChunk;
    private final TicketType ticketType;
    private final Map<String, Integer> floorBlocks = new HashMap<>();
    private final Map<String, Integer> headBiomes = new HashMap<>();
    /**
     * Next grid column to sample, from 0 to 49. It advances only after a column's checks pass, so
     * a HOLD returns to the same column on a later call.
     */
    private int colIndex;
    private int resolved;
    private int unresolved;
    private int dryHeadroom;
    private int waterTop;
    private int canopyTop;
    /**
     * These start at the extremes so that the first resolved floor sets both. If they are never
     * changed, the summary reports -1.
     */
    private int minY = Integer.MAX_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private SurfaceSummary summary;
    private boolean ticking;
    /**
     * Set by a reentrant tick. Once it is set, fence fails from then on, so every later sample is
     * HOLD and ready stays false.
     */
    private boolean tainted;
    /**
     * The nine chunks around centerChunk. They are captured once all nine are loaded with primed
     * heightmaps, and each call checks that they are still the live instances.
     */
    private List<LevelChunk> captured = List.of();

    public JungleSurfaceStagingProbe(MinecraftServer server, StageBiomeSearchCursor.Candidate candidate)
            throws IOException {
        this.owner = Objects.requireNonNull(server);
        Objects.requireNonNull(candidate);
        thread = Thread.currentThread();
        if (!server.isSameThread()) {
            throw new IllegalStateException("Owner physical thread required");
        }
        // Only this exact candidate is accepted, because the sampling grid and summary below
        // repeat its coordinates as literals.
        if (candidate.x() != 4512 || candidate.y() != 64 || candidate.z() != 5136
                || !"biomesoplenty:rainforest".equals(candidate.biome())) {
            throw new IllegalArgumentException("Exact candidate 4512/64/5136/rainforest required");
        }
        level = server.overworld();
        rootPath = server.getWorldPath(LevelResource.ROOT).toRealPath();
        // Requires the fixed port, world folder name and seed, no players, and a ready server.
        if (server.getPort() != 25566
                || !"v101-biomes004-jungle-seed".equals(rootPath.getFileName().toString())
                || level.getSeed() != 3480036149116470230L || server.getPlayerCount() != 0
                || !server.isReady()) {
            throw new IllegalStateException("Exact empty staging world 004 required");
        }
        if (!fence()) {
            throw new IllegalStateException("Exact live level owner required");
        }
        // floorDiv maps the candidate to chunk 282, 321 (4512 / 16 and 5136 / 16).
        centerChunk = new ChunkPos(Math.floorDiv(candidate.x(), 16), Math.floorDiv(candidate.z(), 16));
        ticketType = new TicketType(240L, 14, false);
        lease = new StagingResidencyLease(new StagingResidencyLease.Port() {
            @Override
            public boolean ownerThread() {
                // The lease's owner check needs both the constructing thread and the server
                // thread.
                return Thread.currentThread() == thread && server.isSameThread();
            }

            @Override
            public boolean liveOwner() {
                return fence();
            }

            @Override
            public boolean hasPlayers() {
                return server.getPlayerCount() != 0;
            }

            @Override
            public int tick() {
                return server.getTickCount();
            }

            @Override
            public void install() {
                level.getChunkSource().addTicketWithRadius(ticketType, centerChunk, 2);
            }

            @Override
            public void remove() {
                level.getChunkSource().removeTicketWithRadius(ticketType, centerChunk, 2);
            }

            @Override
            public StagingResidencyLease.Sample sample() {
                return sampleColumns();
            }
        }, 200);
    }

    private StagingResidencyLease.Sample sampleColumns() {
        if (!fence()) {
            return StagingResidencyLease.Sample.HOLD;
        }
        // If any chunk is missing or its heightmaps are not primed, the method returns before
        // captured is assigned, so the whole 3x3 capture is tried again on the next call.
        if (captured.isEmpty()) {
            ArrayList<LevelChunk> chunks = new ArrayList<>(9);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = Math.addExact(centerChunk.x(), dx);
                    int z = Math.addExact(centerChunk.z(), dz);
                    LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                    if (!fence()) {
                        return StagingResidencyLease.Sample.HOLD;
                    }
                    if (chunk == null) {
                        return StagingResidencyLease.Sample.EMPTY;
                    }
                    // Rejects a chunk that belongs to another level or reports a position other
                    // than the one requested.
                    if (chunk.getLevel() != level || chunk.getPos().x() != x || chunk.getPos().z() != z) {
                        return StagingResidencyLease.Sample.HOLD;
                    }
                    if (!chunk.hasPrimedHeightmap(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES)
                            || !chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) {
                        return StagingResidencyLease.Sample.EMPTY;
                    }
                    chunks.add(chunk);
                }
            }
            captured = List.copyOf(chunks);
        }
        if (!sameChunks()) {
            return StagingResidencyLease.Sample.HOLD;
        }
        // Samples at most seven columns of the 7x7 grid per call, within a 5 ms budget after the first.
        long started = System.nanoTime();
        for (int units = 0; colIndex < 49 && units < 7 && (units <= 0 || System.nanoTime() - started
                < 5000000L); units++) {
            if (!fence() || !sameChunks()) {
                return StagingResidencyLease.Sample.HOLD;
            }
            // Example: colIndex 10 gives OFFSETS[1] = -8 and OFFSETS[3] = 0. That is column 4504,
            // 5136, in chunk 281, 321 at local x 8, z 0.
            int worldX = 4512 + OFFSETS[colIndex / 7];
            int worldZ = 5136 + OFFSETS[colIndex % 7];
            LevelChunk chunk = level.getChunkSource().getChunkNow(Math.floorDiv(worldX, 16), Math.floorDiv(worldZ, 16));
            // Every grid column lies in chunks 281 to 282 by 320 to 321, inside the captured 3x3,
            // so any other chunk here means the loaded chunk was replaced.
            if (chunk == null || !captured.contains(chunk)) {
                return StagingResidencyLease.Sample.HOLD;
            }
            int lx = worldX & 15;
            int lz = worldZ & 15;
            // motion skips leaves and is where the floor search starts. top includes leaves and
            // feeds the canopy and water counts.
            int motion = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
            int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
            BlockPos topPos = new BlockPos(worldX, top, worldZ);
            if (!level.isInWorldBounds(topPos) || !level.isInWorldBounds(new BlockPos(worldX, motion, worldZ))) {
                return StagingResidencyLease.Sample.HOLD;
            }
            if (level.isInWorldBounds(topPos)) {
                BlockState topBlock = chunk.getBlockState(topPos);
                if (topBlock.typeHolder().is(BlockTags.LEAVES) || topBlock.typeHolder().is(BlockTags.LOGS)) {
                    canopyTop++;
                }
            }
            // A column counts once toward waterTop if fluid is found at either height.
            if (!chunk.getFluidState(new BlockPos(worldX, top, worldZ)).isEmpty()
                    || !chunk.getFluidState(new BlockPos(worldX, motion, worldZ)).isEmpty()) {
                waterTop++;
            }
            int floor = Integer.MIN_VALUE;
            BlockState floorState = null;
            // Scans at most 80 blocks down from motion for the first block that is not air, fluid,
            // leaves or logs and has a full collision shape. Leaving world bounds ends the scan
            // with no floor.
            for (int delta = 0; delta < 80; delta++) {
                int y = Math.subtractExact(motion, delta);
                BlockPos pos = new BlockPos(worldX, y, worldZ);
                if (!level.isInWorldBounds(pos)) {
                    break;
                }
                BlockState state = chunk.getBlockState(pos);
                if (!state.isAir() && state.getFluidState().isEmpty()
                        && !state.typeHolder().is(BlockTags.LEAVES) && !state.typeHolder().is(BlockTags.LOGS)
                        && state.isCollisionShapeFullBlock(level, pos)) {
                    floor = y;
                    floorState = state;
                    break;
                }
            }
            if (floorState != null) {
                resolved++;
                minY = Math.min(minY, floor);
                maxY = Math.max(maxY, floor);
                floorBlocks.merge(BuiltInRegistries.BLOCK.getKey(floorState.getBlock()).toString(), 1, Integer::sum);
                BlockPos head = new BlockPos(worldX, floor + 1, worldZ);
                BlockPos headTwo = new BlockPos(worldX, floor + 2, worldZ);
                // Dry headroom needs both blocks above the floor to be in bounds, air and free of
                // fluid.
                if (level.isInWorldBounds(head) && level.isInWorldBounds(headTwo)
                        && chunk.getBlockState(head).isAir() && chunk.getBlockState(head).getFluidState().isEmpty()
                        && chunk.getBlockState(headTwo).isAir()
                        && chunk.getBlockState(headTwo).getFluidState().isEmpty()) {
                    dryHeadroom++;
                }
                // Noise biomes are stored per 4-block cell, so coordinates are divided by 4. For
                // example, a floor at y 70 reads the cell for y 71, which is quart 17. orElseThrow
                // throws if the biome holder has no registry key.
                String biome = chunk.getNoiseBiome(Math.floorDiv(worldX, 4), Math.floorDiv(floor + 1, 4),
                        Math.floorDiv(worldZ, 4)).unwrapKey().orElseThrow().identifier().toString();
                headBiomes.merge(biome, 1, Integer::sum);
            } else {
                unresolved++;
            }
            // Rechecks ownership and chunk identity after the reads, before moving on to the next
            // column.
            if (!fence() || !sameChunks()) {
                return StagingResidencyLease.Sample.HOLD;
            }
            colIndex++;
        }
        // Partial progress returns EMPTY, and the next call resumes at colIndex.
        if (colIndex < 49) {
            return StagingResidencyLease.Sample.EMPTY;
        }
        if (!fence() || !sameChunks()) {
            return StagingResidencyLease.Sample.HOLD;
        }
        // Copies the working maps so that nothing written to them later can reach the stored
        // summary.
        summary = new SurfaceSummary(4512, 64, 5136, "biomesoplenty:rainforest", 49,
                resolved, unresolved, minY == Integer.MAX_VALUE ? -1 : minY,
                maxY == Integer.MIN_VALUE ? -1 : maxY, dryHeadroom, waterTop, canopyTop,
                Collections.unmodifiableMap(new HashMap<>(floorBlocks)),
                Collections.unmodifiableMap(new HashMap<>(headBiomes)));
        return StagingResidencyLease.Sample.READY;
    }

    /**
     * Ownership guard used before and after most reads. It requires the constructing thread, no
     * taint, this server still current, ready and running with no players, the overworld still
     * this level, and the world root still equal to rootPath. Any failure makes sampling return
     * HOLD.
     */
    private boolean fence() {
        return Thread.currentThread() == thread && !tainted && owner.isSameThread()
                && ServerLifecycleHooks.getCurrentServer() == owner && owner.isReady() && owner.isRunning()
                && !owner.isStopped() && !owner.isShutdown() && owner.getPlayerCount() == 0
                && owner.overworld() == level && owner.getLevel(level.dimension()) == level
                && level.getServer() == owner
                && owner.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(rootPath);
    }

    /**
     * True only when exactly nine chunks were captured and each one is still the chunk loaded at
     * its own position in this level. fence is checked on both sides of the loop.
     */
    private boolean sameChunks() {
        if (!fence() || captured.size() != 9) {
            return false;
        }
        for (LevelChunk chunk : captured) {
            if (chunk.getLevel() != level
                    || level.getChunkSource().getChunkNow(chunk.getPos().x(), chunk.getPos().z()) != chunk) {
                return false;
            }
        }
        return fence();
    }

    /**
     * Runs one lease step on the owner thread. The ticking flag catches a nested call, which
     * taints the probe for good instead of nesting.
     */
    public void tick() {
        if (Thread.currentThread() != thread || !owner.isSameThread()) {
            throw new IllegalStateException("Owner physical thread required");
        }
        if (ticking) {
            tainted = true;
            throw new IllegalStateException("Reentrant probe tick");
        }
        ticking = true;
        try {
            lease.tick();
        } finally {
            ticking = false;
        }
    }

    /**
     * Finished means the lease has left NEW and WAITING, whether it ended in READY or in another
     * phase.
     */
    public boolean finished() {
        return lease.phase() != StagingResidencyLease.Phase.NEW
                && lease.phase() != StagingResidencyLease.Phase.WAITING;
    }

    public boolean ready() {
        return !tainted && lease.phase() == StagingResidencyLease.Phase.READY && !lease.cleanupRequired();
    }

    /**
     * Available only when the lease is READY with no cleanup pending and sampling has stored a
     * summary.
     */
    public SurfaceSummary summary() {
        if (!ready() || summary == null) {
            throw new IllegalStateException("Summary unavailable until lease READY and released");
        }
        return summary;
    }

    /**
     * Closes the lease on the owner thread. It throws if the lease still reports cleanup of the
     * chunk ticket as required afterwards.
     */
    @Override
    public void close() {
        if (Thread.currentThread() != thread || !owner.isSameThread()) {
            throw new IllegalStateException("Owner physical thread required");
        }
        lease.close();
        if (lease.cleanupRequired()) {
            throw new IllegalStateException("Owned surface ticket cleanup uncertain");
        }
    }
}
