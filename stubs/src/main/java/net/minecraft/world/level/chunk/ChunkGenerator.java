// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.chunk;

import java.util.Objects;

import net.minecraft.world.level.biome.BiomeSource;

/** A level's generator; the stand-in keeps only its biome source. */
public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = Objects.requireNonNull(biomeSource);
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }
}
