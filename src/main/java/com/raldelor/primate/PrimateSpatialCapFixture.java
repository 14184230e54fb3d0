/*
 * Runs a live, single-tick check that a natural capuchin add is denied first by the dimension cap
 * and then by the regional cap, then undoes its own effect and records a receipt. verify checks
 * the world, the policy and the rights snapshot, and builds a Context that pins the server, the
 * anchor level, its entity manager, the anchor chunk and the tick. It either reconciles a receipt
 * left by an earlier run, or creates two detached capuchins at the first placement. It commits one
 * through ControlledPrimateNaturalAdd under a dimension cap lowered to baseline plus one, and
 * shows the other is refused by that cap and then by a regional witness. Between steps it reseeds
 * the census and compares it with a snapshot of every other loaded non-primate entity. At the end
 * it discards the committed capuchin, confirms the baseline is restored and completes the receipt.
 */
package com.raldelor.primate;

import com.raldelor.ecology.DimensionPopulationBudget;
import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.LoadedSectionCensus;
import com.raldelor.ecology.MinecraftHabitatQuery;
import com.raldelor.ecology.PrimateCensusSeedAdapter;
import com.raldelor.ecology.PrimatePopulationCensus;
import com.raldelor.mixin.EntityManagerSectionsAccess;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Exact real-fact spatial cap verification and receiptful cleanup. */
public final class PrimateSpatialCapFixture {
    /**
     * Result of one verify call. On the prior-receipt path the three outcomes are null, both the
     * baseline and the final active value hold the current dimension total, and every cap and
     * count field is zero.
     */
    public record Report(String execution, UUID run, UUID first, UUID second, int layout,
            ControlledPrimateNaturalAdd.Outcome positive,
            ControlledPrimateNaturalAdd.Outcome dimensionDenied,
            ControlledPrimateNaturalAdd.Outcome regionalDenied, long baselineActive,
            long addedActive, long finalActive, int operatorDimensionCap,
            int fixtureDimensionCap, int operatorRegionalCap, int fixtureRegionalCap,
            int unchangedOtherEntities) { }

    private PrimateSpatialCapFixture() { }

