/*
 * Keeps per-region counts of managed encounter entities and decides whether a new group or a
 * single migrating entity may be reserved there, checking epoch, rate window, cooldown and
 * capacity. A reservation token is PENDING until commit turns it ACTIVE with exact entity IDs.
 * Despawn or a confirmed migration then moves members out one by one. Meters, pending tokens, the
 * UUID-to-token map and the moves map are shared by all public methods, which synchronize on the
 * instance. Any uncertain outcome sets a reconciliation flag that blocks bind until
 * reconcilePopulation publishes a full replacement census.
 */
package com.raldelor.ecology;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Immutable-limit accountant for complete regional managed encounter groups. */
public final class EncounterBudget {

    /**
     * config must be at least 1 and catalog at least 0; bind and reconcilePopulation refuse an
     * epoch whose config or catalog is lower than the current one.
     */
    public record Epoch(long config, long catalog) {
        public Epoch { if (config < 1 || catalog < 0) throw new IllegalArgumentException("Epoch"); }
    }
    /**
     * Records compare by value, so equal dimension, key and mode share one meter; the key must be
     * non-blank and at most 256 characters, and mode UNKNOWN is refused.
     */
    public record Region(HabitatRegistry.Id dimension, String key, EcologyPolicy.Mode mode) {
        public Region { Objects.requireNonNull(dimension); Objects.requireNonNull(mode);
            if (mode == EcologyPolicy.Mode.UNKNOWN || key == null || key.isBlank() || key.length() > 256)
                throw new IllegalArgumentException("Authoritative region/mode required");
        }
    }

    /**
     * A cooldown of 0 never denies, because the clock is monotonic and now minus lastAttempt is
     * never below zero.
     */
    public record Limits(int regions, int totalPerRegion, int group, int pending,
                         int attemptsPerWindow, long window, long cooldown) {
        public Limits {
            if (regions < 1 || totalPerRegion < 1 || group < 1 || pending < 1
                    || attemptsPerWindow < 1 || window < 1 || cooldown < 0)
                throw new IllegalArgumentException("Explicit positive limits required");
        }
    }
    public enum Status { RESERVED, COMMITTED, RELEASED, DENIED, HOLD, DUPLICATE }
    /** Explicit movement authority; UNKNOWN is not treated as denial. */
    public enum Authority { ALLOW, DENY, UNKNOWN }
    /**
     * UNKNOWN and null are both treated as uncertain by commitMigration and force reconciliation.
     */
    public enum MoveOutcome { NOT_MOVED, MOVED, UNKNOWN }
    /**
     * PENDING tokens become ACTIVE through commit or commitMigration, or RELEASED through release;
     * ACTIVE tokens become RELEASED when their last member leaves; any token becomes INVALID when
     * its reservation is invalidated or its census is replaced.
     */
    private enum Phase { PENDING, ACTIVE, RELEASED, INVALID }

    /**
     * Callers hold tokens only as handles; owner is compared by reference with the budget's
     * private identity object, so tokens created by another budget are refused. group is the
     * reserved size and remaining counts members still tracked in entities.
     */
    public static final class Token {
        private final Object owner; private final Epoch epoch; private final Region region;
        private final HabitatRegistry.Category category; private final int group;
        private Phase phase = Phase.PENDING; private int remaining; private Set<UUID> committedIds;
        // Set only for a single-entity migration reservation.
        private UUID movingEntity;
        // Exact active token whose membership becomes a release only after MOVED.
        private Token sourceToken; private boolean migrationCommitted;
        private Token(Object o, Epoch e, Region r, HabitatRegistry.Category c, int n) {
            owner = o; epoch = e; region = r; category = c; group = n;
        }
    }
    /**
     * reason is descriptive text only; callers must branch on status.
     */
    public record Reply(Status status, Token token, String reason) {}
    /**
     * friendly and danger count only active members of those two categories, while reserved is the
     * region's reserved total across all categories.
     */
    public record Counts(int active, int reserved, int friendly, int danger) {}
    /**
     * Set.copyOf rejects null elements and collapses duplicates, so one seed never repeats a UUID;
     * QUIET or empty seeds are refused.
     */
    public record Existing(Region region, HabitatRegistry.Category category, Set<UUID> entities) {
        public Existing { Objects.requireNonNull(region); Objects.requireNonNull(category);
            Set<UUID> copy = Set.copyOf(entities);
            if (category == HabitatRegistry.Category.QUIET || copy.isEmpty())
                throw new IllegalArgumentException("Existing managed entities");
            entities = copy; }
    }
    /**
     * active and reserved are region totals; the category maps split the same totals. windowStart,
     * attempts, lastAttempt and attempted drive the fixed attempt window and cooldown.
     */
    private static final class Meter {
        int active, reserved, attempts;
        final EnumMap<HabitatRegistry.Category, Integer> activeCategory = new EnumMap<>(HabitatRegistry.Category.class);
        final EnumMap<HabitatRegistry.Category, Integer> reservedCategory = new EnumMap<>(HabitatRegistry.Category.class);
        long windowStart, lastAttempt; boolean attempted;
        Meter(long now) { windowStart = now; }
    }

