/*
 * Takes a quarantine store through each State in declaration order, first preparing it with a
 * payload and then advancing it, and checks what a later open sees. A second bootstrap open on the
 * same directory is refused. A plain reopen returns the last head hash, the ACTIVE_OWNS state,
 * four history entries and the original payload bytes.
 */
package com.raldelor.quarantine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldelor.quarantine.QuarantineStore.Ack;
import com.raldelor.quarantine.QuarantineStore.State;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuarantineStoreTest {
    @TempDir
    Path temp;

    @Test
    void walksTheFourStatesAndReopensAtTheLast() throws IOException {
        Path directory = Files.createDirectory(temp.resolve("case")).toRealPath();
        byte[] payload = "chunk payload".getBytes(StandardCharsets.UTF_8);
        UUID root = UUID.randomUUID();
        var source = new QuarantineStore.Source(UUID.randomUUID(), UUID.randomUUID(), "minecraft:overworld", 2, -3, 7,
                QuarantineStore.digest("source".getBytes(StandardCharsets.UTF_8)));
        var graph = new QuarantineStore.Graph(root, Set.of(root), Map.of());
        String last;
        try (var store = new QuarantineStore(directory, true, QuarantineStore.PLATFORM_DIRECTORY_SYNC,
                phase -> {}, (current, next, ack) -> true)) {
            for (State state : State.values()) {
                // Evidence is taken at the same position as the state, so Evidence needs at least
                // as many constants as State.
                var ack = new Ack(store.session(), UUID.randomUUID(), state, QuarantineStore.Evidence.values()[state.ordinal()],
                        store.currentHash(), QuarantineStore.digest(payload), QuarantineStore.identityHash(source, graph),
                        "test:operator", QuarantineStore.digest(state.name().getBytes(StandardCharsets.UTF_8)));
                // PREPARED goes through prepare with the source, graph and payload; every other
                // state advances from the head hash read at that step.
                if (state == State.PREPARED) store.prepare(source, graph, payload, ack);
                else store.advance(store.currentHash(), state, ack);
            }
            last = store.currentHash();
        }
        // Bootstrapping a directory that already holds a store throws IOException.
        assertThrows(IOException.class, () -> new QuarantineStore(directory, true,
                QuarantineStore.PLATFORM_DIRECTORY_SYNC, phase -> {}, (current, next, ack) -> true));
        try (var reopened = new QuarantineStore(directory, false, QuarantineStore.PLATFORM_DIRECTORY_SYNC,
                phase -> {}, (current, next, ack) -> true)) {
            assertEquals(last, reopened.currentHash());
            assertEquals(State.ACTIVE_OWNS, reopened.inspect().state());
            assertEquals(4, reopened.inspect().history().size());
            assertArrayEquals(payload, reopened.inspect().original());
        }
    }
}
