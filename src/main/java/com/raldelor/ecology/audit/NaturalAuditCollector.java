/*
 * Audits natural mob spawning in one server level by observing a nested chain of mapped hook
 * calls: a chunk pass wraps category passes, and each category pass holds finalization events with
 * their decision and policy calls, initializers and insertions. Each before() pushes a frame that
 * records whether the call belongs to the owned chain, and each after() pops it, so the two
 * callbacks must pair strictly on the server thread. A finalized candidate lives in the pending
 * attempt until insertion returns. The first candidate for each rule other than OTHER is admitted
 * into the ledger, checked for liveness with a cross-level census, and remembered for the final
 * seal census. Any violation goes through fail(), which keeps the first error, tears down shared
 * state and gives up hook ownership.
 */
package com.raldelor.ecology.audit;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.HabitatTravelView;
import com.raldelor.ecology.QuietNaturalSpawnPolicy;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Observes the mapped natural-spawn hooks for one level and records the admitted candidates in a ledger,
 * checking identity, metadata, cancellation flags and a bounded entity census along the way.
 */
public final class NaturalAuditCollector implements NaturalAuditHooks.Observer {
    /**
     * One stack entry per observed hook call; owned is false for calls outside the audited chunk
     * route and for anything nested under a passenger.
     */
    private record Frame(NaturalAuditHooks.Call call, boolean owned) {}

    /**
     * Where a selected entity stood at the seal tick: FRIENDLY selections are present with
     * coordinates, QUIET selections are absent with a null position.
     */
    public record SealObservation(long tick, boolean present, List<Double> position) {
        public SealObservation {
            if (tick < 0) throw new IllegalArgumentException("Negative seal tick");
            if (present) {
                if (position == null || position.size() != 3) {
                    throw new IllegalArgumentException("Exact XYZ required");
                }
                // The list is copied before the finite check, so later changes by the caller
                // cannot reach the record; a null element fails with an unboxing error before
                // isFinite.
                position = List.copyOf(position);
                for (Double coordinate : position) {
                    if (!Double.isFinite(coordinate)) {
                        throw new IllegalArgumentException("Finite seal coordinates required");
                    }
                }
            } else if (position != null) {
                throw new IllegalArgumentException("Absent entity has no position");
            }
        }
    }

    /**
     * Live reference to an admitted mob, with the type and dimension seen at its finalization
     * event, used to recheck identity at seal.
     */
    private record Selected(Mob entity, Object type, Object dimension) {}

    /**
     * Per-candidate state from its finalization event until its insertion returns or its category
     * pass ends.
     */
    private static final class Attempt {
        final FinalizeSpawnEvent event;
        final Mob entity;
        final UUID uuid;
        HabitatTravelView.View view;
        QuietNaturalSpawnPolicy.Decision policy;
        QuietNaturalSpawnPolicy.Decision decision;
        /**
         * Counters that make the DECISION and POLICY hooks each run exactly once per event.
         */
        int policies;
        int decisions;
        /**
         * Cancellation flags captured at admission; flagsStable() compares them on every later
         * initializer and insertion callback.
         */
        boolean spawnCancelled;
        boolean eventCancelled;
        /**
         * Non-null only for admitted candidates; excluded candidates pass through the hooks
         * without any ledger calls.
         */
        NaturalAuditLedger.Token token;
        NaturalAuditMetadata.Entry metadata;
        Object observedType;
        Object observedDimension;

        Attempt(FinalizeSpawnEvent event) {
            this.event = event;
            entity = event.getEntity();
            uuid = entity.getUUID();
        }
    }

