/*
 * Drives a staged, self-checking run of the controlled natural add on a live server and returns a
 * Report of what it saw. verify first checks the server through live and fence. If reconciled
 * receipts exist, it only re-checks that the fixture UUIDs they list are absent, then returns
 * early. Otherwise it writes a pending receipt and takes a baseline census. It then builds an
 * isolated dimension budget whose target cap is the baseline plus one, plus a fresh encounter
 * budget, and runs two ControlledPrimateNaturalAdd attempts that share both budgets. fence is
 * re-run before the receipt, the census, each add, the discard and the receipt completion, and
 * every broken expectation ends the run with an IllegalStateException.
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
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Staging-only harness for the controlled natural add path. On an empty,
 * fenced staging server it adds one capuchin fixture (expected COMMITTED),
 * attempts a second one against a dimension cap of baseline + 1 (expected
 * DENIED), then discards the first fixture and checks that the loaded
 * population returns to its baseline. An ownership receipt is written before
 * any add; a previously reconciled receipt only re-checks loaded absence.
 */
public final class PrimateControlledAddStagingVerification {

    /**
     * Result of one harness run. On the PRIOR_RECONCILED path both outcomes are null, all four
     * counts hold the same current loaded total, fixtureTargetCap is 0 and the three flags are
     * false. On the FRESH path t1Active and t2Active are both baseline + 1, taken from the ledger
     * check rather than a recount, and priorRuns is 0.
     */
    public record Report(ControlledPrimateNaturalAdd.Outcome t1Outcome,
                  ControlledPrimateNaturalAdd.Outcome t2Outcome,
                  long baselineActive,
                  long t1Active,
                  long t2Active,
                  long postCleanupActive,
                  int fixtureTargetCap,
                  int operatorCap,
                  boolean firstAdded,
                  boolean secondAdded,
                  boolean cleanedUp,
                  Set<ControlledPrimateNaturalAdd.Stage> secondObservedStages,
                  String notes,
                  String execution,
                  int priorRuns
    ) {
        /**
         * Set.copyOf stores an unmodifiable copy, so later changes to the caller's EnumSet do not
         * reach the report. It throws NullPointerException on a null set or a null element.
         */
        public Report {
            secondObservedStages = Set.copyOf(secondObservedStages);
        }
    }

