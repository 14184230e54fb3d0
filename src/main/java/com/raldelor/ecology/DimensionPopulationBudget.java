package com.raldelor.ecology;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Per-dimension primate accountant beside the regional {@link EncounterBudget}: a complete census
 * published under one habitat stamp sets the active counts, and each add reserves then commits (or
 * releases) one slot under its dimension cap. Uncertain work keeps its reservation counted and holds
 * every further reservation until the next complete reconciliation.
 */
public final class DimensionPopulationBudget {
    public enum Status { READY, RESERVED, COMMITTED, RELEASED, DENIED, HOLD, DUPLICATE }
    private enum Phase { PENDING, COMMITTED, RELEASED, INVALID }

    public static final class Token {
        private final Object owner; private final HabitatRegistry.Id dimension;
        private final HabitatRuntime.Stamp stamp; private final int group;
        private Phase phase = Phase.PENDING;
        private Token(Object owner, HabitatRegistry.Id dimension, HabitatRuntime.Stamp stamp, int group) {
            this.owner = owner; this.dimension = dimension; this.stamp = stamp; this.group = group;
        }
    }
    public record Reply(Status status, Token token) {}
    public record Counts(long active, int reserved) {}

    private final Object identity = new Object();
    private final Map<HabitatRegistry.Id, Integer> caps;
    private final int pendingLimit;
    private final Map<HabitatRegistry.Id, Long> active = new HashMap<>();
    private final Map<HabitatRegistry.Id, Integer> reserved = new HashMap<>();
    private final Set<Token> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    private HabitatRuntime.Stamp stamp;
    private boolean reconciliationRequired;

    public DimensionPopulationBudget(Map<HabitatRegistry.Id, Integer> caps, int pending) {
        this.caps = Map.copyOf(caps);
        if (this.caps.isEmpty() || this.caps.values().stream().anyMatch(cap -> cap < 1) || pending < 1)
            throw new IllegalArgumentException("Explicit positive dimension caps and pending limit required");
        this.pendingLimit = pending;
    }

    private static long count(Map<HabitatRegistry.Id, ? extends Number> counts, HabitatRegistry.Id dimension) {
        Number value = counts.get(dimension);
        return value == null ? 0L : value.longValue();
    }

    /**
     * Publishes a complete census as the active counts. Every census dimension must be capped, the
     * managed seeds and unassigned primates must partition the dimension totals, and no total may
     * exceed its cap. Refused while reservations are in flight, unless reconciliation was required.
     */
    public synchronized Status reconcile(HabitatRuntime.Stamp published, PrimatePopulationCensus.Result census) {
        if (published == null || census == null || census.status() != PrimatePopulationCensus.Status.READY
                || census.epoch() == null || census.epoch().config() != published.habitatRevision()
                || census.epoch().catalog() != published.catalogRevision()
                || (stamp != null && published.epoch() < stamp.epoch())
                || (!pending.isEmpty() && !reconciliationRequired)) return Status.HOLD;
        if (!census.dimensions().equals(caps.keySet()) || !census.dimensionTotals().keySet().equals(caps.keySet()))
            return Status.HOLD;
        Set<UUID> ids = new HashSet<>();
        Map<HabitatRegistry.Id, Long> members = new HashMap<>();
        for (EncounterBudget.Existing seed : census.seeds()) {
            for (UUID id : seed.entities()) if (!ids.add(id)) return Status.HOLD;
            members.merge(seed.region().dimension(), (long) seed.entities().size(), Long::sum);
        }
        for (PrimatePopulationCensus.Unassigned unassigned : census.unassigned()) {
            if (!ids.add(unassigned.uuid())) return Status.HOLD;
            members.merge(unassigned.dimension(), 1L, Long::sum);
        }
        for (HabitatRegistry.Id dimension : caps.keySet()) {
            long total = census.dimensionTotals().get(dimension);
            if (total < 0 || total != count(members, dimension) || total > caps.get(dimension)) return Status.HOLD;
        }
        if (!caps.keySet().containsAll(members.keySet())) return Status.HOLD;
        // The complete census replaces uncertain reservations; their tokens can no longer commit.
        pending.forEach(token -> token.phase = Phase.INVALID);
        pending.clear();
        reserved.clear();
        active.clear();
        active.putAll(census.dimensionTotals());
        stamp = published;
        reconciliationRequired = false;
        return Status.READY;
    }

    public synchronized Reply reserve(HabitatRegistry.Id dimension, int group, HabitatRuntime.Stamp current) {
        if (stamp == null || reconciliationRequired || !stamp.equals(current) || dimension == null
                || !caps.containsKey(dimension)) return new Reply(Status.HOLD, null);
        if (group < 1 || pending.size() >= pendingLimit
                || count(active, dimension) + count(reserved, dimension) + group > caps.get(dimension))
            return new Reply(Status.DENIED, null);
        Token token = new Token(identity, dimension, current, group);
        pending.add(token);
        reserved.merge(dimension, group, Integer::sum);
        return new Reply(Status.RESERVED, token);
    }

    /** Returns a reservation whose add never happened; a second release is a duplicate. */
    public synchronized Status release(Token token) {
        if (token == null || token.owner != identity) return Status.HOLD;
        if (token.phase == Phase.RELEASED) return Status.DUPLICATE;
        if (token.phase != Phase.PENDING) return Status.HOLD;
        unreserve(token);
        token.phase = Phase.RELEASED;
        return Status.RELEASED;
    }

    /** Counts a completed add; any commit that cannot be proven exact requires reconciliation. */
    public synchronized Status commit(Token token, HabitatRuntime.Stamp current) {
        if (token == null || token.owner != identity || current == null || !current.equals(token.stamp)) {
            requireReconciliation();
            return Status.HOLD;
        }
        if (token.phase == Phase.COMMITTED) return Status.DUPLICATE;
        if (token.phase != Phase.PENDING || reconciliationRequired || !current.equals(stamp)) {
            requireReconciliation();
            return Status.HOLD;
        }
        unreserve(token);
        active.merge(token.dimension, (long) token.group, Long::sum);
        token.phase = Phase.COMMITTED;
        return Status.COMMITTED;
    }

    private void unreserve(Token token) {
        pending.remove(token);
        reserved.merge(token.dimension, -token.group, Integer::sum);
    }

    /** Holds every reservation until a complete census is reconciled; uncertain reservations stay counted. */
    public synchronized void requireReconciliation() {
        reconciliationRequired = true;
    }

    public synchronized Counts counts(HabitatRegistry.Id dimension) {
        return new Counts(count(active, dimension), (int) count(reserved, dimension));
    }
}
