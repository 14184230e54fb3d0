/*
 * Produces a comparable identity for an existing real file or directory, so later lookups can tell
 * whether a path still names the same filesystem object. Non-Windows systems use the NIO file key.
 * Windows opens the path through kernel32 via JNA without following reparse points, and pairs the
 * volume serial number with the 128-bit file id. Symlinks, reparse points, non-canonical paths and
 * type mismatches raise IOException.
 */
package com.raldelor.ecology;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HexFormat;

final class EncounterPathIdentity {
    private EncounterPathIdentity() {}
    /**
     * Record equality makes two keys equal only when the volume serial and the hex file id both
     * match.
     */
    private record WindowsKey(long volume, String fileId) {}
    /**
     * Holder class, so kernel32 loads only on first Windows use; a load failure arrives as the
     * LinkageError caught in key.
     */
    private static final class Windows {
        static final Kernel32 API = Native.load(
                "kernel32", Kernel32.class,
                W32APIOptions.UNICODE_OPTIONS);
    }
    static Object key(Path path, boolean directory) throws IOException {
        // The path must already be absolute, normalized and equal to its real path, so a relative
        // form or a symlink anywhere in the chain is refused rather than resolved.
        if (path == null || !path.isAbsolute()
                || !path.equals(path.normalize())
                || !path.equals(path.toRealPath())) {
            throw new IOException("Real absolute encounter path required");
        }
        var attributes = Files.readAttributes(
                path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (attributes.isSymbolicLink()
                || (directory ? !attributes.isDirectory()
                : !attributes.isRegularFile())) {
            throw new IOException("Unexpected encounter path type");
        }
        if (!Platform.isWindows()) {
            // Some file systems report no file key, leaving no stable identity to compare.
            if (attributes.fileKey() == null) {
                throw new IOException("Stable encounter path identity unavailable");
            }
            return attributes.fileKey();
        }
        try {
            return windowsKey(path, directory);
        } catch (LinkageError failure) {
            throw new IOException(
                    "Windows encounter identity capability unavailable",
                    failure);
        }
    }
    private static Object windowsKey(Path path, boolean directory)
            throws IOException {
        var kernel = Windows.API;
        String literal = path.toString();
        // A volume root has no parent and is refused.
        if (path.getParent() == null) {
            throw new IOException("Volume-root encounter identity refused");
        }
        // Adds the long-path prefix: \\server\share\dir becomes \\?\UNC\server\share\dir, and
        // C:\dir becomes \\?\C:\dir.
        if (literal.startsWith("\\\\")) {
            literal = "\\\\?\\UNC\\" + literal.substring(2);
        } else {
            literal = "\\\\?\\" + literal;
        }
        // Metadata-only open (no access rights) that does not follow reparse points.
        var handle = kernel.CreateFile(
                literal, 0,
                WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE
                        | WinNT.FILE_SHARE_DELETE,
                null, WinNT.OPEN_EXISTING,
                WinNT.FILE_FLAG_BACKUP_SEMANTICS
                        | WinNT.FILE_FLAG_OPEN_REPARSE_POINT,
                null);
        if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
            throw new IOException(
                    "Encounter metadata open failed: "
                            + kernel.GetLastError());
        }
        Throwable mainFailure = null;
        try {
            // The size checks confirm that each JNA structure matches the fixed layout the call
            // fills.
            var tag = new WinBase.FILE_ATTRIBUTE_TAG_INFO();
            // 9 = FileAttributeTagInfo
            if (tag.size() != 8 || !kernel
                    .GetFileInformationByHandleEx(
                            handle, 9, tag.getPointer(),
                            new WinDef.DWORD(tag.size()))) {
                throw new IOException(
                        "Encounter attribute query unavailable: "
                                + kernel.GetLastError());
            }
            // Rechecked on the open handle, so a path swapped after the NIO check for a reparse
            // point or for the other type is refused.
            tag.read();
            // 0x400 = reparse point, 0x10 = directory
            if ((tag.FileAttributes & 0x400) != 0
                    || ((tag.FileAttributes & 0x10) != 0) != directory) {
                throw new IOException(
                        "Encounter reparse or changed target type refused");
            }
            var id = new WinBase.FILE_ID_INFO();
            // 18 = FileIdInfo
            if (id.size() != 24 || !kernel.GetFileInformationByHandleEx(
                    handle, 18, id.getPointer(),
                    new WinDef.DWORD(id.size()))) {
                throw new IOException(
                        "Encounter file identity unavailable: "
                                + kernel.GetLastError());
            }
            id.read();
            // The 16 identifier bytes become a 32-character hex string.
            var bytes = new byte[16];
            for (int index = 0; index < bytes.length; index++) {
                bytes[index] = id.FileId.Identifier[index].byteValue();
            }
            return new WindowsKey(id.VolumeSerialNumber,
                    HexFormat.of().formatHex(bytes));
        } catch (IOException | RuntimeException | Error failure) {
            mainFailure = failure;
            throw failure;
        } finally {
            // The handle is closed on every path; a close failure is thrown only when nothing else
            // failed, and is otherwise suppressed onto the main failure.
            if (!kernel.CloseHandle(handle)) {
                IOException closure = new IOException(
                        "Encounter metadata close failed: "
                                + kernel.GetLastError());
                if (mainFailure == null) throw closure;
                mainFailure.addSuppressed(closure);
            }
        }
    }
}
