/*
 * Maps a bounded batch of block positions to habitat metadata on the server thread, pairing each
 * position's mode from an external authority with a biome read only from chunks that are already
 * loaded. The instance must be armed by started for its own server, and stopping or stopped closes
 * it for good; before arming and after closing, every batch is held. queryBatch captures one
 * authority revision and rechecks it, together with server liveness, around each read. It keeps
 * every sampled chunk in a per-level map and revalidates that map and the registry snapshot after
 * the biome reads and again after the registry lookup. Any drift, missing chunk or runtime
 * exception yields a held Answer with no positions instead of a partial result.
 */
package com.raldelor.ecology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One-batch guarded composition of authority modes and live biomes.
 */
public final class MinecraftHabitatQuery {
    /**
     * The block is stored as an immutable copy, so a caller who later mutates a mutable BlockPos
     * cannot move a queued position.
     */
    public record Position(ResourceKey<Level> dimension, BlockPos block) {
        public Position { block = Objects.requireNonNull(block).immutable(); Objects.requireNonNull(dimension); }
    }

    /**
     * A held answer from held() carries revision -1, no positions and null metadata; samples are
     * filled only on the non-held success path of queryBatch.
     */
    public record Answer(boolean hold, long authorityRevision, List<Position> positions,
                         HabitatRegistry.Batch metadata, String reason,
                         List<HabitatRegistry.Query> samples) {
        /**
         * This five-argument form leaves samples empty.
         */
        public Answer(boolean hold, long authorityRevision, List<Position> positions,
                      HabitatRegistry.Batch metadata, String reason) {
            this(hold, authorityRevision, positions, metadata, reason, List.of());
        }

        public Answer {
            // Null samples become an empty list, while a null positions list makes List.copyOf
            // throw.
            positions = List.copyOf(positions); samples = samples == null ? List.of() : List.copyOf(samples);
        }
    }

    /** Full current authority snapshot per position; non-monotonic/unavailable revisions are authority errors. */
    public interface ModeAuthority {
        /**
         * authorityStamp requires revision to be non-negative and never below the highest value
         * seen so far.
         */
        long revision(); EcologyPolicy.Mode resolve(ServerLevel level, BlockPos position); }

    private final MinecraftServer server; private final HabitatRegistry registry;
    private final ModeAuthority authority; private final int maxPositions;
    /**
     * started and closed only ever turn true; once closed, started refuses to arm again, so an
     * instance cannot be reused across server lifetimes.
     */
    private long highestAuthorityRevision = -1; private volatile boolean started, closed;

    public MinecraftHabitatQuery(MinecraftServer server, HabitatRegistry registry, ModeAuthority authority, int maxPositions) {
        this.server = Objects.requireNonNull(server); this.registry = Objects.requireNonNull(registry);
        // A null authority is accepted here, but queryBatch then holds every batch.
        this.authority = authority; if (maxPositions < 1) throw new IllegalArgumentException("Explicit batch limit required");
        this.maxPositions = maxPositions;
    }

    /**
     * All of these must hold: armed and not closed, the caller on this server's own thread, this
     * server being the current global one, and the server still running.
     */
    private boolean usable() {
        return started && !closed && server.isSameThread() && ServerLifecycleHooks.getCurrentServer() == server
            && server.isRunning() && !server.isStopped() && !server.isShutdown();
    }

    /**
     * Events for other servers are ignored; a second start, a start after close, or a start off
     * the server thread throws.
     */
    public void started(ServerStartedEvent event) {
        if (event.getServer() != server) return;
        if (started || closed || !server.isSameThread() || ServerLifecycleHooks.getCurrentServer() != server)
            throw new IllegalStateException("Invalid habitat query lifetime start");
        started = true;
    }
    public void stopping(ServerStoppingEvent event) { if (event.getServer() == server) closed = true; }
    public void stopped(ServerStoppedEvent event) { if (event.getServer() == server) closed = true; }

    private Answer held(String reason) { return new Answer(true, -1, List.of(), null, reason); }
    /**
     * Equal revisions pass, but after seeing 5 a revision of 4 throws, and queryBatch's catch
     * turns that into a held answer.
     */
    private long authorityStamp() {
        long value = authority.revision();
        if (value < 0 || value < highestAuthorityRevision)
            throw new IllegalStateException("Authority unavailable or revision regressed");
        highestAuthorityRevision = value; return value;
    }

    /**
     * Packs chunk x into the high 32 bits and z as the unsigned low 32 bits; x=1, z=-1 gives
     * 0x1FFFFFFFF, and shifting right by 32 and casting to int recover 1 and -1.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    /**
     * The check is by object identity: each level must still be the server's level for its
     * dimension, and each retained chunk must still be the exact object loaded at its coordinates.
     */
    private boolean stillLoaded(Map<ServerLevel, Map<Long, LevelChunk>> chunks) {
        if (!usable()) return false;
        for (var levelEntry : chunks.entrySet()) {
            ServerLevel level = levelEntry.getKey();
            if (server.getLevel(level.dimension()) != level) return false;
            for (var chunkEntry : levelEntry.getValue().entrySet()) {
                int x = (int) (chunkEntry.getKey() >> 32), z = (int) (long) chunkEntry.getKey();
                if (level.getChunkSource().getChunkNow(x, z) != chunkEntry.getValue()) return false;
            }
        }
        return true;
    }

