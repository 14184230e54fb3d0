/*
 * Decides whether one entity under one encounter profile is routed, denied, held or left
 * unchanged. decide runs a fixed sequence of checks and returns at the first that fails. Ownership
 * comes first, then reference-compared lifetime, profile id, revision and kind. The captured Facts
 * follow, then enablement, territory, dimension mode, loading, habitat and the three permission
 * answers. The records' constructors reject null components, so decide never checks fields for
 * null.
 */
package com.raldelor.ecology;

import java.util.Objects;
import java.util.UUID;

/**
 * Closed route decision for one configured encounter profile.  Entities the profile
 * does not own are left unchanged; a route proceeds only when every captured fact
 * agrees with the profile and both points lie inside its territory.
 */
public final class EncounterRoutePolicy {
    private EncounterRoutePolicy() { }

    /**
     * The receipt codec stores Kind as its ordinal, so constant order is part of saved receipts.
     */
    public enum Kind { TRAVELLER, PATROL }
    public enum Rights { ALLOW, DENY, UNKNOWN }
    public enum Knowledge { YES, NO, UNKNOWN }
    public enum Action { UNCHANGED, HOLD, DENY, ROUTE }
    /**
     * ADMITTED comes only with ROUTE, and UNMANAGED only with UNCHANGED. DISABLED,
     * OUTSIDE_TERRITORY, RIGHTS_DENIED, SANCTUARY and QUIET come with DENY, and every other reason
     * with HOLD.
     */
    public enum Reason {
        ADMITTED,
        UNMANAGED,
        INVALID_INPUT,
        LIFETIME_UNAVAILABLE,
        ENTITY_MISMATCH,
        STALE_FACTS,
        TARGET_UNLOADED,
        DISABLED,
        OUTSIDE_TERRITORY,
        HABITAT_MISMATCH,
        RIGHTS_DENIED,
        SANCTUARY,
        QUIET,
        UNRESOLVED
    }