    /**
     * Any failed check throws IllegalStateException, and the receipt on disk is left as it stands.
     * IOException comes only from receipt reading or writing.
     */
    public static Report verify(MinecraftServer server, PrimateEngine engine, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog, PrimatePopulationPolicy policy,
            PrimateRightsAuthority authority, List<MinecraftHabitatQuery.Position> placements)
            throws IOException {
        // Placements are not checked here. A null or empty list is rejected below with
        // IllegalStateException instead of a NullPointerException.
        Objects.requireNonNull(server);
        Objects.requireNonNull(engine);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(catalog);
        Objects.requireNonNull(policy);
        Objects.requireNonNull(authority);
        // The absolute, normalized world root is the one key used for world validation, reading an
        // earlier receipt and beginning a new one.
        Path world = server.getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize();
        PrimateSpatialCapReceipt.validateWorld(world);
        // Regions must span exactly 8 chunks, which is why both reports hard-code layout 8.
        if (policy.regionSpanChunks() != 8 || placements == null || placements.isEmpty()) {
            throw new IllegalStateException("Task968 requires configured layout8 and measured Friendly anchor");
        }
        // Checked by reference, so a snapshot from another server, or one with any other scope,
        // fails even if it looks the same.
        PrimateRightsAuthority.Snapshot snapshot = authority.snapshot();
        if (snapshot == null || snapshot.owner() != server
                || snapshot.scope() != PrimateRightsAuthority.Scope.VANILLA_ONLY_NO_CLAIMS) {
            throw new IllegalStateException("Task968 exact enrolled no-claims authority required");
        }
        // Only the first placement is used as the anchor; any later placements are ignored.
        MinecraftHabitatQuery.Position anchor = placements.get(0);
        ServerLevel anchorLevel = server.getLevel(anchor.dimension());
        if (anchorLevel == null) {
            throw new IllegalStateException("Task968 measured anchor level unavailable");
        }
        // The tick is captured once here. Every later fence requires getTickCount to equal it, so
        // the whole run, cleanup included, has to finish inside the same server tick.
        Context context = new Context(server, engine, runtime, catalog, policy, authority, snapshot,
                anchorLevel, ((ServerLevelEntityManagerAccess) anchorLevel).primalrealms$entityManager(),
                anchor, server.getTickCount());
        context.fence();
        // A receipt on disk means an earlier run began. This path adds nothing: it only confirms
        // both recorded UUIDs are absent from every level and reports the current dimension total.
        Optional<PrimateSpatialCapReceipt.Prior> prior = PrimateSpatialCapReceipt.readPrior(world);
        if (prior.isPresent()) {
            PrimateSpatialCapReceipt.Prior existing = prior.get();
            PrimateCensusSeedAdapter.Outcome currentPrior = context.seed();
            absent(server, Set.of(existing.first(), existing.second()));
            context.fence();
            return new Report("PRIOR_LIVE_CLEANUP_RECONCILED", existing.run(), existing.first(),
                    existing.second(), 8, null, null, null,
                    currentPrior.dimensionTotals().getOrDefault(dimension(anchorLevel), 0L), 0L,
                    currentPrior.dimensionTotals().getOrDefault(dimension(anchorLevel), 0L),
                    0, 0, 0, 0, 0);
        }

        // Created with a NATURAL spawn reason but not added to any level. Two distinct non-null
        // instances are needed for the owned pair.
        PrimateEntity firstEntity = engine.capuchin.get().create(anchorLevel, EntitySpawnReason.NATURAL);
        PrimateEntity secondEntity = engine.capuchin.get().create(anchorLevel, EntitySpawnReason.NATURAL);
        if (firstEntity == null || secondEntity == null || firstEntity == secondEntity) {
            throw new IllegalStateException("Owned pair unavailable");
        }
        // Both are placed at the block centre at the anchor's height. For example, block (10, 64,
        // -3) gives (10.5, 64, -2.5).
        for (PrimateEntity entity : List.of(firstEntity, secondEntity)) {
            entity.snapTo(anchor.block().getX() + 0.5D, anchor.block().getY(),
                    anchor.block().getZ() + 0.5D, 0F, 0F);
        }
        UUID first = firstEntity.getUUID();
        UUID second = secondEntity.getUUID();
        Set<UUID> owned = Set.of(first, second);
        // The pair must be alive, unadded and not riding before the receipt names them, and absent
        // confirms neither UUID is loaded in any level.
        detached(firstEntity, first, anchorLevel);
        detached(secondEntity, second, anchorLevel);
        absent(server, owned);
        // The receipt is written before any add, so a failure after this point leaves it on disk
        // and the next call takes the prior-receipt path.
        PrimateSpatialCapReceipt receipt = PrimateSpatialCapReceipt.begin(world, first, second, context.tick());

        PrimateCensusSeedAdapter.Outcome baseline = context.seed();
        HabitatRegistry.Id dimension = dimension(anchorLevel);
        long dimensionBefore = baseline.dimensionTotals().getOrDefault(dimension, 0L);
        // fixtureDimensionCap allows exactly one more capuchin than the baseline. For example, 5
        // existing with an operator cap of 20 gives a fixture cap of 6.
        int operatorDimensionCap = policy.dimensionCaps().get(dimension);
        int fixtureDimensionCap = Math.toIntExact(dimensionBefore + 1L);
        // Two real free slots are needed under both the operator cap and the tracking bound, so
        // the policy is never changed to make room. For example, 19 existing against a cap of 20
        // fails, because 19 + 2 = 21 > 20.
        if (dimensionBefore + 2L > operatorDimensionCap
                || (long) baseline.primates().size() + 2L > policy.bounds().primates()) {
            throw new IllegalStateException("Need two genuine free tracking/operator slots; never enlarge policy to pass");
        }
        // Taken before any add; it is compared again after each step to show no other loaded
        // entity was touched.
        Map<UUID, Other> others = others(context, owned);

        // A copy of the operator caps with only the anchor dimension lowered; every other
        // dimension keeps its configured cap.
        TreeMap<HabitatRegistry.Id, Integer> oneCaps = new TreeMap<>(policy.dimensionCaps());
        oneCaps.put(dimension, fixtureDimensionCap);
        DimensionPopulationBudget dimensionBudget = dimensions(oneCaps, policy, baseline);
        EncounterBudget regionBudget = regional(policy.limits(), baseline);

        // Counts how many times each stage is asked of the fact source, so exact stage counts can
        // be required after perform.
        EnumMap<ControlledPrimateNaturalAdd.Stage, Integer> firstStages = new EnumMap<>(ControlledPrimateNaturalAdd.Stage.class);
        ControlledPrimateNaturalAdd.FactSource firstSource = context.source(baseline, firstEntity, firstStages);
        ControlledPrimateNaturalAdd.Facts firstFacts = firstSource.inspect(
                ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE, anchorLevel, firstEntity);
        // Null means the wrapper rejected the level or entity, the real source found no facts, or
        // the chosen rule is not a Friendly rule of the mapping.
        if (firstFacts == null) {
            throw new IllegalStateException("Task968 measured anchor is not currently admitted Friendly");
        }
        // The expected regional cap is the active count in the anchor region once the positive add
        // has landed, i.e. baseline plus one.
        int baselineActive = regionBudget.counts(firstFacts.region()).active();
        int expectedFixtureRegionCap = Math.addExact(baselineActive, 1);
        // Sums baseline seeded entities per region. If any region already holds more than the
        // lowered cap, the witness limits built later would also deny there, so the run stops
        // before adding. For example, anchor region active 2 gives cap 3, and another region
        // holding 4 aborts.
        HashMap<Object, Integer> projectedRegions = new HashMap<>();
        for (EncounterBudget.Existing seed : baseline.seeds()) {
            projectedRegions.merge(seed.region(), seed.entities().size(), Math::addExact);
        }
        if (projectedRegions.values().stream().anyMatch(active -> active > expectedFixtureRegionCap)) {
            throw new IllegalStateException("Task968 derived density ceiling would exclude another real region; no add attempted");
        }
        // A throwaway budget, seeded the same way, proves a single reserve succeeds and releases,
        // leaving regionBudget itself untouched.
        EncounterBudget firstReserve = regional(policy.limits(), baseline);
        EncounterBudget.Reply reserved = firstReserve.reserve(firstFacts.region(), firstFacts.mapping(),
                firstFacts.rule(), firstFacts.species(), 1, context.tick());
        if (reserved.status() != EncounterBudget.Status.RESERVED || reserved.token() == null
                || firstReserve.release(reserved.token()) != EncounterBudget.Status.RELEASED) {
            throw new IllegalStateException("Task968 actual Friendly rule has no eligible individual slot; no add attempted");
        }
        // The probe inspect above counted one BEFORE_RESERVE. Clearing it lets the check below
        // require exactly one of each of the three stages from perform.
        firstStages.clear();
        ControlledPrimateNaturalAdd.Outcome positive = context.perform(firstEntity, firstSource,
                regionBudget, dimensionBudget);
        if (positive != ControlledPrimateNaturalAdd.Outcome.COMMITTED
                || !firstStages.equals(Map.of(ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE, 1,
                ControlledPrimateNaturalAdd.Stage.FINAL_ADMISSION, 1,
                ControlledPrimateNaturalAdd.Stage.AFTER_ADD, 1))) {
            throw new IllegalStateException("Task968 positive root failed; retain receipt, no uncertain cleanup");
        }
        // After the commit, the census must show a transition that adds only the first capuchin,
        // exactly one census entry for its UUID, a dimension total one higher, matching budget
        // counts, and unchanged other entities.
        PrimateCensusSeedAdapter.Outcome afterPositive = context.seed();
        if (!PrimatePopulationTransition.matches(capture(baseline), capture(afterPositive),
                context.located(firstEntity), true)
                || afterPositive.primates().stream().filter(entry -> entry.uuid().equals(first)).count() != 1L
                || afterPositive.dimensionTotals().get(dimension) != dimensionBefore + 1L
                || !dimensionBudget.counts(dimension).equals(new DimensionPopulationBudget.Counts(dimensionBefore + 1L, 0))
                || !others.equals(others(context, owned))) {
            throw new IllegalStateException("Task968 positive identity/count transition failed");
        }

        // The same budgets are reused, so the anchor dimension is now at its fixture cap and this
        // attempt must be denied after only the BEFORE_RESERVE inspection.
        EnumMap<ControlledPrimateNaturalAdd.Stage, Integer> secondStages = new EnumMap<>(ControlledPrimateNaturalAdd.Stage.class);
        ControlledPrimateNaturalAdd.Outcome dimensionDenied = context.perform(secondEntity,
                context.source(afterPositive, secondEntity, secondStages), regionBudget, dimensionBudget);
        denied(context, secondEntity, second, afterPositive, dimensionDenied, secondStages);
        // The denial must leave the dimension budget exactly at its post-commit counts.
        if (!dimensionBudget.counts(dimension).equals(new DimensionPopulationBudget.Counts(dimensionBefore + 1L, 0))) {
            throw new IllegalStateException("Task968 dimension denial changed counts");
        }

        // A fresh stage map is used for the regional attempt. The probe inspect below records one
        // BEFORE_RESERVE, which is cleared before perform.
        EnumMap<ControlledPrimateNaturalAdd.Stage, Integer> retryStages = new EnumMap<>(ControlledPrimateNaturalAdd.Stage.class);
        ControlledPrimateNaturalAdd.FactSource secondSource = context.source(afterPositive, secondEntity, retryStages);
        ControlledPrimateNaturalAdd.Facts secondFacts = secondSource.inspect(
                ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE, anchorLevel, secondEntity);
        if (secondFacts == null) {
            throw new IllegalStateException("Task968 actual Friendly spatial facts unavailable");
        }
        retryStages.clear();
        // The anchor region must now hold exactly baseline plus one, and that value must lie
        // between 1 and the operator's total per region.
        int measuredRegionActive = regionBudget.counts(secondFacts.region()).active();
        if (measuredRegionActive != expectedFixtureRegionCap || measuredRegionActive < 1
                || measuredRegionActive > policy.limits().totalPerRegion()) {
            throw new IllegalStateException("Task968 real positive region population unavailable");
        }
        // A copy of the operator limits with only totalPerRegion replaced by the measured active
        // count, so the anchor region is exactly full.
        EncounterBudget.Limits witnessLimits = new EncounterBudget.Limits(policy.limits().regions(),
                measuredRegionActive, policy.limits().group(), policy.limits().pending(),
                policy.limits().attemptsPerWindow(), policy.limits().window(), policy.limits().cooldown());
        // The witness must deny with the capacity reason, return no token, and record no
        // reservation, which shows the regional limit alone blocks the add.
        EncounterBudget regionalWitness = regional(witnessLimits, afterPositive);
        EncounterBudget.Reply regionReply = regionalWitness.reserve(secondFacts.region(),
                secondFacts.mapping(), secondFacts.rule(), secondFacts.species(), 1, context.tick());
        if (regionReply.status() != EncounterBudget.Status.DENIED || regionReply.token() != null
                || !regionReply.reason().equals("Active/reserved capacity")
                || regionalWitness.counts(secondFacts.region()).active() != measuredRegionActive
                || regionalWitness.counts(secondFacts.region()).reserved() != 0) {
            throw new IllegalStateException("Task968 regional density witness did not deny for capacity");
        }

        // Fresh budgets are seeded from the post-commit census: the regional one under the witness
        // limits, the dimension one under the operator caps. The reserve and release probe shows
        // the dimension still has room, so the following denial comes from the region.
        EncounterBudget regionBudget2 = regional(witnessLimits, afterPositive);
        DimensionPopulationBudget dimensionBudget2 = dimensions(policy.dimensionCaps(), policy, afterPositive);
        DimensionPopulationBudget.Reply outerSet = dimensionBudget2.reserve(dimension, 1, afterPositive.stamp());
        if (outerSet.status() != DimensionPopulationBudget.Status.RESERVED || outerSet.token() == null
                || dimensionBudget2.release(outerSet.token()) != DimensionPopulationBudget.Status.RELEASED) {
            throw new IllegalStateException("Task968 dimension capacity unavailable before regional denial");
        }
        ControlledPrimateNaturalAdd.Outcome regionalDenied = context.perform(secondEntity, secondSource,
                regionBudget2, dimensionBudget2);
        // The regional denial must also stop at BEFORE_RESERVE, leave both budgets at their
        // measured counts with zero reservations, and leave other entities unchanged.
        denied(context, secondEntity, second, afterPositive, regionalDenied, retryStages);
        if (!dimensionBudget2.counts(dimension).equals(new DimensionPopulationBudget.Counts(dimensionBefore + 1L, 0))
                || regionBudget2.counts(secondFacts.region()).active() != measuredRegionActive
                || regionBudget2.counts(secondFacts.region()).reserved() != 0
                || !others.equals(others(context, owned))) {
            throw new IllegalStateException("Task968 regional denial did not leave exact counts and zero reservations");
        }

        // Before discarding, the committed capuchin must still be the same live, added entity that
        // the anchor level and its manager resolve for its UUID.
        context.fence();
        if (!firstEntity.getUUID().equals(first) || firstEntity.level() != anchorLevel
                || !firstEntity.isAddedToLevel() || firstEntity.isRemoved() || !firstEntity.isAlive()
                || anchorLevel.getEntity(first) != firstEntity
                || !((ServerLevelEntityManagerAccess) anchorLevel).primalrealms$entityManager().isLoaded(first)) {
            throw new IllegalStateException("Task968 committed child identity changed; no cleanup");
        }
        // The discard must return the census to the baseline: same stamp, same dimension totals,
        // and a transition that matches with the capuchin absent.
        firstEntity.discard();
        PrimateCensusSeedAdapter.Outcome afterCleanup = context.seed();
        absent(server, owned);
        // The second capuchin was never added, so it must still be detached and unchanged after
        // both denials.
        detached(secondEntity, second, anchorLevel);
        if (!baseline.stamp().equals(afterCleanup.stamp())
                || !baseline.dimensionTotals().equals(afterCleanup.dimensionTotals())
                || !PrimatePopulationTransition.matches(capture(baseline), capture(afterCleanup),
                context.located(firstEntity), false)
                || !firstEntity.isRemoved() || firstEntity.isAddedToLevel()
                || !others.equals(others(context, owned))) {
            throw new IllegalStateException("Task968 exact baseline restoration failed");
        }
        // The receipt is completed only after a fenced, fully restored baseline, and a fence
        // follows so the report is returned only while the staging conditions still hold.
        context.fence();
        receipt.complete(context.tick(), dimensionBefore, operatorDimensionCap, fixtureDimensionCap,
                policy.limits().totalPerRegion(), expectedFixtureRegionCap, others.size());
        context.fence();
        return new Report("FRESH_LIVE_CLEANUP", receipt.run(), first, second, 8, positive,
                dimensionDenied, regionalDenied, dimensionBefore, dimensionBefore + 1L,
                dimensionBefore, operatorDimensionCap, fixtureDimensionCap,
                policy.limits().totalPerRegion(), measuredRegionActive, others.size());
    }