    private PrimateControlledAddStagingVerification() {
    }
    /**
     * True only when this exact server is the one NeoForge reports as current, the call runs on
     * its main thread, it is running, ready and not stopping, and no players are connected. Every
     * caller treats false as fatal.
     */
    private static boolean live(final MinecraftServer server) {
        return server != null
            && server == ServerLifecycleHooks.getCurrentServer()
            && server.isSameThread()
            && server.isRunning()
            && server.isReady()
            && !server.isStopped()
            && !server.isShutdown()
            && server.getPlayerCount() == 0;
    }
    /**
     * Extends live with a fixed port and a runtime that still matches this server and catalog,
     * then binds the world folder. Callers run it again before each state-changing step, so a
     * change between steps stops the run.
     */
    private static void fence(
        final MinecraftServer server,
        final HabitatRuntime runtime,
        final HabitatRegistry.CatalogSource catalog
    ) {
        if (!live(server)
            || server.getPort() != 25566
            || !runtime.matches(server, catalog)) {
            throw new IllegalStateException(
                "Exact empty staging owner/thread/runtime required"
            );
        }
        try {
            // The root is made absolute and normalized so that it can be compared directly with
            // its real path below.
            final Path world = server.getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize();
            // Equality with toRealPath rejects a world reached through a symbolic link, and the
            // folder's last name must equal the literal exactly.
            if (!world.equals(world.toRealPath())
                || !world.getFileName().toString().equals(
                "v101-biomes004-jungle-seed")
            ) {
                throw new IllegalStateException(
                    "Exact plain staging world required"
                );
            }
        } catch (final IOException e) {
            // toRealPath throws IOException when the folder cannot be resolved, and that is
            // rewrapped so every failure reaches the caller as IllegalStateException.
            throw new IllegalStateException("Staging world binding unavailable", e);
        }
    }
    /**
     * Runs the whole staged check and returns a Report, throwing IllegalStateException at the
     * first broken expectation. It must be called on the server thread with no players present.
     * The authority snapshot captured here is compared again at every fact lookup and before the
     * receipt is completed, so any authority change after this point either blocks facts or stops
     * the run.
     */
    public static Report verify(
        final MinecraftServer server,
        final PrimateEngine engine,
        final HabitatRuntime runtime,
        final HabitatRegistry.CatalogSource catalog,
        final PrimatePopulationPolicy policy,
        final PrimateRightsAuthority authority,
        final List<MinecraftHabitatQuery.Position> anchors
    ) {
        // Checked before the null checks, so a wrong thread or an occupied server fails before any
        // argument is read.
        if (!live(server)) {
            throw new IllegalStateException(
                "Harness requires live, empty, physical main server thread"
            );
        }
        Objects.requireNonNull(engine, "PrimateEngine required");
        Objects.requireNonNull(runtime, "HabitatRuntime required");
        Objects.requireNonNull(catalog, "CatalogSource required");
        Objects.requireNonNull(policy, "PrimatePopulationPolicy required");
        Objects.requireNonNull(authority, "PrimateRightsAuthority required");
        // A null or empty list is rejected because the first anchor is needed to choose the target
        // level and spawn block.
        if (anchors == null || anchors.isEmpty()) {
            throw new IllegalStateException(
                "At least one measured anchor position required"
            );
        }
        if (!runtime.matches(server, catalog)) {
            throw new IllegalStateException("HabitatRuntime owner/catalog mismatch");
        }
        final PrimateRightsAuthority.Snapshot authoritySnapshot =
            authority.snapshot();
        // The snapshot must belong to this exact server and be in the VANILLA_ONLY_NO_CLAIMS
        // scope; a null snapshot fails the same way.
        if (authoritySnapshot == null || authoritySnapshot.owner() != server
            || authoritySnapshot.scope()
            != PrimateRightsAuthority.Scope.VANILLA_ONLY_NO_CLAIMS
        ) {
            throw new IllegalStateException(
                "Authority snapshot required in VANILLA_ONLY_NO_CLAIMS scope"
            );
        }

        // Only the first anchor is used; the rest of the list is never read.
        final MinecraftHabitatQuery.Position anchor = anchors.get(0);
        final ServerLevel level = server.getLevel(anchor.dimension());
        // The level must belong to this server and be the same instance the server returns for its
        // own dimension key, so a level held from elsewhere is refused.
        if (level == null
            || level.getServer() != server
            || server.getLevel(level.dimension()) != level
        ) {
            throw new IllegalStateException(
                "Target anchor dimension not live on server"
            );
        }
        // Registry id of the anchor's dimension, used as the key for census totals, policy caps
        // and ledger counts throughout.
        final HabitatRegistry.Id target = dimension(level);
        fence(server, runtime, catalog);
        try {
            // Prior receipts are read from the same world root that fence just bound; an
            // IOException while reading them lands in the catch below before any entity is
            // created.
            final Path world = server.getWorldPath(LevelResource.ROOT);
            final List<PrimateControlledAddOwnershipReceipt.Owned> prior =
                PrimateControlledAddOwnershipReceipt.reconciledOwned(world);
            if (!prior.isEmpty()) {
                // A reconciled earlier run only re-checks that its fixtures stay absent.
                final PrimateCensusSeedAdapter.Outcome prior2 =
                    PrimateCensusSeedAdapter.seed(
                        server,
                        engine,
                        runtime,
                        catalog,
                        policy.bounds(),
                        policy.limits()
                    );
                // A held census, or one without a stamp, cannot prove absence, so the run stops
                // instead of reporting.
                if (prior2.status()
                    != PrimateCensusSeedAdapter.Status.READY
                    || prior2.stamp() == null
                ) {
                    throw new IllegalStateException(
                        "Reconciled fixture live census unavailable"
                    );
                }
                // Gathers the two UUIDs that each receipt records, so either one reappearing fails
                // the check.
                final HashSet<UUID> owned = new HashSet<>();
                for (final var receipt : prior) {
                    owned.add(receipt.first());
                    owned.add(receipt.second());
                }
                // First check: no primate in the fresh census may carry a recorded UUID.
                if (prior2.primates().stream()
                    .anyMatch(located -> owned.contains(located.uuid()))
                ) {
                    throw new IllegalStateException(
                        "Reconciled fixture UUID returned in loaded population; no automatic deletion"
                    );
                }
                // The census only lists primates; this loop also asks every level and its
                // persistent entity section manager directly, catching a recorded UUID that is
                // loaded as an entity of any kind.
                for (final ServerLevel candidate : server.getAllLevels()) {
                    if (candidate.getServer() != server
                        || server.getLevel(candidate.dimension())
                        != candidate
                    ) {
                        throw new IllegalStateException(
                            "Reconciled fixture level owner changed"
                        );
                    }
                    // The entity manager is reached through a mixin accessor cast, so each level
                    // object is expected to implement ServerLevelEntityManagerAccess.
                    final PersistentEntitySectionManager manager =
                        ((ServerLevelEntityManagerAccess) candidate)
                            .primalrealms$entityManager();
                    for (final UUID uuid : owned) {
                        if (candidate.getEntity(uuid) != null
                            || manager.isLoaded(uuid)
                        ) {
                            throw new IllegalStateException(
                                "Reconciled fixture UUID returned as a loaded entity; no automatic deletion"
                            );
                        }
                    }
                }
                // Re-fenced after the scans. The authority must be unchanged, the runtime must
                // still publish the census stamp, and the tick must equal the census tick, which
                // shows that the census and the scans ran within one server tick.
                fence(server, runtime, catalog);
                if (!authority.current(authoritySnapshot)
                    || !runtime.currentPublishedStamp(prior2.stamp())
                    || server.getTickCount() != prior2.serverTick()
                ) {
                    throw new IllegalStateException(
                        "Prior fixture live fence changed"
                    );
                }
                // A target missing from the totals counts as zero. The Report repeats this single
                // total for every count and reads the operator cap directly from the policy.
                final long active =
                    prior2.dimensionTotals().getOrDefault(target, 0L);
                return new Report(
                    null,
                    null,
                    active,
                    active,
                    active,
                    active,
                    0,
                    policy.dimensionCaps().get(target),
                    false,
                    false,
                    false,
                    Set.of(),
                    "Prior coordinator-reconciled receipt; current loaded absence only, no fresh add",
                    "PRIOR_RECONCILED",
                    prior.size()
                );
            }
        } catch (final IOException e) {
            // The message records that this failure happens before any add was attempted on this
            // path.
            throw new IllegalStateException(
                "Prior fixture requires exact save/offline reconciliation; no new add attempted",
                e
            );
        }
        fence(server, runtime, catalog);
        // Reads the live tick on every call, so the receipt, the encounter bind and the reconcile
        // each record the tick at their own moment.
        final LongSupplier currentTick = () -> server.getTickCount();

        // Two entities are created but not added to the level. The first is the fixture expected
        // to commit, and the second is the one expected to be denied. create may return null, and
        // the two must be distinct objects.
        final PrimateEntity candidate = engine.capuchin.get()
            .create(level, EntitySpawnReason.NATURAL);
        final PrimateEntity relation = engine.capuchin.get()
            .create(level, EntitySpawnReason.NATURAL);
        if (candidate == null
            || relation == null
            || candidate == relation
        ) {
            throw new IllegalStateException("Detached fixture candidates unavailable");
        }
        final UUID candidateUuid = candidate.getUUID();
        final UUID relationUuid = relation.getUUID();
        // Both fixtures are placed at the horizontal centre of the anchor block, at its base
        // height, with yaw and pitch zero. For example, anchor (10, 64, -3) gives (10.5, 64.0,
        // -2.5).
        candidate.snapTo(
            anchor.block().getX() + 0.5,
            anchor.block().getY(),
            anchor.block().getZ() + 0.5,
            0.0F,
            0.0F
        );
        relation.snapTo(
            anchor.block().getX() + 0.5,
            anchor.block().getY(),
            anchor.block().getZ() + 0.5,
            0.0F,
            0.0F
        );
        // Freshness proof: neither fixture is added or removed, their UUIDs differ, and the level
        // has no entity under either UUID.
        if (candidate.isAddedToLevel()
            || relation.isAddedToLevel()
            || candidate.isRemoved()
            || relation.isRemoved()
            || candidateUuid.equals(relationUuid)
            || level.getEntity(candidateUuid) != null
            || level.getEntity(relationUuid) != null
        ) {
            throw new IllegalStateException(
                "Fixture candidates are not fresh owned identities"
            );
        }
        // The receipt is made durable before any add is attempted.
        final PrimateControlledAddOwnershipReceipt ownership;
        try {
            // Records a random run id, both fixture UUIDs and the current tick, with a
            // directory-sync callback passed in for durability. If this fails, nothing has been
            // added yet, so nothing needs cleaning up.
            ownership = PrimateControlledAddOwnershipReceipt.createPending(
                server.getWorldPath(LevelResource.ROOT),
                UUID.randomUUID(),
                candidateUuid,
                relationUuid,
                currentTick.getAsLong(),
                NpcFileStore.PLATFORM_DIRECTORY_SYNC::force
            );
        } catch (final IOException e) {
            throw new IllegalStateException(
                "Fixture ownership receipt unavailable; no add attempted",
                e
            );
        }
        fence(server, runtime, catalog);
        // The baseline census is taken after the receipt is written and before anything is added,
        // so its totals are the reference for every later count.
        final PrimateCensusSeedAdapter.Outcome baseline =
            PrimateCensusSeedAdapter.seed(
                server,
                engine,
                runtime,
                catalog,
                policy.bounds(),
                policy.limits()
            );
        if (baseline.status() != PrimateCensusSeedAdapter.Status.READY
            || baseline.stamp() == null
        ) {
            throw new IllegalStateException(
                "Baseline census seed held: " + baseline.reason()
            );
        }
        // The target dimension must be among the census dimensions, or its zero default below
        // would not be a measured value.
        if (!baseline.dimensions().contains(target)) {
            throw new IllegalStateException(
                "Baseline census does not cover target anchor dimension"
            );
        }
        // Example: four loaded capuchins and other primates in the target dimension give active 4.
        final long active = baseline.dimensionTotals().getOrDefault(target, 0L);
        final Integer operatorCap = policy.dimensionCaps().get(target);
        // A missing or non-positive operator cap stops the run before any budget is built.
        if (operatorCap == null || operatorCap < 1) {
            throw new IllegalStateException(
                "Policy cap missing or non-positive for target dimension"
            );
        }
        // This keeps the temporary target cap, baseline + 1, within the operator cap. With active
        // 4 and cap 5 the run continues with a target cap of 5; with active 5 it stops.
        if (active >= operatorCap) {
            throw new IllegalStateException(
                "Baseline active population ("
                    + active + ") already at or above operator cap ("
                    + operatorCap + ")"
            );
        }
        // Room for exactly one more primate in the target dimension.
        final int fixtureTargetCap = Math.toIntExact(active + 1L);

        // Every dimension that the baseline covers gets a cap, and only the target is lowered. The
        // other dimensions keep their policy caps, and a missing or non-positive cap stops the
        // run.
        final TreeMap<HabitatRegistry.Id, Integer> fixtureCaps =
            new TreeMap<>();
        for (final HabitatRegistry.Id dimension : baseline.dimensions()) {
            if (dimension.equals(target)) {
                fixtureCaps.put(dimension, fixtureTargetCap);
            } else {
                final Integer cap = policy.dimensionCaps().get(dimension);
                if (cap == null || cap < 1) {
                    throw new IllegalStateException(
                        "Missing cap for dimension: " + dimension
                    );
                }
                fixtureCaps.put(dimension, cap);
            }
        }

        // A budget private to this run, so its caps and counts never touch the engine's own
        // ledger. It takes the pending limit from the policy.
        final DimensionPopulationBudget dimensionBudget =
            new DimensionPopulationBudget(fixtureCaps, policy.limits().pending());
        // Rebuilds the baseline seed as a READY census result so that the budget reconciles
        // against exactly the counts measured above.
        final PrimatePopulationCensus.Result seeded =
            new PrimatePopulationCensus.Result(
                PrimatePopulationCensus.Status.READY,
                baseline.epoch(),
                baseline.dimensions(),
                baseline.seeds(),
                baseline.reason(),
                baseline.unassigned(),
                baseline.dimensionTotals()
            );
        // Reconciling with the baseline stamp loads the measured totals as active counts; any
        // status other than READY stops the run.
        if (dimensionBudget.reconcile(baseline.stamp(), seeded)
            != DimensionPopulationBudget.Status.READY
        ) {
            throw new IllegalStateException(
                "Isolated dimension budget baseline reconciliation failed"
            );
        }

        // A fresh encounter budget seeded from the baseline, bound to the baseline epoch at the
        // current tick; both adds share it.
        final EncounterBudget encounterBudget =
            new EncounterBudget(policy.limits(), baseline.seeds());
        if (!encounterBudget.bind(baseline.epoch(), currentTick.getAsLong())) {
            throw new IllegalStateException(
                "Isolated regional budget bind failed"
            );
        }

        // These flags stay false unless the matching step is reached and verified, and they are
        // copied into the Report.
        boolean firstAddedToLevel = false;
        boolean secondAddedToLevel = false;
        ControlledPrimateNaturalAdd.Outcome first;
        ControlledPrimateNaturalAdd.Outcome second;
        boolean discarded;
        final Set<ControlledPrimateNaturalAdd.Stage> secondStages =
            EnumSet.noneOf(ControlledPrimateNaturalAdd.Stage.class);

        try {
            // The position is taken from the candidate's block position after snapTo, so it is the
            // anchor block.
            final PrimateLoadedCensusCapture.Located candidateAt =
                new PrimateLoadedCensusCapture.Located(
                    candidateUuid,
                    PrimatePopulationCensus.CAPUCHIN,
                    new MinecraftHabitatQuery.Position(
                        level.dimension(),
                        candidate.blockPosition()
                    ),
                    new PrimateLoadedCensusCapture.Identity(candidate)
                );
            // Facts for the first add are drawn from the baseline census and this candidate's
            // location.
            final PrimateNaturalFactSource factSource =
                new PrimateNaturalFactSource(
                    server,
                    engine,
                    runtime,
                    catalog,
                    baseline,
                    candidateAt,
                    policy.bounds(),
                    currentTick
                );
            // Returns null for any other level, or whenever the authority has changed. The
            // authority is checked again after inspect, so a change during the lookup also yields
            // null.
            final ControlledPrimateNaturalAdd.FactSource controlledFacts =
                (stage, inspectedLevel, subject) -> {
                    if (inspectedLevel != level) {
                        return null;
                    }
                    if (!authority.current(authoritySnapshot)) {
                        return null;
                    }
                    final ControlledPrimateNaturalAdd.Facts fact =
                        factSource.inspect(stage, inspectedLevel, subject);
                    return fact == null || !authority.current(authoritySnapshot)
                        ? null
                        : fact;
                };
            // Both adds share the same encounter and dimension budgets, so the count committed by
            // the first add is what the second add is measured against.
            final ControlledPrimateNaturalAdd firstAdd =
                new ControlledPrimateNaturalAdd(
                    engine,
                    controlledFacts,
                    encounterBudget,
                    dimensionBudget,
                    server,
                    ServerLifecycleHooks::getCurrentServer
                );
            fence(server, runtime, catalog);
            first = firstAdd.perform(level, candidate);
            // Any outcome other than COMMITTED, including a denial, stops the run before a second
            // add is attempted.
            if (first != ControlledPrimateNaturalAdd.Outcome.COMMITTED) {
                throw new IllegalStateException(
                    "T1 expected COMMITTED but received: " + first
                );
            }
            // COMMITTED alone is not trusted; the entity must also be added and be the object that
            // the level returns for its UUID.
            firstAddedToLevel = candidate.isAddedToLevel()
                && level.getEntity(candidateUuid) == candidate;
            if (!firstAddedToLevel) {
                throw new IllegalStateException(
                    "T1 entity added state not verified in server level"
                );
            }
            // After the commit, the ledger must show exactly one more active and no leftover
            // reservation. For example, a baseline of 4 must now read active 5 and reserved 0.
            if (dimensionBudget.counts(target).active() != active + 1L
                || dimensionBudget.counts(target).reserved() != 0L
            ) {
                throw new IllegalStateException(
                    "T1 dimension ledger active count mismatch"
                );
            }

            // An independent recount after the add, checked against the ledger's claim.
            final PrimateCensusSeedAdapter.Outcome afterAdd =
                PrimateCensusSeedAdapter.seed(
                    server,
                    engine,
                    runtime,
                    catalog,
                    policy.bounds(),
                    policy.limits()
                );
            if (afterAdd.status() != PrimateCensusSeedAdapter.Status.READY
                || afterAdd.stamp() == null
            ) {
                throw new IllegalStateException(
                    "T1 post-census seed held: " + afterAdd.reason()
                );
            }
            // Counts matches by UUID, so both a missing child and a duplicate fail.
            if (afterAdd.primates().stream()
                .filter(located -> located.uuid().equals(candidateUuid))
                .count() != 1L
            ) {
                throw new IllegalStateException(
                    "T1 child not observed exactly once in post-add census"
                );
            }
            // Moves the encounter budget from the baseline epoch to the post-add epoch and seeds,
            // so that the second add sees the committed child in regional counts as well.
            final EncounterBudget.ReconcileResult reconciled =
                encounterBudget.reconcilePopulation(
                    baseline.epoch(),
                    afterAdd.epoch(),
                    afterAdd.seeds(),
                    currentTick.getAsLong()
                );
            if (reconciled.status() != EncounterBudget.Status.COMMITTED) {
                throw new IllegalStateException(
                    "Regional budget reconcilePopulation failed: " + reconciled.status()
                );
            }

            // The second fixture sits on the same anchor block as the first.
            final PrimateLoadedCensusCapture.Located relationAt =
                new PrimateLoadedCensusCapture.Located(
                    relationUuid,
                    PrimatePopulationCensus.CAPUCHIN,
                    new MinecraftHabitatQuery.Position(
                        level.dimension(),
                        relation.blockPosition()
                    ),
                    new PrimateLoadedCensusCapture.Identity(relation)
                );
            // Facts for the second add are drawn from the post-add census, which already contains
            // the first child.
            final PrimateNaturalFactSource relationFactSource =
                new PrimateNaturalFactSource(
                    server,
                    engine,
                    runtime,
                    catalog,
                    afterAdd,
                    relationAt,
                    policy.bounds(),
                    currentTick
                );
            // Records every stage the second add reaches before it is denied.
            final ControlledPrimateNaturalAdd.FactSource recordingFacts =
                (stage, inspectedLevel, subject) -> {
                    // The stage is recorded before any filter, so stages reached on another level
                    // or after an authority change still appear in secondStages.
                    secondStages.add(stage);
                    if (inspectedLevel != level) {
                        return null;
                    }
                    if (!authority.current(authoritySnapshot)) {
                        return null;
                    }
                    final ControlledPrimateNaturalAdd.Facts fact =
                        relationFactSource.inspect(stage, inspectedLevel, subject);
                    return fact == null || !authority.current(authoritySnapshot)
                        ? null
                        : fact;
                };
            final ControlledPrimateNaturalAdd secondAdd =
                new ControlledPrimateNaturalAdd(
                    engine,
                    recordingFacts,
                    encounterBudget,
                    dimensionBudget,
                    server,
                    ServerLifecycleHooks::getCurrentServer
                );
            fence(server, runtime, catalog);
            second = secondAdd.perform(level, relation);
            // Read straight after perform so that the Report shows whether the denied fixture
            // ended up in the level.
            secondAddedToLevel = relation.isAddedToLevel();
            // DENIED is expected because the ledger now holds active + 1, which equals the target
            // cap. For example, active 5 against cap 5 leaves no room.
            if (second != ControlledPrimateNaturalAdd.Outcome.DENIED) {
                throw new IllegalStateException(
                    "T2 expected DENIED on dimension cap but got: " + second
                );
            }
            // The denial must leave no trace in the level, whether through the entity's own flag
            // or the level's UUID lookup.
            if (secondAddedToLevel
                || level.getEntity(relationUuid) != null
            ) {
                throw new IllegalStateException(
                    "T2 candidate was added to level despite denial"
                );
            }
            // The denial must come at BEFORE_RESERVE: that stage must have been consulted, and
            // neither FINAL_ADMISSION nor AFTER_ADD may be reached. Any other stages are not
            // checked.
            if (!secondStages.contains(
                ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE
            )
                || secondStages.contains(
                ControlledPrimateNaturalAdd.Stage.FINAL_ADMISSION
            )
                || secondStages.contains(
                ControlledPrimateNaturalAdd.Stage.AFTER_ADD
            )
            ) {
                throw new IllegalStateException(
                    "T2 stages invalid; expected only BEFORE_RESERVE, got: "
                        + secondStages
                );
            }
            // The denied attempt must leave the ledger exactly as the first commit left it, with
            // no stray reservation.
            if (dimensionBudget.counts(target).active() != active + 1L
                || dimensionBudget.counts(target).reserved() != 0L
            ) {
                throw new IllegalStateException(
                    "T2 altered dimension budget counts"
                );
            }
        } catch (final RuntimeException | Error failure) {
            throw failure;
        }

        // Before discarding, the harness re-proves that it is removing its own fixture: the same
        // UUID, the same level, and the same instance that the level holds.
        fence(server, runtime, catalog);
        if (candidate == null
            || !candidate.getUUID().equals(candidateUuid)
            || candidate.level() != level
            || !candidate.isAddedToLevel()
            || level.getEntity(candidateUuid) != candidate
        ) {
            throw new IllegalStateException(
                "First child identity or presence invalid prior to discard"
            );
        }
        // Removes the committed fixture in live memory only. The discarded flag records that this
        // call was made.
        candidate.discard();
        discarded = true;

        // A third census taken after the discard is the evidence for cleanup.
        final PrimateCensusSeedAdapter.Outcome afterCleanup =
            PrimateCensusSeedAdapter.seed(
                server,
                engine,
                runtime,
                catalog,
                policy.bounds(),
                policy.limits()
            );
        if (afterCleanup.status() != PrimateCensusSeedAdapter.Status.READY
            || afterCleanup.stamp() == null
        ) {
            throw new IllegalStateException(
                "Post-cleanup census held: " + afterCleanup.reason()
            );
        }
        // Neither owned UUID may appear, including the one that was never added.
        if (afterCleanup.primates().stream()
            .anyMatch(located -> located.uuid().equals(candidateUuid)
                || located.uuid().equals(relationUuid))
        ) {
            throw new IllegalStateException(
                "Owned child UUID still present in census after discard"
            );
        }
        final long postCleanupActive =
            afterCleanup.dimensionTotals().getOrDefault(target, 0L);
        // The target total must equal the baseline exactly. For example, baseline 4, then 5 after
        // the add, must now be 4 again.
        if (postCleanupActive != active) {
            throw new IllegalStateException(
                "Post-cleanup active count mismatch: expected "
                    + active + ", got " + postCleanupActive
            );
        }
        // Wraps the baseline and post-cleanup censuses as captures, with the tick, dimensions and
        // primate list of each.
        final PrimateLoadedCensusCapture.Capture before =
            new PrimateLoadedCensusCapture.Capture(
                true,
                baseline.serverTick(),
                baseline.dimensions(),
                baseline.primates(),
                "Actual before"
            );
        final PrimateLoadedCensusCapture.Capture after =
            new PrimateLoadedCensusCapture.Capture(
                true,
                afterCleanup.serverTick(),
                afterCleanup.dimensions(),
                afterCleanup.primates(),
                "Actual after"
            );
        // The child is described at its last block position, read after the discard.
        final PrimateLoadedCensusCapture.Located child =
            new PrimateLoadedCensusCapture.Located(
                candidateUuid,
                PrimatePopulationCensus.CAPUCHIN,
                new MinecraftHabitatQuery.Position(
                    level.dimension(),
                    candidate.blockPosition()
                ),
                new PrimateLoadedCensusCapture.Identity(candidate)
            );
        // Final comparison: the same published stamp as the baseline, equal totals for every
        // dimension, a transition match for the child between the two captures (last argument
        // false), the first fixture removed, and the second never added.
        if (!baseline.stamp().equals(afterCleanup.stamp())
            || !baseline.dimensionTotals().equals(
            afterCleanup.dimensionTotals()
        )
            || !PrimatePopulationTransition.matches(before, after, child, false)
            || !candidate.isRemoved()
            || candidate.isAddedToLevel()
            || level.getEntity(candidateUuid) != null
            || relation.isAddedToLevel()
            || level.getEntity(relationUuid) != null
        ) {
            throw new IllegalStateException(
                "Full loaded population/owned cleanup did not return to actual baseline"
            );
        }
        // The tick must still equal the cleanup census tick, and the runtime must still publish
        // that census stamp, so no tick or republish happened since the recount.
        if (!live(server)
            || server.getTickCount() != afterCleanup.serverTick()
            || !runtime.matches(server, catalog)
            || !runtime.currentPublishedStamp(afterCleanup.stamp())
        ) {
            throw new IllegalStateException(
                "Final harness runtime/server integrity fence changed"
            );
        }
        fence(server, runtime, catalog);
        // On failure the live cleanup has been proved, but the receipt is left pending, as the
        // message states.
        if (!authority.current(authoritySnapshot)) {
            throw new IllegalStateException(
                "Original rights authority changed; owned live cleanup proved, receipt remains pending"
            );
        }
        try {
            // Reached only after every live check has passed. If the write fails, the receipt's
            // state on disk is uncertain, so the message asks for inspection before another run.
            ownership.markCleanupObserved(currentTick.getAsLong());
        } catch (final IOException e) {
            throw new IllegalStateException(
                "Cleanup proved but durable receipt completion uncertain; inspect before another run",
                e
            );
        }
        fence(server, runtime, catalog);
        // FRESH report. t1Active and t2Active come from active + 1, which the ledger checks
        // confirmed, and priorRuns is 0 because no reconciled receipt was found.
        return new Report(
            first,
            second,
            active,
            active + 1L,
            active + 1L,
            postCleanupActive,
            fixtureTargetCap,
            operatorCap,
            firstAddedToLevel,
            secondAddedToLevel,
            discarded,
            secondStages,
            "Harness direct SDK verification passed: T1 COMMITTED, T2 DENIED (dimension cap), single owned child discarded in live memory; receipt remains blocking until clean-save/offline absence verification",
            "FRESH",
            0
        );
    }

    /**
     * Builds the registry id by parsing the string form of the level's dimension identifier.
     * verify uses the result as the key for census totals, policy caps and ledger counts.
     */
    private static HabitatRegistry.Id dimension(
        final ServerLevel level
    ) {
        return HabitatRegistry.Id.parse(
            level.dimension().identifier().toString()
        );
    }
}
