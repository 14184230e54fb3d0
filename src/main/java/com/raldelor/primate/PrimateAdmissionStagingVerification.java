/*
 * Runs a staging-only drill that puts two freshly created capuchin entities, which are never added
 * to the world, through a controlled natural-add path in four rejecting scenarios and checks that
 * neither is admitted. verify first checks the server and world, requires a vanilla-only rights
 * snapshot, and then either reconciles receipts left by earlier runs or writes a pending ownership
 * receipt before any budget is touched. Each scenario builds its own dimension budget and regional
 * encounter budget from a census seed that must equal the original baseline, then checks the
 * outcome, the stage counts and the reservations. absent and detached run again around each step,
 * so any loading of the fixture IDs stops the drill with an exception rather than a cleanup.
 */
package com.raldelor.primate;

import com.raldelor.ecology.DimensionPopulationBudget;
import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.MinecraftHabitatQuery;
import com.raldelor.ecology.PrimateCensusSeedAdapter;
import com.raldelor.ecology.PrimatePopulationCensus;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;
import com.raldelor.npc.storage.NpcFileStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Staging-only negative drill; it rejects by world fence and never unloads rejected fixture IDs. */
public final class PrimateAdmissionStagingVerification {
    /**
     * execution is "FRESH" or "PRIOR_RECONCILED"; a fresh run reports 4 cases, and if it completes
     * it has 3 holds and 1 denial; priorRuns is the number of reconciled owned pairs; active is
     * the anchor dimension's census total, or 0 when the anchor has no entry.
     */
    public record Report(String execution, int cases, int holds, int denied, int priorRuns, long active) {}

    private PrimateAdmissionStagingVerification() {}