    /**
     * Each token stores this object as owner, so a token from any other budget instance fails the
     * reference comparison.
     */
    private final Object identity = new Object();
    private final Limits limits; private final Map<Region, Meter> meters = new HashMap<>();
    /**
     * Membership is by reference; its size is checked against limits.pending before any new
     * reservation is added.
     */
    private final Set<Token> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Each tracked UUID maps to the token whose remaining count includes it; a migrating UUID
     * stays mapped to its source token until MOVED.
     */
    private final Map<UUID, Token> entities = new HashMap<>();
    // A migrating UUID is also in entities until MOVED; this explicit owner prevents overlap.
    private final Map<UUID, Token> moves = new HashMap<>();
    /**
     * epoch stays null and ready stays false until the first successful bind or reconcile.
     */
    private Epoch epoch; private boolean ready;
    private boolean reconciliationRequired; // population may be out of sync; blocks bind until reconciled
    /**
     * lastNow is the latest accepted time; clockSeen lets the first call accept any non-negative
     * value.
     */
    private long lastNow; private boolean clockSeen;

    /**
     * Seeds count as ACTIVE tokens with no epoch and no committed IDs, so commit and release never
     * accept them; their meters start with windowStart 0. The budget is not ready afterwards and
     * needs bind. A new region beyond limits.regions, a region total above totalPerRegion or a
     * UUID already seen throws.
     */
    public EncounterBudget(Limits limits, List<Existing> initial) { this.limits = Objects.requireNonNull(limits); for (Existing e : List.copyOf(initial)) { if (!meters.containsKey(e.region) && meters.size() >= limits.regions) throw new IllegalArgumentException("Initial region capacity"); Meter m = meters.computeIfAbsent(e.region, r -> new Meter(0)); if ((long)m.active + e.entities.size() > limits.totalPerRegion) throw new IllegalArgumentException("Initial population exceeds tracking cap; reconcile held"); Token t = new Token(identity, null, e.region, e.category, e.entities.size()); t.phase = Phase.ACTIVE; t.remaining = e.entities.size(); for (UUID id : e.entities) if (entities.putIfAbsent(id, t) != null) throw new IllegalArgumentException("Duplicate initial entity"); m.active += e.entities.size(); m.activeCategory.put(e.category, count(m.activeCategory, e.category) + e.entities.size()); } }
    /**
     * Equal times are accepted; a negative or earlier time drops readiness and pending work.
     * Example: lastNow 100 and now 99 returns false after unavailable().
     */
    private boolean clock(long now) { if (now < 0 || (clockSeen && now < lastNow)) { unavailable(); return false; } lastNow = now; clockSeen = true; return true; }

