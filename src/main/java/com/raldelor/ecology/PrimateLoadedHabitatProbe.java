/*
 * Samples standing positions from the level's block-ticking chunks on the server thread, queries
 * them in batches through a habitat runtime, and reports READY, EMPTY or HOLD. probe checks the
 * owner server, thread, level binding, limits and published stamp, then walks each block-ticking
 * chunk through a VisitBudget. It keeps only chunks whose 3x3 neighbourhood is loaded and whose
 * heightmap is primed, adding up to four positions per chunk. Each batch answer must pass aligned,
 * and verifyFence then confirms that stamp, footprint chunks, tick and lifecycle are unchanged, so
 * any drift during the probe yields HOLD.
 */
package com.raldelor.ecology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Bounded owner-thread scan of coherent loaded entity-ticking habitat footprints. */
public final class PrimateLoadedHabitatProbe {
    /**
     * READY carries positions and answers, EMPTY passed the fence with nothing to sample, HOLD
     * carries only a reason and a null stamp.
     */
    public enum Status {
        READY,
        EMPTY,
        HOLD
    }

    /**
     * Upper bounds for the caller's limits; probe returns HOLD for limits outside 1 to the
     * ceiling.
     */
    public static final int MAX_CHUNKS_CEILING = 256;
    public static final int MAX_POSITIONS_CEILING = 1024;
    /**
     * Local block coordinates at the centre of each 16x16 quadrant, so a chunk yields at most four
     * positions.
     */
    private static final int[][] INTERIOR_OFFSETS = {
            {4, 4}, {4, 12}, {12, 4}, {12, 12}
    };

    public record Result(Status status, HabitatRuntime.Stamp stamp,
            List<MinecraftHabitatQuery.Position> positions, List<MinecraftHabitatQuery.Answer> answers,
            String reason) {
        /**
         * List.copyOf makes both lists immutable and rejects null lists or null elements, which is
         * why hold passes List.of().
         */
        public Result {
            positions = List.copyOf(positions);
            answers = List.copyOf(answers);
        }
    }

    /**
     * Thrown inside the chunk lambda to abort iteration when a ceiling is hit; probe catches it
     * before the generic RuntimeException handler so it gets its own reason.
     */
    private static final class CapOverflowSentinel extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    static final class VisitBudget {
        private final int maximum;
        private final Set<ChunkPos> keys = new HashSet<>();
        /**
         * Identity set compares chunks with ==, catching the same object reported under a
         * different key.
         */
        private final Set<Object> identities = Collections.newSetFromMap(new IdentityHashMap<>());

        VisitBudget(int maximum) {
            if (maximum < 1 || maximum > MAX_CHUNKS_CEILING) {
                throw new IllegalArgumentException("Explicit bounded visit ceiling required");
            }
            this.maximum = maximum;
        }

        void visit(ChunkPos key, Object identity) {
            Objects.requireNonNull(key);
            Objects.requireNonNull(identity);
            // Duplicates are checked before the cap, so a repeated chunk is reported as corruption
            // rather than overflow.
            if (keys.contains(key) || identities.contains(identity)) {
                throw new IllegalStateException("Duplicate ticking chunk key or identity");
            }
            // Size is checked before adding, so with maximum 3 the fourth distinct chunk throws
            // and at most maximum chunks are recorded.
            if (keys.size() >= maximum) {
                throw new CapOverflowSentinel();
            }
            keys.add(key);
            identities.add(identity);
        }
    }

    /** Checks that a runtime answer matches the stamp and the queried positions, in order. */
    static boolean aligned(HabitatRuntime.Stamp stamp, List<MinecraftHabitatQuery.Position> positions,
            HabitatRuntime.Answer answer) {
        // Any null input, empty position list, hold flag or epoch mismatch fails before the
        // payload is read.
        if (stamp == null || positions == null || positions.isEmpty() || answer == null || answer.hold()
                || answer.epoch() != stamp.epoch()) {
            return false;
        }
        MinecraftHabitatQuery.Answer payload = answer.metadata();
        // positions.equals is order-sensitive, so answers must list the same positions in the same
        // order as the query.
        if (payload == null || payload.hold() || payload.authorityRevision() != stamp.epoch()
                || !positions.equals(payload.positions()) || payload.metadata() == null
                || payload.samples().size() != positions.size()) {
            return false;
        }
        HabitatRegistry.Batch batch = payload.metadata();
        // Batch-level revisions must match the stamp captured at probe start, and there must be
        // one result per position.
        if (batch.hold() || batch.configRevision() != stamp.habitatRevision()
                || batch.catalogRevision() != stamp.catalogRevision()
                || batch.results().size() != positions.size()) {
            return false;
        }
        for (int index = 0; index < positions.size(); index++) {
            HabitatRegistry.Query query = payload.samples().get(index);
            HabitatRegistry.Result result = batch.results().get(index);
            // Each sample's dimension string must equal the matching position's dimension
            // identifier text, and each result must carry the stamp's revisions.
            if (query == null || query.dimension() == null || query.biome() == null
                    || query.mode() == null
                    || !query.dimension().value().equals(positions.get(index).dimension().identifier().toString())
                    || result == null || result.status() == null
                    || result.configRevision() != stamp.habitatRevision()
                    || result.catalogRevision() != stamp.catalogRevision()) {
                return false;
            }
        }
        return true;
    }

