/*
 * Checks, on the server thread of one exact empty world, that the habitat runtime resolves four
 * fixed overworld positions to the expected rainforest rule. The constructor validates the server
 * and world, then builds a StagingResidencyLease whose port installs and removes a chunk ticket
 * and calls sampleHabitat. Each tick() drives the lease. Sampling captures twelve loaded chunks
 * once, queries the runtime in one batch, and stores a ProbeSummary when every answer matches.
 * Most steps recheck fence, and a reentrant tick taints the probe so ready() stays false;
 * summary() works only once the lease is READY with no cleanup owed.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Staging-only lifecycle probe for the seed-004 rainforest habitats. */
public final class RainforestHabitatStagingProbe implements AutoCloseable {
    /**
     * Picks which of the two rule shapes in matchesRule every sampled position must resolve to.
     */
    public enum Expectation { QUIET, FRIENDLY }

    /**
     * Result of one successful sample; the compact constructor stores unmodifiable copies, so
     * later edits to the caller's lists do not reach the summary.
     */
    public record ProbeSummary(HabitatRuntime.Stamp stamp, int positionsCount,
                               int capturedChunksCount, int matchCount, String ruleId,
                               List<MinecraftHabitatQuery.Position> positions,
                               List<HabitatRegistry.Query> samples) {
        public ProbeSummary {
            positions = List.copyOf(positions);
            samples = List.copyOf(samples);
        }
    }

    /**
     * By floor division by 16 these fall in chunks (281,321) and (282,321), inside the
     * twelve-chunk grid that sampleHabitat captures.
     */
    private static final List<BlockPos> ANCHORS = List.of(
            new BlockPos(4508, 66, 5140),
            new BlockPos(4516, 65, 5140),
            new BlockPos(4504, 68, 5140),
            new BlockPos(4508, 66, 5144));

    private final MinecraftServer owner;
    private final ServerLevel level;
    private final Path rootPath;
    /**
     * Thread that built the probe; tick, close and fence all require the caller to be this same
     * thread.
     */
    private final Thread thread;
    private final HabitatRuntime runtime;
    private final HabitatRegistry.CatalogSource catalog;
    private final Expectation expectation;
    private final List<MinecraftHabitatQuery.Position> positions;
    private final StagingResidencyLease lease;
    private final ChunkPos centerChunk;
    private final TicketType ticketType;
    /**
     * Stays empty until a sample finds all twelve chunks loaded; after that it is fixed and
     * sameChunks compares against it.
     */
    private List<LevelChunk> captured = List.of();
    /**
     * Written only by a sample that returns READY.
     */
    private ProbeSummary summary;
    /**
     * True while lease.tick runs, so reentry from tick or close can be detected.
     */
    private boolean ticking;
    /**
     * Never cleared; once set, fence always fails and ready() is false.
     */
    private boolean tainted;

    public RainforestHabitatStagingProbe(MinecraftServer server, HabitatRuntime runtime,
                                         HabitatRegistry.CatalogSource source) throws IOException {
        // Defaults to the QUIET expectation.
        this(server, runtime, source, Expectation.QUIET);
    }

    public RainforestHabitatStagingProbe(MinecraftServer owner, HabitatRuntime runtime,
                                         HabitatRegistry.CatalogSource source,
                                         Expectation expectation) throws IOException {
        this.owner = Objects.requireNonNull(owner);
        this.runtime = Objects.requireNonNull(runtime);
        this.catalog = Objects.requireNonNull(source);
        this.expectation = Objects.requireNonNull(expectation);
        // Recorded before the thread check, so a probe built off the server thread throws and is
        // never usable.
        this.thread = Thread.currentThread();
        if (!owner.isSameThread()) throw new IllegalStateException("Owner physical thread required");
        level = owner.overworld();
        // Resolved once here; toRealPath throws IOException if the world directory does not exist.
        rootPath = owner.getWorldPath(LevelResource.ROOT).toRealPath().toAbsolutePath().normalize();
        // Accepts only this exact port, world directory name and seed, with no players online and
        // the server ready.
        if (owner.getPort() != 25566 || !"v101-biomes004-jungle-seed"
                .equals(rootPath.getFileName().toString()) ||
                level.getSeed() != 3480036149116470230L ||
                owner.getPlayerCount() != 0 || !owner.isReady()) {
            throw new IllegalStateException("Exact empty staging world 004 required");
        }
        // The full fence must already pass at construction.
        if (!fence()) throw new IllegalStateException("Exact live level owner required");
        positions = ANCHORS.stream()
                .map(pos -> new MinecraftHabitatQuery.Position(level.dimension(), pos))
                .toList();
        // Worked: floorDiv(4512,16) = 282 and floorDiv(5136,16) = 321, so the ticket centre is
        // chunk (282,321).
        centerChunk = new ChunkPos(Math.floorDiv(4512, 16), Math.floorDiv(5136, 16));
        ticketType = new TicketType(240L, 14, false);
        // The port is the lease's only access to the server: thread and liveness checks, the tick
        // counter, ticket install and removal, and sampling.
        lease = new StagingResidencyLease(new StagingResidencyLease.Port() {
            @Override public boolean ownerThread() { return Thread.currentThread() == thread && owner.isSameThread(); }
            @Override public boolean liveOwner() { return fence(); }
            @Override public boolean hasPlayers() { return owner.getPlayerCount() != 0; }
            @Override public int tick() { return owner.getTickCount(); }
            @Override public void install() {
                level.getChunkSource().addTicketWithRadius(ticketType, centerChunk, 2);
            }
            @Override public void remove() {
                // Uses the same type, centre and radius as install so it targets the same ticket.
                level.getChunkSource().removeTicketWithRadius(ticketType, centerChunk, 2);
            }
            @Override public StagingResidencyLease.Sample sample() { return sampleHabitat(); }
        }, 200);
    }

