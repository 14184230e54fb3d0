package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8: a natural spawn pass adds capuchins in their FRIENDLY jungle up to the dimension cap, none elsewhere. */
class PrimateNaturalSpawnTest {
    @TempDir
    Path temp;

    @Test
    void primatesSpawnOnlyInTheirHabitatAndUpToTheDimensionCap() throws Exception {
        Path world = PrimateWorld.create(temp, 3);
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        host.run("tick");
        host.run("spawn minecraft:overworld 0 0"); // plains: no rule
        host.run("spawn minecraft:overworld -3 -3"); // desert: QUIET
        assertEquals(0, PrimateWorld.primates(host).size());
        host.run("spawn minecraft:overworld 2 2"); // jungle: FRIENDLY, a group of four
        assertEquals(3, PrimateWorld.primates(host).size());
        host.run("spawn minecraft:overworld 2 2");
        assertEquals(3, PrimateWorld.primates(host).size());

        host.run("stop");
        StandInStart.file(world, "primate-population.json", "{}");
        assertThrows(IllegalStateException.class, () -> host.restart(25565));
        assertFalse(host.running());
    }
}