    /**
     * Rebinding the same epoch keeps pending reservations, while any change invalidates them so
     * old tokens cannot commit. Example: bound (3,5), then (3,4) lowers catalog, so the budget
     * becomes unavailable and returns false. A set reconciliation flag refuses every bind.
     */
    public synchronized boolean bind(Epoch e, long now) { Objects.requireNonNull(e); if (!clock(now)) return false; if (reconciliationRequired) return false; if (epoch != null && (e.config < epoch.config || e.catalog < epoch.catalog)) { unavailable(); return false; } if (!e.equals(epoch)) invalidatePending(); epoch = e; ready = true; return true; }
    /**
     * Active membership is kept; only pending reservations and their reserved counts are dropped.
     */
    public synchronized void unavailable() { ready = false; invalidatePending(); }
    public synchronized void requirePopulationReconciliation() { reconciliationRequired = true; unavailable(); }
    public record ReconcileResult(Status status, String reason) {}
    /** Atomic current-epoch census replacement; refuses while any pending or in-flight work still owns population. */
    public synchronized ReconcileResult reconcilePopulation(Epoch e, List<Existing> seeds, long now) { return reconcilePopulation(e, e, seeds, now); }
    /** Replaces only the managed census; complete retained rate/cooldown history accompanies {@code next}. */
    public synchronized ReconcileResult reconcilePopulation(Epoch expected, Epoch next, List<Existing> seeds, long now) {
        // clock(now) is called only to mark the budget unavailable for a negative or backwards
        // time; the result is always HOLD.
        if (now < 0 || (clockSeen && now < lastNow)) { clock(now); return new ReconcileResult(Status.HOLD, "Non-monotonic clock"); }
        // expected must equal the current epoch; the one-epoch overload passes the same value
        // twice, so the census is replaced without changing epoch.
        if (epoch == null || !epoch.equals(expected) || next == null || seeds == null || next.config < epoch.config || next.catalog < epoch.catalog)
            return new ReconcileResult(Status.HOLD, "Complete population/epoch unavailable");
        // unavailable() invalidates every pending token and removeReservation drops its moves
        // entry, so a prior requirePopulationReconciliation normally leaves both empty.
        if (!pending.isEmpty() || !moves.isEmpty())
            return new ReconcileResult(Status.HOLD, "In-flight work retains ownership");
        // List.copyOf throws on a null element, which is reported as malformed seeds rather than
        // propagated.
        List<Existing> copied; try { copied = List.copyOf(seeds); }
        catch (NullPointerException ex) { return new ReconcileResult(Status.HOLD, "Malformed seeds"); }
        Set<UUID> ids = new HashSet<>(); Map<Region, Long> population = new HashMap<>();
        for (Existing e : copied) {
            if (e.category == HabitatRegistry.Category.QUIET || e.entities.isEmpty())
                return new ReconcileResult(Status.HOLD, "Malformed managed seed");
            // Sums are per region as longs. Example: totalPerRegion 10 with seeds of 6 and 5 in
            // one region reaches 11 and holds the whole census.
            if (population.merge(e.region, (long) e.entities.size(), Long::sum) > limits.totalPerRegion)
                return new ReconcileResult(Status.HOLD, "Regional structural bound");
            // A UUID may appear in only one seed across the whole list.
            for (UUID id : e.entities) if (!ids.add(id)) return new ReconcileResult(Status.HOLD, "Duplicate population identity");
        }
        // Compact only empty population/cooldown state without erasing current rate or cooldown history.
        Set<Region> rememberedRate = new HashSet<>(population.keySet());
        for (var old : meters.entrySet()) {
            Meter m = old.getValue();
            // A meter is kept while its window or cooldown is still running. Example: window 100,
            // windowStart 50, now 120 gives 70 < 100, so that region's rate history survives.
            if (m.attempted && (now - m.windowStart < limits.window || now - m.lastAttempt < limits.cooldown))
                rememberedRate.add(old.getKey());
        }
        // Populated and rate-remembering regions together must fit limits.regions, or nothing is
        // replaced.
        if (rememberedRate.size() > limits.regions)
            return new ReconcileResult(Status.HOLD, "Rate history and population exceed tracking capacity");
        Map<Region, Meter> nextMeters = new HashMap<>();
        for (Region r : rememberedRate) {
            // Only rate fields are copied; active and reserved restart at zero, and reserved stays
            // zero because no work is pending.
            Meter nm = new Meter(now); Meter old = meters.get(r);
            if (old != null) {
                nm.windowStart = old.windowStart; nm.lastAttempt = old.lastAttempt;
                nm.attempts = old.attempts; nm.attempted = old.attempted;
            }
            nextMeters.put(r, nm);
        }
        Map<UUID, Token> nextEntities = new HashMap<>();
        for (Existing e : copied) {
            // Replacement tokens carry the next epoch and their seed set as committedIds.
            Token t = new Token(identity, next, e.region, e.category, e.entities.size());
            t.phase = Phase.ACTIVE; t.remaining = e.entities.size(); t.committedIds = e.entities;
            Meter nm = nextMeters.get(e.region); nm.active += e.entities.size();
            nm.activeCategory.merge(e.category, e.entities.size(), Integer::sum);
            e.entities.forEach(id -> nextEntities.put(id, t));
        }
        // Time was already checked as monotonic above, so this succeeds and only advances lastNow.
        clock(now); // advance retained clock only after the complete replacement is valid
        // Old tokens become INVALID, so later release or commit calls on them return HOLD.
        entities.values().forEach(t -> t.phase = Phase.INVALID); meters.clear(); meters.putAll(nextMeters);
        entities.clear(); entities.putAll(nextEntities); epoch = next;
        // The budget becomes ready directly, without a separate bind.
        reconciliationRequired = false; ready = true;
        return new ReconcileResult(Status.COMMITTED, "Complete managed census published; rate history retained");
    }

