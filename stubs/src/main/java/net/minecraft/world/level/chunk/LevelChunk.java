// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.chunk;

import java.util.Objects;

import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk loaded into a level, with the full status the chunk map gave it. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private FullChunkStatus fullStatus = FullChunkStatus.FULL;

    public LevelChunk(Level level, ChunkPos pos, BlockState fill) {
        super(pos, fill);
        this.level = Objects.requireNonNull(level);
    }

    public Level getLevel() {
        return level;
    }

    public FullChunkStatus getFullStatus() {
        return fullStatus;
    }

    public void setFullStatus(FullChunkStatus status) {
        this.fullStatus = Objects.requireNonNull(status);
    }
}
