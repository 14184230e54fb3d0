// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.biome;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Reads the biome at a block position from a quart-resolution biome source. */
public class BiomeManager {
    /** A source of biomes at quart coordinates. */
    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }

    private final NoiseBiomeSource source;

    public BiomeManager(NoiseBiomeSource source) {
        this.source = Objects.requireNonNull(source);
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource other) {
        return new BiomeManager(other);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }
}