    /**
     * Captured at construction, so the collector must be built on the server thread for the fence
     * to pass.
     */
    private final Thread thread = Thread.currentThread();
    private final MinecraftServer server;
    private final ServerLevel level;
    private final HabitatRuntime runtime;
    private final HabitatRegistry.CatalogSource catalog;
    private final HabitatRuntime.Stamp stamp;
    private final NaturalAuditLedger ledger;
    private final NaturalAuditMetadata metadata;
    /**
     * Stack of open hook calls; the top frame decides ownership for nested calls, and its depth is
     * capped at 32.
     */
    private final Deque<Frame> frames = new ArrayDeque<>();
    private final int censusLimit;
    private final int capacity;
    /**
     * Admitted mobs keyed by UUID, in admission order; capped at capacity and cleared on failure,
     * abort and seal.
     */
    private final Map<UUID, Selected> selected = new LinkedHashMap<>();
    /**
     * Stays empty unless a seal reaches SEALED_RUNTIME.
     */
    private Map<UUID, SealObservation> sealObservations = Map.of();
    /**
     * The candidate currently between its finalization event and its insertion, or null between
     * candidates.
     */
    private Attempt pending;
    private Object chunk;
    private boolean armed;
    private boolean done;
    /**
     * Rules that already have a completed admission; a second candidate with the same rule is
     * excluded.
     */
    private final EnumSet<NaturalAuditLedger.Rule> captured = EnumSet.noneOf(NaturalAuditLedger.Rule.class);
    /**
     * Counts finalization events that were seen but not admitted: OTHER rules, repeated rules, or
     * any event after done.
     */
    private int excluded;
    /**
     * Only the first failure is kept; arm, tickEnd and seal refuse to run once it is set.
     */
    private Throwable firstFailure;

    public NaturalAuditCollector(MinecraftServer server, ServerLevel level, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog, long windowTicks, int capacity, int censusLimit) {
        this.server = Objects.requireNonNull(server);
        this.level = Objects.requireNonNull(level);
        this.runtime = Objects.requireNonNull(runtime);
        this.catalog = Objects.requireNonNull(catalog);
        // Throws if the runtime has no current stamp; the ledger epoch and every fence check are
        // tied to this stamp.
        stamp = runtime.currentStamp().orElseThrow();
        // The census limit bounds the total number of entities scanned across all levels in a
        // single census; capacity itself is not range-checked here.
        if (censusLimit < 1 || censusLimit > 100_000) throw new IllegalArgumentException("Bounded census required");
        this.censusLimit = censusLimit;
        this.capacity = capacity;
        metadata = new NaturalAuditMetadata(capacity);
        // The ledger window opens at the current server tick and lasts windowTicks.
        ledger = new NaturalAuditLedger(server, level, stamp.epoch(), server.getTickCount(), windowTicks, capacity);
        // Runs the full fence once at construction, so a collector built in the wrong scope throws
        // immediately.
        fence();
    }

    private void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Shared guard run before owned work: same thread, same live server, the expected staging
     * scope, same level object, an unchanged runtime publication, and a ledger window that is
     * still open.
     */
    private void fence() {
        require(Thread.currentThread() == thread && server.isSameThread(), "Audit thread changed");
        require(server == ServerLifecycleHooks.getCurrentServer() && server.isReady() && server.isRunning()
                && !server.isStopped() && !server.isShutdown(), "Audit server lifetime changed");
        // Pins the audit to one fixed port and one world directory name, so any other world fails
        // the fence.
        require(server.getPort() == 25566 && server.getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize().getFileName().toString().equals("v101-biomes004-jungle-seed"),
                "Staging audit scope required");
        require(level.getServer() == server && server.getLevel(level.dimension()) == level, "Audit level identity changed");
        require(runtime.matches(server, catalog) && runtime.currentPublishedStamp(stamp), "Audit publication changed");
        // The ledger decides whether the current tick still lies inside its window; a false result
        // ends the audit.
        require(ledger.observeTick(server, level, stamp.epoch(), server.getTickCount()), "Audit window closed");
    }

    /**
     * Must be called once before any hook traffic; a failed install is recorded through fail() and
     * returns false, while a fence failure throws.
     */
    public boolean arm() {
        if (firstFailure != null) throw new IllegalStateException("Audit previously failed", firstFailure);
        fence();
        require(!armed, "Already armed");
        if (!NaturalAuditHooks.install(this)) {
            fail(new IllegalStateException("Audit observer ownership unavailable"));
            return false;
        }
        return armed = true;
    }

