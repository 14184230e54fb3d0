/*
 * Creates a world identity bound to one resource binding. It then checks that the identity reopens
 * read-only and compares equal. Opening with a different binding must fail with IOException, and
 * so must a second creation in the same directory.
 */
package com.raldelor.quarantine.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldIdentityStoreTest {
    @TempDir
    Path temp;

    @Test
    void createdIdentityOpensReadOnlyAndRefusesAForeignBindingOrASecondCreation() throws IOException {
        // The world is passed as its real path, so any link in the temp path is already resolved.
        Path world = Files.createDirectory(temp.resolve("world")).toRealPath();
        var binding = new WorldIdentityStore.ResourceBinding("server-1");
        var proof = new WorldIdentityStore.NewWorldProof(UUID.randomUUID(), "test:operator",
                WorldIdentityStore.digest("new world".getBytes(StandardCharsets.UTF_8)));
        // The three-argument check returns true for any world, binding and proof, and the point
        // listener does nothing. Only the store's own checks decide each outcome.
        var identity = WorldIdentityStore.initializeNew(world, binding, proof, (w, b, p) -> true,
                WorldIdentityStore.PLATFORM_DIRECTORY_SYNC, point -> {});
        // Try-with-resources closes the read-only handle before the refusals below run.
        try (var handle = WorldIdentityStore.openReadOnly(world, binding, Optional.of(identity.moduleWorldId()))) {
            assertEquals(identity, handle.identity());
        }
        assertThrows(IOException.class, () -> WorldIdentityStore.openReadOnly(world,
                new WorldIdentityStore.ResourceBinding("server-2"), Optional.empty()));
        // This call repeats the first one's binding and proof, so nothing differs but the identity
        // already created.
        assertThrows(IOException.class, () -> WorldIdentityStore.initializeNew(world, binding, proof,
                (w, b, p) -> true, WorldIdentityStore.PLATFORM_DIRECTORY_SYNC, point -> {}));
    }
}