    /**
     * Each pending token gives back its reserved counts before being marked INVALID, then the set
     * is emptied in one step.
     */
    private void invalidatePending() { for (Token t : pending) { removeReservation(t); t.phase = Phase.INVALID; } pending.clear(); }
    private static int count(Map<HabitatRegistry.Category, Integer> m, HabitatRegistry.Category c) { return m.getOrDefault(c, 0); }
    /**
     * moves.remove(key, value) drops the entry only when it maps to this exact token, so another
     * token's movement entry is never removed.
     */
    private void removeReservation(Token t) { if (t.movingEntity != null) moves.remove(t.movingEntity, t); Meter m = meters.get(t.region); m.reserved -= t.group; m.reservedCategory.put(t.category, count(m.reservedCategory, t.category) - t.group); }
    private Reply r(Status s, Token t, String reason) { return new Reply(s, t, reason); }

    public synchronized Reply reserve(Region region, HabitatRegistry.Result result, HabitatRegistry.Id ruleId,
                                      HabitatRegistry.Id entityType, int group, long now) {
        return reserveInternal(region, result, ruleId, entityType, group, now, false);
    }

    /** Reserves a single birth, bypassing the rule's minimum group size. */
    public synchronized Reply reserveIndividualBirth(Region region, HabitatRegistry.Result result,
            HabitatRegistry.Id ruleId, HabitatRegistry.Id entityType, long now) {
        // group is fixed at 1; the rule's maxGroup and limits.group still apply.
        return reserveInternal(region, result, ruleId, entityType, 1, now, true);
    }

