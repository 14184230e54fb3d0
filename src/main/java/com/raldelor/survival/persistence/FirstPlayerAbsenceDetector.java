package com.raldelor.survival.persistence;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;
import java.util.UUID;

public final class FirstPlayerAbsenceDetector {
    public static final int MAX_SCANNED_ENTRIES = 100_000;

    public enum Result {
        PROVEN_ABSENT,
        FILE_PRESENT_UNREAD,
        CORRUPTED_BACKUP_EXISTS,
        DIRECTORY_INVALID,
        ACCESS_ERROR
    }

    public record Assessment(
        Result result,
        String diagnosticReason,
        Path checkedDirectory
    ) {
        public Assessment {
            Objects.requireNonNull(result, "result required");
            Objects.requireNonNull(diagnosticReason, "diagnosticReason required");
        }

        public boolean isAbsent() {
            return result == Result.PROVEN_ABSENT;
        }
    }

    private FirstPlayerAbsenceDetector() {}

    public static Assessment detect(Path playerDataDirectory, UUID playerId) {
        return detect(playerDataDirectory, playerId, null);
    }

    static Assessment detect(Path playerDataDirectory, UUID playerId, Runnable postStreamCheck) {
        if (playerDataDirectory == null) {
            return new Assessment(Result.DIRECTORY_INVALID, "Player data directory is null", null);
        }
        if (playerId == null) {
            return new Assessment(Result.ACCESS_ERROR, "Player UUID is null", playerDataDirectory);
        }

        if (!playerDataDirectory.isAbsolute()) {
            return new Assessment(Result.DIRECTORY_INVALID, "Player data directory must be an absolute path: " + playerDataDirectory, playerDataDirectory);
        }

        Path normalized = playerDataDirectory.normalize();
        if (!playerDataDirectory.equals(normalized)) {
            return new Assessment(Result.DIRECTORY_INVALID, "Player data directory must be normalized: " + playerDataDirectory + " != " + normalized, playerDataDirectory);
        }

        BasicFileAttributes preAttrs;
        Path pathRealBefore;

        try {
            preAttrs = Files.readAttributes(playerDataDirectory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (preAttrs.isSymbolicLink()) {
                return new Assessment(Result.DIRECTORY_INVALID, "Player data directory cannot be a symbolic link: " + playerDataDirectory, playerDataDirectory);
            }
            if (!preAttrs.isDirectory()) {
                return new Assessment(Result.DIRECTORY_INVALID, "Player data directory path is not a directory: " + playerDataDirectory, playerDataDirectory);
            }

            pathRealBefore = playerDataDirectory.toRealPath();
            if (!playerDataDirectory.equals(pathRealBefore)) {
                return new Assessment(Result.DIRECTORY_INVALID, "Player data directory is not canonical real path: " + playerDataDirectory + " != " + pathRealBefore, playerDataDirectory);
            }
        } catch (NoSuchFileException e) {
            return new Assessment(Result.DIRECTORY_INVALID, "Player data directory does not exist: " + playerDataDirectory, playerDataDirectory);
        } catch (NotDirectoryException e) {
            return new Assessment(Result.DIRECTORY_INVALID, "Player data directory path is not a directory: " + playerDataDirectory, playerDataDirectory);
        } catch (SecurityException | IOException e) {
            return new Assessment(Result.ACCESS_ERROR, "Failed to inspect player data directory: " + e.getClass().getSimpleName() + ": " + e.getMessage(), playerDataDirectory);
        }

        FileTime preMtime = preAttrs.lastModifiedTime();
        Object preKey = preAttrs.fileKey();

        String prefix = playerId.toString();
        Result foundResult = null;
        String foundReason = null;
        int count = 0;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(playerDataDirectory)) {
            if (postStreamCheck != null) {
                postStreamCheck.run();
            }

            for (Path entry : stream) {
                count++;
                if (count > MAX_SCANNED_ENTRIES) {
                    return new Assessment(Result.ACCESS_ERROR, "Directory entry count exceeds maximum safety bound of " + MAX_SCANNED_ENTRIES + " entries", playerDataDirectory);
                }

                String filename = entry.getFileName().toString();
                if (!filename.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    continue;
                }

                if (filename.contains("_corrupted_")) {
                    foundResult = Result.CORRUPTED_BACKUP_EXISTS;
                    foundReason = "Corrupted save backup file exists on disk: " + filename;
                } else {
                    foundResult = Result.FILE_PRESENT_UNREAD;
                    foundReason = "Player save file or variant exists on disk: " + filename;
                }
                break;
            }
        } catch (DirectoryIteratorException e) {
            Throwable cause = e.getCause();
            return new Assessment(Result.ACCESS_ERROR, "Directory iteration failed: " + (cause != null ? cause.getClass().getSimpleName() + ": " + cause.getMessage() : e.getMessage()), playerDataDirectory);
        } catch (SecurityException | IOException e) {
            return new Assessment(Result.ACCESS_ERROR, "Directory enumeration failed: " + e.getClass().getSimpleName() + ": " + e.getMessage(), playerDataDirectory);
        }

        try {
            BasicFileAttributes postAttrs = Files.readAttributes(playerDataDirectory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            Path pathRealAfter = playerDataDirectory.toRealPath();

            if (!postAttrs.isDirectory() || postAttrs.isSymbolicLink()) {
                return new Assessment(Result.ACCESS_ERROR, "Directory type changed during scan", playerDataDirectory);
            }
            if (!pathRealBefore.equals(pathRealAfter)) {
                return new Assessment(Result.ACCESS_ERROR, "Player data directory canonical real path changed during scan: " + pathRealBefore + " -> " + pathRealAfter, playerDataDirectory);
            }
            if (!Objects.equals(preKey, postAttrs.fileKey())) {
                return new Assessment(Result.ACCESS_ERROR, "Player data directory fileKey changed during scan", playerDataDirectory);
            }
            if (!Objects.equals(preMtime, postAttrs.lastModifiedTime())) {
                return new Assessment(Result.ACCESS_ERROR, "Player data directory modification timestamp changed during scan (concurrent mutation detected)", playerDataDirectory);
            }
        } catch (SecurityException | IOException e) {
            return new Assessment(Result.ACCESS_ERROR, "Post-scan directory verification failed: " + e.getClass().getSimpleName() + ": " + e.getMessage(), playerDataDirectory);
        }

        if (foundResult != null) {
            return new Assessment(foundResult, foundReason, playerDataDirectory);
        }

        if (preKey == null) {
            return new Assessment(Result.ACCESS_ERROR, "Directory identity unavailable; absence held", playerDataDirectory);
        }

        return new Assessment(Result.PROVEN_ABSENT, "Verified complete disk absence of save files matching UUID prefix " + prefix, playerDataDirectory);
    }
}