    /**
     * Builds the registry id from the string form of the level's dimension key.
     */
    private static HabitatRegistry.Id dimension(ServerLevel level) {
        return HabitatRegistry.Id.parse(level.dimension().identifier().toString());
    }

    /**
     * Wraps a census outcome as a complete capture with a fixed label, so two outcomes can be
     * compared by PrimatePopulationTransition.
     */
    private static PrimateLoadedCensusCapture.Capture capture(PrimateCensusSeedAdapter.Outcome outcome) {
        return new PrimateLoadedCensusCapture.Capture(true, outcome.serverTick(), outcome.dimensions(),
                outcome.primates(), "Task968 real capture");
    }

    /**
     * Builds an isolated dimension budget with the given caps and the policy's pending limit, then
     * reconciles it against a READY census result assembled from the outcome. Any other status
     * throws.
     */
    private static DimensionPopulationBudget dimensions(Map<HabitatRegistry.Id, Integer> caps,
            PrimatePopulationPolicy policy, PrimateCensusSeedAdapter.Outcome outcome) {
        DimensionPopulationBudget budget = new DimensionPopulationBudget(caps, policy.limits().pending());
        PrimatePopulationCensus.Result result = new PrimatePopulationCensus.Result(
                PrimatePopulationCensus.Status.READY, outcome.epoch(), outcome.dimensions(),
                outcome.seeds(), outcome.reason(), outcome.unassigned(), outcome.dimensionTotals());
        if (budget.reconcile(outcome.stamp(), result) != DimensionPopulationBudget.Status.READY) {
            throw new IllegalStateException("Task968 isolated dimension census held");
        }
        return budget;
    }