    private Reply reserveInternal(Region region, HabitatRegistry.Result result, HabitatRegistry.Id ruleId,
            HabitatRegistry.Id entityType, int group, long now, boolean ignoreSourceFamilyMinimum) {
        Objects.requireNonNull(region); Objects.requireNonNull(ruleId); Objects.requireNonNull(entityType);
        // The clock is checked first, so even a refused request advances or rejects time.
        if (!clock(now) || !ready || result == null || result.status() == HabitatRegistry.Match.HOLD)
            return r(Status.HOLD, null, "Clock/catalog/config unavailable");
        // A result from another config or catalog revision makes the budget unavailable and
        // invalidates every pending reservation.
        if (result.configRevision() != epoch.config || result.catalogRevision() != epoch.catalog) { unavailable(); return r(Status.HOLD, null, "Stale epoch; pending invalidated"); }
        // The rule is chosen from the result by ruleId; the first rule with that id wins.
        HabitatRegistry.Rule rule = result.rules().stream().filter(x -> x.id().equals(ruleId)).findFirst().orElse(null);
        if (result.status() != HabitatRegistry.Match.MATCH || rule == null) return r(Status.DENIED, null, "No matching rule");
        if (rule.category() == HabitatRegistry.Category.QUIET) return r(Status.DENIED, null, "Quiet rule has no encounters");
        HabitatRegistry.Budget b = rule.budget(); if (!region.dimension.equals(rule.dimension()) || !rule.modes().contains(region.mode) || !rule.entities().contains(entityType) || b == null) return r(Status.HOLD, null, "Unbound region/species/budget");
        // Budgets that are malformed hold instead of deny, since the catalog data itself is
        // unusable.
        if (b.count() < 1 || b.weight() < 1 || b.minGroup() < 1 || b.maxGroup() < b.minGroup()) return r(Status.HOLD, null, "Invalid budget DTO");
        // Example: minGroup 2, maxGroup 4, limits.group 3: group 4 is denied, and group 1 is
        // denied unless this is an individual birth.
        if ((!ignoreSourceFamilyMinimum && group < b.minGroup()) || group < 1 || group > b.maxGroup() || group > limits.group) return r(Status.DENIED, null, "Group outside injected limits");
        // A new region's meter is created before the rate checks and stays even if the request is
        // later denied; retire can remove it once empty.
        Meter m = meters.get(region); if (m == null) { if (meters.size() >= limits.regions) return r(Status.HOLD, null, "Region tracking capacity"); m = new Meter(now); meters.put(region, m); }
        // Windows are fixed and restart at the first attempt after expiry. Example: window 60,
        // windowStart 0, now 60 resets attempts to 0.
        if (now - m.windowStart >= limits.window) { m.windowStart = now; m.attempts = 0; }
        // Cooldown is anchored at the latest admitted attempt, overriding later-window availability.
        if (m.attempted && now - m.lastAttempt < limits.cooldown) return r(Status.DENIED, null, "Attempt cooldown");
        if (m.attempts >= limits.attemptsPerWindow) return r(Status.DENIED, null, "Attempt window exhausted");
        // The attempt is counted before capacity, so a capacity denial still uses up window
        // attempts and starts the cooldown.
        m.attempts++; m.lastAttempt = now; m.attempted = true;
        long total = (long)m.active + m.reserved; long cat = (long)count(m.activeCategory, rule.category()) + count(m.reservedCategory, rule.category());
        // The rule budget's count caps active plus reserved members of the rule's category.
        // Example: totalPerRegion 10, active 6, reserved 3, group 2 gives 11 and is denied.
        if (total + group > limits.totalPerRegion || cat + group > b.count() || pending.size() >= limits.pending) return r(Status.DENIED, null, "Active/reserved capacity");
        // The token is bound to the current epoch, so a later epoch change invalidates it before
        // commit.
        Token t = new Token(identity, epoch, region, rule.category(), group); pending.add(t); m.reserved += group;
        m.reservedCategory.put(rule.category(), count(m.reservedCategory, rule.category()) + group);
        return r(Status.RESERVED, t, "Accounting reservation only, no spawn permission");
    }

