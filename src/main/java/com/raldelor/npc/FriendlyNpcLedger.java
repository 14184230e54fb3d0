/*
 * Keeps the authoritative record of who owns each friendly NPC as one immutable LedgerSnapshot
 * held in an AtomicReference. Each command method builds a fingerprint, then loops: read the
 * snapshot, replay any stored result for the same request ID, decide an outcome, build the next
 * snapshot with commitOutcome, and hand the old and new snapshots to NpcPublication.publish,
 * reading again and retrying when publish returns false. Every outcome the loops decide after the
 * replay check uses one global revision, one history event and one journal entry, and the
 * LedgerSnapshot constructor checks that these line up. The Authorizer turns an actor and claim
 * into an AuthScope that is captured in the fingerprint, and the OwnerResolver wraps the
 * checkOwner loop with registry evidence. exportDto and restoreFromDto convert the snapshot to and
 * from string-based DTOs, and a restore succeeds only if it extends the committed ledger.
 */
package com.raldelor.npc;

import com.raldelor.npc.storage.NpcCommitStore;
import com.raldelor.npc.storage.NpcFileStore;
import com.raldelor.npc.storage.NpcPublication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Append-log authority for Friendly NPC ownership.
 * <p>
 * Provides:
 * - Concurrency guards (CAS loop over copy-on-write snapshots).
 * - Idempotent command execution with fingerprint-based divergent-request protection.
 * - Validated restores from exported ledger state.
 */
public final class FriendlyNpcLedger implements AutoCloseable {

    /**
     * restoreFromDto refuses any export whose schemaVersion differs from this value, and exportDto
     * stamps it on every export.
     */
    public static final long SCHEMA_VERSION = 4L;

    /**
     * In isTransferAuthorized a non-administrator can match only PLAYER and FACTION owners; an
     * ADMINISTRATOR-kind owner passes only for an administrator AuthScope.
     */
    public enum OwnerKind {
        PLAYER, FACTION, ADMINISTRATOR
    }

    /**
     * An NPC in REVIEW blocks transferOwnership and is left unchanged by checkOwner.
     * disbandFaction and checkOwner move NPCs into REVIEW, and only resolveReview returns them to
     * ACTIVE.
     */
    public enum NpcStatus {
        ACTIVE, REVIEW
    }

    /**
     * CONFLICT comes from checkIdempotency when a request ID is reused with a different
     * fingerprint, and from checkOwner when the owner or revision has moved. REVIEW_REQUIRED comes
     * from transfers of REVIEW NPCs and from checkOwner.
     */
    public enum CommandOutcome {
        ACCEPTED, REJECTED, CONFLICT, REVIEW_REQUIRED, NO_OP
    }

    /**
     * Equality is by kind plus the exact identifier string, and this is how owners are compared in
     * transfers, owner checks and authorization.
     */
    public record OwnerIdentity(OwnerKind kind, String identifier) {
        public OwnerIdentity {
            Objects.requireNonNull(kind, "kind required");
            if (identifier == null || identifier.isBlank()) {
                throw new IllegalArgumentException("identifier must not be blank");
            }
        }
    }

    /**
     * authenticatedId is compared with PLAYER owner identifiers in isTransferAuthorized and is
     * stored in every fingerprint.
     */
    public record ActorPrincipal(String authenticatedId) {
        public ActorPrincipal {
            if (authenticatedId == null || authenticatedId.isBlank()) {
                throw new IllegalArgumentException("authenticatedId must not be blank");
            }
        }
    }

    /**
     * The command methods accept null here. The claim goes to the Authorizer unchanged and is
     * stored in the fingerprint, so a retry with a different claim counts as a divergent request.
     */
    public record RequestedClaim(String claimedId, OwnerKind claimedKind) {
        public RequestedClaim {
            if (claimedId == null || claimedId.isBlank()) {
                throw new IllegalArgumentException("claimedId must not be blank");
            }
            Objects.requireNonNull(claimedKind, "claimedKind required");
        }
    }

    /**
     * The scope the Authorizer grants for one command. It is captured in the fingerprint, so a
     * retry that evaluates to a different scope, for example a higher authorityRev, gets CONFLICT
     * instead of the stored result.
     */
    public record AuthScope(
            boolean isAdministrator,
            String verifiedFactionId,
            long authorityRev
    ) {
        public AuthScope {
            if (authorityRev < 0L) {
                throw new IllegalArgumentException("authorityRev must be non-negative");
            }
            // Null means no verified faction membership, and isTransferAuthorized then never
            // matches a FACTION owner.
            if (verifiedFactionId != null && verifiedFactionId.isBlank()) {
                throw new IllegalArgumentException("Blank verified faction");
            }
        }

        /**
         * The factories build the three scope shapes: neither admin nor faction, one verified
         * faction, or administrator with no faction.
         */
        public static AuthScope ordinaryPlayer(long authorityRev) {
            return new AuthScope(false, null, authorityRev);
        }

        public static AuthScope factionMember(String factionId, long authorityRev) {
            Objects.requireNonNull(factionId, "factionId required");
            return new AuthScope(false, factionId, authorityRev);
        }

        public static AuthScope administrator(long authorityRev) {
            return new AuthScope(true, null, authorityRev);
        }
    }

    /**
     * checkOwner treats RESOLVED_ONLINE and RESOLVED_OFFLINE alike. EXPLICIT_MISSING and UNKNOWN
     * differ there only in the reason text.
     */
    public enum OwnerResolution { RESOLVED_ONLINE, RESOLVED_OFFLINE, EXPLICIT_MISSING, UNKNOWN }
    /**
     * A registry answer about one owner. checkOwner requires its owner to equal the expected owner
     * and stores the whole evidence in the fingerprint, so a retry with a different authorityId or
     * registryRevision yields CONFLICT.
     */
    public record OwnerEvidence(OwnerIdentity owner, OwnerResolution resolution,
            String authorityId, long registryRevision) {
        public OwnerEvidence {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(resolution);
            if (authorityId == null || authorityId.isBlank() || registryRevision < 0) {
                throw new IllegalArgumentException("Invalid registry evidence");
            }
        }
    }
    /**
     * checkOwner passes its whole retry loop as linearizedRead. The resolver therefore chooses the
     * evidence the loop sees, and whatever it returns becomes checkOwner's result.
     */
    public interface OwnerResolver {
        CommandResult withEvidence(OwnerIdentity expectedOwner,
                Function<OwnerEvidence, CommandResult> linearizedRead);
    }
    /**
     * Each command calls evaluate once, before its retry loop, so every pass of that call uses the
     * same scope.
     */
    public interface Authorizer {
        AuthScope evaluate(ActorPrincipal actor, RequestedClaim claim);
        /** Whether the actor may restore ledger state from an export. */
        boolean isRestoreAuthorized(ActorPrincipal actor);
    }
    /**
     * The default for the first two in-memory constructors. It runs the read at once with UNKNOWN
     * evidence at registry revision 0, so a checkOwner that passes authorization and matches owner
     * and revision moves an ACTIVE NPC to REVIEW.
     */
    private static OwnerResolver unresolvedResolver() {
        return (expected, read) -> read.apply(new OwnerEvidence(expected,
                OwnerResolution.UNKNOWN, "unconfigured-owner-registry", 0));
    }