    private PrimateLoadedHabitatProbe() {
    }

    private static Result hold(String reason) {
        return new Result(Status.HOLD, null, List.of(), List.of(), reason);
    }

    /**
     * Runs entirely on the server thread; every early failure returns HOLD rather than throwing.
     */
    public static Result probe(MinecraftServer server, ServerLevel level, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource source, int maxTickingChunks, int maxPositions) {
        if (server == null || level == null || runtime == null || source == null) {
            return hold("Required probe dependencies absent");
        }
        // Requires the current server, its own thread and a running, non-stopping lifecycle.
        if (ServerLifecycleHooks.getCurrentServer() != server || !server.isSameThread()
                || !server.isReady() || !server.isRunning() || server.isStopped() || server.isShutdown()) {
            return hold("Owner server not ready or foreign thread");
        }
        if (level.getServer() != server || server.getLevel(level.dimension()) != level) {
            return hold("Level not bound to owner");
        }
        if (maxTickingChunks < 1 || maxTickingChunks > MAX_CHUNKS_CEILING
                || maxPositions < 1 || maxPositions > MAX_POSITIONS_CEILING) {
            return hold("Invalid chunk or position limits (ceilings: "
                    + MAX_CHUNKS_CEILING + " chunks, " + MAX_POSITIONS_CEILING + " positions)");
        }
        // Stamp is captured once here and compared against every answer and again in verifyFence.
        if (!runtime.matches(server, source)) {
            return hold("Runtime owner/catalog mismatch");
        }
        HabitatRuntime.Stamp stamp = runtime.currentStamp().orElse(null);
        if (stamp == null) {
            return hold("Published habitat stamp unavailable");
        }
        // Starting tick is kept so verifyFence can detect that a server tick ran during the probe.
        int tick = server.getTickCount();
        int queryCapacity = runtime.queryCapacity(stamp);
        if (queryCapacity < 1) {
            return hold("Published query capacity must be positive, got: " + queryCapacity);
        }

        ServerChunkCache chunks = level.getChunkSource();
        VisitBudget visits = new VisitBudget(maxTickingChunks);
        // Insertion-ordered map of every chunk that fed an accepted position; neighbouring
        // footprints overlap and share entries.
        LinkedHashMap<ChunkPos, LevelChunk> footprint = new LinkedHashMap<>();
        ArrayList<MinecraftHabitatQuery.Position> positions = new ArrayList<>();
        try {
            chunks.chunkMap.forEachBlockTickingChunk(chunk -> {
                if (chunk == null || chunk.getLevel() != level) {
                    throw new IllegalStateException("Corrupt or foreign chunk in block-ticking map");
                }
                ChunkPos key = chunk.getPos();
                // Visited before the footprint test, so chunks later skipped still count against
                // the chunk budget.
                visits.visit(key, chunk);
                int cx = key.x();
                int cz = key.z();
                ArrayList<LevelChunk> local = new ArrayList<>(9);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // addExact throws ArithmeticException on overflow, which lands in the
                        // RuntimeException handler as HOLD.
                        int nx = Math.addExact(cx, dx);
                        int nz = Math.addExact(cz, dz);
                        // getChunkNow returns only chunks already loaded; a missing neighbour
                        // returns from the lambda, skipping this chunk and moving to the next.
                        LevelChunk neighbour = chunks.getChunkNow(nx, nz);
                        if (neighbour == null) {
                            return;
                        }
                        // Neighbours must belong to this level at the requested coordinates, and
                        // the centre lookup must return the very chunk being visited.
                        if (neighbour.getLevel() != level || neighbour.getPos().x() != nx
                                || neighbour.getPos().z() != nz
                                || (dx == 0 && dz == 0 && neighbour != chunk)) {
                            throw new IllegalStateException("Incoherent loaded footprint identity");
                        }
                        local.add(neighbour);
                    }
                }
                // Without a primed heightmap the surface height is not reliable, so the chunk is
                // skipped.
                if (!chunk.hasPrimedHeightmap(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES)) {
                    return;
                }
                int accepted = 0;
                for (int[] offset : INTERIOR_OFFSETS) {
                    int localX = offset[0];
                    int localZ = offset[1];
                    // World coordinates: chunk (-2, 3) with offset {4, 12} gives x = -32 + 4 = -28
                    // and z = 48 + 12 = 60.
                    int x = Math.addExact(Math.multiplyExact(key.x(), 16), localX);
                    int z = Math.addExact(Math.multiplyExact(key.z(), 16), localZ);
                    int surface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            localX, localZ);
                    // The block above the surface is where a mob would stand.
                    int standingY = Math.addExact(surface, 1);
                    BlockPos standing = new BlockPos(x, standingY, z);
                    // Skips positions that fall outside the level's bounds while still sampling
                    // the other offsets.
                    if (!level.isInWorldBounds(standing)) {
                        continue;
                    }
                    // Checked before adding: with maxPositions 5 and two full chunks, the sixth
                    // position throws.
                    if (positions.size() >= maxPositions) {
                        throw new CapOverflowSentinel();
                    }
                    positions.add(new MinecraftHabitatQuery.Position(level.dimension(), standing));
                    accepted++;
                }
                // Footprint chunks are recorded only when the chunk contributed a position, so the
                // fence checks only chunks that were actually used.
                if (accepted > 0) {
                    for (LevelChunk neighbour : local) {
                        // putIfAbsent keeps the first instance; a different object under the same
                        // key means the cache changed mid-scan.
                        LevelChunk previous = footprint.putIfAbsent(neighbour.getPos(), neighbour);
                        if (previous != null && previous != neighbour) {
                            throw new IllegalStateException("Footprint key replaced during sampling");
                        }
                    }
                }
            });
        } catch (CapOverflowSentinel bounded) {
            // Either ceiling being hit discards all partial work instead of returning a truncated
            // sample.
            return hold("Sampling ceiling exceeded (maxChunks=" + maxTickingChunks
                    + ", maxPositions=" + maxPositions + ")");
        } catch (RuntimeException failure) {
            return hold("Chunk scan error: " + failure.getMessage());
        }

        // An empty result is still fenced, so EMPTY is only reported for a stable state.
        if (positions.isEmpty()) {
            String reason = verifyFence(server, level, runtime, source, stamp, tick, footprint);
            if (reason != null) {
                return hold(reason);
            }
            return new Result(Status.EMPTY, stamp, List.of(), List.of(),
                    "No eligible entity-ticking positions found with primed heightmaps and complete footprints");
        }

        ArrayList<MinecraftHabitatQuery.Answer> answers = new ArrayList<>();
        // Slices by runtime capacity: 10 positions with capacity 4 are queried as 4, 4 and 2.
        for (int index = 0; index < positions.size();) {
            int count = Math.min(queryCapacity, positions.size() - index);
            // subList is a view of positions, which is not modified while the batches run.
            List<MinecraftHabitatQuery.Position> batch = positions.subList(index, index + count);
            HabitatRuntime.Answer answer = runtime.queryBatch(batch);
            if (!aligned(stamp, batch, answer)) {
                return hold("Runtime query envelope or payload misaligned");
            }
            // Only the aligned payload is kept; the envelope was needed only for the checks.
            answers.add(answer.metadata());
            index += count;
        }
        // Fence runs after all queries so any change caused by or during querying rejects the
        // whole result.
        String reason = verifyFence(server, level, runtime, source, stamp, tick, footprint);
        if (reason != null) {
            return hold(reason);
        }
        return new Result(Status.READY, stamp, List.copyOf(positions), List.copyOf(answers),
                "Coherent bounded loaded habitat probe successful");
    }

    /**
     * Returns null when nothing observed at probe start has changed, otherwise the first reason
     * found.
     */
    private static String verifyFence(MinecraftServer server, ServerLevel level, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource source, HabitatRuntime.Stamp stamp, int startingTick,
            Map<ChunkPos, LevelChunk> footprint) {
        // Current stamp must still equal the captured one.
        if (!runtime.currentStamp().filter(stamp::equals).isPresent()) {
            return "Habitat stamp changed during probe";
        }
        ServerChunkCache chunks = level.getChunkSource();
        for (Map.Entry<ChunkPos, LevelChunk> entry : footprint.entrySet()) {
            LevelChunk chunk = entry.getValue();
            ChunkPos key = entry.getKey();
            // Each recorded chunk must still be the same loaded instance at the same key in this
            // level.
            if (chunks.getChunkNow(key.x(), key.z()) != chunk || chunk.getLevel() != level
                    || !key.equals(chunk.getPos())) {
                return "Footprint chunk instance changed or unloaded during probe: " + key;
            }
        }
        // An unchanged tick count means no server tick ran while sampling and querying.
        if (server.getTickCount() != startingTick) {
            return "Server tick advanced during probe (" + startingTick + " -> " + server.getTickCount() + ")";
        }
        if (ServerLifecycleHooks.getCurrentServer() != server || !server.isSameThread()
                || !server.isRunning() || !server.isReady() || server.isStopped() || server.isShutdown()) {
            return "Owner server lifecycle state invalidated after probe";
        }
        if (level.getServer() != server || server.getLevel(level.dimension()) != level) {
            return "Level attachment changed during probe";
        }
        if (!runtime.matches(server, source)) {
            return "Runtime catalog matching invalidated after probe";
        }
        // Second stamp check through the runtime's own published-stamp test for the captured
        // stamp.
        if (!runtime.currentPublishedStamp(stamp)) {
            return "Published habitat stamp changed after probe";
        }
        return null;
    }
}
