/*
 * Reduces one spawn attempt's habitat probe and its two policy decisions to the ledger Rule that
 * NaturalAuditLedger.event accepts.
 */
package com.raldelor.ecology.audit;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatTravelView;
import com.raldelor.ecology.QuietNaturalSpawnPolicy;

import java.util.Set;

/** Classifies an attempt from the habitat view and both policy decisions, each stage having run exactly once. */
final class NaturalAuditPolicyEvidence {

    private NaturalAuditPolicyEvidence() {}

    static NaturalAuditLedger.Rule classify(
            HabitatTravelView.View probe,
            QuietNaturalSpawnPolicy.Decision first,
            QuietNaturalSpawnPolicy.Decision second,
            int firstCalls,
            int secondCalls
    ) {
        // A stage that ran zero or several times, or a missing probe, cannot be classified.
        if (firstCalls != 1 || secondCalls != 1 || probe == null) {
            return NaturalAuditLedger.Rule.OTHER;
        }
        // The category set must be exactly the single matching category; a probe carrying both
        // FRIENDLY and QUIET categories falls through to OTHER.
        if (probe.state() == HabitatTravelView.State.FRIENDLY
                && probe.categories().equals(Set.of(HabitatRegistry.Category.FRIENDLY))
                && first == QuietNaturalSpawnPolicy.Decision.UNCHANGED
                && second == QuietNaturalSpawnPolicy.Decision.UNCHANGED) {
            return NaturalAuditLedger.Rule.FRIENDLY;
        }
        if (probe.state() == HabitatTravelView.State.QUIET
                && probe.categories().equals(Set.of(HabitatRegistry.Category.QUIET))
                && first == QuietNaturalSpawnPolicy.Decision.SUPPRESS
                && second == QuietNaturalSpawnPolicy.Decision.SUPPRESS) {
            return NaturalAuditLedger.Rule.QUIET;
        }
        // Any mix, such as a FRIENDLY probe with a SUPPRESS decision, becomes OTHER, which event
        // treats as invalid.
        return NaturalAuditLedger.Rule.OTHER;
    }
}