    public synchronized Reply commit(Token token, Epoch commitEpoch, List<UUID> committedIds, long now) {
        // A migration must use the exact-outcome method.
        if (token != null && token.owner == identity && token.movingEntity != null) {
            reconciliationRequired = true; unavailable();
            return r(Status.HOLD, token, "Migration requires explicit outcome commit");
        }
        List<UUID> ids; try { ids = List.copyOf(committedIds); } catch (NullPointerException e) {
            // Unreadable ID list: population may have changed, so require reconciliation.
            reconciliationRequired = true; unavailable();
            return r(Status.HOLD, token, "Uncertain entity IDs; recreate after population reconciliation");
        }
        // With any IDs reported, entities may exist uncounted, so reconciliation is required; an
        // empty list only makes the budget unavailable.
        if (!clock(now) || !ready || commitEpoch == null || !commitEpoch.equals(epoch)) { if (!ids.isEmpty()) reconciliationRequired = true; unavailable(); return r(Status.HOLD, token, "Current epoch unavailable"); }
        if (token == null || token.owner != identity) { if (!ids.isEmpty()) { reconciliationRequired = true; unavailable(); } return r(Status.HOLD, null, "Foreign token"); }
        // Seed tokens carry no epoch and fall into this branch.
        if (token.phase == Phase.INVALID || token.epoch == null || !token.epoch.equals(epoch)) { if (!ids.isEmpty()) { reconciliationRequired = true; unavailable(); } return r(Status.HOLD, token, "Invalidated reservation"); }
        if (token.phase != Phase.PENDING) {
            // A replay matches only when the same set of exactly group IDs is presented again; any
            // other list on a non-pending token forces reconciliation.
            boolean exact = token.committedIds != null && ids.size() == token.group && token.committedIds.equals(new HashSet<>(ids));
            if (exact) return r(Status.DUPLICATE, token, "Exact commit replay"); reconciliationRequired = true; unavailable(); return r(Status.HOLD, token, "Commit after release or changed replay; reconcile population");
        }
        // IDs must number exactly group, be distinct and be untracked. Example: group 3 with [a,
        // b, a] collapses to 2 distinct IDs and holds.
        boolean exact = ids.size() == token.group && new HashSet<>(ids).size() == ids.size() && ids.stream().noneMatch(entities::containsKey);
        if (!exact) { reconciliationRequired = true; unavailable(); return r(Status.HOLD, token, "Uncertain spawn group; recreate after population reconciliation"); }
        // The reservation is given back before active is raised, so the group moves from reserved
        // to active without being counted twice.
        removeReservation(token); pending.remove(token); Meter m = meters.get(token.region); m.active += token.group;
        m.activeCategory.put(token.category, count(m.activeCategory, token.category) + token.group);
        for (UUID id : ids) entities.put(id, token); token.committedIds = Set.copyOf(ids); token.remaining = token.group;
        token.phase = Phase.ACTIVE; return r(Status.COMMITTED, token, "Counts committed; no entity or policy proof");
    }

    /**
     * Only PENDING tokens can be released; ACTIVE members leave one at a time through despawn.
     */
    public synchronized Status release(Token token) {
        if (token == null || token.owner != identity) return Status.HOLD;
        if (token.phase == Phase.INVALID) return Status.HOLD;
        if (token.phase == Phase.RELEASED) return Status.DUPLICATE;
        if (token.phase != Phase.PENDING) return Status.HOLD;
        removeReservation(token); pending.remove(token); token.phase = Phase.RELEASED; return Status.RELEASED;
    }
    public synchronized Status despawn(UUID id) {
        // Death of a migrating entity also drops and invalidates its destination reservation.
        Token mover = moves.get(id); if (mover != null) { removeReservation(mover); pending.remove(mover); mover.phase = Phase.INVALID; }
        // An untracked UUID returns DUPLICATE so repeated despawns change nothing; despawn does
        // not check clock, epoch or readiness.
        Token token = entities.remove(Objects.requireNonNull(id)); if (token == null) return Status.DUPLICATE;
        Meter m = meters.get(token.region); m.active--; m.activeCategory.put(token.category, count(m.activeCategory, token.category) - 1);
        // The owning token becomes RELEASED when its last member leaves.
        if (--token.remaining == 0) token.phase = Phase.RELEASED; return Status.RELEASED;
    }
    /** Removes only empty state; active membership or reservations must leave by exact authority first. */
    public synchronized Status retire(Region region, long now) {
        Meter meter = meters.get(Objects.requireNonNull(region));
        // The clock and readiness are checked even when no meter exists.
        if (!clock(now) || !ready || reconciliationRequired) return Status.HOLD;
        if (meter == null) return Status.DUPLICATE;
        if (meter.active != 0 || meter.reserved != 0) return Status.DENIED;
        // Meters still inside their window or cooldown are kept so retiring cannot reset rate
        // limits.
        if (meter.attempted && (now - meter.windowStart < limits.window || now - meter.lastAttempt < limits.cooldown))
            return Status.DENIED;
        meters.remove(region); return Status.RELEASED;
    }