    /**
     * Builds an isolated encounter budget seeded with the outcome's regions, bound to its epoch
     * and tick. A refused bind throws.
     */
    private static EncounterBudget regional(EncounterBudget.Limits limits,
            PrimateCensusSeedAdapter.Outcome outcome) {
        EncounterBudget budget = new EncounterBudget(limits, outcome.seeds());
        if (!budget.bind(outcome.epoch(), outcome.serverTick())) {
            throw new IllegalStateException("Task968 isolated region bind held");
        }
        return budget;
    }

    /**
     * Checks that a denied attempt stopped at the single BEFORE_RESERVE inspection, left the
     * entity detached and unloaded, and left the census stamp, the totals and the loaded capuchins
     * as they were before.
     */
    private static void denied(Context context, PrimateEntity entity, UUID uuid,
            PrimateCensusSeedAdapter.Outcome before, ControlledPrimateNaturalAdd.Outcome result,
            EnumMap<ControlledPrimateNaturalAdd.Stage, Integer> stages) {
        if (result != ControlledPrimateNaturalAdd.Outcome.DENIED
                || !stages.equals(Map.of(ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE, 1))) {
            throw new IllegalStateException("Task968 expected pre-add denial only");
        }
        detached(entity, uuid, context.level());
        absent(context.owner(), Set.of(uuid));
        PrimateCensusSeedAdapter.Outcome after = context.seed();
        if (!before.stamp().equals(after.stamp()) || !before.dimensionTotals().equals(after.dimensionTotals())
                || !PrimatePopulationTransition.matches(capture(before), capture(after),
                context.located(entity), false)) {
            throw new IllegalStateException("Task968 rejected root changed loaded population");
        }
    }