    /** Inclusive block box. */
    public record Territory(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Bounds are inclusive, so equal min and max give a box one block thick; only reversed
         * bounds fail.
         */
        public Territory {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Empty encounter territory");
            }
        }
    }

    public record Profile(UUID controller, Object lifetime, String id, long revision, Kind kind,
                          String dimension, EcologyPolicy.Mode mode, Territory territory, boolean enabled) {
        public Profile {
            Objects.requireNonNull(controller); Objects.requireNonNull(lifetime); Objects.requireNonNull(id);
            Objects.requireNonNull(kind); Objects.requireNonNull(dimension); Objects.requireNonNull(mode);
            Objects.requireNonNull(territory);
            if (revision < 1) throw new IllegalArgumentException("Explicit profile revision required");
        }
    }

    /** Durable ownership claim of one entity. */
    public record Owned(UUID controller, UUID entity, Object lifetime, String profileId, long profileRevision,
                        Kind kind) {
        public Owned {
            Objects.requireNonNull(controller); Objects.requireNonNull(entity); Objects.requireNonNull(lifetime);
            Objects.requireNonNull(profileId); Objects.requireNonNull(kind);
        }
    }

    public record Point(String dimension, EcologyPolicy.Mode mode, int x, int y, int z) {
        public Point {
            Objects.requireNonNull(dimension); Objects.requireNonNull(mode);
        }
    }

    /**
     * Facts captured for one route: {@code present} confirms the durable membership,
     * {@code loaded} that source and target are ticking and {@code habitat} that every
     * inspected cell matches the profile's habitat rule.
     */
    public record Facts(UUID entity, Kind kind, Object lifetime, long revision, boolean present, boolean loaded,
                        Point source, Point target, boolean habitat, Rights rights, Knowledge sanctuary,
                        Knowledge quiet) {
        public Facts {
            Objects.requireNonNull(entity); Objects.requireNonNull(kind); Objects.requireNonNull(lifetime);
            Objects.requireNonNull(source); Objects.requireNonNull(target); Objects.requireNonNull(rights);
            Objects.requireNonNull(sanctuary); Objects.requireNonNull(quiet);
        }
    }

    public record Decision(Action action, Reason reason) {
        public Decision {
            Objects.requireNonNull(action); Objects.requireNonNull(reason);
        }
    }

    public static Decision decide(Profile profile, Owned owned, Facts facts) {
        if (profile == null) return hold(Reason.INVALID_INPUT);
        if (owned == null || !owned.controller().equals(profile.controller())) {
            return new Decision(Action.UNCHANGED, Reason.UNMANAGED);
        }
        // Lifetimes are compared by reference, so an equal but distinct object still holds. Null
        // facts are allowed here, and their absence is reported only after the ownership checks
        // below.
        if (owned.lifetime() != profile.lifetime() || facts != null && facts.lifetime() != profile.lifetime()) {
            return hold(Reason.LIFETIME_UNAVAILABLE);
        }
        if (!owned.profileId().equals(profile.id()) || owned.profileRevision() != profile.revision()
                || owned.kind() != profile.kind()) {
            return hold(Reason.ENTITY_MISMATCH);
        }
        if (facts == null) return hold(Reason.STALE_FACTS);
        if (!facts.entity().equals(owned.entity()) || facts.kind() != profile.kind()) {
            return hold(Reason.ENTITY_MISMATCH);
        }
        if (facts.revision() != profile.revision() || !facts.present()) return hold(Reason.STALE_FACTS);
        // Disabled and territory checks come before mode, loading and habitat, so a route outside
        // the territory is denied even when the target is unloaded.
        if (!profile.enabled()) return deny(Reason.DISABLED);
        if (!inside(profile, facts.source()) || !inside(profile, facts.target())) {
            return deny(Reason.OUTSIDE_TERRITORY);
        }
        // An UNKNOWN profile mode always holds, even when both points also report UNKNOWN.
        if (profile.mode() == EcologyPolicy.Mode.UNKNOWN || facts.source().mode() != profile.mode()
                || facts.target().mode() != profile.mode()) {
            return hold(Reason.STALE_FACTS);
        }
        if (!facts.loaded()) return hold(Reason.TARGET_UNLOADED);
        if (!facts.habitat()) return hold(Reason.HABITAT_MISMATCH);
        // Explicit refusals are checked before any UNKNOWN answer. Rights UNKNOWN with sanctuary
        // YES denies for SANCTUARY, while rights UNKNOWN with both knowledge fields NO holds as
        // UNRESOLVED.
        if (facts.rights() == Rights.DENY) return deny(Reason.RIGHTS_DENIED);
        if (facts.sanctuary() == Knowledge.YES) return deny(Reason.SANCTUARY);
        if (facts.quiet() == Knowledge.YES) return deny(Reason.QUIET);
        // Routing needs a definite ALLOW for rights and NO for both sanctuary and quiet.
        if (facts.rights() != Rights.ALLOW || facts.sanctuary() != Knowledge.NO || facts.quiet() != Knowledge.NO) {
            return hold(Reason.UNRESOLVED);
        }
        return new Decision(Action.ROUTE, Reason.ADMITTED);
    }

    /**
     * With minX 0 and maxX 15, x 15 is inside and x 16 is not. A point in another dimension is
     * outside whatever its coordinates.
     */
    private static boolean inside(Profile profile, Point point) {
        Territory t = profile.territory();
        return point.dimension().equals(profile.dimension())
                && point.x() >= t.minX() && point.x() <= t.maxX()
                && point.y() >= t.minY() && point.y() <= t.maxY()
                && point.z() >= t.minZ() && point.z() <= t.maxZ();
    }

    private static Decision hold(Reason reason) { return new Decision(Action.HOLD, reason); }

    private static Decision deny(Reason reason) { return new Decision(Action.DENY, reason); }
}
