// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The generator's biome layout. The stand-in generates nothing: the host fills the biome of each quart
 * position from the user's input, and a resolver answers only what was filled.
 */
public class BiomeSource {
    private final Map<BlockPos, Holder<Biome>> biomes = new HashMap<>();

    public void setNoiseBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        biomes.put(new BlockPos(quartX, quartY, quartZ), Objects.requireNonNull(biome));
    }

    public BiomeResolver createUncachedResolver(RandomState random) {
        Objects.requireNonNull(random);
        return (x, y, z) -> {
            Holder<Biome> biome = biomes.get(new BlockPos(x, y, z));
            if (biome == null) {
                throw new IllegalStateException("No biome given for quart " + x + " " + y + " " + z);
            }
            return biome;
        };
    }
}