    public synchronized Reply prepareMigration(UUID entity, Region source, Region destination,
                                               HabitatRegistry.Result result, HabitatRegistry.Id ruleId,
                                               HabitatRegistry.Id entityType, Authority authority, long now) {
        Objects.requireNonNull(entity); Objects.requireNonNull(source); Objects.requireNonNull(destination);
        Objects.requireNonNull(ruleId); Objects.requireNonNull(entityType);
        // UNKNOWN authority holds instead of denying, so the caller cannot treat it as proof that
        // no movement happens.
        if (!clock(now) || !ready || authority == null || authority == Authority.UNKNOWN)
            return r(Status.HOLD, null, "Migration facts/authority unavailable");
        // Explicit denial is the only branch that proves movement will not happen.
        if (authority == Authority.DENY) return r(Status.DENIED, null, "Real movement denied; retain source");
        Token sourceToken = entities.get(entity);
        // A pending destination must never double its source count.
        if (sourceToken == null || !sourceToken.region.equals(source)) return r(Status.HOLD, null, "Unknown or changed source; no movement permission");
        // An entity can own only one in-flight move at a time.
        if (moves.containsKey(entity)) return r(Status.HOLD, null, "Existing movement owns this entity");
        // Same-region moves need no reservation and return no token.
        if (destination.equals(source)) return r(Status.DUPLICATE, null, "Already in exact region");
        if (result == null || result.status() == HabitatRegistry.Match.HOLD) return r(Status.HOLD, null, "Destination mapping unavailable");
        // A stale destination result invalidates all pending work, as in reserveInternal.
        if (result.configRevision() != epoch.config || result.catalogRevision() != epoch.catalog) { unavailable(); return r(Status.HOLD, null, "Stale destination epoch"); }
        HabitatRegistry.Rule rule = result.rules().stream().filter(x -> x.id().equals(ruleId)).findFirst().orElse(null);
        if (result.status() != HabitatRegistry.Match.MATCH || rule == null || rule.category() == HabitatRegistry.Category.QUIET)
            return r(Status.DENIED, null, "No destination encounter category");
        HabitatRegistry.Budget b = rule.budget();
        if (!rule.dimension().equals(destination.dimension) || !rule.modes().contains(destination.mode) ||
                !rule.entities().contains(entityType) || b == null || b.count() < 1 || b.weight() < 1 ||
                b.minGroup() < 1 || b.maxGroup() < b.minGroup())
            return r(Status.HOLD, null, "Destination binding unresolved");
        // The destination meter gets the same region-capacity, window and cooldown gates as a
        // normal reservation, counted against the destination.
        Meter m = meters.get(destination); if (m == null) { if (meters.size() >= limits.regions) return r(Status.HOLD, null, "Region capacity"); m = new Meter(now); meters.put(destination, m); }
        if (now - m.windowStart >= limits.window) { m.windowStart = now; m.attempts = 0; }
        if (m.attempted && now - m.lastAttempt < limits.cooldown) return r(Status.DENIED, null, "Destination cooldown");
        if (m.attempts >= limits.attemptsPerWindow) return r(Status.DENIED, null, "Destination attempt window");
        m.attempts++; m.lastAttempt = now; m.attempted = true;
        long cat = (long)count(m.activeCategory, rule.category()) + count(m.reservedCategory, rule.category());
        // Capacity is checked for one entity; until MOVED it stays active at the source and
        // reserved at the destination.
        if ((long)m.active + m.reserved + 1 > limits.totalPerRegion || cat + 1 > b.count() ||
                pending.size() >= limits.pending)
            return r(Status.DENIED, null, "Destination full; source unchanged");
        // The token is a one-member reservation remembering the entity and its exact source token.
        Token destinationToken = new Token(identity, epoch, destination, rule.category(), 1);
        destinationToken.movingEntity = entity; destinationToken.sourceToken = sourceToken;
        pending.add(destinationToken); moves.put(entity, destinationToken); m.reserved++;
        m.reservedCategory.put(destinationToken.category, count(m.reservedCategory, destinationToken.category) + 1);
        return r(Status.RESERVED, destinationToken, "Destination reserved, source remains counted; not movement permission");
    }