    /**
     * A new call inherits ownership from the top frame; an empty stack means nothing is owned
     * until a matching CHUNK call arrives.
     */
    private boolean inside() {
        return !frames.isEmpty() && frames.peek().owned();
    }

    /**
     * Enforces the nesting order: CATEGORY under CHUNK, EVENT/INITIALIZER/INSERTION under
     * CATEGORY, DECISION under EVENT, POLICY under DECISION.
     */
    private void parent(NaturalAuditHooks.Step expected) {
        require(!frames.isEmpty() && frames.peek().call().step() == expected, "Wrong mapped nesting");
    }

    private Object[] inputs(NaturalAuditHooks.Call call, int expectedLength) {
        Object[] entrance = call.inputs();
        require(entrance.length == expectedLength, "Wrong hook arity");
        return entrance;
    }

    private Attempt pending() {
        require(pending != null, "Missing finalization event");
        return pending;
    }

    /**
     * Checks that a hook argument is the very pending mob object, still with the same UUID and
     * level; once metadata has been captured it also rechecks type, dimension and the full
     * metadata entry.
     */
    private void entity(Object bridgeObject) {
        require(pending().entity == bridgeObject && pending.uuid.equals(pending.entity.getUUID())
                && pending.entity.level() == level, "Natural candidate identity changed");
        // Metadata is null only during the EVENT before() step, before the capture on the
        // following lines.
        if (pending.metadata != null) {
            require(pending.entity.getType() == pending.observedType && level.dimension() == pending.observedDimension
                    && pending.metadata.equals(NaturalAuditMetadata.capture(pending.entity, level)),
                    "Observed type/dimension metadata drifted");
        }
    }

    /**
     * Any failure while observing is recorded through fail() and then rethrown into the hooked
     * code.
     */
    @Override
    public void before(NaturalAuditHooks.Call call) {
        try {
            observeBefore(call);
        } catch (RuntimeException | AssertionError failure) {
            fail(failure);
            throw failure;
        }
    }

    /**
     * Tears down all in-flight state and releases hook ownership; later calls to arm, tickEnd and
     * seal throw with the first failure attached.
     */
    private void fail(Throwable failure) {
        if (firstFailure == null) firstFailure = failure;
        ledger.failed(firstFailure);
        frames.clear();
        pending = null;
        chunk = null;
        selected.clear();
        sealObservations = Map.of();
        NaturalAuditHooks.uninstall(this);
        armed = false;
    }

