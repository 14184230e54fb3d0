/*
 * Resumes a saved survival session for one owner and realm by checking the record's envelope
 * against the caller's expected policies, then re-stamping that realm's kernel state with the
 * current runtime and tick. Checks run in order: scope, recovery policy, realm enrollment and
 * policies, then tick order. Any failure throws before a new state map is built.
 */
package com.raldelor.survival.persistence;

import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.survival.SurvivalKernel;
import com.raldelor.survival.SurvivalServerClock;
import com.raldelor.survival.exposure.SurvivalExposurePolicy;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SurvivalSessionResume {
    private SurvivalSessionResume() {
    }

    /**
     * Passes a null recovery expectation, which a format-3 envelope accepts only when it holds no
     * recovery value for this realm.
     */
    public static SurvivalPolicyEnvelope resume(SurvivalSavedRecord record, UUID owner,
            EcologyPolicy.Mode realm, SurvivalServerClock.Snapshot now,
            SurvivalKernel.Policy expectedPolicy, SurvivalExposurePolicy.Config expectedExposurePolicy) {
        return resume(record, owner, realm, now, expectedPolicy, expectedExposurePolicy, null);
    }

    public static SurvivalPolicyEnvelope resume(SurvivalSavedRecord record, UUID owner,
            EcologyPolicy.Mode realm, SurvivalServerClock.Snapshot now,
            SurvivalKernel.Policy expectedPolicy, SurvivalExposurePolicy.Config expectedExposurePolicy,
            Integer expectedThermalRecovery) {

        Objects.requireNonNull(record);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(realm);
        Objects.requireNonNull(now);
        Objects.requireNonNull(now.runtime());
        Objects.requireNonNull(expectedPolicy);
        Objects.requireNonNull(expectedExposurePolicy);

        // Rejects a record owned by someone else, the UNKNOWN realm, or a negative current tick.
        if (!record.owner().equals(owner) || realm == EcologyPolicy.Mode.UNKNOWN || now.tick() < 0L) {
            throw new IllegalArgumentException("Wrong survival session scope");
        }

        SurvivalPolicyEnvelope envelope = record.verifiedEnvelope();
        
        // Format 2 carries no recovery policy; format 3 must match the expected one per realm.
        if ((envelope.formatVersion() == SurvivalPolicyEnvelope.FORMAT_VERSION && expectedThermalRecovery != null) ||
            (envelope.formatVersion() == SurvivalPolicyEnvelope.THERMAL_FORMAT_VERSION && !Objects.equals(expectedThermalRecovery, envelope.thermalRecoveryByRealm().get(realm)))) {
            throw new IllegalStateException("Unbound or changed recovery policy");
        }

        // A missing state means the realm was never enrolled in this record.
        SurvivalKernel.State oldState = envelope.data().realmStates().get(realm);
        if (oldState == null || !oldState.policy().equals(expectedPolicy) ||
            !expectedExposurePolicy.equals(envelope.exposureByRealm().get(realm))) {
            throw new IllegalStateException("Unenrolled realm or changed full survival policy");
        }

        // Only a tick from the same runtime must not go backwards; after a runtime change any tick
        // passes, e.g. lastTick 500 under one runtime and tick 10 under another.
        if (oldState.runtime().equals(now.runtime()) && oldState.lastTick() > now.tick()) {
            throw new IllegalStateException("Current runtime tick moved backwards");
        }

        // Other realms' states are copied unchanged; only this realm is replaced, keeping its key,
        // policy, hydration and strain.
        Map<EcologyPolicy.Mode, SurvivalKernel.State> states = new EnumMap<>(EcologyPolicy.Mode.class);
        states.putAll(envelope.data().realmStates());
        states.put(realm, new SurvivalKernel.State(
                oldState.key(),
                now.runtime(),
                oldState.policy(),
                now.tick(),
                oldState.hydration(),
                oldState.strain()
        ));

        return envelope.withData(new PlayerSurvivalData(owner, states));
    }
}
