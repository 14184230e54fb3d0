/*
 * Records, on one thread, how natural spawn attempts pass through a fixed sequence of hooks, and
 * turns each attempt into per-UUID evidence. begin hands out the single active Token. After that,
 * event, initializerEnter, initializerReturn, insertionEnter, insertionReturn and census must be
 * called in that order, each advancing the token's phase; QUIET attempts skip the two initializer
 * calls. census files an Evidence record and frees the slot. seal moves the run to SEALED_RUNTIME
 * only when both FRIENDLY and QUIET evidence exist; saved then confirms each UUID until VERIFIED,
 * and finishSaved closes the batch. Any out-of-order, cross-thread or inconsistent call sets
 * INVALID, and no method leaves that state.
 */
package com.raldelor.ecology.audit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class NaturalAuditLedger {

    public enum State { ACTIVE, SEALED_RUNTIME, VERIFIED, INCONCLUSIVE, INVALID }

    public enum Rule { FRIENDLY, QUIET, OTHER }

    /**
     * One completed attempt. initializerCalls is 1 for FRIENDLY and 0 for QUIET, and
     * presentAfterInsertion always equals censusPresent because census refuses a mismatch.
     */
    public record Evidence(UUID uuid, Rule rule, int initializerCalls, boolean insertionAttempted,
                           boolean presentAfterInsertion, boolean censusPresent) {}

    /**
     * Map.copyOf gives an unmodifiable copy, so later ledger changes do not alter a snapshot that
     * was already returned.
     */
    public record Snapshot(UUID runId, long epoch, State state, String reason, Map<UUID, Evidence> records) {
        public Snapshot {
            records = Map.copyOf(records);
        }
    }

    /**
     * Per-attempt progress. phase runs 0 (begun), 1 (event), 2 and 3 (initializer entered and
     * returned, FRIENDLY only), 4 (insertion entered), 5 (insertion returned) and 6 (census
     * filed). The ledger mutates a token only after token() has matched it against active.
     */
    public static final class Token {
        private final NaturalAuditLedger owner;
        private final Object entity;
        private final UUID uuid;
        private int phase;
        private int initializers;
        private Rule rule;
        private boolean insertionAttempted;
        private boolean present;

        private Token(NaturalAuditLedger owner, Object entity, UUID uuid) {
            this.owner = owner;
            this.entity = entity;
            this.uuid = uuid;
        }
    }

    /**
     * Captured at construction, so every later thread check compares against the thread that built
     * the ledger.
     */
    private final Thread thread = Thread.currentThread();
    private final UUID runId = UUID.randomUUID();
    private final Object authority;
    private final Object world;
    private final long epoch;
    private final long startTick;
    private final long window;
    private final int capacity;
    private final Map<UUID, Evidence> records = new LinkedHashMap<>();
    /**
     * Filled only after sealing, with one entry per UUID that saved confirmed.
     */
    private final Map<UUID, Boolean> saved = new LinkedHashMap<>();
    private State state = State.ACTIVE;
    private String reason = "Observing";
    /**
     * At most one attempt is open at a time; null means none is open.
     */
    private Token active;
    private long lastTick;

    public NaturalAuditLedger(Object authority, Object world, long epoch, long startTick, long window, int capacity) {
        this.authority = Objects.requireNonNull(authority);
        this.world = Objects.requireNonNull(world);
        // Example: window 24000 and capacity 128 are the largest values accepted; epoch 0 or
        // capacity 1 is rejected.
        if (epoch < 1 || startTick < 0 || window < 1 || window > 24000 || capacity < 2 || capacity > 128) {
            throw new IllegalArgumentException();
        }
        this.epoch = epoch;
        this.startTick = startTick;
        this.lastTick = startTick;
        this.window = window;
        this.capacity = capacity;
    }

    private boolean invalidate(String message) {
        state = State.INVALID;
        reason = message;
        active = null;
        return false;
    }

    /**
     * Shared guard for calls that carry context. It checks the thread, the identity of authority
     * and world (compared by reference), the epoch and a non-decreasing tick before it looks at
     * the state, so a bad context invalidates even a sealed or inconclusive run.
     */
    private boolean tick(Object a, Object w, long e, long observed) {
        if (Thread.currentThread() != thread) return invalidate("Wrong thread");
        if (authority != a || world != w || epoch != e) return invalidate("Stale context");
        if (observed < lastTick) return invalidate("Clock moved backwards");
        lastTick = observed;
        if (state != State.ACTIVE) return false;
        // Example: startTick 100 and window 200 keep the run active through tick 299; tick 300
        // makes it INCONCLUSIVE and drops any open token.
        if (observed - startTick >= window) {
            state = State.INCONCLUSIVE;
            reason = "Observation window expired";
            active = null;
            return false;
        }
        return true;
    }

    public synchronized boolean observeTick(Object a, Object w, long e, long observed) {
        return tick(a, w, e, observed);
    }

    public synchronized Token begin(
            Object a, Object w, long e, long observed, Object entity, UUID uuid, boolean natural
    ) {
        if (!tick(a, w, e, observed)) return null;
        // Non-natural spawns are ignored without changing state, but they have still advanced
        // lastTick through tick.
        if (!natural) return null;
        // Both branches yield null; what matters is that invalidate has already run.
        if (active != null) return invalidate("Nested/reentrant natural attempt") ? null : null;
        if (entity == null || uuid == null) return invalidate("Missing entity identity") ? null : null;
        if (records.containsKey(uuid)) return invalidate("Duplicate UUID") ? null : null;
        // Reaching capacity ends observation as INCONCLUSIVE rather than INVALID, with no token
        // left open.
        if (records.size() >= capacity) {
            state = State.INCONCLUSIVE;
            reason = "Observation capacity exceeded";
            return null;
        }
        return active = new Token(this, entity, uuid);
    }

    /**
     * Checks a hook call against the open attempt: same ledger, same entity object, equal UUID and
     * the phase this step expects. A candidate that is not the active one, including a finished
     * token, invalidates the run. A non-ACTIVE state only returns false. Unlike tick, this checks
     * no context and no clock.
     */
    private boolean token(Token candidate, Object entity, UUID uuid, int expectedPhase) {
        if (Thread.currentThread() != thread) return invalidate("Wrong thread");
        if (state != State.ACTIVE) return false;
        if (candidate == null
                || active != candidate
                || candidate.owner != this
                || candidate.entity != entity
                || !candidate.uuid.equals(uuid)
                || candidate.phase != expectedPhase) {
            return invalidate("Wrong token, identity or event order");
        }
        return true;
    }

    public synchronized boolean event(
            Token candidate, Object entity, UUID uuid, Rule rule, boolean first, boolean second
    ) {
        if (!token(candidate, entity, uuid, 0)) return false;
        // Example: QUIET with first true and second false is invalid, and so is FRIENDLY with
        // either flag set. A rule of OTHER or null never proceeds.
        if (rule == null || rule == Rule.OTHER) return invalidate("No proven habitat classification");
        if (rule == Rule.QUIET && (!first || !second)) return invalidate("Quiet dual veto missing");
        if (rule == Rule.FRIENDLY && (first || second))
            return invalidate("Friendly altered by another listener");

        candidate.rule = rule;
        candidate.phase = 1;
        return true;
    }

    public synchronized boolean initializerEnter(Token candidate, Object entity, UUID uuid) {
        if (!token(candidate, entity, uuid, 1)) return false;
        // Only FRIENDLY attempts may run the initializer, and only once.
        if (candidate.rule != Rule.FRIENDLY || candidate.initializers != 0) {
            return invalidate("Unexpected initializer execution");
        }
        candidate.initializers++;
        candidate.phase = 2;
        return true;
    }

    public synchronized boolean initializerReturn(Token candidate, Object entity, UUID uuid) {
        if (!token(candidate, entity, uuid, 2)) return false;
        candidate.phase = 3;
        return true;
    }

    public synchronized boolean insertionEnter(Token candidate, Object entity, UUID uuid) {
        // QUIET attempts go straight from event (phase 1) to insertion; all other attempts must
        // have returned from the initializer (phase 3). A null candidate selects 3 and is then
        // rejected by token.
        int expected = candidate != null && candidate.rule == Rule.QUIET ? 1 : 3;
        if (!token(candidate, entity, uuid, expected)) return false;
        candidate.insertionAttempted = true;
        candidate.phase = 4;
        return true;
    }

    public synchronized boolean insertionReturn(Token candidate, Object entity, UUID uuid, boolean present) {
        if (!token(candidate, entity, uuid, 4)) return false;
        // FRIENDLY must end present and QUIET must end absent; for example, a QUIET attempt that
        // reports present invalidates the run.
        if (present != (candidate.rule == Rule.FRIENDLY)) return invalidate("Unexpected final insertion state");
        candidate.present = present;
        candidate.phase = 5;
        return true;
    }

    public synchronized boolean census(Token candidate, Object entity, UUID uuid, boolean present) {
        if (!token(candidate, entity, uuid, 5)) return false;
        if (present != candidate.present) return invalidate("Census disagrees with insertion");
        // begin already checked that this UUID is absent, so put never overwrites an earlier
        // record.
        records.put(uuid, new Evidence(
                uuid,
                candidate.rule,
                candidate.initializers,
                candidate.insertionAttempted,
                candidate.present,
                present
        ));
        candidate.phase = 6;
        // Clearing active lets begin accept the next attempt.
        active = null;
        return true;
    }

    /**
     * A null failure throws before anything changes. This method does not check the thread.
     */
    public synchronized void failed(Throwable failure) {
        Objects.requireNonNull(failure);
        invalidate("Observed hook failure");
    }

    public synchronized Snapshot seal(Object a, Object w, long e, long observed) {
        // If the run had already left ACTIVE, or tick has just moved it out, the current state is
        // reported unchanged.
        if (!tick(a, w, e, observed)) return snapshot();
        if (active != null) return invalidate("Unfinished attempt") ? snapshot() : snapshot();
        // Both rules are needed; for example, three FRIENDLY records and no QUIET record leave the
        // run INCONCLUSIVE.
        boolean hasFriendly = records.values().stream().anyMatch(record -> record.rule() == Rule.FRIENDLY);
        boolean hasQuiet = records.values().stream().anyMatch(record -> record.rule() == Rule.QUIET);
        if (hasFriendly && hasQuiet) {
            state = State.SEALED_RUNTIME;
            reason = "Runtime evidence sealed; offline saved UUID checks required";
        } else {
            state = State.INCONCLUSIVE;
            reason = "Both real habitat cases required";
        }
        return snapshot();
    }

    /**
     * Offline confirmation of one sealed UUID. present must match the runtime
     * presentAfterInsertion, and each UUID may be confirmed only once.
     */
    public synchronized boolean saved(UUID uuid, boolean present, boolean complete) {
        if (Thread.currentThread() != thread) return invalidate("Wrong thread");
        // A call while the run is still ACTIVE invalidates it; after VERIFIED, INCONCLUSIVE or
        // INVALID the call only returns false.
        if (state != State.SEALED_RUNTIME) {
            return state == State.ACTIVE
                    ? invalidate("Saved proof supplied before runtime seal")
                    : false;
        }

        Evidence evidence = records.get(uuid);
        if (!complete || evidence == null || saved.containsKey(uuid)
                || present != evidence.presentAfterInsertion()) {
            return invalidate("Saved UUID proof incomplete, duplicate or inconsistent");
        }
        saved.put(uuid, present);
        // seal guarantees at least two records, so reaching VERIFIED needs at least two
        // confirmations.
        if (saved.size() == records.size()) {
            state = State.VERIFIED;
            reason = "All exact saved UUID results agree";
        }
        return true;
    }

    public synchronized Snapshot finishSaved() {
        if (Thread.currentThread() != thread) {
            invalidate("Wrong thread");
            return snapshot();
        }
        if (state == State.ACTIVE) {
            invalidate("Offline batch ended before runtime seal");
            return snapshot();
        }
        // Ending a sealed batch before every UUID is confirmed downgrades the run to INCONCLUSIVE;
        // VERIFIED, INCONCLUSIVE and INVALID pass through unchanged.
        if (state == State.SEALED_RUNTIME) {
            state = State.INCONCLUSIVE;
            reason = "Offline batch missing exact UUID results";
        }
        return snapshot();
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(runId, epoch, state, reason, records);
    }
}