    /**
     * Requires the entity to keep its UUID and level, to be alive, not removed, not added, and
     * with no vehicle or passengers.
     */
    private static void detached(PrimateEntity entity, UUID uuid, ServerLevel level) {
        if (!entity.getUUID().equals(uuid) || entity.level() != level || !entity.isAlive()
                || entity.isRemoved() || entity.isAddedToLevel() || entity.isPassenger()
                || !entity.getPassengers().isEmpty()) {
            throw new IllegalStateException("Owned detached identity changed");
        }
    }

    /**
     * Checks that every level still belongs to this server and is the one registered for its
     * dimension, and that no UUID is found by getEntity or reported loaded by the entity manager.
     */
    private static void absent(MinecraftServer server, Set<UUID> uuids) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getServer() != server || server.getLevel(level.dimension()) != level) {
                throw new IllegalStateException("Live level changed");
            }
            PersistentEntitySectionManager<Entity> manager = ((ServerLevelEntityManagerAccess) level)
                    .primalrealms$entityManager();
            for (UUID uuid : uuids) {
                if (level.getEntity(uuid) != null || manager.isLoaded(uuid)) {
                    throw new IllegalStateException("Owned UUID still loaded");
                }
            }
        }
    }

    /**
     * Record equality compares every component, so a moved, killed, removed, re-added or
     * re-parented entity differs from its earlier snapshot.
     */
    private record Other(PrimateLoadedCensusCapture.Identity entity, Object type,
            ServerLevel level, Object manager, double x, double y, double z, boolean alive,
            boolean removed, boolean added, Object vehicle, List<?> passengers) { }

    /** Snapshots every loaded non-primate entity outside the owned pair, within the policy's census bounds. */
    private static Map<UUID, Other> others(Context context, Set<UUID> owned) {
        context.fence();
        HashMap<UUID, Other> found = new HashMap<>();
        HashSet<UUID> seen = new HashSet<>();
        int sections = 0;
        int entities = 0;
        int levels = 0;
        // Levels are counted against the policy bound, and each must still belong to this server
        // under its own dimension key.
        for (ServerLevel level : context.owner().getAllLevels()) {
            if (++levels > context.policy().bounds().levels() || level.getServer() != context.owner()
                    || context.owner().getLevel(level.dimension()) != level) {
                throw new IllegalStateException("Task968 ordinary-entity level bound/identity");
            }
            PersistentEntitySectionManager<Entity> manager = ((ServerLevelEntityManagerAccess) level)
                    .primalrealms$entityManager();
            // Each level is given the unspent section and entity budget, never less than 1. For
            // example, a bound of 100 sections with 60 already used leaves 40, and the running
            // totals are checked against the bounds afterwards.
            LoadedSectionCensus.Capture<Entity> capture = LoadedSectionCensus.capture(
                    ((EntityManagerSectionsAccess) manager).primalrealms$loadedSections(),
                    Math.max(1, context.policy().bounds().sections() - sections),
                    Math.max(1, context.policy().bounds().entities() - entities));
            sections += capture.sections();
            entities += capture.entities().size();
            if (!capture.complete() || sections > context.policy().bounds().sections()
                    || entities > context.policy().bounds().entities()) {
                throw new IllegalStateException("Task968 ordinary-entity capture incomplete");
            }
            for (Entity current : capture.entities()) {
                // seen rejects a UUID found twice across levels; each entity must also be in the
                // level being scanned and loaded in its manager.
                if (current.level() != level || !seen.add(current.getUUID()) || !manager.isLoaded(current.getUUID())) {
                    throw new IllegalStateException("Task968 ordinary-entity identity/manager mismatch");
                }
                // Owned UUIDs and every primate are left out, since primates are checked through
                // the census instead.
                if (!owned.contains(current.getUUID()) && !(current instanceof PrimateEntity)) {
                    found.put(current.getUUID(), new Other(new PrimateLoadedCensusCapture.Identity(current),
                            current.getType(), level, manager,
                            current.getX(), current.getY(), current.getZ(), current.isAlive(),
                            current.isRemoved(), current.isAddedToLevel(), current.getVehicle(),
                            List.copyOf(current.getPassengers())));
                }
            }
        }
        context.fence();
        return Map.copyOf(found);
    }

    /**
     * Pins the server, rights snapshot, anchor level, entity manager, anchor and tick for one run;
     * each check and action goes through its fence.
     */
    private record Context(MinecraftServer owner, PrimateEngine engine, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog, PrimatePopulationPolicy policy,
            PrimateRightsAuthority authority, PrimateRightsAuthority.Snapshot permission,
            ServerLevel level, Object manager, MinecraftHabitatQuery.Position anchor, int tick) {
        /**
         * Requires this server to be current, on its own thread, running and ready, on port 25566
         * with no players, and still at the pinned tick. The level, the manager, the anchor chunk
         * (block x >> 4, so x = -3 gives chunk -1), the runtime catalog and the rights snapshot
         * must all be unchanged.
         */
        void fence() {
            if (owner != ServerLifecycleHooks.getCurrentServer() || !owner.isSameThread()
                    || !owner.isRunning() || !owner.isReady() || owner.isStopped()
                    || owner.isShutdown() || owner.getPort() != 25566 || owner.getPlayerCount() != 0
                    || owner.getTickCount() != tick || level.getServer() != owner
                    || owner.getLevel(level.dimension()) != level
                    || manager != ((ServerLevelEntityManagerAccess) level).primalrealms$entityManager()
                    || level.getChunkSource().getChunkNow(anchor.block().getX() >> 4, anchor.block().getZ() >> 4) == null
                    || !runtime.matches(owner, catalog)
                    || !authority.current(permission)) {
                throw new IllegalStateException("Task968 exact empty staging/tick/chunk/manager/rights fence changed");
            }
        }

        /**
         * Fenced on both sides. The census must be READY, taken at the pinned tick, carry the
         * currently published stamp, and cover exactly the dimensions that have configured caps.
         */
        PrimateCensusSeedAdapter.Outcome seed() {
            fence();
            PrimateCensusSeedAdapter.Outcome outcome = PrimateCensusSeedAdapter.seed(owner, engine,
                    runtime, catalog, policy.bounds(), policy.limits(), policy.regionSpanChunks());
            fence();
            if (outcome.status() != PrimateCensusSeedAdapter.Status.READY || outcome.serverTick() != tick
                    || !runtime.currentPublishedStamp(outcome.stamp())
                    || !outcome.dimensions().equals(policy.dimensionCaps().keySet())) {
                throw new IllegalStateException("Task968 complete configured spatial census unavailable");
            }
            return outcome;
        }

        /**
         * Wraps the real fact source. A call for any other level or entity returns null without
         * being counted; otherwise the stage is counted before delegating, and only facts whose
         * rule is a Friendly rule of the mapping are passed on.
         */
        ControlledPrimateNaturalAdd.FactSource source(PrimateCensusSeedAdapter.Outcome outcome,
                PrimateEntity target, EnumMap<ControlledPrimateNaturalAdd.Stage, Integer> stages) {
            PrimateNaturalFactSource real = new PrimateNaturalFactSource(owner, engine, runtime,
                    catalog, outcome, located(target), policy.bounds(), owner::getTickCount,
                    policy.regionSpanChunks());
            return (stage, actualLevel, actualEntity) -> {
                fence();
                if (actualLevel != level || actualEntity != target) {
                    return null;
                }
                stages.merge(stage, 1, Integer::sum);
                ControlledPrimateNaturalAdd.Facts facts = real.inspect(stage, actualLevel, actualEntity);
                fence();
                if (facts == null || facts.mapping().rules().stream().noneMatch(rule ->
                        rule.id().equals(facts.rule())
                                && rule.category() == HabitatRegistry.Category.FRIENDLY)) {
                    return null;
                }
                return facts;
            };
        }

        /**
         * Builds a new ControlledPrimateNaturalAdd for each call, with fences before and after, so
         * budgets and the source are the only state carried between attempts.
         */
        ControlledPrimateNaturalAdd.Outcome perform(PrimateEntity target,
                ControlledPrimateNaturalAdd.FactSource source, EncounterBudget encounters,
                DimensionPopulationBudget dimensions) {
            fence();
            ControlledPrimateNaturalAdd.Outcome result = new ControlledPrimateNaturalAdd(engine,
                    source, encounters, dimensions, owner, ServerLifecycleHooks::getCurrentServer,
                    policy.regionSpanChunks()).perform(level, target);
            fence();
            return result;
        }

        /**
         * Describes the target as a capuchin at its current block position in the anchor
         * dimension, for census transition matching.
         */
        PrimateLoadedCensusCapture.Located located(PrimateEntity target) {
            return new PrimateLoadedCensusCapture.Located(target.getUUID(), PrimatePopulationCensus.CAPUCHIN,
                    new MinecraftHabitatQuery.Position(level.dimension(), target.blockPosition()),
                    new PrimateLoadedCensusCapture.Identity(target));
        }
    }
}
