/*
 * Checks EncounterRoutePolicy.decide, which combines a profile, an ownership record and live facts
 * about a mob into an action and a reason. A mob is routed only when these agree on controller,
 * entity, lifetime object and revision. The target must also lie inside the territory, in the same
 * dimension and mode, with rights ALLOW and sanctuary knowledge NO. A mob without a matching owner
 * record is left UNCHANGED, while any other disagreement gives an action that is neither ROUTE nor
 * UNCHANGED.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.raldelor.ecology.EncounterRoutePolicy.Action;
import com.raldelor.ecology.EncounterRoutePolicy.Decision;
import com.raldelor.ecology.EncounterRoutePolicy.Facts;
import com.raldelor.ecology.EncounterRoutePolicy.Kind;
import com.raldelor.ecology.EncounterRoutePolicy.Knowledge;
import com.raldelor.ecology.EncounterRoutePolicy.Owned;
import com.raldelor.ecology.EncounterRoutePolicy.Point;
import com.raldelor.ecology.EncounterRoutePolicy.Profile;
import com.raldelor.ecology.EncounterRoutePolicy.Reason;
import com.raldelor.ecology.EncounterRoutePolicy.Rights;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EncounterRoutePolicyTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final EcologyPolicy.Mode PVE = EcologyPolicy.Mode.PVE;

    private static Facts facts(UUID entity, Object lifetime, long revision, Point target, Rights rights,
                               Knowledge sanctuary) {
        // Fixes the kind to PATROL and the mob at 0, 64, 0 in the overworld under PVE, with the
        // other flags true and the last knowledge NO, so each case varies only the arguments.
        return new Facts(entity, Kind.PATROL, lifetime, revision, true, true, new Point(OVERWORLD, PVE, 0, 64, 0),
                target, true, rights, sanctuary, Knowledge.NO);
    }

    @Test
    void leavesUnmanagedMobsAloneAndRoutesOnlyOnAgreeingFactsInsideTheTerritory() {
        UUID controller = UUID.randomUUID(), mob = UUID.randomUUID();
        // The lifetime is a plain object; the cases below that pass a new Object() show that a
        // different identity is refused.
        Object server = new Object();
        var profile = new Profile(controller, server, "primalrealms:patrol", 3, Kind.PATROL, OVERWORLD, PVE,
                new EncounterRoutePolicy.Territory(-16, 60, -16, 16, 80, 16), true);
        var owned = new Owned(controller, mob, server, "primalrealms:patrol", 3, Kind.PATROL);
        var inside = new Point(OVERWORLD, PVE, 10, 64, -10);
        var good = facts(mob, server, 3, inside, Rights.ALLOW, Knowledge.NO);

        assertEquals(new Decision(Action.ROUTE, Reason.ADMITTED), EncounterRoutePolicy.decide(profile, owned, good));
        // With no owner record and no facts, the profile leaves the mob alone.
        assertEquals(Action.UNCHANGED, EncounterRoutePolicy.decide(profile, null, null).action());
        // An owner record from another controller and profile also leaves the mob unchanged.
        assertEquals(Action.UNCHANGED, EncounterRoutePolicy.decide(profile,
                new Owned(UUID.randomUUID(), mob, server, "other:patrol", 1, Kind.PATROL), good).action());

        // In order: no profile, no facts, owner revision 2 against 3, another entity, another
        // lifetime object, facts revision 4, target x of 17 just past 16, the nether, PVP mode,
        // rights UNKNOWN, and sanctuary YES.
        var never = List.of(
                EncounterRoutePolicy.decide(null, owned, good),
                EncounterRoutePolicy.decide(profile, owned, null),
                EncounterRoutePolicy.decide(profile, new Owned(controller, mob, server, "primalrealms:patrol", 2,
                        Kind.PATROL), good),
                EncounterRoutePolicy.decide(profile, owned, facts(UUID.randomUUID(), server, 3, inside,
                        Rights.ALLOW, Knowledge.NO)),
                EncounterRoutePolicy.decide(profile, owned, facts(mob, new Object(), 3, inside, Rights.ALLOW,
                        Knowledge.NO)),
                EncounterRoutePolicy.decide(profile, owned, facts(mob, server, 4, inside, Rights.ALLOW,
                        Knowledge.NO)),
                EncounterRoutePolicy.decide(profile, owned, facts(mob, server, 3,
                        new Point(OVERWORLD, PVE, 17, 64, 0), Rights.ALLOW, Knowledge.NO)),
                EncounterRoutePolicy.decide(profile, owned, facts(mob, server, 3,
                        new Point("minecraft:the_nether", PVE, 10, 64, -10), Rights.ALLOW, Knowledge.NO)),
                EncounterRoutePolicy.decide(profile, owned, facts(mob, server, 3,
                        new Point(OVERWORLD, EcologyPolicy.Mode.PVP, 10, 64, -10), Rights.ALLOW, Knowledge.NO)),
                EncounterRoutePolicy.decide(profile, owned, facts(mob, server, 3, inside, Rights.UNKNOWN,
                        Knowledge.NO)),
                EncounterRoutePolicy.decide(profile, owned, facts(mob, server, 3, inside, Rights.ALLOW,
                        Knowledge.YES)));
        // Each disagreement must still produce a decision, and that decision must neither route
        // the mob nor fall back to leaving it unchanged.
        for (Decision decision : never) {
            assertNotNull(decision);
            assertNotEquals(Action.ROUTE, decision.action());
            assertNotEquals(Action.UNCHANGED, decision.action());
        }
        // The target outside the territory is denied, while unknown rights only hold.
        assertEquals(Action.DENY, never.get(6).action());
        assertEquals(Action.HOLD, never.get(9).action());
    }
}
