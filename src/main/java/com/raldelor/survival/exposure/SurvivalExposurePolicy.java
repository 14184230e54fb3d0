package com.raldelor.survival.exposure;

import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.survival.SurvivalKernel;
import com.raldelor.survival.sampler.SurvivalEnvironmentSampler;

import java.util.Objects;
import java.util.UUID;

public final class SurvivalExposurePolicy {
    public record Config(
        long revision,
        float coldThreshold,
        float heatThreshold,
        float coldWeight,
        float heatWeight,
        int lavaHeatExposure,
        int fireHeatExposure,
        int waterColdExposure,
        int rainColdExposure
    ) {
        public Config {
            if (revision < 0) {
                throw new IllegalArgumentException("revision must be non-negative");
            }
            if (!Float.isFinite(coldThreshold) || !Float.isFinite(heatThreshold)) {
                throw new IllegalArgumentException("Thresholds must be finite");
            }
            if (coldThreshold >= heatThreshold) {
                throw new IllegalArgumentException("coldThreshold must be strictly less than heatThreshold");
            }
            if (!Float.isFinite(coldWeight) || coldWeight < 0.0f || !Float.isFinite(heatWeight) || heatWeight < 0.0f) {
                throw new IllegalArgumentException("Weights must be non-negative finite floats");
            }
            if (lavaHeatExposure < 0 || fireHeatExposure < 0 || waterColdExposure < 0 || rainColdExposure < 0) {
                throw new IllegalArgumentException("Exposure magnitudes must be non-negative");
            }
        }
    }

    private final Config config;
    private final SurvivalKernel.Policy kernelPolicy;

    public SurvivalExposurePolicy(Config config, SurvivalKernel.Policy kernelPolicy) {
        this.config = Objects.requireNonNull(config, "config required");
        this.kernelPolicy = Objects.requireNonNull(kernelPolicy, "kernelPolicy required");
    }

    public Config config() {
        return config;
    }

    public SurvivalKernel.Policy kernelPolicy() {
        return kernelPolicy;
    }

    public SurvivalKernel.Input evaluate(
        UUID expectedPlayer,
        EcologyPolicy.Mode expectedMode,
        long expectedModeRevision,
        long expectedTick,
        Config expectedConfig,
        SurvivalKernel.Policy expectedKernelPolicy,
        SurvivalEnvironmentSampler.EnvironmentFacts facts
    ) {
        Objects.requireNonNull(expectedPlayer, "expectedPlayer required");
        Objects.requireNonNull(expectedMode, "expectedMode required");
        Objects.requireNonNull(expectedConfig, "expectedConfig required");
        Objects.requireNonNull(expectedKernelPolicy, "expectedKernelPolicy required");
        Objects.requireNonNull(facts, "facts required");

        if (expectedMode == EcologyPolicy.Mode.UNKNOWN) {
            throw new IllegalArgumentException("Mode.UNKNOWN is forbidden");
        }
        if (!expectedPlayer.equals(facts.playerId())) {
            throw new IllegalArgumentException("Player identity mismatch: expected " + expectedPlayer + " but got " + facts.playerId());
        }
        if (expectedMode != facts.mode()) {
            throw new IllegalArgumentException("Mode mismatch: expected " + expectedMode + " but got " + facts.mode());
        }
        if (expectedModeRevision != facts.modeRevision()) {
            throw new IllegalArgumentException("Mode revision mismatch: expected " + expectedModeRevision + " but got " + facts.modeRevision());
        }
        if (expectedTick != facts.authoritativeLongTick()) {
            throw new IllegalArgumentException("Authoritative tick mismatch: expected " + expectedTick + " but got " + facts.authoritativeLongTick());
        }
        if (!config.equals(expectedConfig)) {
            throw new IllegalArgumentException("Config mismatch between bound policy and expected argument");
        }
        if (!kernelPolicy.equals(expectedKernelPolicy)) {
            throw new IllegalArgumentException("Kernel policy mismatch between bound policy and expected argument");
        }

        // Immune players
        if (facts.creative() || facts.spectator()) {
            return new SurvivalKernel.Input(facts.authoritativeLongTick(), true, 0);
        }

        double rawExposure = 0.0;

        // Hazards
        if (facts.inLava()) {
            rawExposure = config.lavaHeatExposure();
        } else if (facts.onFire()) {
            rawExposure = config.fireHeatExposure();
        } else {
            // Base temperature outside the comfort band
            float temp = facts.biomeBaseTemperature();
            if (temp < config.coldThreshold()) {
                rawExposure -= ((double) config.coldThreshold() - temp) * config.coldWeight();
            } else if (temp > config.heatThreshold()) {
                rawExposure += ((double) temp - config.heatThreshold()) * config.heatWeight();
            }

            // Water cold
            if (facts.inWater()) {
                rawExposure -= config.waterColdExposure();
            }

            // Rain cold if raining and has sky visibility
            if (facts.rainingAtPos() && facts.canSeeSkyFromBelowWater()) {
                rawExposure -= config.rainColdExposure();
            }
        }

        // Round at long precision, then clamp to the per-tick bound before narrowing to int
        int maxExp = kernelPolicy.maxExposurePerTick();
        long rLong = Math.round(rawExposure);
        int rInt;
        if (rLong > maxExp) {
            rInt = maxExp;
        } else if (rLong < -maxExp) {
            rInt = -maxExp;
        } else {
            rInt = (int) rLong;
        }

        return new SurvivalKernel.Input(facts.authoritativeLongTick(), false, rInt);
    }
}