    /**
     * entityRevision starts at 1 on registration and rises by 1 on each change to the record; memo
     * is not null-checked.
     */
    public record NpcRecord(
            UUID npcId,
            OwnerIdentity owner,
            NpcStatus status,
            long entityRevision,
            String memo
    ) {
        public NpcRecord {
            Objects.requireNonNull(npcId, "npcId required");
            Objects.requireNonNull(owner, "owner required");
            Objects.requireNonNull(status, "status required");
            if (entityRevision < 0) {
                throw new IllegalArgumentException("entityRevision must be >= 0");
            }
        }
    }

    /**
     * committedGlobalRev is the global revision at which this outcome was recorded. For results
     * that are never recorded, such as a blank request ID or a divergent reuse, it is the revision
     * current at the time of the call.
     */
    public record CommandResult(
            CommandOutcome outcome,
            String reason,
            long committedGlobalRev,
            String requestId
    ) {
        public CommandResult {
            Objects.requireNonNull(outcome, "outcome required");
            Objects.requireNonNull(reason, "reason required");
            Objects.requireNonNull(requestId, "requestId required");
        }
    }

    /**
     * A full description of one command, compared with equals on replay. Every field, including
     * the captured AuthScope, claim, memo and owner evidence, must match before a stored result is
     * returned.
     */
    public record CommandFingerprint(
            String operation,
            String requestId,
            String targetEntityOrFactionId,
            Long expectedNpcRevision,
            OwnerIdentity expectedOwner,
            OwnerIdentity targetOwner,
            String actorPrincipalId,
            AuthScope capturedAuth,
            RequestedClaim requestedClaim,
            String requestedMemo,
            OwnerEvidence ownerEvidence
    ) {
        /**
         * A shorter form with null evidence, for every operation except CHECK_OWNER, whose
         * envelope is the only one that requires evidence.
         */
        public CommandFingerprint(String operation, String requestId,
                String targetEntityOrFactionId, Long expectedNpcRevision,
                OwnerIdentity expectedOwner, OwnerIdentity targetOwner,
                String actorPrincipalId, AuthScope capturedAuth,
                RequestedClaim requestedClaim, String requestedMemo) {
            this(operation, requestId, targetEntityOrFactionId, expectedNpcRevision,
                    expectedOwner, targetOwner, actorPrincipalId, capturedAuth,
                    requestedClaim, requestedMemo, null);
        }
        /**
         * The canonical constructor runs for every fingerprint, including those rebuilt by
         * restoreFromDto, so exported fingerprints are held to the same rules.
         */
        public CommandFingerprint {
            Objects.requireNonNull(operation, "operation required");
            Objects.requireNonNull(requestId, "requestId required");
            Objects.requireNonNull(actorPrincipalId, "actorPrincipalId required");
            Objects.requireNonNull(capturedAuth, "capturedAuth required");
            if (requestId.isBlank() || actorPrincipalId.isBlank()
                    || targetEntityOrFactionId == null || targetEntityOrFactionId.isBlank()) {
                throw new IllegalArgumentException("Blank command identity");
            }
            // Null means the operation takes no revision. When present, it must be at least 1, the
            // first revision an NPC can hold.
            if (expectedNpcRevision != null && expectedNpcRevision < 1L) {
                throw new IllegalArgumentException("Expected NPC revision must be positive");
            }
            // Each operation fixes which optional fields are present. For example, a TRANSFER
            // needs expectedNpcRevision, expectedOwner and targetOwner, while DISBAND_FACTION
            // needs all three null. An unknown operation name yields false and is refused.
            boolean conditionalShapeValid = switch (operation) {
                case "REGISTER" -> expectedNpcRevision == null && expectedOwner == null && targetOwner != null;
                case "TRANSFER" -> expectedNpcRevision != null && expectedOwner != null && targetOwner != null;
                case "RESOLVE_REVIEW" -> expectedNpcRevision != null && expectedOwner == null && targetOwner != null;
                // CHECK_OWNER has no target owner and must carry evidence about exactly the owner
                // it expects.
                case "CHECK_OWNER" -> expectedNpcRevision != null && expectedOwner != null
                        && targetOwner == null && ownerEvidence != null
                        && expectedOwner.equals(ownerEvidence.owner());
                case "DISBAND_FACTION" -> expectedNpcRevision == null && expectedOwner == null
                        && targetOwner == null;
                default -> false;
            };
            // Evidence is accepted only on CHECK_OWNER and a memo only on REGISTER, so no other
            // operation carries either field.
            if (!conditionalShapeValid || (!operation.equals("CHECK_OWNER") && ownerEvidence != null)
                    || (!operation.equals("REGISTER") && requestedMemo != null)) {
                throw new IllegalArgumentException("Invalid operation envelope");
            }
            // Any target other than a faction must parse as a UUID. UUID.fromString throws
            // IllegalArgumentException otherwise, and restoreFromDto turns that into false.
            if (!operation.equals("DISBAND_FACTION")) UUID.fromString(targetEntityOrFactionId);
        }
    }

    /**
     * One journal entry per request ID. LedgerSnapshot requires the key, this requestId, the
     * fingerprint's and the result's to be the same string.
     */
    public record IdempotencyRecord(
            String requestId,
            CommandFingerprint fingerprint,
            CommandResult result
    ) {
        public IdempotencyRecord {
            Objects.requireNonNull(requestId, "requestId required");
            Objects.requireNonNull(fingerprint, "fingerprint required");
            Objects.requireNonNull(result, "result required");
        }
    }

    /**
     * One event per recorded command. eventIndex is its position counted from 0 and globalRevision
     * is eventIndex + 1, as LedgerSnapshot checks; memo may be null.
     */
    public record HistoryEvent(
            long eventIndex,
            long globalRevision,
            String operation,
            String targetId,
            CommandOutcome outcome,
            String memo
    ) {
        public HistoryEvent {
            Objects.requireNonNull(operation, "operation required");
            Objects.requireNonNull(targetId, "targetId required");
            Objects.requireNonNull(outcome, "outcome required");
            if (eventIndex < 0 || globalRevision < 0) {
                throw new IllegalArgumentException("indexes must be non-negative");
            }
        }
    }

