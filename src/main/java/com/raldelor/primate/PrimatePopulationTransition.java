/*
 * Decides whether two complete loaded-primate captures, from the same tick and the same dimension
 * set, differ only by one registered primate. Each capture is indexed by UUID, and the index fails
 * if the capture is incomplete or holds a malformed, non-capuchin or non-gorilla, out-of-dimension
 * or duplicate entry. matches requires the registration to be valid and absent before, adds it to
 * the before index when it is present after, and then requires the two indexes to be equal.
 */
package com.raldelor.primate;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.PrimatePopulationCensus;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Matches two complete loaded-live captures taken at the same server tick. */
public final class PrimatePopulationTransition {

    private PrimatePopulationTransition() {}

    /**
     * Returns null instead of throwing, so matches treats any bad capture as a non-match.
     */
    private static Map<UUID, PrimateLoadedCensusCapture.Located> index(
            PrimateLoadedCensusCapture.Capture capture) {
        if (capture == null || !capture.complete() || capture.dimensions().isEmpty()) {
            return null;
        }
        HashMap<UUID, PrimateLoadedCensusCapture.Located> result = new HashMap<>();
        for (PrimateLoadedCensusCapture.Located primate : capture.primates()) {
            if (!valid(primate, capture.dimensions()) || result.putIfAbsent(primate.uuid(), primate) != null) {
                return null;
            }
        }
        return result;
    }

    private static boolean valid(
            PrimateLoadedCensusCapture.Located primate,
            Set<HabitatRegistry.Id> dimensions) {
        return primate != null
                && primate.uuid() != null
                && primate.species() != null
                && primate.position() != null
                && primate.identity() != null
                && (primate.species().equals(PrimatePopulationCensus.CAPUCHIN)
                || primate.species().equals(PrimatePopulationCensus.GORILLA))
                && dimensions.contains(HabitatRegistry.Id.parse(primate.position().dimension().identifier()
                .toString()));
    }

    public static boolean matches(
            PrimateLoadedCensusCapture.Capture before,
            PrimateLoadedCensusCapture.Capture after,
            PrimateLoadedCensusCapture.Located registration,
            boolean registrationPresentAfter) {
        // Captures from different ticks never match, even if their contents are identical.
        if (before == null || after == null || before.serverTick() != after.serverTick()
                || !before.dimensions().equals(after.dimensions())) {
            return false;
        }
        Map<UUID, PrimateLoadedCensusCapture.Located> first = index(before);
        Map<UUID, PrimateLoadedCensusCapture.Located> second = index(after);
        // The registration is checked against before's dimensions, which equal after's by the
        // earlier check, and it must not already exist before.
        if (first == null || second == null || !valid(registration, before.dimensions())
                || first.containsKey(registration.uuid())) {
            return false;
        }
        // The before index is a fresh HashMap, so adding to it leaves the capture alone. Map
        // equality compares UUIDs and Located values; with before {A} and B registered, after must
        // be exactly {A, B} when B is present, or exactly {A} when it is not.
        if (registrationPresentAfter) {
            first.put(registration.uuid(), registration);
        }
        return first.equals(second);
    }
}
