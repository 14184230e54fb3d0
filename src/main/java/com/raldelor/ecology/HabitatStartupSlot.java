package com.raldelor.ecology;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Single-owner staging handoff for a habitat installation. A producer offers
 * while the slot is open, a builder freezes it once, and close discards it.
 * A late offer after freezing is rejected.
 */
public final class HabitatStartupSlot {
    private final Object lifetime;
    private final Thread thread;

    public record Installation(
            HabitatRuntime.Inputs inputs,
            DimensionModeConfig.Config mode,
            HabitatJson.OperatorDocument habitat,
            Map<HabitatRegistry.Id, EcologyPolicy.Affinity> affinities) {

        public Installation {
            Objects.requireNonNull(inputs);
            Objects.requireNonNull(mode);
            Objects.requireNonNull(habitat);
            affinities = Map.copyOf(affinities);
            mode = new DimensionModeConfig.Config(
                    mode.schema(), mode.revision(), mode.worldBinding(),
                    List.copyOf(mode.entries()));
        }
    }

    private enum Phase { OPEN, FROZEN, CLOSED }

    private Phase phase = Phase.OPEN;
    private Installation pending;

    public HabitatStartupSlot(Object owner) {
        lifetime = Objects.requireNonNull(owner);
        thread = Thread.currentThread();
    }

    private void requireOwner(Object owner) {
        if (owner != lifetime || Thread.currentThread() != thread) {
            throw new IllegalStateException("Foreign lifetime or thread");
        }
    }

    /** Stores the sole installation while the slot is still open. */
    public synchronized void offer(Object owner, Installation installation) {
        requireOwner(owner);
        if (phase != Phase.OPEN || pending != null) {
            throw new IllegalStateException("Duplicate or late habitat installation");
        }
        pending = Objects.requireNonNull(installation);
    }

    /** Reads the available or empty installation exactly once. */
    public synchronized Optional<Installation> freeze(Object owner) {
        requireOwner(owner);
        if (phase != Phase.OPEN) {
            throw new IllegalStateException("Habitat input already frozen or closed");
        }
        phase = Phase.FROZEN;
        return Optional.ofNullable(pending);
    }

    /** Closes the slot from any phase and drops any pending installation. */
    public synchronized void close(Object owner) {
        requireOwner(owner);
        phase = Phase.CLOSED;
        pending = null;
    }
}
