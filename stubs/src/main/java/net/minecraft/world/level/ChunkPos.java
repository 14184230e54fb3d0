// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.stream.IntStream;

/** A chunk column position in chunk coordinates (block coordinates {@code >> 4}). */
public record ChunkPos(int x, int z) {
    /** Saved as the two coordinates {@code [x, z]}. */
    public static final Codec<ChunkPos> CODEC = Codec.INT_STREAM.comapFlatMap(
            stream -> {
                int[] values = stream.toArray();
                return values.length == 2
                        ? DataResult.success(new ChunkPos(values[0], values[1]))
                        : DataResult.error(() -> "Chunk position needs 2 ints, got " + values.length);
            },
            pos -> IntStream.of(pos.x(), pos.z()));
}
