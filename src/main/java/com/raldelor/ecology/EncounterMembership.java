/*
 * Tracks which entity UUIDs belong to one encounter run as a durable receipt, whose members move
 * from PLANNED through ATTEMPTED to PRESENT and, under schema 2, to RETIRED. State is an immutable
 * snapshot in which every change bumps the sequence number. Journal is the single-thread owner
 * that writes each new snapshot through a Store and reads it back before adopting it. An insertion
 * is made durable as ATTEMPTED before the caller's callback runs, and reopening a receipt marks it
 * held. A failed publication poisons the store and leaves the journal failed for good.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class EncounterMembership {
    private EncounterMembership() {}
    public enum Member {
        PLANNED,
        ATTEMPTED,
        PRESENT,
        RETIRED
    }
    /**
     * A loaded receipt must equal this exactly in Journal.open, so a receipt from another world,
     * config hash, profile revision, controller or route kind is refused.
     */
    public record Scope(
            String worldBinding,
            String configSha256,
            String profileId,
            long profileRevision,
            UUID controller,
            EncounterRoutePolicy.Kind kind
    ) {
        public Scope {
            // Binding is 1 to 96 characters and starts with a letter or digit: "world_1" passes,
            // while "-world" and "" fail.
            if (worldBinding == null || !worldBinding.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,95}")) {
                throw new IllegalArgumentException("Explicit world binding required");
            }
            // Only exactly 64 lowercase hex characters pass, so an uppercase digest is rejected
            // rather than normalised.
            if (configSha256 == null || !configSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Exact config SHA256 required");
            }
            // Ids take a namespace:path form such as "mod:encounters/cave" of at most 256
            // characters, and revisions start at 1.
            if (profileId == null
                    || profileId.length() > 256
                    || !profileId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || profileRevision < 1) {
                throw new IllegalArgumentException("Explicit profile and revision required");
            }
            Objects.requireNonNull(controller);
            Objects.requireNonNull(kind);
        }
    }
    /**
     * Sequence counts committed changes, held blocks further insertions, and maintenanceCommits
     * counts cooldown advances, which only schema 2 allows.
     */
    public record State(
            Scope scope,
            UUID run,
            long sequence,
            Map<UUID, Member> members,
            boolean held,
            long cooldownRemainingTicks,
            int schema,
            long maintenanceCommits
    ) {
        public State(Scope scope, UUID run, long sequence,
                     Map<UUID, Member> members, boolean held,
                     long cooldownRemainingTicks) {
            this(scope, run, sequence, members, held,
                    cooldownRemainingTicks, 1, 0L);
        }
        public State {
            Objects.requireNonNull(scope);
            Objects.requireNonNull(run);
            // Map.copyOf yields an unmodifiable copy and throws on a null map, key or value, so
            // later changes to the caller's map cannot reach the snapshot.
            Map<UUID, Member> copy = Map.copyOf(members);
            // Rejects empty membership, negative counters and unknown schemas, and rejects a
            // schema 1 receipt that carries maintenance commits or RETIRED members.
            if (sequence < 1 || copy.isEmpty() || cooldownRemainingTicks < 0
                    || (schema != 1 && schema != 2)
                    || maintenanceCommits < 0
                    || (schema == 1 && (maintenanceCommits != 0
                    || copy.containsValue(Member.RETIRED)))) {
                throw new IllegalArgumentException("Invalid encounter receipt");
            }
            // At most one insertion can be ATTEMPTED, so a reopened receipt has at most one entity
            // whose presence is unknown.
            if (copy.values().stream()
                    .filter(value -> value == Member.ATTEMPTED).count() > 1) {
                throw new IllegalArgumentException("Only one insertion may be in flight");
            }
            members = copy;
        }
        public Set<UUID> accounted() { return Set.copyOf(members.keySet()); }
        public boolean confirmedMember(UUID id) {
            return members.get(id) == Member.PRESENT;
        }
        /**
         * Copy-on-write transition; incrementExact throws ArithmeticException rather than wrapping
         * at Long.MAX_VALUE.
         */
        private State change(UUID id, Member next) {
            var copy = new HashMap<>(members);
            copy.put(id, next);
            return new State(scope, run, Math.incrementExact(sequence), copy,
                    held, cooldownRemainingTicks, schema, maintenanceCommits);
        }
        /**
         * Returns the same instance when already held, which Journal.publish treats as nothing to
         * persist.
         */
        private State hold() {
            return held ? this : new State(scope, run,
                    Math.incrementExact(sequence), members, true,
                    cooldownRemainingTicks, schema, maintenanceCommits);
        }
        /**
         * Only schema 2 receipts with time left may advance, and elapsed time is capped at the
         * remainder: with 100 remaining, 30 elapsed leaves 70, while 250 elapsed leaves 0.
         */
        private State advanceCooldown(long elapsedTicks) {
            if (schema != 2 || elapsedTicks <= 0 || cooldownRemainingTicks == 0) {
                throw new IllegalArgumentException(
                        "Positive lifecycle cooldown progress required");
            }
            return new State(scope, run, Math.incrementExact(sequence), members,
                    held, cooldownRemainingTicks
                    - Math.min(elapsedTicks, cooldownRemainingTicks),
                    schema, Math.incrementExact(maintenanceCommits));
        }
    }
    /**
     * Journal calls loaded() before and after each write and compares the result with equals; null
     * means no receipt is stored.
     */
    public interface Store extends AutoCloseable {
        State loaded();
        boolean healthy();
        void poison();
        void createNew(State state) throws IOException;
        void persist(State expected, State next) throws IOException;
        @Override void close() throws IOException;
    }
    @FunctionalInterface
    public interface InsertOnce { boolean insert(UUID entity); }
    @FunctionalInterface
    public interface ConfirmedRetirement {
        boolean current(State state, UUID entity, Object lifetime);
    }
    /**
     * Builds a schema 1 receipt at sequence 1 with every UUID PLANNED. Null elements fail in
     * List.copyOf, duplicates throw, and an empty list fails the State check.
     */
    public static State intent(Scope scope, UUID run,
                               List<UUID> uuids, long initialCooldown) {
        var map = new HashMap<UUID, Member>();
        for (var id : List.copyOf(uuids)) {
            if (map.put(id, Member.PLANNED) != null) {
                throw new IllegalArgumentException("Duplicate UUID");
            }
        }
        return new State(scope, run, 1, map, false, initialCooldown);
    }
    /**
     * Reuses intent for the duplicate and empty checks, then rebuilds the same members as schema 2
     * so cooldown maintenance and retirement apply.
     */
    public static State lifecycleIntent(Scope scope, UUID run,
            List<UUID> uuids, long initialCooldown) {
        var state = intent(scope, run, uuids, initialCooldown);
        return new State(scope, run, 1, state.members(), false,
                initialCooldown, 2, 0);
    }
    /**
     * Mutating calls must come from the constructing thread with the same lifetime object,
     * compared by identity. The inserting flag also guards against reentry from callbacks.
     */
    public static final class Journal {
        private final Store store;
        private final Thread thread = Thread.currentThread();
        private final Object lifetime;
        private State state;
        private boolean failed;
        private boolean inserting;
        private boolean poisonAttempted;
        /**
         * Baseline for advanceOnline; -1 until the first tick is seen.
         */
        private long onlineTick = -1;
        private Journal(Store store, State state, Object lifetime) {
            this.store = Objects.requireNonNull(store);
            this.state = Objects.requireNonNull(state);
            this.lifetime = Objects.requireNonNull(lifetime);
        }
        public static Journal create(Store store, State state,
                                     Object lifetime) throws IOException {
            Objects.requireNonNull(store);
            Objects.requireNonNull(state);
            Objects.requireNonNull(lifetime);
            // Only an untouched receipt may start a journal: sequence 1, not held, and every
            // member PLANNED, such as the output of intent or lifecycleIntent.
            if (state.sequence() != 1 || state.held()
                    || state.members().values().stream()
                    .anyMatch(value -> value != Member.PLANNED)) {
                throw new IllegalArgumentException("Fresh intent required");
            }
            // Refuses a store that already holds a receipt; such a store must go through open
            // instead.
            if (!store.healthy() || store.loaded() != null) {
                throw new IOException("Store is not an empty owned receipt");
            }
            var result = new Journal(store, state, lifetime);
            try {
                store.createNew(state);
                if (!store.healthy() || !state.equals(store.loaded())) {
                    throw new IOException("Intent durability or readback unavailable");
                }
            } catch (IOException | RuntimeException | Error failure) {
                result.poison(failure);
                throw failure;
            }
            return result;
        }
        public static Journal open(Store store, Scope scope,
                                   Object lifetime) throws IOException {
            Objects.requireNonNull(store);
            Objects.requireNonNull(scope);
            Objects.requireNonNull(lifetime);
            if (!store.healthy()) throw new IOException("Store unavailable");
            var loaded = store.loaded();
            if (loaded == null || !loaded.scope().equals(scope)) {
                throw new IOException("World/config/profile mismatch");
            }
            var result = new Journal(store, loaded, lifetime);
            // Reopening durably holds the receipt, so no PLANNED member can be inserted again. If
            // it was already held, publish only checks the store.
            result.publish(loaded.hold());
            return result;
        }
        public State snapshot() { return state; }
        /**
         * True only for the exact instance last published, outside callbacks, while neither held
         * nor failed, and while the store still reads back equal; a mismatch poisons the journal.
         */
        public boolean current(State observed, Object lifetime) {
            if (Thread.currentThread() != thread || lifetime != this.lifetime
                    || failed || inserting || state.held()
                    || observed != state) return false;
            try {
                if (store.healthy() && state.equals(store.loaded())) return true;
                poison(new IllegalStateException("Authoritative publication unavailable"));
                return false;
            } catch (RuntimeException failure) {
                poison(failure);
                return false;
            } catch (Error failure) {
                poison(failure);
                throw failure;
            }
        }
        private void owner(Object lifetime) throws IOException {
            if (Thread.currentThread() != thread || lifetime != this.lifetime) {
                throw new IOException("Foreign publication lifetime or thread");
            }
        }
        /**
         * Every call marks the journal failed, but the store is asked to poison only once; a
         * failure there is attached to the cause as suppressed.
         */
        private void poison(Throwable cause) {
            failed = true;
            if (poisonAttempted) return;
            poisonAttempted = true;
            try {
                store.poison();
            } catch (RuntimeException | Error purge) {
                if (purge != cause) cause.addSuppressed(purge);
            }
        }
        /**
         * Checks that the store still holds the current state, persists, reads back, and only then
         * adopts next. Passing the current state returns after the first check, so publish(state)
         * is a pure consistency check.
         */
        private void publish(State next) throws IOException {
            var expected = state;
            try {
                if (failed || !store.healthy()
                        || !expected.equals(store.loaded())) {
                    throw new IOException("Publication owner or expected state unavailable");
                }
                if (next == expected) return;
                store.persist(expected, next);
                if (failed || !store.healthy() || !next.equals(store.loaded())) {
                    throw new IOException("Durable publication not established");
                }
                state = next;
            } catch (IOException | RuntimeException | Error failure) {
                poison(failure);
                throw failure;
            }
        }
        public boolean insert(UUID entity, Object lifetime, InsertOnce action)
                throws IOException {
            owner(lifetime);
            Objects.requireNonNull(entity);
            Objects.requireNonNull(action);
            if (inserting) {
                failed = true;
                throw new IOException("Insertion reentry held");
            }
            // ATTEMPTED, PRESENT and RETIRED members are never retried, so an insertion cut off by
            // a crash is not replayed.
            if (failed || state.held() || state.members().get(entity) != Member.PLANNED) {
                throw new IOException("Insertion unavailable; no replay");
            }
            inserting = true;
            try {
                // ATTEMPTED is durable before the callback touches the world, so a crash before
                // the PRESENT write leaves the entity marked as possibly inserted.
                publish(state.change(entity, Member.ATTEMPTED));
                boolean entered = action.insert(entity);
                // The callback may have reentered the journal and failed it; publishing onward
                // would write over a poisoned store.
                if (failed) {
                    throw new IOException("Insertion callback invalidated publication");
                }
                if (!entered) {
                    publish(state.hold());
                    return false;
                }
                publish(state.change(entity, Member.PRESENT));
                return true;
            } catch (IOException | RuntimeException | Error failure) {
                // A failure from the callback rather than from a publication first tries to hold
                // the receipt durably; a publication failure has already poisoned it.
                if (!failed) {
                    try {
                        publish(state.hold());
                    } catch (IOException | RuntimeException | Error purge) {
                        if (purge != failure) failure.addSuppressed(purge);
                    }
                }
                poison(failure);
                throw failure;
            } finally {
                inserting = false;
            }
        }
        /**
         * Shared gate for cooldown and retirement: reentry fails the journal, while a stale
         * snapshot or a schema 1 receipt just yields false.
         */
        private boolean maintenance(State observed,
                                    Object lifetime) throws IOException {
            owner(lifetime);
            if (inserting) {
                failed = true;
                throw new IOException("Lifecycle reentry held");
            }
            if (failed) throw new IOException("Failed journal cannot maintain lifecycle");
            return observed == state && state.schema() == 2;
        }
        public boolean advanceOnline(State observed, long observedTick,
                                     Object lifetime) throws IOException {
            if (!maintenance(observed, lifetime)) return false;
            inserting = true;
            try {
                publish(state);
                // Ticks may repeat but never go back; a negative or decreasing tick poisons the
                // journal.
                if (observedTick < 0
                        || (onlineTick >= 0 && observedTick < onlineTick)) {
                    throw new IOException("Non-monotonic online server tick");
                }
                // The first tick only sets the baseline. Example: baseline 40, cooldown 100 and
                // tick 70 advance the cooldown by 30 to 70, and the baseline becomes 70.
                if (onlineTick < 0 || onlineTick == observedTick
                        || state.cooldownRemainingTicks() == 0) {
                    onlineTick = observedTick;
                    return false;
                }
                var advanced = state.advanceCooldown(observedTick - onlineTick);
                publish(advanced);
                onlineTick = observedTick;
                return true;
            } catch (IOException | RuntimeException | Error failure) {
                poison(failure);
                throw failure;
            } finally {
                inserting = false;
            }
        }
        public boolean retire(State observed, UUID entity, Object lifetime,
                              ConfirmedRetirement confirmation) throws IOException {
            Objects.requireNonNull(entity);
            Objects.requireNonNull(confirmation);
            // Only a PRESENT member of a current schema 2 snapshot can retire; anything else
            // returns false with no write.
            if (!maintenance(observed, lifetime)
                    || state.members().get(entity) != Member.PRESENT) {
                return false;
            }
            inserting = true;
            try {
                publish(state);
                // Asked before the write, so declining changes nothing unless the witness
                // reentered the journal.
                if (!confirmation.current(observed, entity, lifetime)) {
                    if (failed) throw new IOException("Retirement witness reentered publication");
                    return false;
                }
                if (failed) throw new IOException("Retirement witness invalidated publication");
                publish(state.change(entity, Member.RETIRED));
                // Asked again after the durable RETIRED commit. A changed answer can no longer be
                // undone, so the journal is poisoned rather than returning.
                if (!confirmation.current(observed, entity, lifetime) || failed) {
                    throw new IOException(
                            "Terminal removal authority changed during durable retirement");
                }
                return true;
            } catch (IOException | RuntimeException | Error failure) {
                poison(failure);
                throw failure;
            } finally {
                inserting = false;
            }
        }
    }
}