    private Reply uncertainMove(Token token, String reason) {
        // Every uncertain move sets the flag and invalidates pending work, so bind fails until
        // reconcilePopulation succeeds.
        reconciliationRequired = true; unavailable(); return r(Status.HOLD, token, reason);
    }
    public synchronized Reply commitMigration(Token destinationToken, Epoch commitEpoch, MoveOutcome outcome, long now) {
        if (destinationToken == null || destinationToken.owner != identity || destinationToken.movingEntity == null)
            return uncertainMove(null, "Unknown movement token/outcome; reconcile");
        if (outcome == null || outcome == MoveOutcome.UNKNOWN)
            return uncertainMove(destinationToken, "Movement outcome unknown; source retained, reconcile");
        // NOT_MOVED needs no clock or epoch; release gives back the reservation, reporting
        // DUPLICATE if already released and HOLD if invalidated.
        if (outcome == MoveOutcome.NOT_MOVED) {
            if (destinationToken.migrationCommitted)
                return uncertainMove(destinationToken, "Changed movement outcome; reconcile");
            return r(release(destinationToken), destinationToken, "Explicit no movement; source retained");
        }
        // MOVED requires a fresh clock and the current epoch.
        if (!clock(now) || !ready || commitEpoch == null || !commitEpoch.equals(epoch) || !destinationToken.epoch.equals(epoch))
            return uncertainMove(destinationToken, "Late movement outcome; reconcile");
        // A repeated MOVED after a successful transfer is reported as a duplicate without changing
        // counts.
        if (destinationToken.migrationCommitted)
            return r(Status.DUPLICATE, destinationToken, "Exact already-accounted movement");
        Token sourceToken = destinationToken.sourceToken;
        // The entity must still belong to the recorded source token and the destination must still
        // be pending; despawn or reconciliation in between breaks this.
        if (destinationToken.phase != Phase.PENDING || entities.get(destinationToken.movingEntity) != sourceToken)
            return uncertainMove(destinationToken, "Movement source/outcome changed; reconcile");
        Meter source = meters.get(sourceToken.region); Meter destination = meters.get(destinationToken.region);
        // Destination reservation, not movement authority, is the candidate being confirmed.
        removeReservation(destinationToken); pending.remove(destinationToken);
        // The source loses one active member and releases its token when that was the last one.
        source.active--; source.activeCategory.put(sourceToken.category, count(source.activeCategory, sourceToken.category) - 1);
        if (--sourceToken.remaining == 0) sourceToken.phase = Phase.RELEASED;
        // The destination token now holds the entity as ACTIVE, and the entities map points the
        // UUID at it so later despawn decrements the destination.
        destination.active++; destination.activeCategory.put(destinationToken.category, count(destination.activeCategory, destinationToken.category) + 1);
        destinationToken.remaining = 1; destinationToken.phase = Phase.ACTIVE;
        destinationToken.committedIds = Set.of(destinationToken.movingEntity); destinationToken.migrationCommitted = true;
        destinationToken.sourceToken = null; entities.put(destinationToken.movingEntity, destinationToken);
        return r(Status.COMMITTED, destinationToken, "One identity transferred; actual movement remains adapter authority");
    }
    /**
     * A region without a meter reports all zeros.
     */
    public synchronized Counts counts(Region region) { Meter m = meters.get(region); return m == null ? new Counts(0,0,0,0) : new Counts(m.active, m.reserved, count(m.activeCategory, HabitatRegistry.Category.FRIENDLY), count(m.activeCategory, HabitatRegistry.Category.DANGER)); }
}
