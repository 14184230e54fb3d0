/*
 * Builds registry results directly from hand-made rules and checks which guide state
 * HabitatTravelView.describe gives for one or two matched categories.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The guide's states for matched rules that the example world cannot reach without primates or encounters. */
class HabitatTravelViewTest {
    @Test
    void matchedCategoriesGiveFriendlyDangerMixedAndDuplicatesHold() {
        assertEquals(HabitatTravelView.State.FRIENDLY, state(rule("a", HabitatRegistry.Category.FRIENDLY)));
        assertEquals(HabitatTravelView.State.DANGER, state(rule("a", HabitatRegistry.Category.DANGER)));
        assertEquals(HabitatTravelView.State.MIXED,
                state(rule("a", HabitatRegistry.Category.QUIET), rule("b", HabitatRegistry.Category.DANGER)));
        // Two rules of the same category give HOLD, not DANGER.
        assertEquals(HabitatTravelView.State.HOLD,
                state(rule("a", HabitatRegistry.Category.DANGER), rule("b", HabitatRegistry.Category.DANGER)));
    }

    /**
     * Each rule is in the overworld under PVE with no selectors, no entities and no budget, so
     * only the id and the category differ.
     */
    private static HabitatRegistry.Rule rule(String id, HabitatRegistry.Category category) {
        return new HabitatRegistry.Rule(HabitatRegistry.Id.parse("test:" + id), HabitatRegistry.Id.parse("minecraft:overworld"),
                Set.of(), Set.of(EcologyPolicy.Mode.PVE), category, Set.of(), null);
    }

    private static HabitatTravelView.State state(HabitatRegistry.Rule... rules) {
        // The result is always a MATCH with 1 and 1 and an empty string, so only the rule list
        // changes.
        return HabitatTravelView.describe(new HabitatRegistry.Result(HabitatRegistry.Match.MATCH, 1, 1, List.of(rules), "")).state();
    }
}