    /** A quiet expectation matches exactly the quiet rainforest rule; a friendly one exactly the friendly rule. */
    static boolean matchesRule(Expectation expectation, HabitatRegistry.Rule rule) {
        // Null input, a dimension other than the overworld, modes other than exactly PVE, or
        // selectors other than exactly the rainforest biome all return false before the
        // expectation is consulted.
        if (expectation == null || rule == null ||
                !"minecraft:overworld".equals(rule.dimension().value()) ||
                !rule.modes().equals(Set.of(EcologyPolicy.Mode.PVE)) ||
                !rule.selectors().equals(Set.of(new HabitatRegistry.Selector(
                        HabitatRegistry.SelectorKind.BIOME,
                        HabitatRegistry.Id.parse("biomesoplenty:rainforest"))))) return false;
        return switch (expectation) {
            // QUIET requires the quiet rule id, no entities and no budget.
            case QUIET -> "primalrealms:overworld_rainforest_quiet".equals(rule.id().value()) &&
                    rule.category() == HabitatRegistry.Category.QUIET &&
                    rule.entities().isEmpty() && rule.budget() == null;
            // FRIENDLY requires exactly the two primate entities and a budget of count 12, weight
            // 10 and group size 1 to 4.
            case FRIENDLY -> "primalrealms:overworld_rainforest_friendly".equals(rule.id().value()) &&
                    rule.category() == HabitatRegistry.Category.FRIENDLY &&
                    rule.entities().equals(Set.of(
                            HabitatRegistry.Id.parse("primalrealms:capuchin_monkey"),
                            HabitatRegistry.Id.parse("primalrealms:gorilla"))) &&
                    rule.budget() != null && rule.budget().count() == 12 &&
                    rule.budget().weight() == 10 && rule.budget().minGroup() == 1 &&
                    rule.budget().maxGroup() == 4;
        };
    }