    /**
     * Decides ownership for the incoming call, validates owned calls against the current attempt,
     * and always pushes a frame so that after() can pair with it.
     */
    private void observeBefore(NaturalAuditHooks.Call call) {
        require(Thread.currentThread() == thread, "Wrong observation thread");
        // A depth of 31 frames still accepts one more push; a 32nd open frame fails.
        require(frames.size() < 32, "Audit nesting capacity exceeded");
        boolean owned = inside();
        // Only a CHUNK call for this level with an empty stack starts an owned route; a CHUNK call
        // for another level stays unowned.
        if (call.step() == NaturalAuditHooks.Step.CHUNK) {
            Object[] entrance = inputs(call, 2);
            if (owned) require(false, "Nested natural chunk route");
            if (entrance[0] == level) {
                require(frames.isEmpty(), "Reentrant natural chunk route");
                owned = true;
                chunk = entrance[1];
                require(chunk != null, "Missing chunk");
            }
        }
        // Spawns nested inside an initializer (passengers) are observed but not owned.
        if (owned && !frames.isEmpty() && frames.peek().call().step() == NaturalAuditHooks.Step.INITIALIZER) {
            // Under an owned INITIALIZER, a nested EVENT or INITIALIZER for a different mob in the
            // same level is pushed as unowned, so all of its children are ignored as well.
            if (call.step() == NaturalAuditHooks.Step.EVENT) {
                Object[] entrance = inputs(call, 1);
                require(entrance[0] instanceof FinalizeSpawnEvent, "Unexpected nested finalization event");
                FinalizeSpawnEvent event = (FinalizeSpawnEvent)entrance[0];
                require(event.getLevel() == level && event.getEntity() != pending().entity,
                        "Nested finalization is not a separate same-level passenger");
                owned = false;
            } else if (call.step() == NaturalAuditHooks.Step.INITIALIZER) {
                Object[] entrance = inputs(call, 1);
                require(entrance[0] instanceof net.minecraft.world.entity.Mob, "Unexpected nested initializer entity");
                net.minecraft.world.entity.Mob bridgeObject = (net.minecraft.world.entity.Mob)entrance[0];
                require(bridgeObject != pending().entity && bridgeObject.level() == level,
                        "Nested initializer is not a separate same-level passenger");
                owned = false;
            }
        }
        // Unowned calls skip validation but are still pushed, so their after() callbacks pop
        // cleanly.
        if (owned) {
            fence();
            switch (call.step()) {
                case CATEGORY -> {
                    parent(NaturalAuditHooks.Step.CHUNK);
                    Object[] entrance = inputs(call, 2);
                    require(entrance[0] == level && entrance[1] == chunk, "Category left owned chunk");
                }
                case EVENT -> {
                    parent(NaturalAuditHooks.Step.CATEGORY);
                    Object[] entrance = inputs(call, 1);
                    // A pending attempt without a token (an excluded one) may be replaced by the
                    // next event; an admitted one must reach insertion first.
                    require(pending == null || pending.token == null, "Prior admitted attempt unfinished");
                    require(entrance[0] instanceof FinalizeSpawnEvent, "Unexpected event kind");
                    FinalizeSpawnEvent event = (FinalizeSpawnEvent)entrance[0];
                    require(event.getLevel() == level && event.getSpawnType() == EntitySpawnReason.NATURAL,
                            "Wrong natural event origin");
                    pending = new Attempt(event);
                    entity(pending.entity);
                    // Captures the metadata snapshot that every later entity() check compares
                    // against.
                    pending.metadata = NaturalAuditMetadata.capture(pending.entity, level);
                    pending.observedType = pending.entity.getType();
                    pending.observedDimension = level.dimension();
                }
                case DECISION -> {
                    parent(NaturalAuditHooks.Step.EVENT);
                    Object[] entrance = inputs(call, 2);
                    require(entrance[0] != null && entrance[1] == pending().event, "Decision event mismatch");
                    // The counter rises before the comparison, so a second decision makes it 2 and
                    // fails.
                    require(++pending.decisions == 1, "Repeated decision");
                }
                case POLICY -> {
                    parent(NaturalAuditHooks.Step.DECISION);
                    Object[] entrance = inputs(call, 4);
                    require(entrance[0] instanceof HabitatTravelView.View && entrance[1] == server
                            && entrance[2] == runtime && entrance[3] == pending().event,
                            "Policy publication/event mismatch");
                    require(++pending.policies == 1, "Repeated policy");
                    pending.view = (HabitatTravelView.View)entrance[0];
                }
                case INITIALIZER -> {
                    parent(NaturalAuditHooks.Step.CATEGORY);
                    entity(inputs(call, 1)[0]);
                    // Ledger steps run only for admitted attempts; excluded candidates get only
                    // the identity checks.
                    if (pending.token != null) {
                        flagsStable();
                        require(ledger.initializerEnter(pending.token, pending.entity, pending.uuid),
                                "Initializer rejected");
                    }
                }
                case INSERTION -> {
                    parent(NaturalAuditHooks.Step.CATEGORY);
                    Object[] entrance = inputs(call, 2);
                    require(entrance[0] == level, "Insertion world mismatch");
                    entity(entrance[1]);
                    if (pending.token != null) {
                        flagsStable();
                        require(ledger.insertionEnter(pending.token, pending.entity, pending.uuid),
                                "Insertion rejected");
                    }
                }
                default -> {
                }
            }
        }
        // Pushed last, so a failed check leaves no frame, and fail() clears the stack anyway.
        frames.push(new Frame(call, owned));
    }

