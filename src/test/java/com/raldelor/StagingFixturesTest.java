package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J18: on the disposable staging world (port 25566) the compatibility fixture passes at start, the census fixtures on
 * the first ready tick, and the residency fixture holds its chunk ticket for one sample, then removes it; with a
 * player present the residency fixture refuses.
 */
class StagingFixturesTest {
    @TempDir
    Path temp;

    @Test
    void theDisposableWorldsFixturesPassAndTheResidencyFixtureRefusesAPlayer() throws Exception {
        Path world = NaturalAuditTest.stagingWorld(temp, "v101-biomes003-263-disposable", false);
        List<String> out = new ArrayList<>();
        Main host = Main.start(world, temp.resolve("config"), false, 25566, out::add);
        var chunks = host.server().overworld().getChunkSource();
        host.run("tick 2"); // the census fixtures pass; the residency fixture holds the spawn chunks
        assertEquals(List.of(new ChunkPos(0, 0)), chunks.tickets().stream().map(ServerChunkCache.Ticket::pos).toList());
        host.run("tick"); // its sample is READY: PASS, ticket removed
        assertEquals(List.of(), chunks.tickets());
        assertEquals(List.of(), out.stream().filter(line -> line.startsWith("Error")).toList());

        host.restart(25566);
        host.run("join alex");
        host.run("tick 2");
        assertTrue(out.contains("Error: java.lang.IllegalStateException: Staging temporary residency verification failed"),
                out.toString());
    }
}
