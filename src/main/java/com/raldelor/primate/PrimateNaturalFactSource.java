/*
 * Decides whether one pre-located capuchin or gorilla may be added naturally, by checking it
 * against a census baseline verified as ready. The constructor checks the baseline and the
 * candidate once. Each inspect call then confirms that the owning server is live and on its own
 * thread at the baseline tick. It also confirms that the runtime stamp and level set are
 * unchanged, that the habitat query selects exactly one budgeted rule for the species, and that a
 * fresh census capture matches the expected transition. Any failed check or runtime exception
 * yields null; a full pass yields ALLOW facts.
 */
package com.raldelor.primate;

import com.raldelor.ecology.EcologyPolicy.Mode;
import com.raldelor.ecology.EncounterBudget.Region;
import com.raldelor.ecology.HabitatRegistry.CatalogSource;
import com.raldelor.ecology.HabitatRegistry.Category;
import com.raldelor.ecology.HabitatRegistry.Id;
import com.raldelor.ecology.HabitatRegistry.Match;
import com.raldelor.ecology.HabitatRegistry.Result;
import com.raldelor.ecology.HabitatRegistry.Rule;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.HabitatRuntime.Answer;
import com.raldelor.ecology.HabitatRuntime.Stamp;
import com.raldelor.ecology.PrimateCensusSeedAdapter;
import com.raldelor.ecology.PrimateCensusSeedAdapter.Outcome;
import com.raldelor.ecology.PrimatePopulationCensus;
import com.raldelor.ecology.PrimateRegionKey;
import com.raldelor.primate.PrimateLoadedCensusCapture.Bounds;
import com.raldelor.primate.PrimateLoadedCensusCapture.Located;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Baseline, candidate and layout are fixed for the object's lifetime; lastNow is the only mutable
 * state, and it is guarded by the synchronized inspect.
 */
public final class PrimateNaturalFactSource implements ControlledPrimateNaturalAdd.FactSource {
    private final MinecraftServer owner;
    private final PrimateEngine engine;
    private final HabitatRuntime runtime;
    private final CatalogSource catalog;
    private final Outcome baseline;
    private final Located candidate;
    private final Bounds bounds;
    private final LongSupplier clock;
    /**
     * Built once in the constructor from the baseline outcome, so every later transition check
     * compares against the same capture.
     */
    private final PrimateLoadedCensusCapture.Capture baselineCapture;
    private final Id dimensionId;
    private final int regionSpanChunks;
    /**
     * Clock value of the last allowed facts; starting at -1 lets any non-negative first reading
     * pass.
     */
    private long lastNow = -1L;

    public PrimateNaturalFactSource(
            MinecraftServer server,
            PrimateEngine engine,
            HabitatRuntime runtime,
            CatalogSource catalog,
            Outcome baseline,
            Located candidate,
            Bounds bounds,
            LongSupplier clock
    ) {
        // Defaults the region span to 0 chunks.
        this(server, engine, runtime, catalog, baseline, candidate, bounds, clock, 0);
    }

