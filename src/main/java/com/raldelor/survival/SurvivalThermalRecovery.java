/*
 * Turns a calm one-tick step into a bounded push of strain back toward zero; any other step is
 * passed through unchanged.
 */
package com.raldelor.survival;

import java.util.Objects;

/** Passive thermal recovery: exact one-tick calm, bounded reduction toward zero strain. */
public final class SurvivalThermalRecovery {
    private SurvivalThermalRecovery() {}
    public static SurvivalKernel.Input apply(SurvivalKernel.State state, SurvivalKernel.Input input, int maximumRecovery, boolean recoveryAllowed) {
        Objects.requireNonNull(state); Objects.requireNonNull(input);
        if (maximumRecovery < 0 || maximumRecovery > state.policy().maxExposurePerTick()) throw new IllegalArgumentException("Recovery outside explicit exposure budget");
        if (maximumRecovery == 0 || !recoveryAllowed || input.exempt() || input.exposurePerTick() != 0
                || input.tick() <= state.lastTick() || input.tick() - state.lastTick() != 1L || state.strain() == 0) return input;
        // The long abs avoids overflow at Integer.MIN_VALUE. With strain 30 and a cap of 8 the
        // exposure becomes -8, and with strain -5 it becomes +5, so strain never crosses zero.
        int magnitude = (int) Math.min(Math.abs((long) state.strain()), maximumRecovery);
        return new SurvivalKernel.Input(input.tick(), false, state.strain() > 0 ? -magnitude : magnitude);
    }
}
