package com.raldelor.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.survival.exposure.SurvivalExposurePolicy;
import com.raldelor.survival.persistence.PlayerSurvivalData;
import com.raldelor.survival.persistence.SurvivalPolicyEnvelope;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SurvivalKernelTest {
    private static final UUID PLAYER = UUID.fromString("aabbccdd-eef0-4f00-85fd-a9e0b9d1fa7f");
    private static final UUID RUNTIME = UUID.fromString("00000000-0000-4000-8000-000000000001");
    /**
     * Revision 1, capacities 100 and 100, drain 1 per tick, thirst, cold and heat thresholds 20,
     * at most 100 elapsed ticks and 8 exposure per tick.
     */
    private static final SurvivalKernel.Policy POLICY = new SurvivalKernel.Policy(1, 100, 100, 1, 20, 20, 20, 100, 8);
    private static final SurvivalKernel.Key KEY = new SurvivalKernel.Key(PLAYER, EcologyPolicy.Mode.PVE);

    private static SurvivalKernel.State state(long tick, int hydration, int strain) {
        return SurvivalKernel.initializeNew(KEY, RUNTIME, POLICY, tick, hydration, strain);
    }

    private static SurvivalKernel.Result step(SurvivalKernel.State from, long tick, boolean exempt, int exposure) {
        return SurvivalKernel.step(from, KEY, RUNTIME, POLICY, new SurvivalKernel.Input(tick, exempt, exposure));
    }

    @Test
    void aTickDrainsHydrationAndTheActionBarWarns() {
        // One tick at exposure -1: hydration 21 - 1 = 20 and strain -19 - 1 = -20, and reaching a
        // threshold of 20 already warns.
        SurvivalKernel.Result result = step(state(10, 21, -19), 11, false, -1);
        assertEquals(state(11, 20, -20), result.next());
        assertEquals(new SurvivalKernel.Warnings(true, true, false), result.warnings());
        SurvivalKernel.State next = result.next();
        assertEquals("Primal Realms | Water 20% | Cold 20% | Drink a water bottle | Find warmth",
                SurvivalStatusText.format(next.hydration(), POLICY.hydrationCapacity(), next.strain(),
                        POLICY.strainCapacity(), result.warnings().thirst(), result.warnings().cold(), result.warnings().heat()));
    }

    @Test
    void thermalRecoveryCalmsStrainThroughTheKernel() {
        SurvivalKernel.State hot = state(10, 100, 5);
        // Hot strain 5 with recovery 3 becomes exposure -3, so one tick leaves strain 2.
        SurvivalKernel.Input calm = SurvivalThermalRecovery.apply(hot, new SurvivalKernel.Input(11, false, 0), 3, true);
        assertEquals(2, step(hot, 11, false, calm.exposurePerTick()).next().strain());
    }

    @Test
    void theSavedEnvelopeRestoresEveryRealmState() throws Exception {
        SurvivalExposurePolicy.Config exposure = new SurvivalExposurePolicy.Config(1, 0.2F, 0.8F, 1, 1, 3, 2, 2, 1);
        Map<EcologyPolicy.Mode, SurvivalKernel.State> states = new EnumMap<>(EcologyPolicy.Mode.class);
        Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposures = new EnumMap<>(EcologyPolicy.Mode.class);
        Map<EcologyPolicy.Mode, Integer> recovery = new EnumMap<>(EcologyPolicy.Mode.class);
        for (EcologyPolicy.Mode mode : new EcologyPolicy.Mode[] {EcologyPolicy.Mode.PVE, EcologyPolicy.Mode.PVP, EcologyPolicy.Mode.TRAINER}) {
            states.put(mode, SurvivalKernel.initializeNew(new SurvivalKernel.Key(PLAYER, mode), RUNTIME, POLICY,
                    Long.MAX_VALUE, 73, -100));
            exposures.put(mode, exposure);
            recovery.put(mode, 8);
        }
        SurvivalPolicyEnvelope envelope = new SurvivalPolicyEnvelope(new PlayerSurvivalData(PLAYER, states), exposures, recovery);
        assertEquals(envelope, SurvivalPolicyEnvelope.decodeFromString(PLAYER, envelope.encodeToString()));
    }

    @Test
    void stepClampsToCapacitiesAndKeepsExemptStateStill() {
        // Five ticks: hydration 3 - 5 clamps to 0, strain 90 + 5 × 8 = 130 clamps to 100; the next
        // line clamps -130 to -100.
        assertEquals(state(15, 0, 100), step(state(10, 3, 90), 15, false, 8).next());
        assertEquals(state(15, 0, -100), step(state(10, 3, -90), 15, false, -8).next());
        // Exempt input keeps hydration and strain but still moves the tick to 15.
        SurvivalKernel.Result exempt = step(state(10, 50, 30), 15, true, 0);
        assertEquals(state(15, 50, 30), exempt.next());
        assertEquals(new SurvivalKernel.Warnings(false, false, true), exempt.warnings());
        assertEquals(new SurvivalKernel.Warnings(false, false, false), step(state(10, 50, 0), 11, false, 0).warnings());
    }

    @Test
    void stepRefusesOutOfScopeBackwardOrOversizedInput() {
        SurvivalKernel.State current = state(10, 50, 0);
        assertEquals(SurvivalKernel.Outcome.NON_MONOTONIC_TICK, step(current, 10, false, 0).outcome());
        assertEquals(SurvivalKernel.Outcome.NON_MONOTONIC_TICK, step(current, 9, false, 0).outcome());
        // 111 - 10 = 101 ticks exceeds the limit of 100; exactly 100, at tick 110, is accepted.
        assertEquals(SurvivalKernel.Outcome.ELAPSED_LIMIT, step(current, 111, false, 0).outcome());
        // Exposure -9 is beyond the per-tick limit of 8 in magnitude.
        assertEquals(SurvivalKernel.Outcome.EXPOSURE_LIMIT, step(current, 11, false, -9).outcome());
        // A runtime id other than the one the state was made with fails as SCOPE_MISMATCH.
        SurvivalKernel.Result foreign = SurvivalKernel.step(current, KEY, UUID.randomUUID(), POLICY,
                new SurvivalKernel.Input(11, false, 0));
        assertEquals(SurvivalKernel.Outcome.SCOPE_MISMATCH, foreign.outcome());
        assertFalse(foreign.accepted());
        assertTrue(step(current, 110, false, 0).accepted());
    }
}