    /**
     * Returns HOLD when any check fails, EMPTY when chunks or a runtime stamp are not there yet,
     * and READY only after storing a summary.
     */
    private StagingResidencyLease.Sample sampleHabitat() {
        if (!fence()) return StagingResidencyLease.Sample.HOLD;
        // Capture is all or nothing; a missing chunk returns EMPTY without keeping a partial list.
        if (captured.isEmpty()) {
            ArrayList<LevelChunk> chunks = new ArrayList<>(12);
            // x 280..283 and z 320..322 give 4 × 3 = 12 chunks, matching the initial capacity and
            // the size sameChunks requires.
            for (int x = 280; x <= 283; x++) for (int z = 320; z <= 322; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (!fence()) return StagingResidencyLease.Sample.HOLD;
                if (chunk == null) return StagingResidencyLease.Sample.EMPTY;
                // A chunk from another level or at an unexpected position holds rather than being
                // captured.
                if (chunk.getLevel() != level || chunk.getPos().x() != x ||
                        chunk.getPos().z() != z) return StagingResidencyLease.Sample.HOLD;
                chunks.add(chunk);
            }
            captured = List.copyOf(chunks);
        }
        if (!sameChunks()) return StagingResidencyLease.Sample.HOLD;
        // The runtime must still be bound to this server and catalog.
        if (!runtime.matches(owner, catalog)) return StagingResidencyLease.Sample.HOLD;
        Optional<HabitatRuntime.Stamp> started = runtime.currentStamp();
        if (started.isEmpty()) return StagingResidencyLease.Sample.EMPTY;
        HabitatRuntime.Stamp stamp = started.get();
        // The stamp must still be the published one, and its capacity must fit all four positions
        // in one batch.
        if (!runtime.currentPublishedStamp(stamp) ||
                runtime.queryCapacity(stamp) < positions.size()) {
            return StagingResidencyLease.Sample.HOLD;
        }
        HabitatRuntime.Answer answer = runtime.queryBatch(positions);
        // Rechecked after the query so the answer is used only if the server and captured chunks
        // are unchanged.
        if (!fence() || !sameChunks()) return StagingResidencyLease.Sample.HOLD;
        if (!PrimateLoadedHabitatProbe.aligned(stamp, positions, answer)) return StagingResidencyLease.Sample.HOLD;
        MinecraftHabitatQuery.Answer minecraft = answer.metadata();
        HabitatRegistry.Batch registry = minecraft.metadata();
        // Each index must give an overworld rainforest PVE sample whose result has exactly one
        // rule of the expected shape; a single failure holds the whole sample.
        for (int index = 0; index < positions.size(); index++) {
            HabitatRegistry.Query sample = minecraft.samples().get(index);
            HabitatRegistry.Result result = registry.results().get(index);
            if (!"minecraft:overworld".equals(sample.dimension().value()) ||
                    !"biomesoplenty:rainforest".equals(sample.biome().value()) ||
                    sample.mode() != EcologyPolicy.Mode.PVE ||
                    result.status() != HabitatRegistry.Match.MATCH ||
                    result.rules().size() != 1) return StagingResidencyLease.Sample.HOLD;
            HabitatRegistry.Rule rule = result.rules().get(0);
            if (!matchesRule(expectation, rule)) return StagingResidencyLease.Sample.HOLD;
        }
        // Final recheck, so summary is written only if everything still holds after the loop.
        if (!fence() || !sameChunks() || !runtime.matches(owner, catalog) ||
                !runtime.currentPublishedStamp(stamp)) return StagingResidencyLease.Sample.HOLD;
        // matchCount equals positions.size() because reaching this line means every position
        // matched.
        summary = new ProbeSummary(stamp, positions.size(), captured.size(),
                positions.size(),
                expectation == Expectation.QUIET
                        ? "primalrealms:overworld_rainforest_quiet"
                        : "primalrealms:overworld_rainforest_friendly",
                positions, minecraft.samples());
        return StagingResidencyLease.Sample.READY;
    }

    /**
     * Passes only on the owning thread, untainted, with this server current, ready and running, no
     * players, the same overworld, and the same world root.
     */
    private boolean fence() {
        return Thread.currentThread() == thread && !tainted && owner.isSameThread() &&
                ServerLifecycleHooks.getCurrentServer() == owner && owner.isReady() &&
                owner.isRunning() && !owner.isStopped() && !owner.isShutdown() &&
                owner.getPlayerCount() == 0 && owner.overworld() == level &&
                owner.getLevel(level.dimension()) == level &&
                level.getServer() == owner &&
                owner.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                        .equals(rootPath);
    }

    private boolean sameChunks() {
        // Fails before the first capture because captured is then empty.
        if (!fence() || captured.size() != 12) return false;
        for (LevelChunk chunk : captured) {
            // Compared by identity, so a chunk unloaded and reloaded as a new object fails even at
            // the same position.
            if (chunk.getLevel() != level || level.getChunkSource().getChunkNow(
                    chunk.getPos().x(), chunk.getPos().z()) != chunk) return false;
        }
        return fence();
    }

    public void tick() {
        if (Thread.currentThread() != thread || !owner.isSameThread())
            throw new IllegalStateException("Owner physical thread required");
        // Reentry taints the probe for good before throwing, so it can no longer report ready.
        if (ticking) { tainted = true; throw new IllegalStateException("Reentrant probe tick"); }
        if (finished()) return;
        ticking = true;
        try {
            // The finally block resets ticking even if the lease throws.
            lease.tick();
        } finally {
            ticking = false;
        }
    }

    /**
     * True once the lease leaves NEW and WAITING, whatever phase it reaches.
     */
    public boolean finished() {
        return lease.phase() != StagingResidencyLease.Phase.NEW &&
                lease.phase() != StagingResidencyLease.Phase.WAITING;
    }

    /**
     * READY alone is not enough; the lease must also owe no ticket cleanup.
     */
    public boolean ready() {
        return !tainted && lease.phase() == StagingResidencyLease.Phase.READY &&
                !lease.cleanupRequired();
    }

    public ProbeSummary summary() {
        if (!ready() || summary == null) {
            throw new IllegalStateException("Summary unavailable until lease READY and released");
        }
        return summary;
    }

    @Override public void close() {
        if (Thread.currentThread() != thread || !owner.isSameThread())
            throw new IllegalStateException("Owner physical thread required");
        // Closing from inside a tick taints the probe but still closes the lease.
        if (ticking) tainted = true;
        lease.close();
        // Throws after close when the lease still reports cleanup owed, so the caller learns the
        // ticket may remain.
        if (lease.cleanupRequired()) throw new IllegalStateException("Owned habitat ticket cleanup uncertain");
    }
}