    /**
     * The immutable whole state of the ledger. Every command and every restore replaces it as a
     * unit rather than changing it.
     */
    public record LedgerSnapshot(
            Map<UUID, NpcRecord> npcs,
            Map<String, IdempotencyRecord> idempotencyJournal,
            List<HistoryEvent> history,
            long globalRevision
    ) {
        public LedgerSnapshot {
            // Map.copyOf and List.copyOf make unmodifiable copies and throw NullPointerException
            // on null collections, keys, values or elements, so later changes to the caller's
            // collections cannot reach the snapshot.
            Map<UUID, NpcRecord> npcCopy = Map.copyOf(npcs);
            Map<String, IdempotencyRecord> journalCopy = Map.copyOf(idempotencyJournal);
            List<HistoryEvent> historyCopy = List.copyOf(history);
            // The revision counts recorded commands: at revision 3 there must be exactly 3 history
            // events and 3 journal entries. Long.MAX_VALUE is refused as a revision.
            if (globalRevision < 0L || globalRevision == Long.MAX_VALUE
                    || globalRevision != historyCopy.size()
                    || globalRevision != journalCopy.size()) {
                throw new IllegalArgumentException("Incomplete or exhausted ledger revision");
            }
            for (Map.Entry<UUID, NpcRecord> entry : npcCopy.entrySet()) {
                // Each map key must equal its record's own ID. The record's revision must lie
                // between 1 and the global revision, because every NPC change uses at least one
                // global revision.
                if (!entry.getKey().equals(entry.getValue().npcId())
                        || entry.getValue().entityRevision() < 1L
                        || entry.getValue().entityRevision() > globalRevision) {
                    throw new IllegalArgumentException("Invalid NPC revision or map identity");
                }
            }
            // Example: revision 3 requires events with indexes 0, 1 and 2 and global revisions 1,
            // 2 and 3, in that order.
            for (int i = 0; i < historyCopy.size(); i++) {
                HistoryEvent event = historyCopy.get(i);
                if (event.eventIndex() != i || event.globalRevision() != i + 1L) {
                    throw new IllegalArgumentException("History must be contiguous");
                }
            }
            // Each journal entry must point at a distinct revision. Since there are as many
            // entries as revisions, journal entries and history events pair off one to one.
            java.util.Set<Long> revisions = new java.util.HashSet<>();
            for (Map.Entry<String, IdempotencyRecord> entry : journalCopy.entrySet()) {
                IdempotencyRecord record = entry.getValue();
                long revision = record.result().committedGlobalRev();
                // The key, the record, its fingerprint and its result must all name the same
                // request ID, and the ID must not be blank.
                if (entry.getKey().isBlank() || !entry.getKey().equals(record.requestId())
                        || !entry.getKey().equals(record.fingerprint().requestId())
                        || !entry.getKey().equals(record.result().requestId())
                        || revision < 1L || revision > globalRevision || !revisions.add(revision)) {
                    throw new IllegalArgumentException("Invalid command journal identity or revision");
                }
                // revision lies in 1..globalRevision and globalRevision equals the history size,
                // so revision - 1 is a valid index and the int cast loses nothing.
                HistoryEvent event = historyCopy.get((int) revision - 1);
                // The paired event must record the same operation, target and outcome as the
                // journal entry.
                if (!event.operation().equals(record.fingerprint().operation())
                        || !event.targetId().equals(record.fingerprint().targetEntityOrFactionId())
                        || event.outcome() != record.result().outcome()) {
                    throw new IllegalArgumentException("Journal and history disagree");
                }
            }
            // Reassigning the compact-constructor parameters stores the validated unmodifiable
            // copies in the record fields.
            npcs = npcCopy;
            idempotencyJournal = journalCopy;
            history = historyCopy;
        }

        /**
         * Revision 0 with no entries passes every check above.
         */
        public static LedgerSnapshot empty() {
            return new LedgerSnapshot(Map.of(), Map.of(), List.of(), 0L);
        }
    }

    /**
     * String fields hold enum names from name() and UUIDs from toString(). restoreFromDto parses
     * them back with valueOf and UUID.fromString.
     */
    public record NpcDto(String npcId, String ownerKind, String ownerId, String status, long revision, String memo) {}
    /**
     * A flattened CommandFingerprint. Owners and the claim become kind/id string pairs, which
     * restoreFromDto requires to be both null or both present, and the AuthScope becomes isAdmin,
     * factionId and authRev.
     */
    public record FingerprintDto(String operation, String requestId,
            String targetId, Long expectedNpcRev, String expKind, String expId,
            String tgtKind, String tgtId, String actorId, boolean isAdmin,
            String factionId, long authRev, String claimId, String claimKind,
            String requestedMemo, OwnerEvidenceDto ownerEvidence) {
        /**
         * Leaves ownerEvidence null, as in the fingerprints of all operations other than
         * CHECK_OWNER.
         */
        public FingerprintDto(String operation, String requestId, String targetId,
                Long expectedNpcRev, String expKind, String expId, String tgtKind,
                String tgtId, String actorId, boolean isAdmin, String factionId,
                long authRev, String claimId, String claimKind, String requestedMemo) {
            this(operation, requestId, targetId, expectedNpcRev, expKind, expId,
                    tgtKind, tgtId, actorId, isAdmin, factionId, authRev, claimId,
                    claimKind, requestedMemo, null);
        }
    }
    /**
     * A flattened OwnerEvidence, with the owner kind and resolution stored as enum names.
     */
    public record OwnerEvidenceDto(String ownerKind, String ownerId,
            String resolution, String authorityId, long registryRevision) {}
    /**
     * Holds the result fields except its requestId, which restore takes from the entry's own
     * requestId.
     */
    public record IdempotencyDto(String requestId, FingerprintDto fingerprint, String outcome, String reason, long committedRev) {}
    /**
     * A flattened HistoryEvent; outcome holds the enum name.
     */
    public record HistoryDto(long eventIndex, long globalRev, String operation, String targetId, String outcome, String memo) {}
    /**
     * A whole-ledger export. A restore needs all three lists non-null and schemaVersion equal to
     * SCHEMA_VERSION.
     */
    public record LedgerRestoreDto(long schemaVersion, long globalRevision, List<NpcDto> npcs, List<IdempotencyDto> idempotency, List<HistoryDto> history) {}

    /**
     * The current snapshot. Queries and commands read it without locking, and it changes only
     * through publication.publish.
     */
    private final AtomicReference<LedgerSnapshot> state;
    /**
     * Receives every proposed snapshot together with the one it was derived from. A false return
     * makes the calling loop read state again and decide anew.
     */
    private final NpcPublication publication;
    private final Authorizer authorizer;
    private final OwnerResolver ownerResolver;

