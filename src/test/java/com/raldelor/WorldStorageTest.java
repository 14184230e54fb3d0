/*
 * Starts a server in a temporary world, checks that the ledger head file exists, then restarts on
 * port 25565 and stops it. It then flips one bit in that file and expects the next restart to
 * throw IllegalStateException and leave the host stopped.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: the NPC ledger store is created on the first start, reopened on a restart, and a corrupt one holds the start. */
class WorldStorageTest {
    @TempDir
    Path temp;

    @Test
    void theLedgerStoreIsCreatedReopenedAndACorruptOneStopsTheStart() throws Exception {
        Path world = StandInStart.world(temp);
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        Path head = world.resolve("primalrealms/npc-ledger/npc-current.bin");
        assertTrue(Files.isRegularFile(head));
        host.restart(25565);
        assertTrue(host.running());
        host.run("stop");

        byte[] bytes = Files.readAllBytes(head);
        // Flipping the low bit of the last byte keeps the file's length, so the failed restart
        // cannot come from a size check alone.
        bytes[bytes.length - 1] ^= 1;
        Files.write(head, bytes);
        assertThrows(IllegalStateException.class, () -> host.restart(25565));
        assertFalse(host.running());
    }
}
