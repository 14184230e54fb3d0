// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks loaded into one level, by position. */
public class ChunkMap {
    private final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();

    public LevelChunk get(int chunkX, int chunkZ) {
        return chunks.get(new ChunkPos(chunkX, chunkZ));
    }

    public void load(LevelChunk chunk) {
        if (chunks.putIfAbsent(chunk.getPos(), Objects.requireNonNull(chunk)) != null) {
            throw new IllegalStateException("Chunk already loaded: " + chunk.getPos());
        }
    }

    public void forEachBlockTickingChunk(Consumer<LevelChunk> action) {
        for (LevelChunk chunk : java.util.List.copyOf(chunks.values())) {
            if (chunk.getFullStatus().isOrAfter(FullChunkStatus.BLOCK_TICKING)) {
                action.accept(chunk);
            }
        }
    }
}
