package com.raldelor.survival;

import java.util.Objects;

/**
 * Pure damage schedule for committed survival state: a demand must hold for a full interval
 * since the cursor before one hit; suspension, a disabled realm or no demand restarts the interval.
 */
public final class SurvivalHealthSchedule {
    private SurvivalHealthSchedule() {}

    /** Thirst at or below a hydration, cold at or below a negative strain, heat at or above a positive one. */
    public record Policy(int hydrationAtOrBelow, int coldAtOrBelow, int heatAtOrAbove, int intervalTicks, float damage) {
        public Policy {
            if (hydrationAtOrBelow < 0 || coldAtOrBelow >= 0 || heatAtOrAbove <= 0 || intervalTicks < 1
                    || !Float.isFinite(damage) || !(damage > 0.0F)) {
                throw new IllegalArgumentException("Explicit bounded health policy required");
            }
        }
    }

    /** Tick from which the current interval counts. */
    public record Cursor(long sinceTick) {
        public Cursor {
            if (sinceTick < 0) throw new IllegalArgumentException("Negative health cursor");
        }
    }

    /** One observation; {@code committed} is true only for state committed at {@code tick}. */
    public record Input(long tick, int hydration, int strain, boolean suspended, boolean enabled, boolean committed) {
        public Input {
            if (tick < 0 || hydration < 0) throw new IllegalArgumentException("Invalid health input");
        }
    }

    public enum Reason { NONE, THIRST, COLD, HEAT }

    public record Decision(Reason reason, float damage, Cursor nextCursor) {
        public Decision {
            Objects.requireNonNull(reason); Objects.requireNonNull(nextCursor);
            if (!Float.isFinite(damage) || (reason == Reason.NONE) != (damage == 0.0F) || damage < 0.0F) {
                throw new IllegalArgumentException("Inconsistent health decision");
            }
        }
    }

    public static Decision decide(Policy policy, Cursor cursor, Input input) {
        Objects.requireNonNull(policy); Objects.requireNonNull(cursor); Objects.requireNonNull(input);
        if (input.tick() < cursor.sinceTick()) throw new IllegalArgumentException("Health tick moved backwards");
        Reason demand = input.hydration() <= policy.hydrationAtOrBelow() ? Reason.THIRST
                : input.strain() <= policy.coldAtOrBelow() ? Reason.COLD
                : input.strain() >= policy.heatAtOrAbove() ? Reason.HEAT : Reason.NONE;
        if (input.suspended() || !input.enabled() || !input.committed() || demand == Reason.NONE) {
            return new Decision(Reason.NONE, 0.0F, new Cursor(input.tick()));
        }
        if (input.tick() - cursor.sinceTick() < policy.intervalTicks()) {
            return new Decision(Reason.NONE, 0.0F, cursor);
        }
        return new Decision(demand, policy.damage(), new Cursor(input.tick()));
    }
}
