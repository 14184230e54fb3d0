// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** A level's chunk source: its loaded chunks, generator and the tickets that hold chunks loaded. */
public class ServerChunkCache {
    /** A ticket holding the chunks within {@code radius} of {@code pos}. */
    public record Ticket(TicketType type, ChunkPos pos, int radius) {
    }

    public final ChunkMap chunkMap = new ChunkMap();
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ChunkGenerator generator, RandomState randomState) {
        this.generator = Objects.requireNonNull(generator);
        this.randomState = Objects.requireNonNull(randomState);
    }

    /** The chunk if it is loaded at full status, without loading it. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        LevelChunk chunk = chunkMap.get(chunkX, chunkZ);
        return chunk != null && chunk.getFullStatus().isOrAfter(FullChunkStatus.FULL) ? chunk : null;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(Objects.requireNonNull(type), Objects.requireNonNull(pos), radius));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    public List<Ticket> tickets() {
        return List.copyOf(tickets);
    }
}