    /**
     * Throws unless the caller is on this server's own thread and the server is the current
     * lifecycle server, running and ready but not stopped or shut down, on port 25566 with no
     * players online, and matched by the runtime for this catalog source.
     */
    private static void fence(MinecraftServer server, HabitatRuntime runtime, HabitatRegistry.CatalogSource source) {
        if (server == null || ServerLifecycleHooks.getCurrentServer() != server || !server.isSameThread()
                || !server.isRunning() || !server.isReady() || server.isStopped() || server.isShutdown()
                || server.getPort() != 25566 || server.getPlayerCount() != 0 || !runtime.matches(server, source)) {
            throw new IllegalStateException("Exact empty staging owner/thread required");
        }
        try {
            // The normalized absolute world root must already equal its real path, so no symbolic
            // link may sit in it, and its folder name must match exactly; an IOException from
            // toRealPath becomes an IllegalStateException.
            Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            if (!world.equals(world.toRealPath())
                    || !world.getFileName().toString().equals("v101-biomes004-jungle-seed")) {
                throw new IllegalStateException("Exact plain staging world required");
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Staging world unavailable", exception);
        }
    }

    /**
     * For each loaded level, first confirms it still belongs to this server and is the level
     * registered for its dimension. Each ID is then looked up both through getEntity and through
     * the persistent section manager reached via the mixin accessor. Any hit throws and leaves the
     * receipt in place; an empty set checks only level identity.
     */
    private static void absent(MinecraftServer server, Set<UUID> ids) {
        for (ServerLevel live : server.getAllLevels()) {
            if (live.getServer() != server || server.getLevel(live.dimension()) != live) {
                throw new IllegalStateException("Live level identity changed");
            }
            PersistentEntitySectionManager<net.minecraft.world.entity.Entity> accessor =
                    ((ServerLevelEntityManagerAccess) live).primalrealms$entityManager();
            for (UUID id : ids) {
                if (live.getEntity(id) != null || accessor.isLoaded(id)) {
                    throw new IllegalStateException(
                            "Owned rejecting fixture UUID loaded; retain receipt, no deletion");
                }
            }
        }
    }

    /**
     * A fixture counts as detached only if it has the expected UUID, is bound to this level, is
     * alive, was neither removed nor added to the level, and has no vehicle or passengers; this
     * holds before and after every scenario.
     */
    private static void detached(PrimateEntity entity, UUID expectedId, ServerLevel level) {
        if (entity == null || !entity.getUUID().equals(expectedId) || entity.level() != level
                || !entity.isAlive() || entity.isRemoved()
                || entity.isAddedToLevel()
                || entity.isPassenger() || !entity.getPassengers().isEmpty()) {
            throw new IllegalStateException("Exact fresh detached fixture identity required");
        }
    }

    public static Report verify(
            MinecraftServer server, PrimateEngine engine, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource source, PrimatePopulationPolicy policy,
            PrimateRightsAuthority authority, List<MinecraftHabitatQuery.Position> positions) {
        // server is not checked here because fence rejects null, and positions is checked after
        // the rights snapshot.
        Objects.requireNonNull(engine);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(source);
        Objects.requireNonNull(policy);
        Objects.requireNonNull(authority);
        fence(server, runtime, source);
        // Later authority.current(original) calls compare against this snapshot, so any change to
        // rights during the drill aborts the run.
        PrimateRightsAuthority.Snapshot original = authority.snapshot();
        if (original == null || original.owner() != server) {
            throw new IllegalStateException("Original explicit rights snapshot required");
        }
        if (original.scope() != PrimateRightsAuthority.Scope.VANILLA_ONLY_NO_CLAIMS) {
            throw new IllegalStateException("Original explicit rights snapshot required");
        }
        if (positions == null || positions.isEmpty()) {
            throw new IllegalStateException("Measured friendly anchor required");
        }
        // Only the first position is used: it picks the anchor dimension and the spot where both
        // fixtures are placed.
        MinecraftHabitatQuery.Position first = positions.get(0);
        ServerLevel level = server.getLevel(first.dimension());
        if (level == null || level.getServer() != server) {
            throw new IllegalStateException("Anchor dimension unavailable");
        }
        // This habitat ID is the key into census totals and policy caps for the anchor dimension.
        HabitatRegistry.Id anchor =
                HabitatRegistry.Id.parse(level.dimension().identifier().toString());
        // The later checks that the tick still equals the census tick require that the whole drill
        // finishes within the server tick in which the census was taken.
        LongSupplier tick = () -> server.getTickCount();
        try {
            // If receipts from earlier runs reconcile to owned pairs, no new fixtures are made;
            // the run only proves those UUIDs are not loaded and returns. An IOException here
            // means the receipts must be reconciled by hand.
            List<PrimateAdmissionOwnershipReceipt.Owned> prior = PrimateAdmissionOwnershipReceipt.reconciledOwned(server.getWorldPath(LevelResource.ROOT));
            if (!prior.isEmpty()) {
                Set<UUID> priorIds = new HashSet<>();
                for (PrimateAdmissionOwnershipReceipt.Owned owned : prior) {
                    priorIds.add(owned.first());
                    priorIds.add(owned.second());
                }
                // The prior-run census must be READY with a stamp; after the absence and fence
                // checks, the rights, the published stamp and the tick must all be unchanged since
                // that census.
                PrimateCensusSeedAdapter.Outcome priorOutcome = PrimateCensusSeedAdapter.seed(server, engine, runtime, source,
                        policy.bounds(), policy.limits());
                if (priorOutcome.status() != PrimateCensusSeedAdapter.Status.READY || priorOutcome.stamp() == null) {
                    throw new IllegalStateException("Prior negative fixture census unavailable");
                }
                absent(server, priorIds);
                fence(server, runtime, source);
                if (!authority.current(original) || !runtime.currentPublishedStamp(priorOutcome.stamp())
                        || tick.getAsLong() != priorOutcome.serverTick()) {
                    throw new IllegalStateException("Prior negative fixture authority/tick changed");
                }
                return new Report("PRIOR_RECONCILED", 0, 0, 0, prior.size(), priorOutcome.dimensionTotals().getOrDefault(anchor, 0L));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Prior negative fixture needs external reconciliation", exception);
        }
        // Both fixtures are only created, never added to the level; getting the same instance
        // twice would leave no distinct pair.
        PrimateEntity first0 = engine.capuchin.get().create(level, EntitySpawnReason.NATURAL);
        PrimateEntity second0 = engine.capuchin.get().create(level, EntitySpawnReason.NATURAL);
        if (first0 == null || second0 == null || first0 == second0) {
            throw new IllegalStateException("Detached test pair unavailable");
        }
        UUID firstId = first0.getUUID();
        UUID secondId = second0.getUUID();
        Set<UUID> testIds = Set.of(firstId, secondId);
        // Both fixtures sit at the block centre of the anchor, and the second copies the first's
        // coordinates; for block (10, 64, -3) both land at (10.5, 64, -2.5).
        first0.snapTo(first.block().getX() + 0.5D, first.block().getY(),
                first.block().getZ() + 0.5D, 0.0F, 0.0F);
        second0.snapTo(first0.getX(), first0.getY(), first0.getZ(), 0.0F, 0.0F);
        detached(first0, firstId, level);
        detached(second0, secondId, level);
        absent(server, testIds);
        PrimateAdmissionOwnershipReceipt receipt;
        try {
            // The pending receipt is written with a random run ID, both UUIDs, the tick and a
            // directory sync before any add is attempted, so a later run can find these UUIDs
            // through reconciledOwned if this one stops partway.
            receipt = PrimateAdmissionOwnershipReceipt.createPending(server.getWorldPath(LevelResource.ROOT), UUID.randomUUID(), firstId, secondId, tick.getAsLong(),
                    NpcFileStore.PLATFORM_DIRECTORY_SYNC::force);
        } catch (IOException exception) {
            throw new IllegalStateException("Pre-add ownership evidence unavailable", exception);
        }
        PrimateCensusSeedAdapter.Outcome outcome = PrimateCensusSeedAdapter.seed(server, engine, runtime, source,
                policy.bounds(), policy.limits());
        if (outcome.status() != PrimateCensusSeedAdapter.Status.READY || outcome.stamp() == null) {
            throw new IllegalStateException("Actual negative fixture baseline unavailable");
        }
        // This capture is what the full loaded population is compared against after each scenario.
        PrimateLoadedCensusCapture.Capture baseline = new PrimateLoadedCensusCapture.Capture(
                true, outcome.serverTick(), outcome.dimensions(), outcome.primates(),
                "Negative fixture actual baseline");
        long baselineActual = outcome.dimensionTotals().getOrDefault(anchor, 0L);
        // The policy caps must cover exactly the census dimensions and leave at least one free
        // slot at the anchor; for example, a cap of 12 passes with 11 active but throws with 12.
        if (!policy.dimensionCaps().keySet().equals(outcome.dimensions())
                || baselineActual >= policy.dimensionCaps().get(anchor)) {
            throw new IllegalStateException("Explicit all-dimension caps and one free test slot required");
        }
        int holds = 0;
        int denied = 0;
        // The modes run in this order; the first three must end in HOLD and PASS_THROUGH must end
        // in DENIED.
        for (PrimateAdmissionScenarioSource.Mode mode : List.of(
                PrimateAdmissionScenarioSource.Mode.BEFORE_REENTRY,
                PrimateAdmissionScenarioSource.Mode.FINAL_REENTRY,
                PrimateAdmissionScenarioSource.Mode.FINAL_POSITION_DRIFT,
                PrimateAdmissionScenarioSource.Mode.PASS_THROUGH)) {
            fence(server, runtime, source);
            detached(first0, firstId, level);
            detached(second0, secondId, level);
            absent(server, testIds);
            // Moves the first fixture back to the anchor block centre, so each scenario starts
            // from the same position whatever a previous one did to it.
            first0.setPos(first.block().getX() + 0.5D, first.block().getY(),
                    first.block().getZ() + 0.5D);
            // A fresh seed must match the original's stamp, primate set and tick, so each scenario
            // starts from an identical census.
            PrimateCensusSeedAdapter.Outcome currentBaseline = PrimateCensusSeedAdapter.seed(
                    server, engine, runtime, source, policy.bounds(), policy.limits());
            if (currentBaseline.status() != PrimateCensusSeedAdapter.Status.READY
                    || !outcome.stamp().equals(currentBaseline.stamp())
                    || !currentBaseline.primates().equals(outcome.primates())
                    || currentBaseline.serverTick() != outcome.serverTick()) {
                throw new IllegalStateException("Negative fixture baseline changed");
            }
            // A new dimension budget per scenario keeps reservations from one mode out of the
            // next; it is reconciled against a ledger copied from the current seed.
            DimensionPopulationBudget budget = new DimensionPopulationBudget(
                    policy.dimensionCaps(), policy.limits().pending());
            PrimatePopulationCensus.Result ledger = new PrimatePopulationCensus.Result(
                    PrimatePopulationCensus.Status.READY, currentBaseline.epoch(),
                    currentBaseline.dimensions(), currentBaseline.seeds(), currentBaseline.reason(),
                    currentBaseline.unassigned(), currentBaseline.dimensionTotals());
            if (budget.reconcile(currentBaseline.stamp(), ledger) != DimensionPopulationBudget.Status.READY) {
                throw new IllegalStateException("Isolated negative dimension reconciliation failed");
            }
            EncounterBudget.Limits limits = policy.limits();
            boolean passThrough = mode == PrimateAdmissionScenarioSource.Mode.PASS_THROUGH;
            // Only PASS_THROUGH rebuilds the limits: the fourth value becomes 1, attempts per
            // window become at least 2, and the last value becomes 0L, with the other fields kept.
            if (passThrough) {
                limits = new EncounterBudget.Limits(limits.regions(), limits.totalPerRegion(),
                        limits.group(), 1, Math.max(2, limits.attemptsPerWindow()), limits.window(), 0L);
            }
            EncounterBudget region = new EncounterBudget(limits, currentBaseline.seeds());
            // The first bind at this epoch must succeed; the HOLD checks below expect a second
            // bind to return false.
            if (!region.bind(currentBaseline.epoch(), tick.getAsLong())) {
                throw new IllegalStateException("Isolated regional bind failed");
            }
            // Describes the first fixture by ID, species, block position and identity; it is
            // handed to the fact source and to the final population comparison.
            PrimateLoadedCensusCapture.Located located = new PrimateLoadedCensusCapture.Located(
                    firstId, PrimatePopulationCensus.CAPUCHIN,
                    new MinecraftHabitatQuery.Position(level.dimension(), first0.blockPosition()),
                    new PrimateLoadedCensusCapture.Identity(first0));
            PrimateNaturalFactSource natural = new PrimateNaturalFactSource(
                    server, engine, runtime, source, currentBaseline, located,
                    policy.bounds(), tick);
            // Rights are checked before and after the facts are gathered, and a change at either
            // point yields null, just as missing facts do.
            ControlledPrimateNaturalAdd.FactSource authorized = (stage, candidate, entity) -> {
                if (!authority.current(original)) return null;
                ControlledPrimateNaturalAdd.Facts gathered = natural.inspect(stage, candidate, entity);
                return gathered == null || !authority.current(original) ? null : gathered;
            };
            // Facts are read once here so that missing facts fail early and so their region keys
            // are available for the prefill and for the later regional counts.
            ControlledPrimateNaturalAdd.Facts facts = authorized.inspect(
                    ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE, level, first0);
            if (facts == null) {
                throw new IllegalStateException("Actual rejecting fixture facts unavailable");
            }
            EncounterBudget.Token explicit = null;
            if (passThrough) {
                // Prefill the isolated regional budget so the controlled add is denied.
                EncounterBudget.Reply prefill = region.reserve(facts.region(), facts.mapping(),
                        facts.rule(), facts.species(), 1, facts.now());
                if (prefill.status() != EncounterBudget.Status.RESERVED || prefill.token() == null) {
                    throw new IllegalStateException("Explicit isolated pending-cap prefill unavailable");
                }
                explicit = prefill.token();
            }
            // The one-element array lets the scenario's supplier reach the add object, which can
            // only be built after the scenario exists.
            ControlledPrimateNaturalAdd[] add = new ControlledPrimateNaturalAdd[1];
            PrimateAdmissionScenarioSource scenario = new PrimateAdmissionScenarioSource(
                    mode, authorized, level, first0, second0, () -> add[0]);
            add[0] = new ControlledPrimateNaturalAdd(engine, scenario, region, budget, server,
                    ServerLifecycleHooks::getCurrentServer);
            ControlledPrimateNaturalAdd.Outcome outcomeCase = add[0].perform(level, first0);
            absent(server, testIds);
            detached(first0, firstId, level);
            detached(second0, secondId, level);
            DimensionPopulationBudget.Counts counts = budget.counts(anchor);
            // In every mode the anchor's active count must stay at the baseline and the AFTER_ADD
            // stage must never be reached.
            if (counts.active() != baselineActual
                    || scenario.stageCounts().getOrDefault(
                            ControlledPrimateNaturalAdd.Stage.AFTER_ADD, 0) != 0) {
                throw new IllegalStateException("Rejecting fixture inserted or committed unexpectedly");
            }
            if (passThrough) {
                // A denial must show no injection, no nested outcome, a single BEFORE_RESERVE
                // stage, no dimension reservation and exactly the one prefilled regional
                // reservation. The release inside this condition runs only if the earlier tests
                // pass, and it must then leave zero regional reservations.
                if (outcomeCase != ControlledPrimateNaturalAdd.Outcome.DENIED
                        || scenario.injectionCount() != 0 || scenario.nestedOutcome() != null
                        || !scenario.stageCounts().equals(Map.of(
                                ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE, 1))
                        || counts.reserved() != 0 || region.counts(facts.region()).reserved() != 1
                        || region.release(explicit) != EncounterBudget.Status.RELEASED
                        || region.counts(facts.region()).reserved() != 0) {
                    throw new IllegalStateException("Regional denial/dimension rollback not proven");
                }
                denied++;
            } else {
                // BEFORE_REENTRY stops before any dimension reservation; the two final modes also
                // pass FINAL_ADMISSION and keep one reservation. Only the drift mode has no nested
                // outcome. In every HOLD mode a re-bind must be refused and a new dimension
                // reserve must return HOLD.
                boolean absentReservation = mode == PrimateAdmissionScenarioSource.Mode.BEFORE_REENTRY;
                boolean nestedDenied = mode != PrimateAdmissionScenarioSource.Mode.FINAL_POSITION_DRIFT;
                if (outcomeCase != ControlledPrimateNaturalAdd.Outcome.HOLD
                        || scenario.injectionCount() != 1
                        || (nestedDenied
                                ? scenario.nestedOutcome()
                                        != ControlledPrimateNaturalAdd.Outcome.DENIED
                                : scenario.nestedOutcome() != null)
                        || !scenario.stageCounts().equals(absentReservation
                                ? Map.of(ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE, 1)
                                : Map.of(ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE, 1,
                                        ControlledPrimateNaturalAdd.Stage.FINAL_ADMISSION, 1))
                        || counts.reserved() != (absentReservation ? 0 : 1)
                        || region.bind(currentBaseline.epoch(), tick.getAsLong())
                        || budget.reserve(anchor, 1, currentBaseline.stamp()).status()
                                != DimensionPopulationBudget.Status.HOLD) {
                    throw new IllegalStateException(
                            "Reentry/drift rejection and retained uncertainty not proven");
                }
                holds++;
            }
            // The freshly captured loaded population must still match the baseline, with located
            // passed in for the fixture.
            if (!PrimatePopulationTransition.matches(baseline, PrimateLoadedCensusCapture.capture(
                    server, engine, policy.bounds()), located, false)) {
                throw new IllegalStateException("Negative fixture changed complete loaded population");
            }
            fence(server, runtime, source);
            // Each scenario ends by proving that the rights, the published stamp and the tick are
            // those of the original census.
            if (!authority.current(original) || !runtime.currentPublishedStamp(outcome.stamp())
                    || tick.getAsLong() != outcome.serverTick()) {
                throw new IllegalStateException("Original negative authority/stamp/tick changed");
            }
        }
        // Once all four modes have run, absence and the fence are checked a last time, then the
        // receipt records at the current tick that the fixtures stayed absent; nothing is
        // unloaded, since they were never added.
        absent(server, testIds);
        fence(server, runtime, source);
        try { receipt.markCleanupObserved(tick.getAsLong()); } catch (IOException exception) {
            throw new IllegalStateException("Negative live absence receipt could not be recorded", exception);
        }
        return new Report("FRESH", 4, holds, denied, 0, baselineActual);
    }
}
