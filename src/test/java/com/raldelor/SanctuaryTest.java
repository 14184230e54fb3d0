/*
 * Copies the example sanctuary file, joins alice inside the box and bob outside it, then runs a
 * break, a place, an explosion and a second break. The output must show the first three cancelled
 * and bob's break done. Moving the box to minecraft:the_nether must then make the restart throw
 * and leave the host stopped.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10: inside the example sanctuary box block changes and explosions are stopped; outside they go on. */
class SanctuaryTest {
    @TempDir
    Path temp;

    @Test
    void theBoxStopsBlockChangesAndExplosionsAndAnUnknownDimensionStopsTheStart() throws Exception {
        Path world = StandInStart.world(temp);
        // The text is kept so that the later rewrite alters only the dimension.
        String sanctuary = Files.readString(StandInStart.EXAMPLES.resolve("world/primalrealms/sanctuary.json"));
        StandInStart.file(world, "sanctuary.json", sanctuary);
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        host.run("join alice minecraft:overworld 20 64 -20");
        host.run("join bob minecraft:overworld 40 64 40");
        out.clear();
        host.run("break alice 20 63 -20");
        host.run("place alice minecraft:stone 21 64 -21");
        // The size 2 explosion at 24 63 -24 is inside the box, like alice's two edits.
        host.run("explode minecraft:overworld 24 63 -24 2");
        // bob stands at 40 64 40 and breaks the block under him, outside the box.
        host.run("break bob 40 63 40");
        assertEquals(List.of("Break at BlockPos{x=20, y=63, z=-20} cancelled", "Place at BlockPos{x=21, y=64, z=-21} cancelled",
                "Explosion at BlockPos{x=24, y=63, z=-24} cancelled", "Broke BlockPos{x=40, y=63, z=40}"), out);

        StandInStart.file(world, "sanctuary.json", sanctuary.replace("minecraft:overworld", "minecraft:the_nether"));
        assertThrows(IllegalStateException.class, () -> host.restart(25565));
        assertFalse(host.running());
    }
}
