/*
 * Checks that the habitat travel command answers each player from where they stand, and that a
 * broken habitat rule file stops a restart. The test copies the whole example world, starts the
 * host, joins three players at different positions and compares the exact reply lines, including
 * one from a sender with no player. It then rewrites the saved rule text with a changed biome id
 * and expects the restart to throw and leave the host stopped.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldelor.ecology.HabitatTravelView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3 and J4: the example habitat files publish a runtime that the travel guide reads; a bad rule holds the start. */
class HabitatGuideTest {
    @TempDir
    Path temp;

    @Test
    void theGuideAnswersForThePlayersPlaceAndABadRuleHoldsTheStart() throws Exception {
        Path world = StandInStart.example(temp);
        // Read before the host starts so the later rewrite begins from the example's own rules and
        // alters only the biome id.
        String habitat = Files.readString(world.resolve("primalrealms/habitat-operator.json"));
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        host.run("tick");
        host.run("join alice");
        host.run("join bob minecraft:overworld 40 64 40");
        host.run("join carol minecraft:overworld -40 64 -40");
        // Drops the start and join output, so the list holds only the four replies, in command
        // order.
        out.clear();
        host.run("as alice primalrealms habitat");
        host.run("as bob primalrealms habitat");
        host.run("as carol primalrealms habitat");
        host.run("primalrealms habitat");
        // alice joins at the default place, bob and carol at the given coordinates; the last reply
        // comes from the command run without as, which has no joined player.
        assertEquals(List.of(HabitatTravelView.MSG_QUIET, HabitatTravelView.MSG_FRIENDLY, HabitatTravelView.MSG_UNMAPPED,
                "Primal Realms | Join the world to use /primalrealms habitat."), out);

        // minecraft:plain is not a vanilla biome id, so the rule no longer resolves.
        StandInStart.file(world, "habitat-operator.json", habitat.replace("minecraft:plains", "minecraft:plain"));
        assertThrows(IllegalStateException.class, () -> host.restart(25565));
        assertFalse(host.running());
    }
}
