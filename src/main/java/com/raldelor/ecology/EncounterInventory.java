/*
 * Keeps a validated index of a capture loaded from a Source, recording which run claims each
 * entity UUID and how many slots each scope and controller occupies. refresh loads the capture and
 * checks it against its manifest and against the last indexed View, so sequences, accepted heads,
 * member phases and retirement credits never move backwards, then publishes it. current, lookup
 * and beginWrite accept only that exact published View, called on the constructing thread with the
 * lifetime token. Any failure or source change drops the publication and asks the source to
 * invalidate the capture. A reentrant refresh shuts the inventory permanently.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class EncounterInventory {
    /**
     * beginWrite counts a true result from invalidate, with current then false, as the capture
     * being retired.
     */
    public interface Source {
        LoadedCapture loaded();
        boolean current(LoadedCapture capture);
        boolean invalidate(LoadedCapture capture);
    }

    public record LoadedCapture(Object token, EncounterRunManifest.Manifest manifest,
            Map<UUID, EncounterMembership.State> heads, Set<UUID> retirementCredits) {
        public LoadedCapture(Object token, EncounterRunManifest.Manifest manifest,
                Map<UUID, EncounterMembership.State> heads) {
            this(token, manifest, heads, Set.of());
        }

        /**
         * Heads and credits are copied into immutable collections, which reject null keys and
         * values; the three-argument form means no credits.
         */
        public LoadedCapture {
            Objects.requireNonNull(token);
            Objects.requireNonNull(manifest);
            heads = Map.copyOf(heads);
            retirementCredits = Set.copyOf(retirementCredits);
        }
    }

    /**
     * One entity's owning run, that run's scope, the entity's phase in it, and whether the run's
     * head was held.
     */
    public record Claim(UUID run, EncounterMembership.Scope scope, EncounterMembership.Member phase,
            boolean held) {}

    public record View(EncounterRunManifest.Manifest manifest,
            Map<UUID, EncounterMembership.State> heads, Map<UUID, Claim> byEntity,
            Map<EncounterMembership.Scope, Long> occupiedByScope,
            Map<UUID, Long> occupiedByController, Set<UUID> retirementCredits) {
        /**
         * current and refresh compare views by identity, so an equal but different View is not
         * accepted.
         */
        public View {
            heads = Map.copyOf(heads);
            byEntity = Map.copyOf(byEntity);
            occupiedByScope = Map.copyOf(occupiedByScope);
            occupiedByController = Map.copyOf(occupiedByController);
            retirementCredits = Set.copyOf(retirementCredits);
        }
    }

    /**
     * UNKNOWN means the view was not current or the id was null; ABSENT means the current view has
     * no claim for that id.
     */
    public enum LookupStatus { UNKNOWN, ABSENT, FOUND }

    public record Lookup(LookupStatus status, Claim claim) {
        public Lookup {
            Objects.requireNonNull(status);
            if ((status == LookupStatus.FOUND) != (claim != null)) {
                throw new IllegalArgumentException("Only FOUND carries a claim");
            }
        }
    }

    /**
     * Keeps the view together with the capture it came from, so current can ask the source about
     * that exact capture.
     */
    private record Publication(LoadedCapture capture, View view) {}

    private final Thread physicalThread = Thread.currentThread();
    private final Object lifetime;
    private final String world;
    private final UUID namespace;
    private final Source source;
    /**
     * Null whenever nothing is validly published: cleared at the start of refresh, on every
     * failure and by beginWrite.
     */
    private Publication active;
    /**
     * Last successfully indexed view; it survives when active is cleared and serves as the
     * baseline that index checks for regression.
     */
    private volatile View diagnostic;
    /**
     * Set while refresh or beginWrite is calling the source, so a call back in from the source can
     * be detected.
     */
    private boolean busy;
    /**
     * Once set it is never cleared, so current always fails and refresh always throws from then
     * on.
     */
    private boolean reentered;

    public EncounterInventory(String world, UUID namespace, Object lifetime, Source source) {
        this.world = Objects.requireNonNull(world);
        this.namespace = Objects.requireNonNull(namespace);
        this.lifetime = Objects.requireNonNull(lifetime);
        this.source = Objects.requireNonNull(source);
    }

    private boolean owner(Object token) {
        // Requires both the constructing thread and the identical lifetime object.
        return Thread.currentThread() == physicalThread && token == lifetime;
    }

    public View diagnostic() {
        return diagnostic;
    }

    private static void require(boolean condition, String message) throws IOException {
        if (!condition) {
            throw new IOException(message);
        }
    }

    private View index(LoadedCapture capture) throws IOException {
        EncounterRunManifest.Manifest manifest = capture.manifest();
        require(world.equals(manifest.worldBinding()) && namespace.equals(
                manifest.namespace()), "World/namespace changed");
        require(manifest.intents().keySet()
                .equals(capture.heads().keySet()), "Expected/observed runs differ");
        // Against the previous view, the manifest sequence may not drop, every earlier intent must
        // stay identical, and an unchanged sequence needs identical intents. For example, sequence
        // 5 with {A} followed by sequence 5 with {A,B} fails, while sequence 6 with {A,B} passes
        // if A is unchanged.
        View previous = diagnostic;
        if (previous != null) {
            EncounterRunManifest.Manifest old = previous.manifest();
            require(manifest.sequence() >= old.sequence(), "Manifest regressed");
            for (Map.Entry<UUID, EncounterMembership.State> entry : old.intents()
                    .entrySet()) {
                require(entry.getValue().equals(manifest.intents().get(entry.getKey())),
                        "Accounted intent changed/removed");
            }
            if (manifest.sequence() == old.sequence()) {
                require(manifest.intents().equals(old.intents()),
                        "Manifest changed without sequence");
            }
        }
        Map<UUID, Claim> claims = new HashMap<>();
        Map<EncounterMembership.Scope, Long> scopes = new HashMap<>();
        Map<UUID, Long> controllers = new HashMap<>();
        for (Map.Entry<UUID, EncounterMembership.State> entry : manifest.intents()
                .entrySet()) {
            UUID runId = entry.getKey();
            EncounterMembership.State intent = entry.getValue();
            EncounterMembership.State head = capture.heads().get(runId);
            // Each intent must pass requireInitial, its head must descend from it, and a head
            // still at the intent's sequence must equal it.
            EncounterReceiptCodec.requireInitial(intent);
            require(head != null && runId.equals(intent.run()) && runId.equals(
                    head.run()) && world.equals(
                            intent.scope().worldBinding()) && intent.scope()
                                    .equals(head.scope()) && intent.accounted()
                                            .equals(head.accounted())
                    && head.sequence() >= intent.sequence(),
                    "Head differs from intended scope/capacity");
            EncounterReceiptCodec.requireDescendant(intent, head);
            if (head.sequence() == intent.sequence()) {
                require(head.equals(intent), "Initial head changed");
            }
            if (previous != null) {
                EncounterMembership.State old = previous.heads().get(runId);
                if (old != null) {
                    require(head.sequence() >= old.sequence(),
                            "Run sequence regressed");
                    // A head at the same sequence, or a previously held schema-1 head, may not
                    // change at all.
                    if (head.sequence() == old.sequence()
                            || old.held() && old.schema() == 1) {
                        require(head.equals(old), "Accepted head changed");
                    }
                    require(!old.held() || head.held(), "Insertion closure reopened");
                    EncounterReceiptCodec.requireCooldownHistory(old, head);
                    // A member present before must still be present, because phase on a null
                    // member throws and refresh reports that as an IOException.
                    for (Map.Entry<UUID, EncounterMembership.Member> member : old
                            .members().entrySet()) {
                        EncounterMembership.Member current = head.members()
                                .get(member.getKey());
                        require(phase(current) >= phase(member.getValue()),
                                "Accepted member phase regressed");
                        // Under a held head, the only change a member may make is from PRESENT to
                        // RETIRED.
                        if (old.held()) {
                            require(current == member.getValue()
                                    || member.getValue() == EncounterMembership
                                            .Member.PRESENT && current == EncounterMembership
                                                    .Member.RETIRED,
                                    "Closed insertion history advanced");
                        }
                    }
                }
            }
            // Each member UUID may belong to only one run. Uncredited members each add one to
            // their scope and controller counts, and addExact throws on overflow. For example, a
            // run with three members, one of them credited and RETIRED, counts 2.
            for (Map.Entry<UUID, EncounterMembership.Member> member : head.members()
                    .entrySet()) {
                Claim claim = new Claim(runId, head.scope(), member.getValue(),
                        head.held());
                require(claims.putIfAbsent(member.getKey(), claim) == null,
                        "UUID claimed by multiple runs");
                // Credited retirements no longer occupy capacity.
                if (!capture.retirementCredits().contains(member.getKey())) {
                    scopes.merge(head.scope(), 1L, Math::addExact);
                    controllers.merge(head.scope().controller(), 1L, Math::addExact);
                } else {
                    require(member.getValue() == EncounterMembership.Member.RETIRED,
                            "Retirement credit without durable terminal membership");
                }
            }
        }
        // Every credit must name a claimed UUID, and credits granted earlier may not disappear.
        require(claims.keySet().containsAll(capture.retirementCredits()),
                "Unknown retirement credit");
        if (previous != null) {
            require(capture.retirementCredits()
                    .containsAll(previous.retirementCredits()),
                    "Current-lifetime retirement credit regressed");
        }
        return new View(manifest, capture.heads(), claims, scopes, controllers,
                capture.retirementCredits());
    }

    private static int phase(EncounterMembership.Member member) {
        // Ranks phases PLANNED < ATTEMPTED < PRESENT < RETIRED for the regression checks.
        return switch (member) {
            case PLANNED -> 0;
            case ATTEMPTED -> 1;
            case PRESENT -> 2;
            case RETIRED -> 3;
        };
    }

    /**
     * Invalidation failures are attached to the primary exception so the caller's exception still
     * propagates; invalidate's return value is ignored.
     */
    private void retire(LoadedCapture capture, Throwable primary) {
        if (capture == null) {
            return;
        }
        try {
            source.invalidate(capture);
        } catch (RuntimeException | Error more) {
            if (more != primary) {
                primary.addSuppressed(more);
            }
        }
    }

    public boolean refresh(View view, Object token) throws IOException {
        // A wrong owner or stale view returns false; with nothing published, only a null view gets
        // through.
        if (!owner(token) || view != (active == null ? null : active.view())) {
            return false;
        }
        if (reentered) {
            throw new IOException("Inventory reentry held");
        }
        // Busy here means a source callback called refresh again; this latches reentered and drops
        // the publication.
        if (busy) {
            reentered = true;
            active = null;
            throw new IOException("Inventory publication reentry");
        }
        busy = true;
        // The old publication is cleared before loading, so a failure leaves nothing published;
        // both the new and old captures are invalidated, and a shared capture only once.
        Publication failed = active;
        active = null;
        LoadedCapture candidate = null;
        try {
            candidate = source.loaded();
            require(candidate != null && source.current(candidate),
                    "Complete capture unavailable");
            View next = index(candidate);
            // Rechecked because indexing calls out to the codec; reentry or a source change in the
            // meantime abandons the candidate.
            require(!reentered && source.current(candidate), "Source capture changed");
            active = new Publication(candidate, next);
            diagnostic = next;
            return true;
        } catch (IOException | RuntimeException failure) {
            retire(candidate, failure);
            if (failed != null && failed.capture() != candidate) {
                retire(failed.capture(), failure);
            }
            // RuntimeExceptions are wrapped as IOException, while an Error is rethrown unchanged
            // after the same invalidation.
            if (failure instanceof IOException io) {
                throw io;
            }
            throw new IOException("Inventory publication unavailable", failure);
        } catch (Error failure) {
            retire(candidate, failure);
            if (failed != null && failed.capture() != candidate) {
                retire(failed.capture(), failure);
            }
            throw failure;
        } finally {
            busy = false;
        }
    }

    public boolean current(View view, Object token) {
        // Cheap local rejections run first; only then is the source asked.
        if (!owner(token) || busy || reentered || active == null || view != active.view()) {
            return false;
        }
        Publication capture = active;
        try {
            // State is checked again after the source call, in case the source reentered or
            // changed the publication during it.
            if (!source.current(capture.capture()) || active != capture || busy
                    || reentered) {
                active = null;
                retire(capture.capture(), new IOException("Source authority unavailable"));
                return false;
            }
            return true;
        } catch (RuntimeException failure) {
            active = null;
            retire(capture.capture(), failure);
            return false;
        } catch (Error failure) {
            active = null;
            retire(capture.capture(), failure);
            throw failure;
        }
    }

    public Lookup lookup(View view, UUID entityId, Object token) {
        // Any failure collapses to UNKNOWN, so callers cannot mistake a stale view for ABSENT.
        if (entityId == null || !current(view, token)) {
            return new Lookup(LookupStatus.UNKNOWN, null);
        }
        Claim claim = view.byEntity().get(entityId);
        return new Lookup(claim == null ? LookupStatus.ABSENT : LookupStatus.FOUND, claim);
    }

    /**
     * Consumes the publication even on failure, so lookups return UNKNOWN until refresh(null,
     * token) publishes again.
     */
    public boolean beginWrite(View view, Object token) {
        if (!current(view, token)) {
            return false;
        }
        Publication current = active;
        active = null;
        busy = true;
        try {
            // True only if the source invalidated the capture, no reentry occurred and the source
            // no longer reports the capture current.
            return source.invalidate(current.capture()) && !reentered
                    && !source.current(current.capture());
        } catch (RuntimeException failure) {
            retire(current.capture(), failure);
            return false;
        } catch (Error failure) {
            retire(current.capture(), failure);
            throw failure;
        } finally {
            busy = false;
        }
    }
}
