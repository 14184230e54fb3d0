/*
 * Classifies an ecology request as allow, deny or require-review against an immutable snapshot of
 * protection switches, and stamps each result with that snapshot's revision. The snapshot is held
 * in an AtomicReference. reload replaces it only with a strictly higher revision, and decide or
 * decideAll read it once per call. decide runs a fixed cascade: a revision match, then mode and
 * affinity isolation for source, target and effect owner, then review for unresolved facts, then
 * an allow for targets outside protection, and finally a per-operation check of the snapshot
 * flags.
 */
package com.raldelor.ecology;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Closed fact classification. A party never establishes another's authority or truth; destination and exact classified subject control the outcome.
 */
public final class EcologyPolicy {
    public enum Decision { ALLOW, DENY, REQUIRE_REVIEW }
    public enum Mode { PVE, PVP, TRAINER, UNKNOWN }
    public enum Affinity { TRAINER_ONLY, SURVIVAL_ONLY, NEUTRAL, UNKNOWN }
    public enum Kind { PLAYER, HOSTILE, PREDATOR, DOMESTIC, OTHER, UNKNOWN }
    public enum Scope { PROTECTED, OUTSIDE, UNKNOWN }
    public enum Capability { AVAILABLE, UNKNOWN }
    public enum Attribution { CONFIRMED, UNKNOWN }
    public enum Cause { NATURAL, COMMAND, SPAWNER, EGG, BREEDING, TELEPORT, OTHER }
    public enum Operation { SPAWN, ENTRY, DIRECT_DAMAGE, PROJECTILE_DAMAGE, PREDATOR_DAMAGE, BLOCK_GRIEF, EXPLOSION }

    /**
     * Null fields and a blank id are rejected here, so decide never meets a null subject or an
     * empty identity.
     */
    public record Subject(String id, Kind kind, Affinity affinity, Mode mode) {
        public Subject { Objects.requireNonNull(id); Objects.requireNonNull(kind); Objects.requireNonNull(affinity); Objects.requireNonNull(mode); if (id.isBlank()) throw new IllegalArgumentException("Subject identity required"); }
    }
    public record Request(Operation operation, Subject source, Subject target, Subject owner, Mode destinationMode,
                          Scope sourceScope, Scope targetScope, Capability capability, Attribution attribution, Cause cause, long revision) {
        /**
         * revision must equal the active snapshot's revision exactly, or decide returns review
         * before any other rule runs.
         */
        public Request { Objects.requireNonNull(operation); Objects.requireNonNull(source); Objects.requireNonNull(target); Objects.requireNonNull(owner); Objects.requireNonNull(destinationMode); Objects.requireNonNull(sourceScope); Objects.requireNonNull(targetScope); Objects.requireNonNull(capability); Objects.requireNonNull(attribution); Objects.requireNonNull(cause); if (revision < 0) throw new IllegalArgumentException("Negative revision"); }
    }
    public record Snapshot(long revision, boolean hostileSpawns, boolean hostileEntry, boolean hostileDamage,
                           boolean projectiles, boolean predatorDomestic, boolean mobGrief) {
        public Snapshot { if (revision < 0) throw new IllegalArgumentException("Negative revision"); }
        /**
         * With every flag true, each rule in decide's final switch is able to deny.
         */
        public static Snapshot protectedDefaults(long revision) { return new Snapshot(revision, true, true, true, true, true, true); }
    }
    public record Result(Decision decision, String reason, long revision) {}
    public record Reload(boolean accepted, Snapshot active, String reason) {}

