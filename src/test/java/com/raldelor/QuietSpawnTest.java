/*
 * Starts on a full copy of the example world, runs one natural spawn pass in the plains and one in
 * the jungle, and checks the two summary lines.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5: natural spawns in the example's QUIET plains are cancelled; the unmapped jungle still spawns. */
class QuietSpawnTest {
    @TempDir
    Path temp;

    @Test
    void aQuietHabitatCancelsNaturalSpawnsAndLeavesOthersUnchanged() throws Exception {
        StandInStart.example(temp);
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        host.run("tick");
        // Drops the start and tick output, so indexes 0 and 1 are the two passes.
        out.clear();
        host.run("spawn minecraft:overworld 0 0");
        host.run("spawn minecraft:overworld 2 2");
        assertEquals("Natural spawn pass added 0: []", out.get(0));
        // The jungle line must report a count other than 0; the line itself is the failure
        // message.
        assertTrue(out.get(1).startsWith("Natural spawn pass added ") && !out.get(1).startsWith("Natural spawn pass added 0"), out.get(1));
    }
}