    public Answer queryBatch(List<Position> positions) {
        if (!usable() || authority == null) return held("Exact live server/thread/authority unavailable");
        // With maxPositions 8, a batch of 9 is held without reading anything.
        if (positions == null || positions.isEmpty() || positions.size() > maxPositions) return held("Position batch cardinality");
        try {
            // The copy protects against caller mutation mid-batch; a null element makes
            // List.copyOf throw, which the catch below turns into a held answer.
            List<Position> requested = List.copyOf(positions); long stamp = authorityStamp();
            List<HabitatRegistry.Query> queries = new ArrayList<>(requested.size());
            // Keyed by ServerLevel identity to match the identity comparisons in stillLoaded.
            Map<ServerLevel, Map<Long, LevelChunk>> retained = new IdentityHashMap<>();
            for (Position position : requested) {
                if (!usable() || authorityStamp() != stamp) return held("Authority/lifetime drift before read");
                ServerLevel level = server.getLevel(position.dimension());
                if (level == null || level.getServer() != server || !level.dimension().equals(position.dimension())
                    || !level.isInWorldBounds(position.block())) return held("Unloaded level or out-of-world position");
                // A 3x3 chunk square around the block's chunk; x=35 is chunk 2, giving chunks 1 to
                // 3, and >>4 floors negatives, so x=-1 is chunk -1, giving -2 to 0.
                int minX = (position.block().getX() >> 4) - 1, maxX = (position.block().getX() >> 4) + 1;
                int minZ = (position.block().getZ() >> 4) - 1, maxZ = (position.block().getZ() >> 4) + 1;
                Map<Long, LevelChunk> footprint = new HashMap<>();
                for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                    // getChunkNow does not load chunks, so all nine must already be loaded before
                    // the authority is consulted.
                    if (chunk == null) return held("Biome sampling footprint not fully loaded"); // fails before mode observation
                    footprint.put(key(x, z), chunk);
                }
                // A null or UNKNOWN mode holds the batch, as does a revision change caused by or
                // during resolve.
                EcologyPolicy.Mode mode = authority.resolve(level, position.block());
                if (mode == null || mode == EcologyPolicy.Mode.UNKNOWN || !usable() || authorityStamp() != stamp)
                    return held("Mode unresolved or authority changed");
                if (server.getLevel(position.dimension()) != level) return held("Level identity changed");
                // All reads are bounded to the pre-captured 3x3 footprint; loaded biome source is not live state.
                for (var footprintEntry : footprint.entrySet()) {
                    int x = (int) (footprintEntry.getKey() >> 32), z = (int) (long) footprintEntry.getKey();
                    // Resolving the mode may run arbitrary authority code, so every footprint
                    // chunk is confirmed to be the same object afterwards.
                    if (level.getChunkSource().getChunkNow(x, z) != footprintEntry.getValue())
                        return held("Loaded chunk identity changed");
                }
                // Quart coordinates shifted right by 2 give chunk coordinates; getBiome may sample
                // neighbouring quarts across a chunk border, which the 3x3 footprint covers, and
                // any lookup outside it throws and ends in a held answer.
                var biomeSource = level.getBiomeManager().withDifferentSource((qx, qy, qz) -> {
                    LevelChunk chunk = footprint.get(key((qx >> 2), (qz >> 2)));
                    if (chunk == null) throw new IllegalStateException("Biome lookup escaped loaded footprint");
                    return chunk.getNoiseBiome(qx, qy, qz);
                });
                // A biome holder without a key throws here and is caught as a held answer.
                ResourceKey<Biome> biome = biomeSource.getBiome(position.block()).unwrapKey()
                    .orElseThrow();
                // Chunks shared with an earlier position in the same level must be the same object
                // as when that position was sampled.
                for (var footprintEntry : footprint.entrySet()) {
                    var earlier = retained.computeIfAbsent(level, ignored -> new HashMap<>()).putIfAbsent(
                        footprintEntry.getKey(), footprintEntry.getValue());
                    if (earlier != null && earlier != footprintEntry.getValue())
                        return held("Earlier sample chunk identity changed");
                }
                // Queries keep the order of requested, so samples line up with positions in the
                // Answer.
                queries.add(new HabitatRegistry.Query(HabitatRegistry.Id.parse(
                    level.dimension().identifier().toString()),
                    HabitatRegistry.Id.parse(biome.identifier().toString()), mode));
            }
            // Rechecks every chunk retained across the whole batch, not just the last position's
            // footprint.
            if (!stillLoaded(retained) || authorityStamp() != stamp) return held("Authority/lifetime/chunk drift after biome reads");
            // The snapshot is compared by identity after mapping, and the batch's config revision
            // must equal it, so metadata cannot mix two configurations.
            HabitatRegistry.Snapshot snapshot = registry.snapshot();
            HabitatRegistry.Batch metadata = registry.queryBatch(List.copyOf(queries));
            if (!stillLoaded(retained) || authorityStamp() != stamp || registry.snapshot() != snapshot
                || metadata.configRevision() != snapshot.revision())
                return held("Authority/config/lifetime drift across mapping");
            return metadata.hold() ? new Answer(true, stamp, requested, metadata, "Habitat metadata held")
                : new Answer(false, stamp, requested, metadata, "Loaded-position metadata only; not spawn permission", queries);
        } catch (RuntimeException ignored) {
            return held("Position/mode/biome capture failed; no partial result");
        }
    }
}
