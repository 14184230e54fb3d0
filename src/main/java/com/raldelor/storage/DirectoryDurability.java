/*
 * Makes changes to a directory's entries reach stable storage by flushing the directory itself. It
 * first confirms, without following a final link, that the path is a directory. On platforms other
 * than Windows it opens the directory as a read-only FileChannel and calls force(true). On Windows
 * it loads kernel32 through JNA on first use, opens a backup-semantics handle, calls
 * FlushFileBuffers and then closes the handle. Failures, including a missing native capability,
 * surface as IOException.
 */
package com.raldelor.storage;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Makes creates, renames and deletes inside a directory durable by flushing the directory
 * itself. The JDK cannot open a directory on Windows, so there it is flushed through a
 * backup-semantics handle. Any platform that cannot prove the flush fails closed.
 */
public final class DirectoryDurability {
    private DirectoryDurability() {}
    /**
     * The holder class loads kernel32 only when API is first read. A failed load surfaces as a
     * LinkageError, which force converts to IOException.
     */
    private static final class Windows {
        static final Kernel32 API = Native.load(
                "kernel32", Kernel32.class,
                W32APIOptions.UNICODE_OPTIONS);
    }

    /** Forces the entries of a real (non-link) directory to stable storage. */
    public static void force(Path directory) throws IOException {
        var attributes = Files.readAttributes(
                directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // With NOFOLLOW_LINKS, a link to a directory is not reported as a directory, so it is
        // refused here.
        if (!attributes.isDirectory()) {
            throw new IOException("Real directory required for durable entries");
        }
        if (!Platform.isWindows()) {
            try (var channel = FileChannel.open(
                    directory, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                channel.force(true);
            }
            return;
        }
        try {
            windowsForce(directory.toAbsolutePath().normalize());
        } catch (LinkageError failure) {
            throw new IOException(
                    "Windows directory durability capability unavailable", failure);
        }
    }

    private static void windowsForce(Path directory) throws IOException {
        var kernel = Windows.API;
        String literal = directory.toString();
        // The extended-length prefix skips Windows path parsing, so the path is made absolute and
        // normalized first. "\\srv\share\d" becomes "\\?\UNC\srv\share\d", and "C:\d" becomes
        // "\\?\C:\d".
        if (literal.startsWith("\\\\")) {
            literal = "\\\\?\\UNC\\" + literal.substring(2);
        } else {
            literal = "\\\\?\\" + literal;
        }
        // Write access is needed to flush; the reparse point itself is opened, never its target.
        var handle = kernel.CreateFile(
                literal, WinNT.GENERIC_WRITE,
                WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE
                        | WinNT.FILE_SHARE_DELETE,
                null, WinNT.OPEN_EXISTING,
                WinNT.FILE_FLAG_BACKUP_SEMANTICS
                        | WinNT.FILE_FLAG_OPEN_REPARSE_POINT,
                null);
        if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
            throw new IOException(
                    "Directory open for flush failed: " + kernel.GetLastError());
        }
        // Records the flush failure so that a close failure is attached to it as suppressed
        // instead of replacing it.
        Throwable mainFailure = null;
        try {
            if (!kernel.FlushFileBuffers(handle)) {
                throw new IOException(
                        "Directory flush failed: " + kernel.GetLastError());
            }
        } catch (IOException | RuntimeException | Error failure) {
            mainFailure = failure;
            throw failure;
        } finally {
            if (!kernel.CloseHandle(handle)) {
                IOException closure = new IOException(
                        "Directory flush handle close failed: " + kernel.GetLastError());
                if (mainFailure == null) throw closure;
                mainFailure.addSuppressed(closure);
            }
        }
    }
}
