/*
 * Prepares encounter-budget seeds from the loaded primate population. It captures the population,
 * resolves habitat for each position through HabitatRuntime in slices no larger than the published
 * query capacity, captures again, and passes the observations to PrimatePopulationCensus.process.
 * Each step is fenced by a live server, a matching runtime and catalog, an unchanged stamp and
 * tick, an identical second capture and an identical dimension map. Any mismatch or
 * RuntimeException yields a HOLD Outcome with a reason and empty collections; the method does not
 * throw.
 */
package com.raldelor.ecology;

import com.raldelor.primate.PrimateEngine;
import com.raldelor.primate.PrimateLoadedCensusCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Seed adapter: captures the loaded primate population, batches the captured positions
 * through {@link HabitatRuntime} within the published query capacity, and prepares seeds.
 */
public final class PrimateCensusSeedAdapter {
    public enum Status {
        READY,
        HOLD
    }

    public record Outcome(
        Status status,
        HabitatRuntime.Stamp stamp,
        EncounterBudget.Epoch epoch,
        Set<HabitatRegistry.Id> dimensions,
        /** Immutable seed ledger; live enforcement is outside this unit. */
        List<EncounterBudget.Existing> seeds,
        String reason,
        List<PrimatePopulationCensus.Unassigned> unassigned,
        Map<HabitatRegistry.Id, Long> dimensionTotals,
        List<PrimateLoadedCensusCapture.Located> primates,
        int serverTick) {
        /**
         * The copyOf calls throw on null collections or null elements, so hold passes empty ones.
         */
        public Outcome {
            dimensions = Set.copyOf(dimensions);
            seeds = List.copyOf(seeds);
            unassigned = List.copyOf(unassigned);
            dimensionTotals = Map.copyOf(dimensionTotals);
            primates = List.copyOf(primates);
        }
    }

    private PrimateCensusSeedAdapter() {}

    /**
     * A HOLD carries no stamp or epoch and tick 0; only reason is meaningful.
     */
    private static Outcome hold(String reason) {
        return new Outcome(Status.HOLD, null, null, Set.of(), List.of(), reason, List.of(), Map.of(), List.of(), 0);
    }

    /**
     * Also requires the caller to be on the server thread, since isSameThread must hold.
     */
    private static boolean live(MinecraftServer server) {
        return server != null && server == ServerLifecycleHooks.getCurrentServer() && server.isSameThread()
                && server.isRunning() && server.isReady() && !server.isStopped() && !server.isShutdown();
    }