    @Override
    public void after(NaturalAuditHooks.Call call, Object result, Throwable failure) {
        try {
            observeAfter(call, result, failure);
        } catch (RuntimeException | AssertionError afterFailure) {
            fail(afterFailure);
            throw afterFailure;
        }
    }

    /**
     * A listener that changes either cancellation flag after admission makes later ledger steps
     * fail.
     */
    private void flagsStable() {
        require(pending().event.isSpawnCancelled() == pending.spawnCancelled
                && pending.event.isCanceled() == pending.eventCancelled,
                "Post-event cancellation flags changed");
    }

    /**
     * Pops the matching frame, ignores unowned calls, and for owned ones records results, admits
     * candidates or completes the ledger steps.
     */
    private void observeAfter(NaturalAuditHooks.Call call, Object result, Throwable failure) {
        require(Thread.currentThread() == thread && !frames.isEmpty() && frames.peek().call() == call,
                "Unpaired observation callback");
        // The pairing check compares the Call object by identity, so each after() must receive the
        // same instance that before() saw.
        if (!frames.pop().owned()) return;
        // A failure thrown by hooked owned code fails the audit without being rethrown from here.
        if (failure != null) {
            fail(failure);
            return;
        }
        fence();
        switch (call.step()) {
            case CHUNK -> {
                require(pending == null, "Chunk ended with unfinished candidate");
                chunk = null;
            }
            case CATEGORY -> {
                // An excluded attempt may end with its category pass; an admitted one that never
                // reached insertion fails.
                require(pending == null || pending.token == null, "Admitted attempt never reached insertion");
                pending = null;
            }
            case EVENT -> {
                require(result == pending().event, "Event bus returned another event");
                entity(pending.entity);
                NaturalAuditLedger.Rule rule = classification(pending);
                // Classification uses the view, policy and decision collected by the nested calls.
                // For example, once FRIENDLY is captured a second FRIENDLY is excluded, and after
                // both FRIENDLY and QUIET are in the ledger every candidate is excluded.
                if (!done && rule != NaturalAuditLedger.Rule.OTHER && !captured.contains(rule)) {
                    pending.token = ledger.begin(server, level, stamp.epoch(), server.getTickCount(),
                            pending.entity, pending.uuid, true);
                    // The flags are read once here; flagsStable() later requires them to stay
                    // unchanged.
                    pending.spawnCancelled = pending.event.isSpawnCancelled();
                    pending.eventCancelled = pending.event.isCanceled();
                    require(pending.token != null && ledger.event(pending.token, pending.entity, pending.uuid,
                            rule, pending.spawnCancelled, pending.eventCancelled),
                            "Final policy/event facts rejected");
                } else {
                    excluded++;
                }
            }
            case DECISION -> {
                require(result instanceof QuietNaturalSpawnPolicy.Decision, "Missing final decision");
                pending().decision = (QuietNaturalSpawnPolicy.Decision)result;
            }
            case POLICY -> {
                require(result == null || result instanceof QuietNaturalSpawnPolicy.Decision, "Wrong policy result");
                pending().policy = (QuietNaturalSpawnPolicy.Decision)result;
            }
            case INITIALIZER -> {
                if (pending().token != null) {
                    flagsStable();
                    require(ledger.initializerReturn(pending.token, pending.entity, pending.uuid),
                            "Initializer return rejected");
                }
            }
            case INSERTION -> {
                entity(pending().entity);
                if (pending.token != null) {
                    flagsStable();
                    boolean present = present(pending.entity, pending.uuid);
                    require(ledger.insertionReturn(pending.token, pending.entity, pending.uuid, present),
                            "Final live insertion disagrees");
                    // The census must agree with the ledger on whether exactly one live copy
                    // exists across all levels.
                    boolean primary = census(pending.entity, pending.uuid);
                    require(ledger.census(pending.token, pending.entity, pending.uuid, primary),
                            "Independent census disagrees");
                    // Metadata is committed before the selected map is updated, so tickEnd can
                    // match metadata keys to ledger record keys.
                    metadata.commit(pending.uuid, pending.metadata);
                    require(selected.size() < capacity && !selected.containsKey(pending.uuid),
                            "Selected reference capacity/UUID mismatch");
                    selected.put(pending.uuid, new Selected(pending.entity, pending.observedType,
                            pending.observedDimension));
                    // Marked captured only after insertion passes every check, so a failed attempt
                    // leaves its rule open until fail() ends the audit.
                    captured.add(classification(pending));
                    Collection<NaturalAuditLedger.Evidence> evidence = ledger.snapshot().records().values();
                    // Recomputed from the ledger records after each admission, so done turns true
                    // only when both a FRIENDLY and a QUIET record exist.
                    done = evidence.stream().anyMatch(e -> e.rule() == NaturalAuditLedger.Rule.FRIENDLY)
                            && evidence.stream().anyMatch(e -> e.rule() == NaturalAuditLedger.Rule.QUIET);
                }
                // Cleared for excluded attempts too, so the chunk and category checks see no
                // unfinished candidate.
                pending = null;
            }
            default -> {
            }
        }
    }

