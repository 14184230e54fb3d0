/*
 * Checks, on the server thread, whether a live primate census seed fits an operator population
 * policy, and returns a Report that is READY or HOLD. verify validates the policy and the runtime
 * binding, captures the live levels into a sorted map, runs PrimateCensusSeedAdapter.seed, then
 * reconciles the seed in a fresh DimensionPopulationBudget against the seed's stamp. A HOLD from
 * the seed or from the budget comes back as a HOLD report, while a broken invariant throws
 * IllegalStateException. Before returning READY it checks that the tick, runtime binding,
 * published stamp and level set have not changed since the seed.
 */
package com.raldelor.primate;

import com.raldelor.ecology.DimensionPopulationBudget;
import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.PrimateCensusSeedAdapter;
import com.raldelor.ecology.PrimatePopulationCensus;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Proves the full live seed, published-stamp, cap, and unchanged-fence readiness composition. */
public final class PrimatePopulationReadinessStagingVerification {

    private PrimatePopulationReadinessStagingVerification() {}

    /**
     * READY comes only from the final return of verify; HOLD means the seed adapter or the budget
     * reconciliation did not report READY.
     */
    public enum Status { READY, HOLD }

    /**
     * Carries both sub-statuses along with the seed's stamp, epoch and counts and the policy's
     * caps, so a HOLD can be read from the same fields as a READY.
     */
    public record Report(
            Status status,
            PrimateCensusSeedAdapter.Status seedStatus,
            DimensionPopulationBudget.Status budgetStatus,
            String reason,
            HabitatRuntime.Stamp stamp,
            EncounterBudget.Epoch epoch,
            String policyRevision,
            int totalPrimates,
            Map<HabitatRegistry.Id, Long> dimensionTotals,
            Map<HabitatRegistry.Id, Integer> dimensionCaps,
            List<PrimatePopulationCensus.Unassigned> unassigned,
            int seedsCount,
            int queryCapacity,
            int serverTick) {

        /**
         * Copies the collections so the report does not change if the source maps or list change
         * later; Map.copyOf and List.copyOf throw on a null collection, key, value or element.
         */
        public Report {
            dimensionTotals = Map.copyOf(dimensionTotals);
            dimensionCaps = Map.copyOf(dimensionCaps);
            unassigned = List.copyOf(unassigned);
        }
    }

