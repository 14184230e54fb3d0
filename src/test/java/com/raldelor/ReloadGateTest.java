/*
 * Writes a world with only a QUIET plains rule plus the example modes and survival files, then
 * runs the habitat command before and after a reload. The reply changes from QUIET to the hold
 * message. After a restart and a fresh join, the same command answers QUIET again.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldelor.ecology.HabitatTravelView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6: a reload retires the habitat catalog, so the guide holds until the server restarts. */
class ReloadGateTest {
    @TempDir
    Path temp;

    @Test
    void aReloadHoldsTheHabitatUntilRestart() throws Exception {
        // Only the quiet rule: a reload also holds enabled encounters, for good, as the encounter controller says.
        Path world = StandInStart.world(temp);
        StandInStart.file(world, "habitat-operator.json", """
                {"schema":1,"revision":1,"catalogBinding":"runtime","rules":[{"id":"primalrealms:quiet_plains",
                 "dimension":"minecraft:overworld","category":"QUIET","selectors":[{"kind":"BIOME","id":"minecraft:plains"}],
                 "modes":["PVE"],"entities":[],"budget":null}]}""");
        // Copies the example dimension modes and survival files unchanged into the world.
        for (String name : List.of("dimension-modes.json", "survival.json")) {
            StandInStart.file(world, name, Files.readString(StandInStart.EXAMPLES.resolve("world/primalrealms").resolve(name)));
        }
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        host.run("tick");
        host.run("join alice");
        // Only output from this point on is compared.
        out.clear();
        host.run("as alice primalrealms habitat");
        host.run("reload");
        host.run("tick");
        host.run("as alice primalrealms habitat");
        // The reload and tick lines fall between the two replies, so the list holds four lines in
        // command order.
        assertEquals(List.of(HabitatTravelView.MSG_QUIET, "Reload done", "Ticked to 3", HabitatTravelView.MSG_HOLD), out);

        // The restart reads the same files again; alice must join again before she asks.
        host.restart(25565);
        host.run("tick");
        host.run("join alice");
        out.clear();
        host.run("as alice primalrealms habitat");
        assertEquals(List.of(HabitatTravelView.MSG_QUIET), out);
    }
}