    private NaturalAuditLedger.Rule classification(Attempt attempt) {
        return NaturalAuditPolicyEvidence.classify(attempt.view, attempt.policy, attempt.decision,
                attempt.policies, attempt.decisions);
    }

    /**
     * Requires the level lookup and the entity manager to agree: either both miss, or the lookup
     * returns this same object and the manager has it loaded.
     */
    private boolean present(Entity bridgeObject, UUID uuid) {
        Entity found = level.getEntity(uuid);
        boolean manager = ((ServerLevelEntityManagerAccess)level).primalrealms$entityManager().isLoaded(uuid);
        require((found == null && !manager) || (found == bridgeObject && manager),
                "Entity lookup/manager identity disagreement");
        return found == bridgeObject;
    }

    /**
     * Scans every entity in every level, counting UUID matches; a match must be this object in
     * this level, and the other levels' lookups and managers must not know the UUID. It returns
     * true for exactly one match.
     */
    private boolean census(Entity bridgeObject, UUID uuid) {
        int scanned = 0;
        int matches = 0;
        long tick = server.getTickCount();
        for (ServerLevel other : server.getAllLevels()) {
            require(other.getServer() == server && server.getLevel(other.dimension()) == other,
                    "Census level changed");
            for (Entity candidate : other.getAllEntities()) {
                scanned++;
                // The limit applies to the total across all levels, not to each level; scanning
                // censusLimit + 1 entities fails.
                require(scanned <= censusLimit, "Census capacity exceeded");
                if (uuid.equals(candidate.getUUID())) {
                    require(candidate == bridgeObject && other == level, "Duplicate/wrong census identity");
                    matches++;
                }
            }
            if (other != level) {
                require(other.getEntity(uuid) == null && !((ServerLevelEntityManagerAccess)other)
                        .primalrealms$entityManager().isLoaded(uuid), "Candidate found in another manager");
            }
        }
        // Fence and tick checks after the scan show it finished within the same tick that it
        // started in.
        fence();
        require(server.getTickCount() == tick && matches <= 1, "Incomplete or unstable census");
        return matches == 1;
    }

    /**
     * Checks between ticks that no hook call is open and that ledger records and committed
     * metadata cover the same UUIDs, then returns the ledger snapshot.
     */
    public NaturalAuditLedger.Snapshot tickEnd() {
        if (firstFailure != null) throw new IllegalStateException("Audit previously failed", firstFailure);
        try {
            fence();
            require(frames.isEmpty() && pending == null, "Audit call still in flight at tick end");
            NaturalAuditLedger.Snapshot snapshot = ledger.snapshot();
            // A ledger record without committed metadata, or metadata without a record, fails
            // here.
            require(metadata.snapshot().keySet().equals(snapshot.records().keySet()),
                    "Runtime metadata UUID mismatch");
            return snapshot;
        } catch (RuntimeException | AssertionError failure) {
            fail(failure);
            throw failure;
        }
    }