    /**
     * Maps each level's dimension id to its level, sorted by id. It throws if a level is null,
     * belongs to another server, is not the level registered for its key, exceeds bound, or
     * repeats an id; seed turns the throw into a HOLD.
     */
    private static Map<HabitatRegistry.Id, ServerLevel> dimensions(MinecraftServer server, int bound) {
        TreeMap<HabitatRegistry.Id, ServerLevel> result = new TreeMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            if (level == null || level.getServer() != server || server.getLevel(level.dimension()) != level
                    || result.size() >= bound || result.putIfAbsent(
                            HabitatRegistry.Id.parse(level.dimension().identifier().toString()), level) != null) {
                throw new IllegalStateException("Independent live-level capture unavailable");
            }
        }
        if (result.isEmpty()) {
            throw new IllegalStateException("No live levels");
        }
        return result;
    }

    /**
     * Same as the full overload, with zero existing seeds.
     */
    public static Outcome seed(
            MinecraftServer server,
            PrimateEngine primates,
            HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog,
            PrimateLoadedCensusCapture.Bounds loadedBounds,
            EncounterBudget.Limits budgets) {
        return seed(server, primates, runtime, catalog, loadedBounds, budgets, 0);
    }

    /** Captures the loaded population around the habitat queries and holds unless stamp, tick and captures stay unchanged. */
    public static Outcome seed(
            MinecraftServer server,
            PrimateEngine primates,
            HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog,
            PrimateLoadedCensusCapture.Bounds loadedBounds,
            EncounterBudget.Limits budgets,
            int existingSeeds) {
        if (!live(server) || primates == null || runtime == null || catalog == null
                || loadedBounds == null || budgets == null) {
            return hold("Required live census owner/dependencies absent");
        }
        try {
            if (!runtime.matches(server, catalog)) return hold("Runtime owner/catalog mismatch");
            // Taken before any capture and compared with a fresh map in the final fence.
            Map<HabitatRegistry.Id, ServerLevel> before = dimensions(server, loadedBounds.levels());
            HabitatRuntime.Stamp stamp = runtime.currentStamp().orElse(null);
            if (stamp == null) return hold("Published habitat stamp unavailable");
            // Both captures must report this tick, and the server tick is checked again at the
            // end.
            int tick = server.getTickCount();
            PrimateLoadedCensusCapture.Capture first = PrimateLoadedCensusCapture.capture(server, primates, loadedBounds);
            if (!first.complete() || first.serverTick() != tick
                    || !first.dimensions().equals(before.keySet())) {
                return hold("First loaded population capture incomplete");
            }

            List<PrimatePopulationCensus.Observation> observations;
            // An empty population skips the queries, because observations returns empty for an
            // empty list and the empty result would otherwise become a HOLD.
            if (first.primates().isEmpty()) observations = List.of();
            else {
                int capacity = runtime.queryCapacity(stamp);
                if (capacity < 1) return hold("Published query capacity unavailable");
                ArrayList<PrimatePopulationCensus.Observation> captured = new ArrayList<>(first.primates().size());
                for (int start = 0; start < first.primates().size();) {
                    // Slices are half-open. With 250 primates and capacity 100, they are [0,100),
                    // [100,200) and [200,250). The long addition keeps start + capacity from
                    // overflowing int.
                    int end = (int) Math.min(first.primates().size(), (long) start + capacity);
                    List<PrimateLoadedCensusCapture.Located> located = first.primates().subList(start, end);
                    Optional<List<PrimatePopulationCensus.Observation>> rows = PrimateCensusSamples.observations(
                            stamp,
                            located,
                            runtime.queryBatch(located.stream().map(PrimateLoadedCensusCapture.Located::position).toList()));
                    if (rows.isEmpty()) return hold("Coherent position/mode/query batch unavailable");
                    captured.addAll(rows.get());
                    start = end;
                }
                observations = List.copyOf(captured);
            }

            // The stamp is re-read after the queries; any republish during them holds.
            if (!runtime.currentStamp().filter(stamp::equals).isPresent()) {
                return hold("Habitat stamp changed");
            }
            // Second capture; it must match the first in completeness, tick, dimensions and the
            // exact primate list.
            PrimateLoadedCensusCapture.Capture fence = PrimateLoadedCensusCapture.capture(server, primates, loadedBounds);
            if (!fence.complete() || fence.serverTick() != tick
                    || !fence.dimensions().equals(first.dimensions()) || !fence.primates().equals(first.primates())) {
                return hold("Loaded population changed");
            }
            EncounterBudget.Epoch budgetEpoch =
                    new EncounterBudget.Epoch(stamp.habitatRevision(), stamp.catalogRevision());
            // The budget epoch is built from the stamp's habitat and catalog revisions, and the
            // live dimension keys taken at the start are the expected dimension set.
            PrimatePopulationCensus.Result result = PrimatePopulationCensus.process(
                    new PrimatePopulationCensus.Snapshot(budgetEpoch, first.dimensions(), observations, true, false),
                    budgetEpoch,
                    before.keySet(),
                    budgets,
                    existingSeeds);
            if (result.status() != PrimatePopulationCensus.Status.READY) return hold(result.reason());
            // The final fence repeats the live, tick, runtime, published-stamp and dimension-map
            // checks after processing.
            if (!live(server) || server.getTickCount() != tick || !runtime.matches(server, catalog)
                    || !runtime.currentPublishedStamp(stamp)
                    || !before.equals(dimensions(server, loadedBounds.levels()))) {
                return hold("Final runtime/lifetime/dimension fence changed");
            }
            // fence.primates() equals first.primates() at this point, as checked above.
            return new Outcome(Status.READY, stamp, budgetEpoch, result.dimensions(), result.seeds(),
                    "Loaded population seeds prepared only; live enforcement not installed", result.unassigned(),
                    result.dimensionTotals(), fence.primates(), tick);
        } catch (RuntimeException ignored) {
            // Any RuntimeException, including those thrown by dimensions, becomes a HOLD; the
            // exception message is not kept.
            return hold("Loaded population seed preparation unavailable");
        }
    }
}
