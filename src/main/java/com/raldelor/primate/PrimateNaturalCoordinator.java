/*
 * Admits natural primate spawns and births on the server thread only after a fresh population
 * census confirms room for them. Each `perform` or `performBirth` call takes a measured census
 * seed, checks that the world and the subject entities have not changed, and reconciles a new
 * per-dimension budget and a long-lived regional encounter budget against it. It then hands the
 * work to `ControlledPrimateNaturalAdd` or `ControlledPrimateBirth`, whose callbacks recheck
 * liveness and authority around every fact inspection. The `inFlight` and `reentered` flags, the
 * regional budget and its installed epoch are state shared by all calls. Any doubt ends in HOLD,
 * and the budgets are marked for reconciliation.
 */
package com.raldelor.primate;

import com.raldelor.ecology.DimensionPopulationBudget;
import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.MinecraftHabitatQuery;
import com.raldelor.ecology.PrimateCensusMetrics;
import com.raldelor.ecology.PrimateCensusSeedAdapter;
import com.raldelor.ecology.PrimatePopulationCensus;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PrimateNaturalCoordinator implements AutoCloseable {
    private final MinecraftServer owner;
    private final PrimateEngine engine;
    private final HabitatRuntime runtime;
    private final HabitatRegistry.CatalogSource catalog;
    private final PrimateLoadedCensusCapture.Bounds bounds;
    private final EncounterBudget.Limits limits;
    private final Map<HabitatRegistry.Id, Integer> dimensionCaps;
    private final LongSupplier clock;
    private final PrimateRightsAuthority authority;
    private final PrimateBirthRights birthRights;
    /**
     * Created lazily by the first successful `prepare` and kept after that; stays null until an
     * `EncounterBudget` binds, so `hold` does nothing before then.
     */
    private EncounterBudget regional;
    /**
     * Census epoch last committed into `regional`; it is passed back as the previous epoch on the
     * next reconciliation and changes only after a commit.
     */
    private EncounterBudget.Epoch installedEpoch;
    /**
     * The methods are `synchronized`, but Java monitors are reentrant, so a nested call on the
     * server thread from inside a callback would not block. These two flags catch that case: a
     * nested call sets `reentered`, and the outer call sees it at its next check and turns into
     * HOLD.
     */
    private boolean inFlight;
    private boolean reentered;
    private boolean closed;
    private final int regionSpanChunks;
    /**
     * Every census taken through `measuredSeed` is recorded here, whether it succeeds, holds or
     * throws.
     */
    private final PrimateCensusMetrics metrics = new PrimateCensusMetrics(128);

    public PrimateNaturalCoordinator(MinecraftServer owner, PrimateEngine engine,
            HabitatRuntime runtime, HabitatRegistry.CatalogSource catalog,
            PrimateLoadedCensusCapture.Bounds bounds, EncounterBudget.Limits limits,
            Map<HabitatRegistry.Id, Integer> dimensionCaps, LongSupplier clock) {
        // Leaves `authority` and `birthRights` null, so `perform` and `performBirth` always return
        // HOLD from an instance built this way.
        this(owner, engine, runtime, catalog, bounds, limits, dimensionCaps, clock,
                null, null);
    }

    public PrimateNaturalCoordinator(MinecraftServer owner, PrimateEngine engine,
            HabitatRuntime runtime, HabitatRegistry.CatalogSource catalog,
            PrimateLoadedCensusCapture.Bounds bounds, EncounterBudget.Limits limits,
            Map<HabitatRegistry.Id, Integer> dimensionCaps, LongSupplier clock,
            PrimateRightsAuthority authority, PrimateBirthRights birthRights) {
        // A region span of zero chunks is passed down unchanged to the census and fact sources.
        this(owner, engine, runtime, catalog, bounds, limits, dimensionCaps, clock,
                authority, birthRights, 0);
    }

    public PrimateNaturalCoordinator(MinecraftServer owner, PrimateEngine engine,
            HabitatRuntime runtime, HabitatRegistry.CatalogSource catalog,
            PrimateLoadedCensusCapture.Bounds bounds, EncounterBudget.Limits limits,
            Map<HabitatRegistry.Id, Integer> dimensionCaps, LongSupplier clock,
            PrimateRightsAuthority authority, PrimateBirthRights birthRights,
            int regionSpanChunks) {
        // Accepts 0 through 1024 inclusive and is checked before any other argument.
        if (regionSpanChunks < 0 || regionSpanChunks > 1024)
            throw new IllegalArgumentException("Explicit bounded spatial layout required");
        this.regionSpanChunks = regionSpanChunks;
        this.owner = Objects.requireNonNull(owner);
        this.engine = Objects.requireNonNull(engine);
        this.runtime = Objects.requireNonNull(runtime);
        this.catalog = Objects.requireNonNull(catalog);
        this.bounds = Objects.requireNonNull(bounds);
        this.limits = Objects.requireNonNull(limits);
        // `Map.copyOf` rejects null keys and values and freezes the caps, so later changes to the
        // caller's map have no effect; the checks below run on the copy.
        this.dimensionCaps = Map.copyOf(dimensionCaps);
        this.clock = Objects.requireNonNull(clock);
        this.authority = authority;
        this.birthRights = birthRights;
        // The constructor must run on the owner's thread, and every dimension cap must be at least
        // 1. For example, a map holding a cap of 0 is rejected.
        if (!owner.isSameThread() || this.dimensionCaps.isEmpty() ||
                this.dimensionCaps.values().stream().anyMatch(cap -> cap < 1))
            throw new IllegalArgumentException("Exact server-thread owner and explicit dimension caps required");
    }

    /**
     * Every condition must hold: the coordinator is open, the owner is the current server, running
     * and ready on its own thread, and the level is that server's registered level for its
     * dimension. It is called again after each step that can run outside code.
     */
    private boolean live(ServerLevel level) {
        return !closed && owner == ServerLifecycleHooks.getCurrentServer() &&
                owner.isSameThread() && owner.isRunning() && owner.isReady() &&
                !owner.isStopped() && !owner.isShutdown() && level != null &&
                level.getServer() == owner && owner.getLevel(level.dimension()) == level &&
                runtime.matches(owner, catalog);
    }

    /**
     * Any species other than CAPUCHIN is compared against the gorilla type, so a non-capuchin
     * entity passes only if its type is the gorilla type.
     */
    private boolean canonical(PrimateEntity primate) {
        if (primate.species() == PrimateEngine.Species.CAPUCHIN) {
            return primate.getType() == engine.capuchin.get();
        }
        return primate.getType() == engine.gorilla.get();
    }

    private void hold() {
        if (regional != null) regional.requirePopulationReconciliation();
    }

    /**
     * Requires two distinct parents, by reference and by UUID, of the same species and type, both
     * canonical, in this level, alive, added, not removed, neither riding nor carrying passengers.
     * It is used as the admission check and again as the completion proof after the census.
     */
    private boolean parents(ServerLevel level, PrimateEntity subject, PrimateEntity peer) {
        return subject != null && peer != null && subject != peer &&
                !subject.getUUID().equals(peer.getUUID()) &&
                subject.species() == peer.species() && subject.getType() == peer.getType() &&
                canonical(subject) && canonical(peer) &&
                subject.level() == level && peer.level() == level &&
                subject.isAlive() && peer.isAlive() &&
                !subject.isRemoved() && !peer.isRemoved() &&
                subject.isAddedToLevel() && peer.isAddedToLevel() &&
                !subject.isPassenger() && !peer.isPassenger() &&
                subject.getPassengers().isEmpty() && peer.getPassengers().isEmpty();
    }

    /**
     * The `finally` block records the timing even when `seed` throws. In that case `outcome` is
     * still null, so the failure is logged as HOLD with zero counts while the exception still
     * propagates.
     */
    private PrimateCensusSeedAdapter.Outcome measuredSeed() {
        long started = System.nanoTime();
        PrimateCensusSeedAdapter.Outcome outcome = null;
        try {
            outcome = PrimateCensusSeedAdapter.seed(owner, engine, runtime, catalog,
                    bounds, limits, regionSpanChunks);
            return outcome;
        } finally {
            long elapsed = System.nanoTime() - started;
            if (outcome != null && outcome.status() == PrimateCensusSeedAdapter.Status.READY) {
                metrics.observe(elapsed, outcome.primates().size(),
                        outcome.seeds().size(), PrimateCensusMetrics.Outcome.READY);
            } else {
                metrics.observe(elapsed, 0, 0, PrimateCensusMetrics.Outcome.HOLD);
            }
        }
    }

    private record Prepared(PrimateCensusSeedAdapter.Outcome seed, DimensionPopulationBudget dimension) {}

    /**
     * Order matters here: the census is taken first, then liveness, the published stamp and the
     * caller's completion proof are checked, so the proof confirms the subject did not change
     * while the census ran. A dimension budget then reconciles, and finally the regional budget
     * binds or reconciles.
     */
    private Prepared prepare(ServerLevel level, long now,
            Predicate<PrimateCensusSeedAdapter.Outcome> completionProof) {
        PrimateCensusSeedAdapter.Outcome seed = measuredSeed();
        // The `+ 1L` reserves a slot for the entity being added, computed in long. For example,
        // with `bounds.primates()` at 10 and 10 primates counted, 11 > 10 gives HOLD.
        if (reentered || !live(level) ||
                seed.status() != PrimateCensusSeedAdapter.Status.READY ||
                !runtime.currentPublishedStamp(seed.stamp()) ||
                !completionProof.test(seed) ||
                seed.primates().size() + 1L > bounds.primates()) {
            hold();
            return null;
        }
        PrimatePopulationCensus.Result result = new PrimatePopulationCensus.Result(
                PrimatePopulationCensus.Status.READY, seed.epoch(), seed.dimensions(),
                seed.seeds(), seed.reason(), seed.unassigned(), seed.dimensionTotals());
        // Each call builds a fresh dimension budget from the caps; only the regional budget
        // persists between calls.
        DimensionPopulationBudget dimension = new DimensionPopulationBudget(
                dimensionCaps, limits.pending());
        // A failed dimension reconcile returns null without marking the regional budget, unlike
        // the other failure paths.
        if (dimension.reconcile(seed.stamp(), result) != DimensionPopulationBudget.Status.READY) {
            return null;
        }
        if (regional == null) {
            EncounterBudget budget = new EncounterBudget(limits, seed.seeds());
            // If binding fails, `regional` stays null and the next call tries to bind again.
            if (!budget.bind(seed.epoch(), now)) return null;
            regional = budget;
        } else if (regional.reconcilePopulation(installedEpoch, seed.epoch(), seed.seeds(), now).status()
                != EncounterBudget.Status.COMMITTED) {
            hold();
            return null;
        }
        installedEpoch = seed.epoch();
        return new Prepared(seed, dimension);
    }

    public synchronized ControlledPrimateNaturalAdd.Outcome perform(
            ServerLevel authorizedLevel, PrimateEntity primate) {
        // Nested call: the outer operation is flagged and this call touches no budget.
        if (inFlight) {
            reentered = true;
            return ControlledPrimateNaturalAdd.Outcome.HOLD;
        }
        // HOLD covers coordinator or server conditions, while DENIED below covers facts about the
        // entity itself.
        if (authority == null || !live(authorizedLevel) || primate == null ||
                !canonical(primate)) {
            return ControlledPrimateNaturalAdd.Outcome.HOLD;
        }
        // The primate must be a fresh entity in this level that has not yet been added.
        if (primate.level() != authorizedLevel || !primate.isAlive() ||
                primate.isAddedToLevel() || primate.isRemoved() ||
                primate.isPassenger() || !primate.getPassengers().isEmpty()) {
            return ControlledPrimateNaturalAdd.Outcome.DENIED;
        }
        // `inFlight` is set only after the cheap checks, so those early returns never need to
        // clear it.
        inFlight = true;
        reentered = false;
        DimensionPopulationBudget dimension = null;
        try {
            // Identity, type and exact position are captured here so the completion proof can
            // detect any change during the census.
            UUID uuid = primate.getUUID();
            EntityType<?> type = primate.getType();
            double x = primate.getX();
            double y = primate.getY();
            double z = primate.getZ();
            // NaN or infinite coordinates are refused outright.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                return ControlledPrimateNaturalAdd.Outcome.DENIED;
            }
            long now = clock.getAsLong();
            // A negative clock reading holds and marks the regional budget.
            if (now < 0L) {
                hold();
                return ControlledPrimateNaturalAdd.Outcome.HOLD;
            }
            // Beyond checking that the entity is unchanged, using exact double comparison, the
            // proof fails if the census already lists this UUID, any entry matching the entity, or
            // any entry with a null identity.
            Prepared prepared = prepare(authorizedLevel, now, seed -> primate.level() == authorizedLevel &&
                    primate.getType() == type && primate.getUUID().equals(uuid) &&
                    primate.isAlive() && !primate.isAddedToLevel() &&
                    !primate.isRemoved() && !primate.isPassenger() &&
                    primate.getPassengers().isEmpty() &&
                    Double.compare(primate.getX(), x) == 0 &&
                    Double.compare(primate.getY(), y) == 0 &&
                    Double.compare(primate.getZ(), z) == 0 &&
                    seed.primates().stream().noneMatch(p -> p.uuid().equals(uuid) ||
                            p.identity() == null || p.identity().matches(primate)));
            if (prepared == null) return ControlledPrimateNaturalAdd.Outcome.HOLD;
            PrimateCensusSeedAdapter.Outcome seed = prepared.seed();
            dimension = prepared.dimension();
            PrimateLoadedCensusCapture.Located subject = new PrimateLoadedCensusCapture.Located(
                    primate.getUUID(), primate.species() == PrimateEngine.Species.CAPUCHIN
                    ? PrimatePopulationCensus.CAPUCHIN : PrimatePopulationCensus.GORILLA,
                    new MinecraftHabitatQuery.Position(authorizedLevel.dimension(), primate.blockPosition()),
                    new PrimateLoadedCensusCapture.Identity(primate));
            PrimateNaturalFactSource facts = new PrimateNaturalFactSource(
                    owner, engine, runtime, catalog, seed, subject, bounds, clock,
                    regionSpanChunks);
            ControlledPrimateNaturalAdd.Outcome outcome =
                    new ControlledPrimateNaturalAdd(engine, (stage, level, candidate) -> {
                        // The callback returns null on any doubt. It rechecks reentry and
                        // liveness, then requires a vanilla-only, no-claims authority snapshot for
                        // this owner.
                        if (reentered || !live(level)) return null;
                        PrimateRightsAuthority.Snapshot currentAuthority = authority.snapshot();
                        if (currentAuthority == null || currentAuthority.owner() != owner ||
                                currentAuthority.scope() !=
                                PrimateRightsAuthority.Scope.VANILLA_ONLY_NO_CLAIMS) {
                            return null;
                        }
                        ControlledPrimateNaturalAdd.Facts created = facts.inspect(stage, level, candidate);
                        // `authority.current` confirms the snapshot taken before inspection is
                        // still in force after it.
                        return !reentered && live(level) && authority.current(currentAuthority)
                                ? created : null;
                    }, regional, dimension, owner, ServerLifecycleHooks::getCurrentServer, regionSpanChunks)
                            .perform(authorizedLevel, primate);
            // An outcome produced while reentry happened or the server stopped being live is
            // discarded, and both budgets are marked.
            if (reentered || !live(authorizedLevel)) {
                hold();
                dimension.requireReconciliation();
                return ControlledPrimateNaturalAdd.Outcome.HOLD;
            }
            return outcome;
        } catch (RuntimeException | Error failure) {
            hold();
            if (dimension != null) dimension.requireReconciliation();
            throw failure;
        } finally {
            inFlight = false;
        }
    }

    /**
     * Works like `perform` for two parents. It also needs `birthRights`, and unlike `perform` it
     * treats a HOLD from the birth itself as requiring reconciliation.
     */
    public synchronized ControlledPrimateBirth.Outcome performBirth(
            ServerLevel authorizedLevel, PrimateEntity subject, PrimateEntity peer) {
        if (inFlight) {
            reentered = true;
            return ControlledPrimateBirth.Outcome.HOLD;
        }
        if (authority == null || birthRights == null || !live(authorizedLevel) ||
                subject == null || peer == null) return ControlledPrimateBirth.Outcome.HOLD;
        if (!parents(authorizedLevel, subject, peer)) return ControlledPrimateBirth.Outcome.DENIED;
        inFlight = true;
        reentered = false;
        DimensionPopulationBudget dimension = null;
        try {
            // `canMate` runs after `inFlight` is set, so any reentry it triggers is caught by the
            // `reentered` check in the same condition.
            if (!subject.canMate(peer) || reentered || !live(authorizedLevel)) {
                hold();
                return ControlledPrimateBirth.Outcome.HOLD;
            }
            long now = clock.getAsLong();
            if (now < 0L || reentered || !live(authorizedLevel)) {
                hold();
                return ControlledPrimateBirth.Outcome.HOLD;
            }
            Prepared prepared = prepare(authorizedLevel, now,
                    completed -> parents(authorizedLevel, subject, peer));
            if (prepared == null) return ControlledPrimateBirth.Outcome.HOLD;
            PrimateCensusSeedAdapter.Outcome seed = prepared.seed();
            dimension = prepared.dimension();
            PrimateBirthFactSource facts;
            // A fact source that rejects its arguments becomes HOLD with both budgets marked,
            // instead of a thrown exception.
            try {
                facts = new PrimateBirthFactSource(owner, engine, runtime, catalog,
                        seed, bounds, clock, subject, peer, birthRights, regionSpanChunks);
            } catch (IllegalArgumentException failure) {
                hold();
                dimension.requireReconciliation();
                return ControlledPrimateBirth.Outcome.HOLD;
            }
            ControlledPrimateBirth.Outcome outcome = new ControlledPrimateBirth(
                    engine, regional, dimension, seed.stamp(),
                    (stage, level, actor, partner, infant) -> {
                        if (reentered || !live(level)) return null;
                        ControlledPrimateBirth.Facts created = facts.inspect(
                                stage, level, actor, partner, infant);
                        // Accepted facts must come from the same census epoch, and that census
                        // stamp must still be the published one.
                        return created != null && !reentered && live(level) &&
                                runtime.currentPublishedStamp(seed.stamp()) &&
                                created.epoch().equals(seed.epoch()) ? created : null;
                    }, owner, ServerLifecycleHooks::getCurrentServer).perform(
                    authorizedLevel, subject, peer);
            if (reentered || !live(authorizedLevel) || outcome == ControlledPrimateBirth.Outcome.HOLD) {
                hold();
                dimension.requireReconciliation();
                return ControlledPrimateBirth.Outcome.HOLD;
            }
            return outcome;
        } catch (RuntimeException | Error failure) {
            hold();
            if (dimension != null) dimension.requireReconciliation();
            throw failure;
        } finally {
            inFlight = false;
        }
    }

    /**
     * Unlike `sampleCensus`, this method throws rather than returning a placeholder when called
     * off-thread or after close.
     */
    public synchronized PrimateCensusMetrics.Snapshot censusMetrics() {
        if (closed || owner != ServerLifecycleHooks.getCurrentServer() || !owner.isSameThread()) {
            throw new IllegalStateException("Exact current server-thread owner and open coordinator required");
        }
        return metrics.snapshot();
    }

    /**
     * The entity and seed counts are zero whenever `coherent` is false.
     */
    public record CensusSample(PrimateCensusSeedAdapter.Status rawStatus,
                               boolean coherent, int rawEntities, int rawSeeds,
                               PrimateCensusMetrics.Snapshot metrics) {}

    /** Observation only: leaves the encounter and dimension budgets untouched. */
    public synchronized CensusSample sampleCensus(ServerLevel level) {
        // During another operation, this returns a HOLD sample without setting `reentered`, so an
        // observation never aborts the outer call.
        if (closed || inFlight || !live(level)) {
            return new CensusSample(PrimateCensusSeedAdapter.Status.HOLD, false, 0, 0,
                    metrics.snapshot());
        }
        inFlight = true;
        reentered = false;
        try {
            PrimateCensusSeedAdapter.Outcome seed = measuredSeed();
            // Coherent only if no reentry happened during the census, the server is still live and
            // the seed is READY with the currently published stamp.
            boolean coherent = !reentered && live(level) && seed != null &&
                    seed.status() == PrimateCensusSeedAdapter.Status.READY &&
                    runtime.currentPublishedStamp(seed.stamp());
            if (!coherent) {
                return new CensusSample(seed != null ? seed.status() : PrimateCensusSeedAdapter.Status.HOLD,
                        false, 0, 0, metrics.snapshot());
            }
            return new CensusSample(seed.status(), true, seed.primates().size(),
                    seed.seeds().size(), metrics.snapshot());
        } finally {
            inFlight = false;
        }
    }

    @Override
    public synchronized void close() {
        // Close must run on the server thread. Setting `closed` makes every later `live` check
        // fail, and `hold` marks the regional budget; calling it again repeats both steps
        // harmlessly.
        if (!owner.isSameThread()) throw new IllegalStateException("Wrong coordinator close thread");
        closed = true;
        hold();
    }
}
