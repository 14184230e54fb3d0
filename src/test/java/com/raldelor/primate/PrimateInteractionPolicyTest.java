/*
 * Reads a world's primate interaction declaration from a JSON file and checks the result or the
 * refusal. A missing file or folder gives an empty result, and a well-formed file gives the
 * matching policy. An empty object, a binding to another world and a symbolic link are each
 * refused.
 */
package com.raldelor.primate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrimateInteractionPolicyTest {
    @TempDir
    Path temp;

    @Test
    void readsTheRightsDeclarationBoundToItsWorldAndRefusesAnotherWorldOrALink() throws IOException {
        Path world = Files.createDirectories(temp.resolve("world")).toRealPath();
        Path file = world.resolve("primalrealms").resolve("primate-interactions.json");
        assertTrue(PrimateInteractionPolicy.read(world, file).isEmpty());
        Files.createDirectory(file.getParent());
        // The folder now exists but the file does not, which still reads as empty.
        assertTrue(PrimateInteractionPolicy.read(world, file).isEmpty());
        // Keyed as PrimateRightsStagingVerification.json() writes it.
        String json = "{\"schemaVersion\":1,\"revision\":1,\"worldBinding\":\"world\","
                + "\"scope\":\"VANILLA_ONLY_NO_CLAIMS\",\"expectedMods\":{\"minecraft\":\"1.21.11\","
                + "\"primalrealms\":\"1.0.0\"},\"expectedPacks\":[\"vanilla\",\"mod_data\"]}";
        Files.writeString(file, json);
        assertEquals(new PrimateInteractionPolicy(1, 1L, "world", "VANILLA_ONLY_NO_CLAIMS",
                Map.of("minecraft", "1.21.11", "primalrealms", "1.0.0"), Set.of("vanilla", "mod_data")),
                PrimateInteractionPolicy.read(world, file).orElseThrow());

        Files.writeString(file, "{}");
        assertThrows(IOException.class, () -> PrimateInteractionPolicy.read(world, file));
        // The binding "world" matches the world directory's name; naming another world is refused.
        Files.writeString(file, json.replace("\"world\"", "\"other-world\""));
        assertThrows(IOException.class, () -> PrimateInteractionPolicy.read(world, file));
        Path target = Files.writeString(temp.resolve("target.json"), json);
        Files.delete(file);
        Files.createSymbolicLink(file, target);
        // The link points at a file holding the same valid JSON, so only the link itself causes
        // the refusal.
        assertThrows(IOException.class, () -> PrimateInteractionPolicy.read(world, file));
    }
}