    /**
     * The first two constructors use the UNKNOWN-evidence resolver, and all three in-memory
     * constructors publish through NpcPublication.memoryOnly seeded with the starting snapshot.
     */
    private FriendlyNpcLedger(Authorizer authorizer) {
        this(authorizer, unresolvedResolver(), LedgerSnapshot.empty());
    }
    private FriendlyNpcLedger(Authorizer authorizer, LedgerSnapshot snapshot) {
        this(authorizer, unresolvedResolver(), snapshot);
    }
    /**
     * The third in-memory constructor also takes a caller-supplied resolver alongside the starting
     * snapshot.
     */
    private FriendlyNpcLedger(Authorizer authorizer, OwnerResolver ownerResolver, LedgerSnapshot snapshot) {
        this.authorizer = Objects.requireNonNull(authorizer);
        this.ownerResolver = Objects.requireNonNull(ownerResolver);
        this.state = new AtomicReference<>(Objects.requireNonNull(snapshot));
        this.publication = NpcPublication.memoryOnly(snapshot);
    }

    /**
     * Starts from an empty snapshot at revision 0.
     */
    public static FriendlyNpcLedger inMemoryForTests(Authorizer authorizer) {
        return new FriendlyNpcLedger(authorizer);
    }

    /**
     * Its invariants were already checked when the snapshot was constructed, so it is used as
     * given.
     */
    public static FriendlyNpcLedger inMemoryForTests(Authorizer authorizer, LedgerSnapshot snapshot) {
        return new FriendlyNpcLedger(authorizer, snapshot);
    }
    public static FriendlyNpcLedger inMemoryForTests(Authorizer authorizer,
            OwnerResolver ownerResolver, LedgerSnapshot snapshot) {
        return new FriendlyNpcLedger(authorizer, ownerResolver, snapshot);
    }

    /**
     * The store-backed constructor checks health before loading anything. An unavailable store
     * fails construction with a StoreFault wrapping an IOException, and the starting state is
     * whatever store.loaded() returns.
     */
    public FriendlyNpcLedger(Authorizer authorizer, OwnerResolver ownerResolver,
            NpcCommitStore store) {
        this.authorizer = Objects.requireNonNull(authorizer);
        this.ownerResolver = Objects.requireNonNull(ownerResolver);
        Objects.requireNonNull(store);
        if (!store.healthy()) {
            throw new NpcPublication.StoreFault(new IOException("Store unavailable"));
        }
        this.state = new AtomicReference<>(Objects.requireNonNull(store.loaded()));
        this.publication = new NpcPublication(store, NpcFileStore.NO_FAULT);
    }

    /**
     * Closes only the publication; the state field is untouched, so the query methods still read
     * the last snapshot.
     */
    @Override
    public void close() throws IOException {
        publication.close();
    }

    /**
     * Returns the whole immutable snapshot. Two calls may return different snapshots if commands
     * commit in between.
     */
    public LedgerSnapshot currentSnapshot() {
        return state.get();
    }

    /**
     * Returns null for an unregistered ID.
     */
    public NpcRecord getNpc(UUID npcId) {
        return state.get().npcs().get(npcId);
    }

    /**
     * Supplies the committedGlobalRev of the early rejections that are returned without being
     * recorded.
     */
    public long currentRevision() {
        return state.get().globalRevision();
    }

    /**
     * Administrators pass every check. Otherwise a PLAYER owner must have the actor's
     * authenticated ID as its identifier, a FACTION owner must equal the verified faction, and an
     * ADMINISTRATOR-kind owner is refused. Example: actor "p1" with an ordinaryPlayer scope passes
     * for PLAYER "p1" and fails for FACTION "north".
     */
    private static boolean isTransferAuthorized(AuthScope auth, ActorPrincipal actor, OwnerIdentity owner) {
        if (auth.isAdministrator()) return true;
        if (owner.kind() == OwnerKind.PLAYER) {
            return owner.identifier().equals(actor.authenticatedId());
        }
        if (owner.kind() == OwnerKind.FACTION) {
            return auth.verifiedFactionId() != null && auth.verifiedFactionId().equals(owner.identifier());
        }
        return false;
    }

    /**
     * Returns null when the request ID is new, the stored result when the fingerprint is equal,
     * and otherwise a CONFLICT that is not recorded. The journal is left unchanged, so the
     * original result stays replayable.
     */
    private static CommandResult checkIdempotency(LedgerSnapshot snapshot, CommandFingerprint fp) {
        IdempotencyRecord existing = snapshot.idempotencyJournal().get(fp.requestId());
        if (existing == null) {
            return null;
        }
        if (existing.fingerprint().equals(fp)) {
            return existing.result();
        } else {
            return new CommandResult(CommandOutcome.CONFLICT,
                    "Request ID reused with divergent command payload or authority context",
                    snapshot.globalRevision(), fp.requestId());
        }
    }

    /**
     * Builds the snapshot that records one outcome: the global revision goes up by one, the
     * journal gains the request, and a history event is appended. Example: from revision 5 it adds
     * event index 5 at revision 6 and a result with committedGlobalRev 6. A null updatedNpcs keeps
     * the old NPC map.
     */
    private static LedgerSnapshot commitOutcome(
            LedgerSnapshot oldSnap,
            Map<UUID, NpcRecord> updatedNpcs,
            CommandFingerprint fp,
            CommandOutcome outcome,
            String reason,
            String targetId,
            String histMemo
    ) {
        // addExact throws ArithmeticException instead of wrapping if the revision would overflow.
        long nextRev = Math.addExact(oldSnap.globalRevision(), 1L);
        CommandResult result = new CommandResult(outcome, reason, nextRev, fp.requestId());
        IdempotencyRecord record = new IdempotencyRecord(fp.requestId(), fp, result);
        // Copies are made so the old snapshot, which other threads may still hold, is never
        // changed.
        java.util.Map<String, IdempotencyRecord> nextJournal = new java.util.HashMap<>(oldSnap.idempotencyJournal());
        nextJournal.put(fp.requestId(), record);
        List<HistoryEvent> nextHistory = new ArrayList<>(oldSnap.history());
        nextHistory.add(new HistoryEvent(nextHistory.size(), nextRev, fp.operation(), targetId, outcome, histMemo));
        return new LedgerSnapshot(
                updatedNpcs != null ? updatedNpcs : oldSnap.npcs(),
                nextJournal,
                nextHistory,
                nextRev
        );
    }

