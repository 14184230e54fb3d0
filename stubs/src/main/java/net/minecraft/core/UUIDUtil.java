// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core;

import java.util.UUID;
import java.util.stream.IntStream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** UUIDs stored as four ints, most significant first. */
public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            stream -> {
                int[] ints = stream.limit(5).toArray();
                if (ints.length != 4) return DataResult.error(() -> "UUID needs exactly 4 ints, found " + ints.length);
                return DataResult.success(new UUID(
                        ((long) ints[0] << 32) | (ints[1] & 0xffffffffL),
                        ((long) ints[2] << 32) | (ints[3] & 0xffffffffL)));
            },
            uuid -> IntStream.of(
                    (int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                    (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()));

    private UUIDUtil() {
    }
}
