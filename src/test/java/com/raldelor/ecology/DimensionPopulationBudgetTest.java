/*
 * Exercises a per-dimension population budget with caps of 3 for the overworld and 1 for the
 * nether. A budget becomes usable only after reconcile accepts a census whose epoch matches the
 * stamp. After that, reserve, commit and release each move one slot, and a reservation counts as
 * pending until it is committed or released. Tokens from another budget and stale stamps answer
 * HOLD, and after requireReconciliation the budget holds until a fresh census is accepted.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DimensionPopulationBudgetTest {
    private static final HabitatRegistry.Id OVERWORLD = HabitatRegistry.Id.parse("minecraft:overworld");
    private static final HabitatRegistry.Id NETHER = HabitatRegistry.Id.parse("minecraft:the_nether");
    /**
     * The last two stamp values, 5 and 2, match the census epoch below; a reconcile with 6 in the
     * third place holds.
     */
    private static final HabitatRuntime.Stamp STAMP = new HabitatRuntime.Stamp(1, 1, 5, 2);
    private static final Map<HabitatRegistry.Id, Integer> CAPS = Map.of(OVERWORLD, 3, NETHER, 1);

    // One managed capuchin and one unassigned gorilla in the overworld, none in the nether.
    private static PrimatePopulationCensus.Result census(long overworldTotal) {
        var region = new EncounterBudget.Region(OVERWORLD, "primalrealms:rainforest", EcologyPolicy.Mode.PVE);
        // Only the per-dimension totals at the end vary between calls; the listed animals stay the
        // same.
        return new PrimatePopulationCensus.Result(PrimatePopulationCensus.Status.READY,
                new EncounterBudget.Epoch(5, 2), Set.of(OVERWORLD, NETHER),
                List.of(new EncounterBudget.Existing(region, HabitatRegistry.Category.FRIENDLY, Set.of(UUID.randomUUID()))),
                "census", List.of(new PrimatePopulationCensus.Unassigned(UUID.randomUUID(), OVERWORLD,
                        PrimatePopulationCensus.GORILLA, EcologyPolicy.Mode.PVE, "QUIET")),
                Map.of(OVERWORLD, overworldTotal, NETHER, 0L));
    }

    /**
     * Builds a budget with the given pending limit and reconciles it with an overworld total of 2,
     * so counts start at 2 occupied and 0 pending.
     */
    private static DimensionPopulationBudget ready(int pending) {
        var budget = new DimensionPopulationBudget(CAPS, pending);
        assertEquals(DimensionPopulationBudget.Status.READY, budget.reconcile(STAMP, census(2)));
        return budget;
    }

    @Test
    void reservesCommitsAndReleasesOneSlotAtATimeUpToTheDimensionCap() {
        var budget = ready(4);
        assertEquals(new DimensionPopulationBudget.Counts(2, 0), budget.counts(OVERWORLD));
        // With 2 occupied and a cap of 3, one reservation fits and turns the counts into 2 and 1.
        var reserved = budget.reserve(OVERWORLD, 1, STAMP);
        assertEquals(DimensionPopulationBudget.Status.RESERVED, reserved.status());
        assertEquals(new DimensionPopulationBudget.Counts(2, 1), budget.counts(OVERWORLD));
        // 2 occupied plus 1 pending already reaches the cap of 3, so a second request is denied
        // and carries no token.
        var full = budget.reserve(OVERWORLD, 1, STAMP);
        assertEquals(DimensionPopulationBudget.Status.DENIED, full.status());
        assertNull(full.token());

        assertEquals(DimensionPopulationBudget.Status.COMMITTED, budget.commit(reserved.token(), STAMP));
        // Committing the same token twice answers DUPLICATE, and releasing a committed token
        // answers HOLD rather than freeing the slot.
        assertEquals(DimensionPopulationBudget.Status.DUPLICATE, budget.commit(reserved.token(), STAMP));
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.release(reserved.token()));
        // The committed slot moved from pending to occupied: 3 and 0.
        assertEquals(new DimensionPopulationBudget.Counts(3, 0), budget.counts(OVERWORLD));

        // The nether cap is 1 with 0 present, so this reservation succeeds; releasing it twice
        // gives RELEASED and then DUPLICATE, leaving the nether at 0 and 0.
        var nether = budget.reserve(NETHER, 1, STAMP).token();
        assertEquals(DimensionPopulationBudget.Status.RELEASED, budget.release(nether));
        assertEquals(DimensionPopulationBudget.Status.DUPLICATE, budget.release(nether));
        assertEquals(new DimensionPopulationBudget.Counts(0, 0), budget.counts(NETHER));
        // A reservation never crosses the pending limit or a dimension without a cap.
        var limited = ready(1);
        // With a pending limit of 1, this nether reservation takes the only pending slot, so the
        // overworld is denied even though it holds only 2 of 3.
        limited.reserve(NETHER, 1, STAMP);
        assertEquals(DimensionPopulationBudget.Status.DENIED, limited.reserve(OVERWORLD, 1, STAMP).status());
        // The end has no cap, and that gives HOLD rather than DENIED.
        assertEquals(DimensionPopulationBudget.Status.HOLD,
                limited.reserve(HabitatRegistry.Id.parse("minecraft:the_end"), 1, STAMP).status());
    }

    @Test
    void holdsOnStaleOrForeignTokensAndKeepsUncertainReservationsUntilReconciled() {
        var budget = ready(4);
        // A stamp whose first value is 2 instead of 1 does not match the reconciled stamp, so the
        // reservation holds.
        assertEquals(DimensionPopulationBudget.Status.HOLD,
                budget.reserve(OVERWORLD, 1, new HabitatRuntime.Stamp(2, 1, 5, 2)).status());
        // The token comes from a second budget, so this budget will not release it.
        var foreign = ready(4).reserve(OVERWORLD, 1, STAMP).token();
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.release(foreign));

        var uncertain = budget.reserve(OVERWORLD, 1, STAMP).token();
        // After requireReconciliation the pending reservation still counts, but new reservations
        // and its own commit both hold.
        budget.requireReconciliation();
        assertEquals(new DimensionPopulationBudget.Counts(2, 1), budget.counts(OVERWORLD));
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.reserve(NETHER, 1, STAMP).status());
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.commit(uncertain, STAMP));

        // Reconciling drops the uncertain reservation: pending returns to 0, and its token can no
        // longer be committed.
        assertEquals(DimensionPopulationBudget.Status.READY, budget.reconcile(STAMP, census(2)));
        assertEquals(new DimensionPopulationBudget.Counts(2, 0), budget.counts(OVERWORLD));
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.commit(uncertain, STAMP));
        // A commit with a foreign token is itself uncertain and holds the budget again.
        assertEquals(DimensionPopulationBudget.Status.READY, budget.reconcile(STAMP, census(2)));
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.commit(foreign, STAMP));
        // The held budget also refuses new reservations until it is reconciled again.
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.reserve(OVERWORLD, 1, STAMP).status());
    }

    @Test
    void refusesACensusThatIsIncompleteForeignOverCapOrRacesAReservation() {
        var budget = new DimensionPopulationBudget(CAPS, 4);
        // A budget that has never been reconciled holds every reservation.
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.reserve(OVERWORLD, 1, STAMP).status());
        assertEquals(DimensionPopulationBudget.Status.HOLD,
                budget.reconcile(new HabitatRuntime.Stamp(1, 1, 6, 2), census(2)));
        // A census that reports 3 in the overworld, against the two overworld animals it lists, is
        // not accepted.
        assertEquals(DimensionPopulationBudget.Status.HOLD, budget.reconcile(STAMP, census(3)));
        // These caps name only the overworld, with a cap of 1, while the census covers both the
        // overworld and the nether.
        assertEquals(DimensionPopulationBudget.Status.HOLD, new DimensionPopulationBudget(
                Map.of(OVERWORLD, 1), 4).reconcile(STAMP, census(2)));
        // Both dimensions have caps here, but the overworld's 2 animals exceed its cap of 1.
        var wide = new DimensionPopulationBudget(Map.of(OVERWORLD, 1, NETHER, 1), 4);
        assertEquals(DimensionPopulationBudget.Status.HOLD, wide.reconcile(STAMP, census(2)));

        var live = ready(4);
        // A reconcile is refused while a reservation is still pending, so a census cannot overtake
        // a slot in flight.
        live.reserve(OVERWORLD, 1, STAMP);
        assertEquals(DimensionPopulationBudget.Status.HOLD, live.reconcile(STAMP, census(2)));
    }
}
