/*
 * Builds a primate world with a cap of 5, spawns a group of four capuchins in the jungle and joins
 * one player at each capuchin so every feed is in reach. It checks that apple, a diet item, causes
 * love while wheat does not, that one breeding makes exactly one baby, and that a further breeding
 * once the count reaches the cap makes none.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.raldelor.primate.PrimateEntity;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J9: diet food puts a capuchin in love, other food does not; a pair in love gives one baby inside the cap, none past it. */
class PrimateFeedingBirthTest {
    @TempDir
    Path temp;

    @Test
    void dietFoodPutsAdultsInLoveAndAPairGivesOneBabyOnlyInsideTheCap() throws Exception {
        PrimateWorld.create(temp, 5);
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        host.run("tick");
        // Position 2 2 is the jungle, where each spawn row adds exactly four capuchins, under the
        // cap of 5.
        host.run("spawn minecraft:overworld 2 2");
        List<PrimateEntity> adults = PrimateWorld.primates(host);
        assertEquals(4, adults.size());
        for (int i = 0; i < adults.size(); i++) {
            var at = adults.get(i).position();
            // Player pi stands on the i-th capuchin, in the order primates returns them.
            host.run("join p" + i + " minecraft:overworld " + at.x + " " + at.y + " " + at.z);
        }
        host.run("feed p0 " + adults.get(0).getUUID() + " minecraft:apple");
        host.run("feed p1 " + adults.get(1).getUUID() + " minecraft:wheat");
        assertTrue(adults.get(0).isInLove());
        assertFalse(adults.get(1).isInLove());

        // Melon slice is the second diet item, so the capuchin fed wheat now falls in love as
        // well.
        host.run("feed p1 " + adults.get(1).getUUID() + " minecraft:melon_slice");
        host.run("breed " + adults.get(0).getUUID() + " " + adults.get(1).getUUID());
        List<PrimateEntity> after = PrimateWorld.primates(host);
        assertEquals(5, after.size());
        assertEquals(1, after.stream().filter(PrimateEntity::isBaby).count());

        host.run("feed p2 " + adults.get(2).getUUID() + " minecraft:apple");
        host.run("feed p3 " + adults.get(3).getUUID() + " minecraft:apple");
        assertTrue(adults.get(2).isInLove() && adults.get(3).isInLove());
        // With five primates the cap is reached, so this pair, though in love, adds no baby and
        // the count stays 5.
        host.run("breed " + adults.get(2).getUUID() + " " + adults.get(3).getUUID());
        assertEquals(5, PrimateWorld.primates(host).size());
    }
}
