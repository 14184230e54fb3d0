/*
 * Checks that DirectoryDurability.force accepts a real directory and throws IOException for three
 * other paths: a regular file, a symbolic link to that directory, and a path that does not exist.
 */
package com.raldelor.storage;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryDurabilityTest {
    @TempDir
    Path temp;

    @Test
    void forcesARealDirectoryAndRefusesFilesAndLinks() throws IOException {
        Path directory = Files.createDirectory(temp.resolve("data"));
        DirectoryDurability.force(directory);
        Path file = Files.writeString(temp.resolve("file.bin"), "x");
        Path link = Files.createSymbolicLink(temp.resolve("link"), directory);
        assertThrows(IOException.class, () -> DirectoryDurability.force(file));
        // The link leads to the directory forced above, yet it is still refused.
        assertThrows(IOException.class, () -> DirectoryDurability.force(link));
        assertThrows(IOException.class, () -> DirectoryDurability.force(temp.resolve("missing")));
    }
}
