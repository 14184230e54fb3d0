/*
 * Decides whether one more encounter run may be appended to a run manifest. inspect checks that an
 * inventory view's run heads and manifest intents match, then records the counts in a Snapshot:
 * unreleased runs, all recorded runs, total intent members and the encoded manifest size.
 * preflight takes that Snapshot and an initial intent and returns the first limit that blocks the
 * append. If none blocks it, preflight returns the prospective manifest and its exact encoded
 * size. A Snapshot passed back into inspect skips re-encoding when the view holds the same
 * manifest object.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Capacity limits for encounter runs and manifest appends. */
public final class EncounterCapacityPolicy {
    private EncounterCapacityPolicy() {}
    public enum Stop { NONE, WORKING_RUNS, HISTORICAL_RUNS, HISTORICAL_MEMBERS, HISTORICAL_BYTES }

    public record Snapshot(EncounterInventory.View source,
                           int workingLimit,
                           int workingUsed,
                           int historicalUsed,
                           long historicalMembers,
                           int manifestFileBytes) {
        /**
         * Checks run in a fixed order: the run cap, then the member cap, then the working limit,
         * so a snapshot over both historical caps reports HISTORICAL_RUNS.
         */
        public Stop immediateStop() {
            if (historicalUsed >= EncounterRunManifest.MAX_RUNS) return Stop.HISTORICAL_RUNS;
            if (historicalMembers >= EncounterRunManifest.MAX_TOTAL_MEMBERS) return Stop.HISTORICAL_MEMBERS;
            return workingUsed >= workingLimit ? Stop.WORKING_RUNS : Stop.NONE;
        }
    }

    public record Append(Snapshot snapshot,
                         Stop stop,
                         EncounterRunManifest.Manifest prospective,
                         int prospectiveFileBytes) {
        public boolean allowed() { return stop == Stop.NONE; }
    }

    private static void require(boolean ok, String explanation) throws IOException {
        if (!ok) throw new IOException(explanation);
    }

    /** A run is released once every member is retired and each member holds a retirement credit. */
    public static boolean released(EncounterMembership.State state, Set<UUID> credits) {
        Objects.requireNonNull(state); Objects.requireNonNull(credits);
        // The non-empty test matters because allMatch on an empty member map is vacuously true.
        // Credits may hold ids beyond the members.
        return state.schema() == 2 && !state.members().isEmpty()
                && state.members().values().stream().allMatch(status -> status == EncounterMembership.Member.RETIRED)
                && credits.containsAll(state.members().keySet());
    }

    /** Measures the given inventory view without modifying it. */
    public static Snapshot inspect(EncounterInventory.View view, int workingLimit) throws IOException {
        return inspect(view, workingLimit, null);
    }

    /**
     * Measures a view, reusing the manifest size from {@code expectedCurrent} when it was taken from the same
     * manifest.
     */
    public static Snapshot inspect(
            EncounterInventory.View view,
            int workingLimit,
            Snapshot expectedCurrent
    ) throws IOException {
        // The working limit must lie in 1..4096.
        require(view != null && workingLimit > 0 && workingLimit <= 4096,
                "Explicit bounded encounter working capacity required");
        // Equal key sets guarantee the intent lookup in the loop below never returns null.
        require(view.heads().keySet().equals(view.manifest().intents().keySet()),
                "Capacity requires every expected run head");
        int working = 0;
        long historical = 0;
        for (var entry : view.heads().entrySet()) {
            EncounterMembership.State head = entry.getValue();
            EncounterMembership.State intent = view.manifest().intents().get(entry.getKey());
            require(entry.getKey().equals(head.run()) && intent.scope().equals(head.scope())
                            && intent.accounted().equals(head.accounted()),
                    "Capacity head/intent identity differs");
            if (!released(head, view.retirementCredits())) working++;
            // addExact throws ArithmeticException instead of wrapping the member total.
            historical = Math.addExact(historical, intent.members().size());
        }
        // Reuse depends on reference identity, so an equal but distinct manifest is re-encoded.
        int manifestBytes = expectedCurrent != null
                && expectedCurrent.source().manifest() == view.manifest()
                ? expectedCurrent.manifestFileBytes()
                : EncounterRunManifest.encode(view.manifest()).length;
        // historicalUsed counts every head, released or not, while workingUsed counts only
        // unreleased ones.
        return new Snapshot(view, workingLimit, working, view.heads().size(), historical, manifestBytes);
    }

    /**
     * Simulates appending {@code firstIntent} to the manifest and reports whether it fits the capacity limits.
     */
    public static Append preflight(
            Snapshot snapshot,
            EncounterMembership.State firstIntent
    ) throws IOException {
        Objects.requireNonNull(snapshot);
        EncounterReceiptCodec.requireInitial(firstIntent);
        Stop immediate = snapshot.immediateStop();
        // Stops found here return before any prospective manifest is built.
        if (immediate != Stop.NONE) return new Append(snapshot, immediate, null, 0);
        long members = firstIntent.members().size();
        // Only exceeding the cap stops here. Landing exactly on it passes, but the next inspected
        // snapshot then stops immediately with HISTORICAL_MEMBERS.
        if (snapshot.historicalMembers() + members > EncounterRunManifest.MAX_TOTAL_MEMBERS)
            return new Append(snapshot, Stop.HISTORICAL_MEMBERS, null, 0);
        EncounterRunManifest.Manifest prior = snapshot.source().manifest();
        EncounterRunManifest.Manifest next = prior.append(firstIntent);
        EncounterRunManifest.requireTransition(prior, next);
        // Predicted size in long arithmetic: current bytes plus 16, plus 4 for Integer.BYTES, plus
        // the encoded intent. For example, 1000 + 16 + 4 + 200 gives 1220.
        long length = (long) snapshot.manifestFileBytes()
                + 16L
                + Integer.BYTES
                + EncounterReceiptCodec.encode(firstIntent).length;
        if (length > EncounterRunManifest.MAX_FILE)
            return new Append(snapshot, Stop.HISTORICAL_BYTES, next, 0);
        int encoded = EncounterRunManifest.encode(next).length;
        // The full encode must equal the prediction, otherwise IOException.
        require(encoded == length, "Encounter manifest append wire layout changed");
        return new Append(snapshot, Stop.NONE, next, encoded);
    }
}
