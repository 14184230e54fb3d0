/*
 * Accepts only two fixed entity ids and confirms each against a fresh catalog capture: the catalog
 * must be READY, must list the id, and must give it a known affinity. Any other id, a null
 * snapshot, a missing affinity or a runtime exception from capture yields false.
 */
package com.raldelor.ecology;

import java.util.Objects;

/** Exact authored primate IDs checked against the current catalog. */
public final class OriginalPrimateCatalogVerifier implements CustomSpeciesAdmissionGate.SpeciesVerifier {
    public static final HabitatRegistry.Id CAPUCHIN = HabitatRegistry.Id.parse("primalrealms:capuchin_monkey");
    public static final HabitatRegistry.Id GORILLA = HabitatRegistry.Id.parse("primalrealms:gorilla");
    private final HabitatRegistry.CatalogSource catalog;

    public OriginalPrimateCatalogVerifier(HabitatRegistry.CatalogSource catalog) {
        this.catalog = Objects.requireNonNull(catalog);
    }

    @Override public boolean registeredAndClassified(HabitatRegistry.Id id) {
        // A null id fails both equality checks and returns false before the catalog is touched.
        if (!CAPUCHIN.equals(id) && !GORILLA.equals(id)) return false;
        try {
            HabitatRegistry.CatalogSnapshot snapshot = catalog.capture();
            if (snapshot == null || snapshot.state() != HabitatRegistry.CatalogState.READY
                || !snapshot.entities().contains(id)) return false;
            EcologyPolicy.Affinity affinity = snapshot.entityAffinities().get(id);
            return affinity != null && affinity != EcologyPolicy.Affinity.UNKNOWN;
        } catch (RuntimeException ignored) { return false; }
    }
}
