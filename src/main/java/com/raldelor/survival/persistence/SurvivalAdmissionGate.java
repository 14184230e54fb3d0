/*
 * Decides from a load snapshot whether a player's survival record may be created fresh, restored,
 * or must be held back. evaluate is a pure static check that first rejects null or contradictory
 * inputs. It then requires the snapshot owner to match the expected player, and only after that
 * branches on the load status. Every path ends in HOLD unless absence is proven, or presence is
 * proven with a record that matches the owner, is not quarantined and is policy-bound.
 */
package com.raldelor.survival.persistence;

import java.util.Objects;
import java.util.UUID;

public final class SurvivalAdmissionGate {

    public enum Decision {
        INITIALIZE_FEATURE,
        RESTORE_EXISTING,
        HOLD
    }

    /**
     * Both fields are required, so every evaluate path must supply a human-readable reason
     * alongside its decision.
     */
    public record Assessment(Decision decision, String diagnosticReason) {
        public Assessment {
            Objects.requireNonNull(decision, "decision required");
            Objects.requireNonNull(diagnosticReason, "diagnosticReason required");
        }
    }

    private SurvivalAdmissionGate() {}

    public static Assessment evaluate(
            UUID expectedOwner,
            SurvivalPlayerLoadState.Snapshot snapshot,
            boolean hasAttachmentData,
            SurvivalSavedRecord existingRecord) {

        if (expectedOwner == null) {
            return new Assessment(Decision.HOLD, "Expected owner UUID is null");
        }

        if (snapshot == null) {
            return new Assessment(Decision.HOLD, "Load snapshot is missing");
        }

        // After these two checks, hasAttachmentData is true exactly when existingRecord is
        // non-null, so later checks can rely on the pair agreeing.
        if (!hasAttachmentData && existingRecord != null) {
            return new Assessment(Decision.HOLD, "Contradictory inputs: hasAttachmentData is false but existingRecord was supplied");
        }
        if (hasAttachmentData && existingRecord == null) {
            return new Assessment(Decision.HOLD, "Contradictory inputs: hasAttachmentData is true but existingRecord is null");
        }

        // Snapshot owner must be set and match the expected owner
        if (snapshot.owner() == null || !snapshot.owner().equals(expectedOwner)) {
            return new Assessment(Decision.HOLD, "Snapshot owner mismatch or null");
        }

        SurvivalPlayerLoadState.Status status = snapshot.status();

        if (status == SurvivalPlayerLoadState.Status.UNOBSERVED
                || status == SurvivalPlayerLoadState.Status.LOADING
                || status == SurvivalPlayerLoadState.Status.FAILED) {
            return new Assessment(Decision.HOLD, "Incomplete or failed load status: " + status);
        }

        if (status == SurvivalPlayerLoadState.Status.COMPLETE_ABSENT) {
            if (hasAttachmentData || existingRecord != null) {
                return new Assessment(Decision.HOLD, "Conflicting state: COMPLETE_ABSENT but attachment data is already present");
            }
            return new Assessment(Decision.INITIALIZE_FEATURE, "Verified absent disk state: permitted for initial feature enrollment");
        }

        if (status == SurvivalPlayerLoadState.Status.COMPLETE_PRESENT) {
            if (!hasAttachmentData || existingRecord == null) {
                return new Assessment(Decision.HOLD, "Conflicting state: COMPLETE_PRESENT but attachment data is missing");
            }

            // A restore needs both the snapshot owner and the stored record owner to name the
            // expected player.
            if (!existingRecord.owner().equals(expectedOwner)) {
                return new Assessment(Decision.HOLD, "Existing record owner does not match expected player");
            }

            if (existingRecord.quarantined()) {
                return new Assessment(Decision.HOLD, "Existing record is quarantined (unverified or corrupt payload)");
            }

            if (!existingRecord.policyBound()) {
                return new Assessment(Decision.HOLD, "Existing record is legacy/unbound (lacks policy envelope)");
            }

            return new Assessment(Decision.RESTORE_EXISTING, "Verified present disk state and policy-bound record: permitted for restore");
        }

        // Any status not matched above falls through to HOLD, so an unrecognised state never
        // admits a player.
        return new Assessment(Decision.HOLD, "Unhandled status condition");
    }
}
