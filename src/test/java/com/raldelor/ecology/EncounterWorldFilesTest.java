/*
 * Opens encounter files under a temporary world root, registers a run with two planned members and
 * inserts one of them. It then reopens the existing files to check that the inserted member is
 * present and that the run comes back held. Finally it flips a bit in the run's receipt and
 * expects opening to throw IOException.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldelor.ecology.EncounterMembership.Member;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncounterWorldFilesTest {
    private static EncounterWorldFiles open(Path root, EncounterFileStore.Opening opening, UUID namespace)
            throws IOException {
        // Every open gets a fresh lifetime object, the JDK directory sync and no injected fault.
        return new EncounterWorldFiles(root, opening, "world", namespace, new Object(),
                EncounterFileStore.JDK_DIRECTORY_SYNC, EncounterFileStore.NO_FAULT);
    }

    @Test
    void insertedMembersSurviveARestartHeldAndACorruptReceiptIsRefused(@TempDir Path temp) throws IOException {
        Path root = temp.toRealPath();
        UUID namespace = UUID.randomUUID(), run = UUID.randomUUID(), trader = UUID.randomUUID(),
                second = UUID.randomUUID();
        var scope = new EncounterMembership.Scope("world", "b".repeat(64), "primalrealms:trader_camp", 1,
                UUID.randomUUID(), EncounterRoutePolicy.Kind.TRAVELLER);
        try (var files = open(root, EncounterFileStore.Opening.NEW, namespace)) {
            var capture = files.loaded();
            // invalidate must return true both for the capture just loaded and for the one
            // register returns.
            assertTrue(files.invalidate(capture));
            capture = files.register(capture,
                    EncounterMembership.lifecycleIntent(scope, run, List.of(trader, second), 100));
            assertTrue(files.invalidate(capture));
            assertTrue(files.insert(capture, run, trader, id -> true));
        }
        try (var files = open(root, EncounterFileStore.Opening.EXISTING, namespace)) {
            var head = files.loaded().heads().get(run);
            assertEquals(Map.of(trader, Member.PRESENT, second, Member.PLANNED), head.members());
            // The reopened head keeps the inserted member present and comes back held.
            assertTrue(head.held());
        }
        // Each run keeps its receipt under runs/<run id>/encounter-current.bin.
        Path receipt = root.resolve("runs").resolve(run.toString()).resolve("encounter-current.bin");
        byte[] bytes = Files.readAllBytes(receipt);
        bytes[bytes.length - 1] ^= 1;
        Files.write(receipt, bytes);
        assertThrows(IOException.class, () -> open(root, EncounterFileStore.Opening.EXISTING, namespace));
    }
}