    /**
     * Teardown path: fails the audit only while the ledger is still ACTIVE, so a sealed or already
     * failed ledger is left unchanged; the selected references are dropped either way.
     */
    public NaturalAuditLedger.Snapshot abort(Throwable cause) {
        Objects.requireNonNull(cause);
        require(Thread.currentThread() == thread, "Wrong audit teardown thread");
        if (ledger.snapshot().state() == NaturalAuditLedger.State.ACTIVE) {
            fail(cause);
        }
        selected.clear();
        return ledger.snapshot();
    }

    /**
     * Rechecks a selected mob against its stored UUID, level, type and dimension, and against its
     * committed metadata.
     */
    private void selectedIdentity(UUID uuid, Selected reference) {
        require(reference.entity().getUUID().equals(uuid) && reference.entity().level() == level
                && reference.entity().getType() == reference.type() && level.dimension() == reference.dimension(),
                "Selected identity changed");
        require(metadata.snapshot().get(uuid).equals(NaturalAuditMetadata.capture(reference.entity(), level)),
                "Selected metadata changed");
    }

    /**
     * Final census on the seal tick: each FRIENDLY selection must be live in this level exactly
     * once, and each QUIET one must be absent from every level. It returns one observation per
     * selected UUID.
     */
    private Map<UUID, SealObservation> sealCensus(long tick) {
        Map<UUID, NaturalAuditLedger.Evidence> records = ledger.snapshot().records();
        require(selected.keySet().equals(records.keySet()) && metadata.snapshot().keySet().equals(records.keySet()),
                "Exact selected seal coverage required");
        long friendlies = records.values().stream()
                .filter(record -> record.rule() == NaturalAuditLedger.Rule.FRIENDLY).count();
        long quiets = records.values().stream()
                .filter(record -> record.rule() == NaturalAuditLedger.Rule.QUIET).count();
        // With at most one admission per rule, each rule can have at most one record.
        require(friendlies <= 1 && quiets <= 1, "Selected rule cardinality changed");
        for (Map.Entry<UUID, Selected> entry : selected.entrySet()) {
            selectedIdentity(entry.getKey(), entry.getValue());
        }

        Map<UUID, Integer> friendlyCount = new LinkedHashMap<>();
        Map<UUID, SealObservation> observations = new LinkedHashMap<>();
        // Identity-based set, so a level returned twice by getAllLevels() fails the census.
        Set<ServerLevel> allLevels = Collections.newSetFromMap(new IdentityHashMap<>());
        int scanned = 0;
        for (ServerLevel other : server.getAllLevels()) {
            require(allLevels.add(other) && other.getServer() == server
                    && server.getLevel(other.dimension()) == other, "Seal census level changed/duplicated");
            Map<UUID, Entity> observed = new LinkedHashMap<>();
            for (Entity candidate : other.getAllEntities()) {
                scanned++;
                require(scanned <= censusLimit, "Seal census capacity exceeded");
                UUID uuid = candidate.getUUID();
                Selected reference = selected.get(uuid);
                if (reference == null) {
                    continue;
                }
                // A selected UUID may belong only to the same mob object in the owned level, and
                // only once per level.
                require(candidate == reference.entity() && other == level
                        && observed.putIfAbsent(uuid, candidate) == null, "Duplicate/wrong seal census identity");
                selectedIdentity(uuid, reference);
                // Across levels, a second sighting of the same UUID makes the count 2 and fails.
                require(friendlyCount.merge(uuid, 1, Integer::sum) == 1, "Duplicate seal census UUID");
                // Any selected entity that is still live must be the FRIENDLY one; a live QUIET
                // selection fails.
                require(records.get(uuid).rule() == NaturalAuditLedger.Rule.FRIENDLY,
                        "QUIET appeared at seal");
                observations.put(uuid, new SealObservation(tick, true, List.of(
                        candidate.getX(), candidate.getY(), candidate.getZ())));
            }
            PersistentEntitySectionManager manager = ((ServerLevelEntityManagerAccess)other).primalrealms$entityManager();
            for (UUID uuid : selected.keySet()) {
                Entity lookup = other.getEntity(uuid);
                boolean loaded = manager.isLoaded(uuid);
                // For each selected UUID, the level lookup and the manager must agree with what
                // the scan found in that level, including when it found nothing.
                require(lookup == observed.get(uuid) && loaded == observed.containsKey(uuid),
                        "Seal lookup/manager census disagreement");
            }
        }
        require(allLevels.contains(level), "Owned level missing from seal census");
        for (Map.Entry<UUID, Selected> entry : selected.entrySet()) {
            UUID uuid = entry.getKey();
            selectedIdentity(uuid, entry.getValue());
            NaturalAuditLedger.Rule rule = records.get(uuid).rule();
            require(rule == NaturalAuditLedger.Rule.FRIENDLY || rule == NaturalAuditLedger.Rule.QUIET,
                    "Unexpected selected rule");
            // FRIENDLY needs exactly one live sighting and QUIET needs zero; any other count
            // fails.
            require(friendlyCount.getOrDefault(uuid, 0) == (rule == NaturalAuditLedger.Rule.FRIENDLY ? 1 : 0),
                    "Strict seal FRIENDLY1/QUIET0 required");
            // QUIET selections are never seen live, so they are recorded as absent here.
            if (rule == NaturalAuditLedger.Rule.QUIET) {
                observations.put(uuid, new SealObservation(tick, false, null));
            }
        }
        fence();
        // Confirms that nothing moved during the census: same tick, full coverage, unchanged
        // ledger records, and no open hook call.
        require(server.getTickCount() == tick && observations.keySet().equals(records.keySet())
                && selected.keySet().equals(records.keySet()) && metadata.snapshot().keySet().equals(records.keySet())
                && ledger.snapshot().records().equals(records) && frames.isEmpty() && pending == null,
                "Seal census tick/coverage/in-flight state changed");
        return Map.copyOf(observations);
    }