    /**
     * Registers a new NPC. It records a rejection for an already-registered ID or an unauthorized
     * claim, otherwise stores the NPC as ACTIVE.
     */
    public CommandResult registerNpc(String requestId, UUID npcId, OwnerIdentity owner, ActorPrincipal actor, RequestedClaim claim, String memo) {
        // A blank request ID cannot key the journal, so this rejection is returned unrecorded with
        // the placeholder ID.
        if (requestId == null || requestId.isBlank()) {
            return new CommandResult(CommandOutcome.REJECTED, "Invalid requestId: null or blank", currentRevision(), "UNIDENTIFIED");
        }
        Objects.requireNonNull(npcId, "npcId required");
        Objects.requireNonNull(owner, "owner required");
        Objects.requireNonNull(actor, "actor required");

        // Authorization is evaluated once outside the loop and fixed in the fingerprint, so a
        // retry with the same ID must reach the same scope to get the stored result.
        AuthScope auth = authorizer.evaluate(actor, claim);
        CommandFingerprint fp = new CommandFingerprint(
                "REGISTER", requestId, npcId.toString(), null, null, owner,
                actor.authenticatedId(), auth, claim, memo
        );

        while (true) {
            LedgerSnapshot snapshot = state.get();

            // The replay check comes first on every pass. If another thread committed this request
            // ID between passes, its result is returned instead of a second decision being made.
            CommandResult replayResult = checkIdempotency(snapshot, fp);
            if (replayResult != null) return replayResult;

            // The duplicate check comes before authorization, so even an unauthorized actor's
            // duplicate is recorded as a duplicate registration.
            if (snapshot.npcs().containsKey(npcId)) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "NPC ID already registered: " + npcId,
                        npcId.toString(), "duplicate registration attempt");
                // Rejections are journalled too, so the same request ID replays this rejection
                // instead of being decided again. On false the loop starts over from a fresh
                // snapshot.
                if (publication.publish(state, snapshot, nextSnap)) {
                    return nextSnap.idempotencyJournal().get(requestId).result();
                }
                continue;
            }