    /**
     * Checks run in a fixed order: lifecycle and thread, non-null arguments, policy shape, runtime
     * binding, then the level set. Each failure throws before any seeding work starts.
     */
    public static Report verify(
            MinecraftServer server,
            PrimateEngine engine,
            HabitatRuntime runtime,
            HabitatRegistry.CatalogSource source,
            PrimatePopulationPolicy policy) {
        if (!live(server)) {
            throw new IllegalStateException("Readiness verification requires exact running server-thread owner");
        }
        Objects.requireNonNull(engine, "PrimateEngine required");
        Objects.requireNonNull(runtime, "HabitatRuntime required");
        Objects.requireNonNull(source, "CatalogSource required");
        Objects.requireNonNull(policy, "PrimatePopulationPolicy required");
        if (policy.bounds() == null || policy.limits() == null || policy.dimensionCaps() == null) {
            throw new IllegalStateException("Policy contains null bounds, limits, or dimension caps");
        }
        // An empty cap map or any cap below 1 throws. For example, a cap of 0 for one dimension
        // fails here instead of quietly allowing no primates there.
        if (policy.dimensionCaps().isEmpty()
                || policy.dimensionCaps().values().stream().anyMatch(value -> value < 1)) {
            throw new IllegalStateException("Policy requires explicit positive dimension caps");
        }
        if (!runtime.matches(server, source)) {
            throw new IllegalStateException("Runtime owner/catalog mismatch");
        }

        // policy.bounds().levels() is the most levels that may be captured. The captured ids must
        // then equal the cap keys exactly, so a live level with no cap, or a cap for a level that
        // is absent, both throw.
        Map<HabitatRegistry.Id, ServerLevel> expected = dimensions(server, policy.bounds().levels());
        if (!policy.dimensionCaps().keySet().equals(expected.keySet())) {
            throw new IllegalStateException("Explicit policy caps must cover exactly the live levels");
        }

        PrimateCensusSeedAdapter.Outcome seed = PrimateCensusSeedAdapter.seed(
                server,
                engine,
                runtime,
                source,
                policy.bounds(),
                policy.limits(),
                policy.regionSpanChunks());
        if (seed.status() != PrimateCensusSeedAdapter.Status.READY) {
            // A seed HOLD is reported, not thrown; budget status is set to HOLD and query capacity
            // to 0 because neither was computed.
            return new Report(
                    Status.HOLD,
                    seed.status(),
                    DimensionPopulationBudget.Status.HOLD,
                    seed.reason(),
                    seed.stamp(),
                    seed.epoch(),
                    policy.revision(),
                    seed.primates().size(),
                    seed.dimensionTotals(),
                    policy.dimensionCaps(),
                    seed.unassigned(),
                    seed.seeds().size(),
                    0,
                    seed.serverTick());
        }
        // From here the seed claims READY, so a missing stamp or epoch, a different level set or a
        // superseded published stamp means the seed is inconsistent, and each throws.
        if (seed.stamp() == null || seed.epoch() == null) {
            throw new IllegalStateException("Seed returned READY but stamp or epoch is null");
        }
        if (!seed.dimensions().equals(expected.keySet())) {
            throw new IllegalStateException("Seed dimensions do not match live server levels");
        }
        if (!runtime.currentPublishedStamp(seed.stamp())) {
            throw new IllegalStateException("Published habitat stamp changed during seed");
        }
        // Capacity is read for the seed's stamp and must be at least 1; here it is only reported.
        int queryCapacity = runtime.queryCapacity(seed.stamp());
        if (queryCapacity < 1) {
            throw new IllegalStateException("Published query capacity unavailable for active stamp");
        }

        // Wraps the seed as a READY census result so the budget reconciles it the same way it
        // would a census.
        PrimatePopulationCensus.Result census = new PrimatePopulationCensus.Result(
                PrimatePopulationCensus.Status.READY,
                seed.epoch(),
                seed.dimensions(),
                seed.seeds(),
                seed.reason(),
                seed.unassigned(),
                seed.dimensionTotals());
        // A new budget is built on each call, so no counts carry over from earlier verifications.
        DimensionPopulationBudget budget = new DimensionPopulationBudget(
                policy.dimensionCaps(),
                policy.limits().pending());
        DimensionPopulationBudget.Status budgetStatus = budget.reconcile(seed.stamp(), census);
        if (budgetStatus != DimensionPopulationBudget.Status.READY) {
            return new Report(
                    Status.HOLD,
                    seed.status(),
                    budgetStatus,
                    "Dimension population budget reconciliation held: " + budgetStatus,
                    seed.stamp(),
                    seed.epoch(),
                    policy.revision(),
                    seed.primates().size(),
                    seed.dimensionTotals(),
                    policy.dimensionCaps(),
                    seed.unassigned(),
                    seed.seeds().size(),
                    queryCapacity,
                    seed.serverTick());
        }
        // For each live level, the budget must show the seed's total as active with nothing
        // reserved, and that total must not exceed the cap. A level missing from dimensionTotals
        // counts as 0; a total of 12 against a cap of 10 throws.
        for (HabitatRegistry.Id dimension : expected.keySet()) {
            long actual = seed.dimensionTotals().getOrDefault(dimension, 0L);
            // get cannot return null here, because the cap keys were already checked equal to the
            // expected level ids.
            int cap = policy.dimensionCaps().get(dimension);
            DimensionPopulationBudget.Counts counts = budget.counts(dimension);
            if (counts.active() != actual || counts.reserved() != 0) {
                throw new IllegalStateException("Budget active count mismatch for dimension " + dimension);
            }
            if (actual > cap) {
                throw new IllegalStateException("Active population exceeds dimension cap in "
                        + dimension + ": " + actual + " > " + cap);
            }
        }

        // Final fence: the tick must still equal the seed's tick, so the whole check has to finish
        // within one server tick. Any lifecycle, binding, stamp or level change throws instead of
        // returning an out-of-date READY.
        if (!live(server)
                || server.getTickCount() != seed.serverTick()
                || !runtime.matches(server, source)
                || !runtime.currentPublishedStamp(seed.stamp())
                || !expected.equals(dimensions(server, policy.bounds().levels()))) {
            throw new IllegalStateException("Final runtime/lifetime/dimension fence changed");
        }
        return new Report(
                Status.READY,
                seed.status(),
                budgetStatus,
                "Live census readiness verified against operator policy",
                seed.stamp(),
                seed.epoch(),
                policy.revision(),
                seed.primates().size(),
                seed.dimensionTotals(),
                policy.dimensionCaps(),
                seed.unassigned(),
                seed.seeds().size(),
                queryCapacity,
                seed.serverTick());
    }

    /**
     * True only for the server that ServerLifecycleHooks reports as current, when called on that
     * server's own thread, and while it is running and ready and not stopped or shut down.
     */
    private static boolean live(MinecraftServer server) {
        return server != null
                && server == ServerLifecycleHooks.getCurrentServer()
                && server.isSameThread()
                && server.isRunning()
                && server.isReady()
                && !server.isStopped()
                && !server.isShutdown();
    }

    /**
     * Returns a TreeMap keyed by parsed dimension id, so iteration is sorted by id. Each level
     * must belong to this server and be what server.getLevel returns for its dimension. A level
     * beyond maximum, or two levels with the same parsed id, throws; with maximum 3, a fourth
     * level throws, and with maximum 0 the first one does.
     */
    private static Map<HabitatRegistry.Id, ServerLevel> dimensions(
            MinecraftServer server,
            int maximum) {
        TreeMap<HabitatRegistry.Id, ServerLevel> result = new TreeMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            if (level == null || level.getServer() != server || server.getLevel(level.dimension()) != level) {
                throw new IllegalStateException("Independent live-level capture unavailable");
            }
            if (result.size() >= maximum || result.putIfAbsent(
                    HabitatRegistry.Id.parse(level.dimension().identifier().toString()), level) != null) {
                throw new IllegalStateException("Independent live-level capture unavailable");
            }
        }
        // The result is empty here only when the server lists no levels.
        if (result.isEmpty()) {
            throw new IllegalStateException("No live levels on server");
        }
        return result;
    }
}
