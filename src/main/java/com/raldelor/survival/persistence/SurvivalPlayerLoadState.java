/*
 * Tracks one player's load as a small state machine. begin records whether data was present and
 * moves to LOADING; complete then sets the owner and picks COMPLETE_PRESENT or COMPLETE_ABSENT.
 * Any out-of-order call marks the state FAILED. All methods are synchronized, and snapshot returns
 * an immutable record for the admission gate.
 */
package com.raldelor.survival.persistence;

import java.util.Objects;
import java.util.UUID;

public final class SurvivalPlayerLoadState {

    public enum Status {
        UNOBSERVED,
        LOADING,
        COMPLETE_ABSENT,
        COMPLETE_PRESENT,
        FAILED
    }

    public record Snapshot(Status status, UUID owner) {
        public Snapshot {
            Objects.requireNonNull(status);
            // Only the two complete statuses carry an owner; any other pairing, for example
            // LOADING with an owner or COMPLETE_ABSENT without one, throws.
            boolean ownerExpected = status == Status.COMPLETE_ABSENT || status == Status.COMPLETE_PRESENT;
            if (ownerExpected != (owner != null)) {
                throw new IllegalArgumentException("Invalid load proof");
            }
        }

        public boolean provesAbsence(UUID player) {
            // Whenever the status check passes, owner is non-null, so equals cannot throw.
            return status == Status.COMPLETE_ABSENT && owner.equals(Objects.requireNonNull(player));
        }
    }

    private Status status = Status.UNOBSERVED;
    private boolean present;
    private UUID owner;

    public synchronized void begin(boolean present) {
        // A second begin first forces FAILED, so that load can never reach a complete status
        // afterwards.
        if (status != Status.UNOBSERVED) {
            fail();
            throw new IllegalStateException("Repeated player load");
        }
        this.present = present;
        status = Status.LOADING;
    }

    public synchronized void complete(UUID completedOwner) {
        if (status != Status.LOADING || completedOwner == null) {
            fail();
            throw new IllegalStateException("Incomplete player load");
        }
        owner = completedOwner;
        status = present ? Status.COMPLETE_PRESENT : Status.COMPLETE_ABSENT;
    }

    public synchronized void fail() {
        owner = null;
        status = Status.FAILED;
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(status, owner);
    }
}