    private final AtomicReference<Snapshot> active;
    public EcologyPolicy(Snapshot snapshot) { active = new AtomicReference<>(Objects.requireNonNull(snapshot)); }
    public Snapshot snapshot() { return active.get(); }
    public Reload reload(Snapshot candidate) {
        Snapshot current;
        // The current value is reread on each attempt. With current revision 5, a candidate at 5
        // is rejected and one at 6 is published. If another reload publishes 6 first, the retry
        // sees 6 and rejects this candidate.
        do { current = active.get(); if (candidate == null || candidate.revision() <= current.revision()) return new Reload(false, current, "Invalid or non-increasing snapshot"); }
        while (!active.compareAndSet(current, candidate));
        return new Reload(true, candidate, "Published validated snapshot");
    }
    public Result decide(Request request) { return decide(Objects.requireNonNull(request), active.get()); }
    /**
     * The list is copied and the snapshot is read once, so every result shares one revision even
     * if reload runs in between. List.copyOf throws on a null list or null elements.
     */
    public List<Result> decideAll(List<Request> requests) { List<Request> copy = List.copyOf(requests); Snapshot snapshot = active.get(); return copy.stream().map(request -> decide(request, snapshot)).toList(); }

    private Result decide(Request r, Snapshot s) {
        if (r.revision() != s.revision()) return review(s, "Stale/future context revision");
        boolean spawn = r.operation() == Operation.SPAWN || r.operation() == Operation.ENTRY;
        Subject effectiveSubject = r.source();
        // Spawn and entry skip the source-mode comparison. For other operations, a known source
        // mode that differs from a known destination mode denies.
        if (!spawn && effectiveSubject.mode() != Mode.UNKNOWN && r.destinationMode() != Mode.UNKNOWN && effectiveSubject.mode() != r.destinationMode()) return deny(s, "Cross-mode effect");
        // knownIsolation denies only on known facts. A proven mismatch therefore wins over the
        // later review for unknown target mode or affinity.
        if (!spawn) { Result target = knownIsolation(r.target(), r.destinationMode(), s); if (target != null) return target; if (r.target().mode() != Mode.UNKNOWN && r.destinationMode() != Mode.UNKNOWN && r.target().mode() != r.destinationMode()) return deny(s, "Target mode mismatch"); }
        // The owner is checked only when attribution is confirmed. Unconfirmed owners are sent to
        // review further down.
        if ((r.operation() == Operation.PROJECTILE_DAMAGE || r.operation() == Operation.EXPLOSION) && r.attribution() == Attribution.CONFIRMED) {
            Result owner = knownIsolation(r.owner(), r.destinationMode(), s);
            if (owner != null) return owner;
            if (r.owner().mode() != Mode.UNKNOWN && r.destinationMode() != Mode.UNKNOWN && r.owner().mode() != r.destinationMode()) return deny(s, "Cross-mode effect owner");
        }
        // Unknown source mode is reviewed only after every deny that known facts could trigger, so
        // a deny takes precedence.
        if (!spawn && r.source().mode() == Mode.UNKNOWN) return review(s, "Source mode unresolved");
        if ((r.operation() == Operation.PROJECTILE_DAMAGE || r.operation() == Operation.EXPLOSION) && r.attribution() == Attribution.CONFIRMED &&
                r.owner().mode() == Mode.UNKNOWN) return review(s, "Effect owner mode unresolved");
        // Unlike the earlier known-only checks, isolation also sends an unknown destination mode
        // or unknown affinity to review.
        Result subjectIsolation = isolation(effectiveSubject, r.destinationMode(), s);
        if (subjectIsolation != null) return subjectIsolation;
        if (r.operation() == Operation.PROJECTILE_DAMAGE || r.operation() == Operation.EXPLOSION) {
            if (r.attribution() == Attribution.UNKNOWN) return review(s, "Effect owner attribution unresolved");
            Result owner = isolation(r.owner(), r.destinationMode(), s);
            if (owner != null) return owner;
            // For a projectile the checks below use the owner as the effective subject. For an
            // explosion they keep the source.
            if (r.owner().mode() != Mode.UNKNOWN && r.destinationMode() != Mode.UNKNOWN && r.owner().mode() != r.destinationMode()) return deny(s, "Cross-mode projectile owner");
            // Projectile damage is judged by the shooter rather than the projectile itself.
            if (r.operation() == Operation.PROJECTILE_DAMAGE) effectiveSubject = r.owner();
        }
        // These reviews come after all isolation checks, so a mode or affinity deny is never
        // masked by a missing adapter or scope.
        if (r.capability() == Capability.UNKNOWN) return review(s, "Effect adapter unavailable");
        if (r.targetScope() == Scope.UNKNOWN || r.sourceScope() == Scope.UNKNOWN) return review(s, "Boundary facts unresolved");
        // effectiveSubject is the owner for projectile damage. An owner with an unknown kind
        // therefore reaches review here.
        if (effectiveSubject.kind() == Kind.UNKNOWN || effectiveSubject.mode() == Mode.UNKNOWN || r.target().kind() == Kind.UNKNOWN)
            return review(s, "Actor or target facts unresolved");
        if (!spawn) {
            Result target = isolation(r.target(), r.destinationMode(), s);
            if (target != null) return target;
            if (r.target().mode() == Mode.UNKNOWN) return review(s, "Target mode unresolved");
            // destinationMode is known at this point, because isolation above reviews an unknown
            // destination.
            if (r.target().mode() != r.destinationMode()) return deny(s, "Target mode mismatch");
        }
        // Outside protection every operation is allowed before any snapshot flag is consulted.
        if (r.targetScope() == Scope.OUTSIDE) return allow(s, "Outside protection; other game permissions still apply");
        boolean hostile = effectiveSubject.kind() == Kind.HOSTILE;
        boolean nonPlayer = effectiveSubject.kind() != Kind.PLAYER;
        // Example: PREDATOR_DAMAGE with a PREDATOR source, a DOMESTIC target and predatorDomestic
        // true is denied. The same request against an OTHER target is allowed.
        boolean denied = switch (r.operation()) {
            case SPAWN -> hostile && s.hostileSpawns();
            case ENTRY -> hostile && s.hostileEntry();
            case DIRECT_DAMAGE -> hostile && s.hostileDamage();
            case PROJECTILE_DAMAGE -> hostile && s.projectiles();
            case PREDATOR_DAMAGE -> effectiveSubject.kind() == Kind.PREDATOR && r.target().kind() == Kind.DOMESTIC && s.predatorDomestic();
            // Any kind other than PLAYER counts, including UNKNOWN-free kinds such as DOMESTIC. A
            // player breaking blocks is therefore never vetoed here.
            case BLOCK_GRIEF, EXPLOSION -> nonPlayer && s.mobGrief();
        };
        return denied ? deny(s, "Protected-scope ecology rule") : allow(s, "No ecological veto; other permissions still apply");
    }
    /**
     * A null return means the subject passes and the cascade continues.
     */
    private Result isolation(Subject subject, Mode destination, Snapshot s) {
        Result known = knownIsolation(subject, destination, s); if (known != null) return known;
        return destination == Mode.UNKNOWN || subject.affinity() == Affinity.UNKNOWN ? review(s, "Mode/affinity unresolved") : null;
    }
    /**
     * With an UNKNOWN destination neither rule denies. That case is left to isolation's review.
     */
    private Result knownIsolation(Subject subject, Mode destination, Snapshot s) {
        if (subject.affinity() == Affinity.TRAINER_ONLY && destination != Mode.UNKNOWN && destination != Mode.TRAINER) return deny(s, "Trainer-only entity outside trainer mode");
        if (subject.affinity() == Affinity.SURVIVAL_ONLY && destination == Mode.TRAINER) return deny(s, "Survival-only entity inside trainer mode");
        return null;
    }
    /**
     * All three builders stamp the snapshot's revision rather than the request's. Only a matching
     * request reaches allow or deny, so the two then agree.
     */
    private Result review(Snapshot s, String reason) { return new Result(Decision.REQUIRE_REVIEW, reason, s.revision()); }
    private Result deny(Snapshot s, String reason) { return new Result(Decision.DENY, reason, s.revision()); }
    private Result allow(Snapshot s, String reason) { return new Result(Decision.ALLOW, reason, s.revision()); }
}