            // Authorization is checked against the owner being claimed. Unless administrator, an
            // actor can register NPCs only to its own player ID or to its verified faction.
            if (!isTransferAuthorized(auth, actor, owner)) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "Principal not authorized to claim ownership for " + owner,
                        npcId.toString(), "unauthorized registration");
                if (publication.publish(state, snapshot, nextSnap)) {
                    return nextSnap.idempotencyJournal().get(requestId).result();
                }
                continue;
            }

            // New NPCs start ACTIVE at revision 1, and a null memo is stored as an empty string.
            NpcRecord registered = new NpcRecord(npcId, owner, NpcStatus.ACTIVE, 1L, memo != null ? memo : "");
            java.util.Map<UUID, NpcRecord> nextNpcs = new java.util.HashMap<>(snapshot.npcs());
            nextNpcs.put(npcId, registered);

            LedgerSnapshot nextSnap = commitOutcome(snapshot, nextNpcs, fp,
                    CommandOutcome.ACCEPTED, "NPC registered successfully",
                    npcId.toString(), "registered");
            if (publication.publish(state, snapshot, nextSnap)) {
                return nextSnap.idempotencyJournal().get(requestId).result();
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure is recorded: missing NPC, REVIEW status,
     * stale revision, owner mismatch, authorization, then identical target. Only a request that
     * passes every check changes the NPC.
     */
    public CommandResult transferOwnership(
            String requestId,
            UUID npcId,
            long expectedNpcRevision,
            OwnerIdentity expectedOwner,
            OwnerIdentity targetOwner,
            ActorPrincipal actor,
            RequestedClaim claim
    ) {
        if (requestId == null || requestId.isBlank()) {
            return new CommandResult(CommandOutcome.REJECTED, "Invalid requestId: null or blank", currentRevision(), "UNIDENTIFIED");
        }
        Objects.requireNonNull(npcId, "npcId required");
        Objects.requireNonNull(expectedOwner, "expectedOwner required");
        Objects.requireNonNull(targetOwner, "targetOwner required");
        Objects.requireNonNull(actor, "actor required");

        AuthScope auth = authorizer.evaluate(actor, claim);
        CommandFingerprint fp = new CommandFingerprint(
                "TRANSFER", requestId, npcId.toString(), expectedNpcRevision, expectedOwner, targetOwner,
                actor.authenticatedId(), auth, claim, null
        );

        while (true) {
            LedgerSnapshot snapshot = state.get();

            CommandResult replayResult = checkIdempotency(snapshot, fp);
            if (replayResult != null) return replayResult;

            NpcRecord recorded = snapshot.npcs().get(npcId);
            // Even a missing NPC is journalled, so retrying the same request ID after the NPC is
            // registered replays this rejection.
            if (recorded == null) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "NPC not found: " + npcId, npcId.toString(), "npc missing");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            // REVIEW is checked before revision and owner, so an NPC in REVIEW reports
            // REVIEW_REQUIRED whatever the caller expected.
            if (recorded.status() == NpcStatus.REVIEW) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REVIEW_REQUIRED, "NPC is in REVIEW; requires admin resolution", npcId.toString(), "review locked");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            // Example: the caller read revision 3, but another transfer has since raised it to 4,
            // so this one is rejected instead of overwriting.
            if (recorded.entityRevision() != expectedNpcRevision) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "Stale expected NPC revision: expected " + expectedNpcRevision + " but found " + recorded.entityRevision(), npcId.toString(), "ABA revision mismatch");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            if (!recorded.owner().equals(expectedOwner)) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "Owner mismatch: expected " + expectedOwner + " but recorded " + recorded.owner(), npcId.toString(), "owner mismatch");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            // Authorization is checked against the recorded owner, which at this point equals
            // expectedOwner.
            if (!isTransferAuthorized(auth, actor, recorded.owner())) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "Actor not authorized to transfer NPC: " + actor.authenticatedId(), npcId.toString(), "unauthorized transfer");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            // A transfer to the current owner is recorded as NO_OP and leaves the NPC's revision
            // unchanged.
            if (recorded.owner().equals(targetOwner)) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.NO_OP, "Target owner is identical to current owner; no change", npcId.toString(), "no-op transfer");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            // Example: revision 4 becomes 5, and the memo is replaced by a description of the
            // transfer.
            long nextNpcRev = Math.addExact(recorded.entityRevision(), 1L);
            NpcRecord transferred = new NpcRecord(
                    npcId, targetOwner, NpcStatus.ACTIVE, nextNpcRev,
                    "Transferred from " + expectedOwner + " to " + targetOwner + " by " + actor.authenticatedId()
            );

            java.util.Map<UUID, NpcRecord> nextNpcs = new java.util.HashMap<>(snapshot.npcs());
            nextNpcs.put(npcId, transferred);

            LedgerSnapshot nextSnap = commitOutcome(snapshot, nextNpcs, fp,
                    CommandOutcome.ACCEPTED, "Transferred ownership successfully", npcId.toString(), "transferred");
            if (publication.publish(state, snapshot, nextSnap)) {
                return nextSnap.idempotencyJournal().get(requestId).result();
            }
        }
    }

    /**
     * Only administrators may disband. Every ACTIVE NPC owned by the FACTION with this exact
     * identifier moves to REVIEW with its revision raised by one, all in one committed snapshot.
     * NPCs already in REVIEW are left alone.
     */
    public CommandResult disbandFaction(
            String requestId,
            String factionId,
            ActorPrincipal actor,
            RequestedClaim claim
    ) {
        if (requestId == null || requestId.isBlank()) {
            return new CommandResult(CommandOutcome.REJECTED, "Invalid requestId: null or blank", currentRevision(), "UNIDENTIFIED");
        }
        // An invalid faction ID is returned unrecorded, like a blank request ID.
        if (factionId == null || factionId.isBlank()) {
            return new CommandResult(CommandOutcome.REJECTED, "Invalid factionId", currentRevision(), requestId);
        }
        Objects.requireNonNull(actor, "actor required");

        AuthScope auth = authorizer.evaluate(actor, claim);
        CommandFingerprint fp = new CommandFingerprint(
                "DISBAND_FACTION", requestId, factionId, null, null, null,
                actor.authenticatedId(), auth, claim, null
        );

        while (true) {
            LedgerSnapshot snapshot = state.get();

            CommandResult replayResult = checkIdempotency(snapshot, fp);
            if (replayResult != null) return replayResult;

            if (!auth.isAdministrator()) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "Disbanding faction requires verified administrator authority", factionId, "unauthorized disband");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            java.util.Map<UUID, NpcRecord> nextNpcs = new java.util.HashMap<>(snapshot.npcs());
            boolean anyChanged = false;

            // The loop reads the old map and writes to the copy, so it never modifies the
            // collection it is iterating. Example: faction "north" with ACTIVE NPCs at revisions 1
            // and 3 and one in REVIEW yields two REVIEW NPCs at revisions 2 and 4.
            for (java.util.Map.Entry<UUID, NpcRecord> entry : snapshot.npcs().entrySet()) {
                NpcRecord rec = entry.getValue();
                if (rec.owner().kind() == OwnerKind.FACTION &&
                        rec.owner().identifier().equals(factionId) &&
                        rec.status() == NpcStatus.ACTIVE) {
                    long bumpedRev = Math.addExact(rec.entityRevision(), 1L);
                    nextNpcs.put(entry.getKey(), new NpcRecord(
                            rec.npcId(), rec.owner(), NpcStatus.REVIEW, bumpedRev,
                            "Moved to REVIEW due to disbanding of faction: " + factionId
                    ));
                    anyChanged = true;
                }
            }

            // When no ACTIVE NPC matches, including for a faction that never existed, a NO_OP is
            // recorded.
            if (!anyChanged) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.NO_OP, "No active NPCs found belonging to faction " + factionId, factionId, "disband no-op");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            LedgerSnapshot nextSnap = commitOutcome(snapshot, nextNpcs, fp,
                    CommandOutcome.ACCEPTED, "Faction NPCs transitioned to REVIEW status", factionId, "faction disbanded");
            if (publication.publish(state, snapshot, nextSnap)) {
                return nextSnap.idempotencyJournal().get(requestId).result();
            }
        }
    }

    /**
     * Administrator-only, and the admin check comes before the lookup, so a non-admin gets the
     * same rejection whether or not the NPC exists. The NPC must be in REVIEW at the expected
     * revision, and is then assigned to targetOwner as ACTIVE with its revision plus one.
     */
    public CommandResult resolveReview(
            String requestId,
            UUID npcId,
            long expectedNpcRevision,
            OwnerIdentity targetOwner,
            ActorPrincipal actor,
            RequestedClaim claim
    ) {
        if (requestId == null || requestId.isBlank()) {
            return new CommandResult(CommandOutcome.REJECTED, "Invalid requestId: null or blank", currentRevision(), "UNIDENTIFIED");
        }
        Objects.requireNonNull(npcId, "npcId required");
        Objects.requireNonNull(targetOwner, "targetOwner required");
        Objects.requireNonNull(actor, "actor required");

        AuthScope auth = authorizer.evaluate(actor, claim);
        CommandFingerprint fp = new CommandFingerprint(
                "RESOLVE_REVIEW", requestId, npcId.toString(), expectedNpcRevision, null, targetOwner,
                actor.authenticatedId(), auth, claim, null
        );

        while (true) {
            LedgerSnapshot snapshot = state.get();

            CommandResult replayResult = checkIdempotency(snapshot, fp);
            if (replayResult != null) return replayResult;

            if (!auth.isAdministrator()) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "Resolving REVIEW requires verified administrator authority", npcId.toString(), "unauthorized resolve");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            NpcRecord recorded = snapshot.npcs().get(npcId);
            if (recorded == null) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "NPC not found: " + npcId, npcId.toString(), "npc missing");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            // An ACTIVE NPC is rejected here; ownership of ACTIVE NPCs changes through
            // transferOwnership and its owner checks.
            if (recorded.status() != NpcStatus.REVIEW) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "NPC is not in REVIEW status: " + npcId, npcId.toString(), "not in review");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            if (recorded.entityRevision() != expectedNpcRevision) {
                LedgerSnapshot nextSnap = commitOutcome(snapshot, null, fp,
                        CommandOutcome.REJECTED, "Stale expected NPC revision: expected " + expectedNpcRevision + " but found " + recorded.entityRevision(), npcId.toString(), "ABA revision mismatch");
                if (publication.publish(state, snapshot, nextSnap)) return nextSnap.idempotencyJournal().get(requestId).result();
                continue;
            }

            // Example: a REVIEW NPC at revision 2 becomes ACTIVE at revision 3 under targetOwner.
            long bumpedRev = Math.addExact(recorded.entityRevision(), 1L);
            NpcRecord resolved = new NpcRecord(
                    npcId, targetOwner, NpcStatus.ACTIVE, bumpedRev,
                    "Admin resolved REVIEW; assigned to " + targetOwner
            );

            java.util.Map<UUID, NpcRecord> nextNpcs = new java.util.HashMap<>(snapshot.npcs());
            nextNpcs.put(npcId, resolved);

            LedgerSnapshot nextSnap = commitOutcome(snapshot, nextNpcs, fp,
                    CommandOutcome.ACCEPTED, "REVIEW resolved successfully", npcId.toString(), "resolved review");
            if (publication.publish(state, snapshot, nextSnap)) {
                return nextSnap.idempotencyJournal().get(requestId).result();
            }
        }
    }

    /**
     * Confirms that an NPC still belongs to expectedOwner at the expected revision, and reacts to
     * registry evidence about that owner. Unlike the other commands, validation and the whole
     * retry loop run inside the resolver callback, because the fingerprint must include the
     * evidence.
     */
    public CommandResult checkOwner(String requestId, UUID npcId, long expectedNpcRevision,
            OwnerIdentity expectedOwner, ActorPrincipal actor, RequestedClaim claim) {
        if (requestId == null || requestId.isBlank()) {
            return new CommandResult(CommandOutcome.REJECTED, "Invalid requestId", currentRevision(), "UNIDENTIFIED");
        }
        Objects.requireNonNull(npcId);
        Objects.requireNonNull(expectedOwner);
        Objects.requireNonNull(actor);
        // Checked here so the call fails before the resolver is consulted.
        if (expectedNpcRevision < 1L) {
            throw new IllegalArgumentException("Expected revision must be positive");
        }

        return ownerResolver.withEvidence(expectedOwner, evidence -> {
            // Null evidence, or evidence about a different owner, throws out of the callback and
            // nothing is recorded.
            Objects.requireNonNull(evidence, "Registry must provide explicit UNKNOWN evidence");
            if (!expectedOwner.equals(evidence.owner())) {
                throw new IllegalArgumentException("Registry evidence identity mismatch");
            }
            // Authorization is evaluated inside the callback, once per resolver call, and the
            // result must not be null.
            AuthScope auth = Objects.requireNonNull(authorizer.evaluate(actor, claim));
            CommandFingerprint fp = new CommandFingerprint("CHECK_OWNER", requestId, npcId.toString(),
                    expectedNpcRevision, expectedOwner, null, actor.authenticatedId(), auth, claim, null, evidence);
            while (true) {
                LedgerSnapshot snapshot = state.get();
                CommandResult replay = checkIdempotency(snapshot, fp);
                if (replay != null) return replay;
                NpcRecord npc = snapshot.npcs().get(npcId);
                var outcome = CommandOutcome.REJECTED;
                String reason = "Unauthorized owner check";
                java.util.Map<UUID, NpcRecord> nextNpcs = null;
                // The first matching case decides: an unauthorized actor gets REJECTED, a missing
                // NPC gets REJECTED, a changed owner or revision gets CONFLICT, resolved evidence
                // gets NO_OP, and an NPC already in REVIEW gets REVIEW_REQUIRED. Otherwise an
                // ACTIVE NPC whose owner is missing or unknown is moved to REVIEW.
                if (!isTransferAuthorized(auth, actor, expectedOwner)) {
                    outcome = CommandOutcome.REJECTED;
                } else if (npc == null) {
                    reason = "NPC not found";
                } else if (!npc.owner().equals(expectedOwner) || npc.entityRevision() != expectedNpcRevision) {
                    // A stale owner or revision is rejected in transfers, but here it is reported
                    // as CONFLICT.
                    outcome = CommandOutcome.CONFLICT;
                    reason = "Owner/revision changed";
                } else if (evidence.resolution() == OwnerResolution.RESOLVED_ONLINE
                        || evidence.resolution() == OwnerResolution.RESOLVED_OFFLINE) {
                    // Either resolved state leaves the NPC untouched, but the outcome is still
                    // journalled.
                    outcome = CommandOutcome.NO_OP;
                    reason = "Owner resolved; online state does not alter NPC";
                } else if (npc.status() == NpcStatus.REVIEW) {
                    // Already in REVIEW, so REVIEW_REQUIRED is recorded without changing the NPC
                    // or its revision.
                    outcome = CommandOutcome.REVIEW_REQUIRED;
                    reason = "Unresolved owner; REVIEW retained";
                } else {
                    // Example: an ACTIVE NPC at revision 2 with UNKNOWN evidence becomes REVIEW at
                    // revision 3, keeping its owner and memo. A later transfer expecting revision
                    // 2 then stops at the status check.
                    outcome = CommandOutcome.REVIEW_REQUIRED;
                    reason = evidence.resolution() == OwnerResolution.EXPLICIT_MISSING
                            ? "Registry explicitly reports missing owner" : "Owner registry result unknown";
                    nextNpcs = new java.util.HashMap<>(snapshot.npcs());
                    nextNpcs.put(npcId, new NpcRecord(npcId, npc.owner(), NpcStatus.REVIEW,
                            Math.addExact(npc.entityRevision(), 1L), npc.memo()));
                }
                // The reason is also used as the history memo.
                LedgerSnapshot next = commitOutcome(snapshot, nextNpcs, fp, outcome, reason, npcId.toString(), reason);
                if (publication.publish(state, snapshot, next)) {
                    return next.idempotencyJournal().get(requestId).result();
                }
            }
        });
    }

    /**
     * Null passes through, since only CHECK_OWNER fingerprints carry evidence.
     */
    private static OwnerEvidenceDto evidenceDto(OwnerEvidence evidence) {
        return evidence == null ? null : new OwnerEvidenceDto(evidence.owner().kind().name(),
                evidence.owner().identifier(), evidence.resolution().name(), evidence.authorityId(),
                evidence.registryRevision());
    }
    /**
     * The inverse of evidenceDto. Unknown enum names throw IllegalArgumentException, which
     * restoreFromDto turns into false.
     */
    private static OwnerEvidence parseEvidence(OwnerEvidenceDto evidence) {
        return evidence == null ? null : new OwnerEvidence(
                new OwnerIdentity(OwnerKind.valueOf(evidence.ownerKind()), evidence.ownerId()),
                OwnerResolution.valueOf(evidence.resolution()), evidence.authorityId(),
                evidence.registryRevision());
    }

    /**
     * Reads one snapshot, so all three lists describe the same revision. NPC and journal order
     * follow the snapshot maps' unspecified iteration order, while history keeps its order, which
     * restore depends on.
     */
    public LedgerRestoreDto exportDto() {
        LedgerSnapshot snap = state.get();
        return new LedgerRestoreDto(
                SCHEMA_VERSION,
                snap.globalRevision(),
                snap.npcs().values().stream()
                        .map(r -> new NpcDto(
                                r.npcId().toString(),
                                r.owner().kind().name(),
                                r.owner().identifier(),
                                r.status().name(),
                                r.entityRevision(),
                                r.memo()
                        ))
                        .toList(),
                snap.idempotencyJournal().values().stream()
                        .map(r -> {
                            CommandFingerprint f = r.fingerprint();
                            RequestedClaim rc = f.requestedClaim();
                            return new IdempotencyDto(
                                    r.requestId(),
                                    new FingerprintDto(
                                            f.operation(),
                                            f.requestId(),
                                            f.targetEntityOrFactionId(),
                                            f.expectedNpcRevision(),
                                            f.expectedOwner() == null ? null : f.expectedOwner().kind().name(),
                                            f.expectedOwner() == null ? null : f.expectedOwner().identifier(),
                                            f.targetOwner() == null ? null : f.targetOwner().kind().name(),
                                            f.targetOwner() == null ? null : f.targetOwner().identifier(),
                                            f.actorPrincipalId(),
                                            f.capturedAuth().isAdministrator(),
                                            f.capturedAuth().verifiedFactionId(),
                                            f.capturedAuth().authorityRev(),
                                            rc == null ? null : rc.claimedId(),
                                            rc == null ? null : rc.claimedKind().name(),
                                            f.requestedMemo(),
                                            evidenceDto(f.ownerEvidence())
                                    ),
                                    r.result().outcome().name(),
                                    r.result().reason(),
                                    r.result().committedGlobalRev()
                            );
                        })
                        .toList(),
                snap.history().stream()
                        .map(h -> new HistoryDto(
                                h.eventIndex(),
                                h.globalRevision(),
                                h.operation(),
                                h.targetId(),
                                h.outcome().name(),
                                h.memo()
                        ))
                        .toList()
        );
    }

    /**
     * Returns false instead of throwing for an unauthorized, malformed or non-extending export;
     * only store faults from publishing propagate. The DTO is converted in full before state is
     * read, and the result must pass the LedgerSnapshot checks plus the extension checks below.
     */
    public boolean restoreFromDto(LedgerRestoreDto dto, ActorPrincipal actor) {
        if (dto == null || actor == null) return false;
        // Restore authorization is a separate Authorizer call and is not tied to any AuthScope.
        if (!authorizer.isRestoreAuthorized(actor)) return false;

        if (dto.schemaVersion() != SCHEMA_VERSION) {
            return false;
        }

        try {
            java.util.Map<UUID, NpcRecord> nextNpcs = new java.util.HashMap<>();
            // A null list makes the export invalid; empty lists are allowed.
            if (dto.npcs() == null) return false;
            for (NpcDto nd : dto.npcs()) {
                if (nd == null || nd.npcId() == null || nd.ownerId() == null || nd.ownerKind() == null || nd.status() == null) {
                    return false;
                }
                UUID id = UUID.fromString(nd.npcId());
                // Duplicate NPC IDs in the export are refused rather than letting a later entry
                // overwrite an earlier one.
                if (nextNpcs.containsKey(id)) return false;
                OwnerKind kind = OwnerKind.valueOf(nd.ownerKind());
                NpcStatus stat = NpcStatus.valueOf(nd.status());
                // Revision 0 passes this check, but LedgerSnapshot refuses it because it requires
                // at least 1.
                if (nd.revision() < 0) {
                    return false;
                }
                nextNpcs.put(id, new NpcRecord(id, new OwnerIdentity(kind, nd.ownerId()), stat, nd.revision(), nd.memo()));
            }

            java.util.Map<String, IdempotencyRecord> nextJournal = new java.util.HashMap<>();
            if (dto.idempotency() == null) return false;
            for (IdempotencyDto id : dto.idempotency()) {
                if (id == null || id.requestId() == null || id.fingerprint() == null || id.outcome() == null) {
                    return false;
                }
                // A repeated request ID would otherwise overwrite one journal entry with another.
                if (nextJournal.containsKey(id.requestId())) return false;
                FingerprintDto fd = id.fingerprint();
                // Each kind/id pair must be entirely null or entirely present, so a half-filled
                // owner or claim is refused instead of being dropped.
                if ((fd.expKind() == null) != (fd.expId() == null)
                        || (fd.tgtKind() == null) != (fd.tgtId() == null)
                        || (fd.claimKind() == null) != (fd.claimId() == null)) {
                    return false;
                }
                OwnerIdentity eo = (fd.expKind() != null && fd.expId() != null)
                        ? new OwnerIdentity(OwnerKind.valueOf(fd.expKind()), fd.expId()) : null;
                OwnerIdentity to = (fd.tgtKind() != null && fd.tgtId() != null)
                        ? new OwnerIdentity(OwnerKind.valueOf(fd.tgtKind()), fd.tgtId()) : null;
                // The AuthScope constructor refuses a negative authRev or a blank faction,
                // throwing into the catch below.
                AuthScope sAuth = new AuthScope(fd.isAdmin(), fd.factionId(), fd.authRev());
                RequestedClaim rc = (fd.claimKind() != null || fd.claimId() != null)
                        ? new RequestedClaim(fd.claimId(), OwnerKind.valueOf(fd.claimKind())) : null;

                // The fingerprint constructor reruns the envelope checks, so an operation shape
                // the commands could never produce is refused.
                CommandFingerprint fp = new CommandFingerprint(
                        fd.operation(),
                        fd.requestId(),
                        fd.targetId(),
                        fd.expectedNpcRev(),
                        eo,
                        to,
                        fd.actorId(),
                        sAuth,
                        rc,
                        fd.requestedMemo(),
                        parseEvidence(fd.ownerEvidence())
                );
                // The result takes the entry's request ID, which LedgerSnapshot then requires to
                // match the key and the fingerprint.
                CommandResult res = new CommandResult(CommandOutcome.valueOf(id.outcome()), id.reason(), id.committedRev(), id.requestId());
                nextJournal.put(id.requestId(), new IdempotencyRecord(id.requestId(), fp, res));
            }

            java.util.List<HistoryEvent> nextHistory = new ArrayList<>();
            if (dto.history() == null) return false;
            // History events keep their exported order. Contiguity and pairing with the journal
            // are checked when the snapshot is built.
            for (HistoryDto hd : dto.history()) {
                if (hd == null || hd.operation() == null || hd.targetId() == null || hd.outcome() == null) {
                    return false;
                }
                nextHistory.add(new HistoryEvent(
                        hd.eventIndex(),
                        hd.globalRev(),
                        hd.operation(),
                        hd.targetId(),
                        CommandOutcome.valueOf(hd.outcome()),
                        hd.memo()
                ));
            }

            // The committed snapshot is read again on every pass, so the extension checks always
            // compare against what is actually being replaced.
            while (true) {
                LedgerSnapshot committed = state.get();
                // A restore must move the revision forward, so an export of the current or an
                // older state returns false.
                if (dto.globalRevision() <= committed.globalRevision()) return false;
                // Construction runs every snapshot invariant, and any failure throws into the
                // catch and yields false.
                LedgerSnapshot replacement = new LedgerSnapshot(nextNpcs, nextJournal, nextHistory, dto.globalRevision());
                // The restored ledger must extend the committed one without rewriting its history, journal or NPCs.
                if (!replacement.history().subList(0, committed.history().size()).equals(committed.history())
                        || !committed.idempotencyJournal().entrySet().stream().allMatch(
                                entry -> entry.getValue().equals(replacement.idempotencyJournal().get(entry.getKey())))
                        || !committed.npcs().entrySet().stream().allMatch(entry -> {
                                // Each committed NPC must still exist with a revision at least as
                                // high, and at an equal revision it must be identical. Example: a
                                // committed revision 2 owned by A accepts a restored revision 3
                                // owned by B, but refuses revision 2 owned by B.
                                NpcRecord restored = replacement.npcs().get(entry.getKey());
                                return restored != null && restored.entityRevision() >= entry.getValue().entityRevision()
                                        && (restored.entityRevision() != entry.getValue().entityRevision()
                                                || restored.equals(entry.getValue()));
                            })) {
                    return false;
                }
                // A false publish means state changed meanwhile, so the checks run again against
                // the new committed snapshot.
                if (publication.publish(state, committed, replacement)) {
                    return true;
                }
            }
        } catch (NpcPublication.StoreFault storeFault) {
            // StoreFault is unchecked and would otherwise be swallowed by the general handler
            // below. Rethrowing it keeps store failures distinct from a refused export.
            throw storeFault;
        } catch (Exception e) {
            // Parse failures such as bad UUIDs, unknown enum names and broken invariants all end
            // here as false.
            return false;
        }
    }
}
