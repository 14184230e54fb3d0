// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Where a world keeps its players' files ({@code <uuid>.dat} in {@code playerdata}). */
public class PlayerDataStorage {
    private final File playerDir;

    public PlayerDataStorage(LevelStorageSource.LevelStorageAccess access) throws IOException {
        this.playerDir = Files.createDirectories(access.getLevelPath(LevelResource.PLAYER_DATA_DIR)).toFile();
    }

    public File getPlayerDir() {
        return playerDir;
    }
}
