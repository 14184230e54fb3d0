// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** The folder that holds worlds; opening a world takes its session lock. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) throws IOException {
        return new LevelStorageAccess(baseDir.resolve(levelId));
    }

    /** One open world: its folder, held by an exclusive lock on {@code session.lock} until closed. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;
        private final FileChannel lockChannel;
        private final FileLock lock;

        LevelStorageAccess(Path levelDirectory) throws IOException {
            Files.createDirectories(levelDirectory);
            this.levelDirectory = levelDirectory;
            this.lockChannel = FileChannel.open(levelDirectory.resolve("session.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock taken;
            try {
                taken = lockChannel.tryLock();
            } catch (OverlappingFileLockException held) {
                taken = null;
            } catch (IOException | RuntimeException exception) {
                lockChannel.close();
                throw exception;
            }
            if (taken == null) {
                lockChannel.close();
                throw new IOException("World folder is in use: " + levelDirectory);
            }
            this.lock = taken;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id());
        }

        public void checkLock() {
            if (!lock.isValid()) {
                throw new IllegalStateException("Lock is no longer valid");
            }
        }

        @Override
        public void close() throws IOException {
            try {
                lock.release();
            } finally {
                lockChannel.close();
            }
        }
    }
}