    public PrimateNaturalFactSource(
            MinecraftServer server,
            PrimateEngine engine,
            HabitatRuntime runtime,
            CatalogSource catalog,
            Outcome baseline,
            Located candidate,
            Bounds bounds,
            LongSupplier clock,
            int regionSpanChunks
    ) {
        // Span must lie in 0..1024 inclusive, the same range select accepts.
        if (regionSpanChunks < 0 || regionSpanChunks > 1024) {
            throw new IllegalArgumentException("Explicit bounded spatial layout required");
        }
        owner = Objects.requireNonNull(server);
        this.engine = Objects.requireNonNull(engine);
        this.runtime = Objects.requireNonNull(runtime);
        this.catalog = Objects.requireNonNull(catalog);
        this.baseline = Objects.requireNonNull(baseline);
        this.candidate = Objects.requireNonNull(candidate);
        this.bounds = Objects.requireNonNull(bounds);
        this.clock = Objects.requireNonNull(clock);
        this.regionSpanChunks = regionSpanChunks;
        // The stamp is read by every check and the primate list is sized below, so a baseline
        // without either is rejected here.
        if (baseline.status() != PrimateCensusSeedAdapter.Status.READY
                || baseline.stamp() == null
                || baseline.primates() == null) {
            throw new IllegalArgumentException();
        }
        if (!PrimatePopulationCensus.CAPUCHIN.equals(candidate.species())
                && !PrimatePopulationCensus.GORILLA.equals(candidate.species())) {
            throw new IllegalArgumentException();
        }
        // Parsed from the dimension's textual identifier so it compares equal to the ids held in
        // baseline.dimensions().
        dimensionId = Id.parse(candidate.position().dimension().identifier().toString());
        baselineCapture = new PrimateLoadedCensusCapture.Capture(
                true,
                baseline.serverTick(),
                baseline.dimensions(),
                baseline.primates(),
                "Verified ready baseline"
        );
        // The candidate must fit the baseline before any add, and one more primate must fit the
        // bounds, counted in long to avoid overflow. For example, with bounds.primates() of 10, a
        // baseline of 10 fails because 11 > 10.
        if (!PrimatePopulationTransition.matches(
                baselineCapture,
                baselineCapture,
                candidate,
                false
        ) || (long) baseline.primates().size() + 1L > bounds.primates()
                || !baseline.dimensions().contains(dimensionId)) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public synchronized ControlledPrimateNaturalAdd.Facts inspect(
            ControlledPrimateNaturalAdd.Stage stage,
            ServerLevel loaded,
            PrimateEntity primate
    ) {
        // A null stage, an IllegalStateException from levels(), or any other RuntimeException
        // becomes null, so callers only ever see facts or null.
        try { return check(Objects.requireNonNull(stage), loaded, primate); }
        catch (RuntimeException ignored) { return null; }
    }

    private boolean live() {
        // True only for the current server instance, on its own thread, running, ready and not
        // stopped or shutting down.
        return owner == ServerLifecycleHooks.getCurrentServer()
                && owner.isSameThread()
                && owner.isRunning()
                && owner.isReady()
                && !owner.isStopped()
                && !owner.isShutdown();
    }

    /**
     * Maps each level by its parsed dimension id in sorted order. It throws if a level is null,
     * belongs to another server, is not the registered level for its dimension, would exceed
     * bounds.levels(), or repeats an id.
     */
    private Map<Id, ServerLevel> levels() {
        final var out = new TreeMap<Id, ServerLevel>();
        for (final var level : owner.getAllLevels()) {
            if (level == null || level.getServer() != owner || owner.getLevel(level.dimension()) != level
                    || out.size() >= bounds.levels() || out.putIfAbsent(
                    Id.parse(level.dimension().identifier().toString()),
                    level
            ) != null) throw new IllegalStateException();
        }
        if (out.isEmpty()) throw new IllegalStateException();
        return out;
    }

    /**
     * The live flag must equal isAddedToLevel: false before the add and true after it. The entity
     * must also match the candidate's identity, UUID, registered type, level and block, be alive,
     * and neither ride nor carry anything.
     */
    private boolean exactEntity(ServerLevel loaded, PrimateEntity primate, boolean live) {
        // Any species other than CAPUCHIN maps to the gorilla id; the comparison with
        // candidate.species() below then rejects a mismatch.
        final var speciesId = primate.species() == PrimateEngine.Species.CAPUCHIN
                ? PrimatePopulationCensus.CAPUCHIN : PrimatePopulationCensus.GORILLA;
        return loaded.getServer() == owner
                && owner.getLevel(candidate.position().dimension()) == loaded
                && candidate.identity().matches(primate)
                && (primate.species() == PrimateEngine.Species.CAPUCHIN
                ? primate.getType() == engine.capuchin.get()
                : primate.getType() == engine.gorilla.get())
                && primate.level() == loaded
                && primate.getUUID().equals(candidate.uuid())
                && speciesId.equals(candidate.species())
                && primate.isAlive()
                && !primate.isRemoved()
                && !primate.isPassenger()
                && primate.getPassengers().isEmpty()
                && primate.isAddedToLevel() == live
                && primate.blockPosition().equals(candidate.position().block());
    }

    record Selection(Rule rule, Result result, Region region) {}
    /**
     * Uses a region span of 0 chunks.
     */
    static Selection select(Answer runtimeAnswer, Stamp expected, Located located) {
        return select(runtimeAnswer, expected, located, 0);
    }
    static Selection select(
            Answer runtimeAnswer,
            Stamp expected,
            Located located,
            int spatialSpanChunks
    ) {
        // Each rejection in select returns null rather than throwing, except where a called method
        // throws.
        if (spatialSpanChunks < 0 || spatialSpanChunks > 1024) return null;
        if (expected == null || located == null || located.position() == null
                || located.species() == null) return null;
        final var dimension = Id.parse(located.position().dimension().identifier().toString());
        // Both the answer epoch and, below, the batch authority revision must equal the stamp's
        // epoch.
        if (runtimeAnswer == null || runtimeAnswer.hold()
                || runtimeAnswer.epoch() != expected.epoch()
                || runtimeAnswer.metadata() == null) return null;
        final var batch = runtimeAnswer.metadata();
        // The batch must describe exactly the one located position and carry exactly one sample.
        if (batch.hold() || batch.authorityRevision() != expected.epoch()
                || batch.metadata() == null
                || !batch.positions().equals(List.of(located.position()))
                || batch.samples() == null
                || batch.samples().size() != 1) return null;
        final var query = batch.samples().get(0);
        // The sample must lie in the candidate's dimension, with a biome and a mode other than
        // UNKNOWN.
        if (query == null || !dimension.equals(query.dimension())
                || query.biome() == null
                || query.mode() == null
                || query.mode() == Mode.UNKNOWN) return null;
        final var metadata = batch.metadata();
        // Config and catalog revisions must equal the stamp's, with exactly one result.
        if (metadata.hold() || metadata.configRevision() != expected.habitatRevision()
                || metadata.catalogRevision() != expected.catalogRevision()
                || metadata.results().size() != 1) return null;
        final var result = metadata.results().get(0);
        if (result == null || result.status() != Match.MATCH
                || result.configRevision() != metadata.configRevision()
                || result.catalogRevision() != metadata.catalogRevision()) {
            return null;
        }
        // Every rule must be in the dimension and allow the sample's mode, and any QUIET rule
        // rejects the whole result. Exactly one rule may list the species: for a capuchin, rules
        // listing capuchin and gorilla select the first, but two rules listing capuchin give null.
        Rule selectedRule = null;
        for (final var rule : result.rules()) {
            if (!dimension.equals(rule.dimension()) || !rule.modes().contains(query.mode())) return null;
            if (rule.category() == Category.QUIET) return null;
            if (!rule.entities().contains(located.species())) continue;
            if (selectedRule != null) return null;
            selectedRule = rule;
        }
        if (selectedRule == null || selectedRule.budget() == null) return null;
        final var budget = selectedRule.budget();
        // Count, weight and minGroup must be positive and maxGroup at least minGroup; a min of 2
        // with a max of 1 is rejected.
        if (budget.count() < 1
                || budget.weight() < 1
                || budget.minGroup() < 1
                || budget.maxGroup() < budget.minGroup()) return null;
        final String region;
        // The region key comes from the rule id and the block's X and Z at the given span. An
        // IllegalArgumentException here becomes null.
        try {
            region = PrimateRegionKey.forBlock(
                    selectedRule.id(),
                    located.position().block().getX(),
                    located.position().block().getZ(),
                    spatialSpanChunks
            );
        } catch (final IllegalArgumentException ignored) { return null; }
        return new Selection(
                selectedRule,
                result,
                new Region(dimension, region, query.mode())
        );
    }

    private ControlledPrimateNaturalAdd.Facts check(
            ControlledPrimateNaturalAdd.Stage stage,
            ServerLevel loaded,
            PrimateEntity primate
    ) {
        if (loaded == null || primate == null || !live()) return null;
        // AFTER_ADD expects the entity already in the level; any other stage expects it not yet
        // added.
        final var afterAdd = stage == ControlledPrimateNaturalAdd.Stage.AFTER_ADD;
        if (!exactEntity(loaded, primate, afterAdd)) return null;
        final var tick = owner.getTickCount();
        final var stamp = baseline.stamp();
        // Facts are only valid during the same server tick as the baseline.
        if (tick != baseline.serverTick() || !runtime.matches(owner, catalog)) return null;
        final var levels = levels();
        if (!levels.keySet().equals(baseline.dimensions())) return null;
        // The stamp is checked before the query and again after the clock read, so a stamp
        // published in between rejects the add.
        if (runtime.currentStamp().filter(stamp::equals).isEmpty()) return null;
        final var selection = select(
                runtime.queryBatch(List.of(candidate.position())),
                stamp,
                candidate,
                regionSpanChunks
        );
        if (selection == null) return null;
        final var now = clock.getAsLong();
        // A negative reading, or one earlier than the last allowed reading, rejects, which keeps
        // allowed timestamps non-decreasing.
        if (now < 0L || now < lastNow) return null;
        if (runtime.currentStamp().filter(stamp::equals).isEmpty()) return null;
        // A fresh loaded census must equal the baseline, adjusted for whether the candidate is
        // already added.
        final var capture = PrimateLoadedCensusCapture.capture(owner, engine, bounds);
        if (!PrimatePopulationTransition.matches(baselineCapture, capture, candidate, afterAdd)) {
            return null;
        }
        // Repeats the earlier checks after the query and capture, because liveness, tick, runtime,
        // published stamp, levels or the entity may have changed meanwhile. Calling levels() again
        // can throw, and inspect turns that into null.
        if (!live()
                || owner.getTickCount() != tick
                || !runtime.matches(owner, catalog)
                || !runtime.currentPublishedStamp(stamp)
                || !levels.equals(levels())
                || !exactEntity(loaded, primate, afterAdd)) return null;
        // Updated only once every check has passed, so rejected calls never advance the clock
        // floor.
        lastNow = now;
        return new ControlledPrimateNaturalAdd.Facts(
                PrimateEngine.GateDecision.ALLOW,
                stamp,
                selection.region(),
                selection.result(),
                selection.rule().id(),
                candidate.species(),
                dimensionId,
                now
        );
    }
}
