/*
 * Advances one player's survival state by a span of game ticks as a pure function that keeps no
 * shared state. A caller builds the first State with initializeNew and then passes each committed
 * State to step, along with the Key, runtime id, Policy and Input it expects. step refuses with an
 * Outcome and no state unless all of these match and the tick gap and exposure fit the policy.
 * Otherwise it drains hydration, moves strain by elapsed ticks times exposure, clamps both, and
 * derives the thirst, cold and heat warnings from the new values.
 */
package com.raldelor.survival;

import com.raldelor.ecology.EcologyPolicy;

import java.util.Objects;
import java.util.UUID;

/**
 * Pure per-player, per-realm survival transition: hydration drains per elapsed tick and
 * thermal strain moves by the exposure, both clamped to the policy capacities.
 */
public final class SurvivalKernel {
    private SurvivalKernel() {}

    /** Explicit kernel policy; every field is part of the saved binary layout. */
    public record Policy(long revision, int hydrationCapacity, int strainCapacity, int drainPerTick,
                         int thirstThreshold, int coldThreshold, int heatThreshold,
                         int maxElapsedTicks, int maxExposurePerTick) {
        public Policy {
            // thirstThreshold may be 0, so thirst then warns only at empty hydration; cold and
            // heat thresholds start at 1, so a strain of 0 never raises either warning.
            if (revision < 1 || hydrationCapacity < 1 || strainCapacity < 1
                    || drainPerTick < 0 || drainPerTick > hydrationCapacity
                    || thirstThreshold < 0 || thirstThreshold > hydrationCapacity
                    || coldThreshold < 1 || coldThreshold > strainCapacity
                    || heatThreshold < 1 || heatThreshold > strainCapacity
                    || maxElapsedTicks < 1 || maxExposurePerTick < 0 || maxExposurePerTick > strainCapacity) {
                throw new IllegalArgumentException("Explicit bounded kernel policy required");
            }
        }
    }

    public record Key(UUID player, EcologyPolicy.Mode mode) {
        public Key {
            Objects.requireNonNull(player, "player required");
            Objects.requireNonNull(mode, "mode required");
            if (mode == EcologyPolicy.Mode.UNKNOWN) throw new IllegalArgumentException("Mode.UNKNOWN is forbidden");
        }
    }

    /** Committed state of one key within one server runtime; strain is negative when cold. */
    public record State(Key key, UUID runtime, Policy policy, long lastTick, int hydration, int strain) {
        public State {
            Objects.requireNonNull(key, "key required");
            Objects.requireNonNull(runtime, "runtime required");
            Objects.requireNonNull(policy, "policy required");
            if (lastTick < 0 || hydration < 0 || hydration > policy.hydrationCapacity()
                    || Math.abs((long) strain) > policy.strainCapacity()) {
                throw new IllegalArgumentException("State outside policy bounds");
            }
        }
    }

    /** Exposure for each elapsed tick up to {@code tick}; an exempt input carries none. */
    public record Input(long tick, boolean exempt, int exposurePerTick) {
        public Input {
            // An exempt input must carry zero exposure, so a non-zero exposure cannot hide behind
            // the flag.
            if (tick < 0 || (exempt && exposurePerTick != 0)) {
                throw new IllegalArgumentException("Invalid kernel input");
            }
        }
    }

    public record Warnings(boolean thirst, boolean cold, boolean heat) {}

    public enum Outcome { ACCEPTED, SCOPE_MISMATCH, NON_MONOTONIC_TICK, ELAPSED_LIMIT, EXPOSURE_LIMIT }

    /** An accepted result carries the next state and its warnings; a refusal carries neither. */
    public record Result(Outcome outcome, State next, Warnings warnings) {
        public Result {
            Objects.requireNonNull(outcome, "outcome required");
            // ACCEPTED requires both next and warnings to be non-null; every refusal requires both
            // to be null.
            if (outcome == Outcome.ACCEPTED ? next == null || warnings == null : next != null || warnings != null) {
                throw new IllegalArgumentException("Inconsistent kernel result");
            }
        }

        public boolean accepted() {
            return outcome == Outcome.ACCEPTED;
        }
    }

    /**
     * Only State's own checks apply here; the given tick becomes lastTick, so the first step needs
     * a strictly greater tick.
     */
    public static State initializeNew(Key key, UUID runtime, Policy policy, long tick, int hydration, int strain) {
        return new State(key, runtime, policy, tick, hydration, strain);
    }

    public static Result step(State state, Key key, UUID runtime, Policy policy, Input input) {
        Objects.requireNonNull(state); Objects.requireNonNull(key); Objects.requireNonNull(runtime);
        Objects.requireNonNull(policy); Objects.requireNonNull(input);
        // The policy is compared by record equality, so a change to any field, including the
        // revision, refuses the step instead of applying new rules to old state.
        if (!state.key().equals(key) || !state.runtime().equals(runtime) || !state.policy().equals(policy)) {
            return new Result(Outcome.SCOPE_MISMATCH, null, null);
        }
        // An equal tick is refused as well, so replaying the same input cannot apply it twice, and
        // every accepted step has elapsed of at least 1.
        if (input.tick() <= state.lastTick()) return new Result(Outcome.NON_MONOTONIC_TICK, null, null);
        long elapsed = input.tick() - state.lastTick();
        if (elapsed > policy.maxElapsedTicks()) return new Result(Outcome.ELAPSED_LIMIT, null, null);
        if (Math.abs((long) input.exposurePerTick()) > policy.maxExposurePerTick()) {
            return new Result(Outcome.EXPOSURE_LIMIT, null, null);
        }
        // An exempt input leaves hydration and strain unchanged, but it still advances lastTick
        // and recomputes the warnings.
        int hydration = state.hydration();
        int strain = state.strain();
        if (!input.exempt()) {
            // elapsed is long, so the product cannot overflow int; for example, hydration 10,
            // drain 3 and elapsed 4 give 10 - 12 = -2, which floors to 0.
            hydration = (int) Math.max(0L, hydration - elapsed * policy.drainPerTick());
            // Negative exposure cools and positive exposure heats; for example, strain -5,
            // exposure -2 and elapsed 3 give -11, which becomes -8 when strainCapacity is 8.
            long moved = strain + elapsed * input.exposurePerTick();
            // Clamping to plus or minus strainCapacity keeps the value inside the range that the
            // State constructor enforces, so building next cannot throw.
            strain = (int) Math.max(-policy.strainCapacity(), Math.min(policy.strainCapacity(), moved));
        }
        State next = new State(key, runtime, policy, input.tick(), hydration, strain);
        // Warnings use the post-step values, and the bounds are inclusive: hydration equal to
        // thirstThreshold already warns.
        Warnings warnings = new Warnings(hydration <= policy.thirstThreshold(),
                strain <= -policy.coldThreshold(), strain >= policy.heatThreshold());
        return new Result(Outcome.ACCEPTED, next, warnings);
    }
}
