/*
 * Starts a survival world and lets alice build up a save over 40 ticks, then restarts and rejoins
 * her, kills her and joins bob and carol. The action-bar lines show alice's saved water carried
 * forward and bob enrolled fresh. carol is refused because only a corrupted player file exists for
 * her UUID. Deleting the modes file then makes the restart throw the survival hold message.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: a new player is enrolled only when no save exists, the saved state survives a restart and a death; one file alone stops the start. */
class SurvivalAdmissionTest {
    @TempDir
    Path temp;

    @Test
    void savedStateIsRestoredAndAnUnprovedSaveIsHeld() throws Exception {
        Path world = StandInStart.world(temp);
        StandInStart.file(world, "survival.json", SurvivalNeedsTest.SURVIVAL);
        Path modes = StandInStart.file(world, "dimension-modes.json", SurvivalNeedsTest.MODES);
        // Offline players get a name-based UUID built from OfflinePlayer: plus the name, so this
        // is the id the host gives carol.
        UUID carol = UUID.nameUUIDFromBytes("OfflinePlayer:carol".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(world.resolve("playerdata"));
        // An empty file named as a corrupted save for carol: her load is held and no output line
        // names her.
        Files.writeString(world.resolve("playerdata/" + carol + "_corrupted_20250101-120000.dat"), "");
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        host.run("join alice");
        host.run("tick 40");
        host.restart(25565);
        host.run("join alice");
        host.run("tick 40");
        // At one unit per tick from 1000, 40 ticks give 96% and 80 give 92%, so 92% shows the
        // first 40 ticks survived the restart.
        assertTrue(out.contains("[action bar] alice: Primal Realms | Water 92% | Comfortable"), out::toString);
        host.run("die alice");
        host.run("join bob");
        host.run("join carol");
        host.run("tick 40");
        // 88% after 120 ticks shows that the death kept her hydration; 880 is below the thirst
        // threshold of 900, so the line adds the drink hint.
        assertTrue(out.contains("[action bar] alice: Primal Realms | Water 88% | Comfortable | Drink a water bottle"), out::toString);
        // bob is new, so he starts at 1000 and shows 96% after his 40 ticks.
        assertTrue(out.contains("[action bar] bob: Primal Realms | Water 96% | Comfortable"), out::toString);
        assertTrue(out.contains("Error: java.lang.IllegalStateException: Player file absence unproved; load held"), out::toString);
        assertTrue(out.stream().noneMatch(line -> line.contains("carol")), out::toString);

        // With the modes file gone, the restart throws the hold message directly rather than as a
        // cause.
        Files.delete(modes);
        assertEquals("Primal Realms survival configuration/lifecycle held",
                assertThrows(IllegalStateException.class, () -> host.restart(25565)).getMessage());
        assertFalse(host.running());
    }
}
