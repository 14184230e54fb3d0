// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.dimension;

import java.util.Objects;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension entry of the world: the generator its level uses. */
public class LevelStem {
    private final ChunkGenerator generator;

    public LevelStem(ChunkGenerator generator) {
        this.generator = Objects.requireNonNull(generator);
    }

    public ChunkGenerator generator() {
        return generator;
    }
}