    /**
     * Runs the seal census, gives up hook ownership, then seals the ledger, all within one server
     * tick.
     */
    public NaturalAuditLedger.Snapshot seal() {
        if (firstFailure != null) throw new IllegalStateException("Audit previously failed", firstFailure);
        try {
            fence();
            require(frames.isEmpty() && pending == null, "Audit call still in flight");
            long sealTick = server.getTickCount();
            Map<UUID, SealObservation> observations = sealCensus(sealTick);
            fence();
            require(server.getTickCount() == sealTick, "Seal tick changed before commit");
            // Ownership is released before the ledger seal, so no hook can fire during the commit.
            require(armed && NaturalAuditHooks.uninstall(this), "Audit observation ownership lost");
            armed = false;
            NaturalAuditLedger.Snapshot sealed = ledger.seal(server, level, stamp.epoch(), sealTick);
            require(server.getTickCount() == sealTick, "Seal tick changed at commit");
            // The observations are published only if the ledger reports a SEALED_RUNTIME state;
            // otherwise the sealed snapshot is returned without them.
            if (sealed.state() == NaturalAuditLedger.State.SEALED_RUNTIME) {
                sealObservations = observations;
            }
            return sealed;
        } catch (RuntimeException | AssertionError failure) {
            fail(failure);
            throw failure;
        } finally {
            // Drops the selected mob references whether sealing succeeds or fails.
            selected.clear();
        }
    }

    public NaturalAuditLedger.Snapshot snapshot() { return ledger.snapshot(); }

    public Throwable firstFailure() { return firstFailure; }

    public Map<UUID, NaturalAuditMetadata.Entry> metadata() { return metadata.snapshot(); }

    public Map<UUID, SealObservation> sealObservations() { return sealObservations; }

    /**
     * The number of finalization events seen but not admitted into the ledger.
     */
    public int excluded() { return excluded; }
}
