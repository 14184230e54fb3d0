/*
 * Calls SurvivalHealthSchedule.decide with one policy and checks which reason it gives and where
 * it leaves the cursor. The policy has a hydration limit of 0, cold at -80, heat at 80, a 40-tick
 * interval and damage 1.0.
 */
package com.raldelor.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SurvivalHealthScheduleTest {
    private static final SurvivalHealthSchedule.Policy POLICY = new SurvivalHealthSchedule.Policy(0, -80, 80, 40, 1.0F);

    /**
     * The since argument becomes the cursor, the tick the current interval started from. The last
     * Input flag is true in every call.
     */
    private static SurvivalHealthSchedule.Decision decide(long since, long tick, int hydration, int strain,
                                                          boolean suspended, boolean enabled) {
        return SurvivalHealthSchedule.decide(POLICY, new SurvivalHealthSchedule.Cursor(since),
                new SurvivalHealthSchedule.Input(tick, hydration, strain, suspended, enabled, true));
    }

    private static SurvivalHealthSchedule.Decision none(long cursor) {
        return new SurvivalHealthSchedule.Decision(SurvivalHealthSchedule.Reason.NONE, 0.0F,
                new SurvivalHealthSchedule.Cursor(cursor));
    }

    @Test
    void eachDemandHurtsOncePerIntervalWithItsReason() {
        // Tick 140 is exactly 40 after 100, a full interval. Hydration 0 and strain -80 both
        // qualify, and THIRST is the expected reason. The cursor moves to 140.
        assertEquals(new SurvivalHealthSchedule.Decision(SurvivalHealthSchedule.Reason.THIRST, 1.0F,
                new SurvivalHealthSchedule.Cursor(140)), decide(100, 140, 0, -80, false, true));
        assertEquals(SurvivalHealthSchedule.Reason.COLD, decide(100, 140, 1, -80, false, true).reason());
        assertEquals(SurvivalHealthSchedule.Reason.HEAT, decide(100, 140, 1, 80, false, true).reason());
        // At 139 only 39 ticks have passed, so hydration 0 gives no damage and the cursor stays at
        // 100.
        assertEquals(none(100), decide(100, 139, 0, 0, false, true));
    }

    @Test
    void calmSuspendedOrDisabledRestartTheIntervalAndBackwardTicksAreRefused() {
        // Hydration 1 and strain 79 are each one short of a limit, so the interval restarts at
        // 140.
        assertEquals(none(140), decide(100, 140, 1, 79, false, true));
        assertEquals(none(140), decide(100, 140, 0, 0, true, true));
        assertEquals(none(140), decide(100, 140, 0, 0, false, false));
        assertThrows(IllegalArgumentException.class, () -> decide(100, 99, 0, 0, false, true));
    }
}
