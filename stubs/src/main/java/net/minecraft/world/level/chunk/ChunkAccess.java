// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * One chunk column's contents as the host gave them: block states (positions not given hold the fill
 * state), biomes at quart positions and primed height maps.
 */
public abstract class ChunkAccess {
    private final ChunkPos pos;
    private final BlockState fill;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, Holder<Biome>> biomes = new HashMap<>();
    private final Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>(Heightmap.Types.class);

    protected ChunkAccess(ChunkPos pos, BlockState fill) {
        this.pos = Objects.requireNonNull(pos);
        this.fill = Objects.requireNonNull(fill);
    }

    public ChunkPos getPos() {
        return pos;
    }

    private void requireInside(int blockX, int blockZ) {
        // Coordinates outside this chunk throw here, while Minecraft's chunk masks them down to
        // its own columns.
        if (blockX >> 4 != pos.x() || blockZ >> 4 != pos.z()) {
            throw new IllegalArgumentException("Position outside chunk " + pos);
        }
    }

    public BlockState getBlockState(BlockPos position) {
        requireInside(position.getX(), position.getZ());
        return states.getOrDefault(position.immutable(), fill);
    }

    public void setBlockState(BlockPos position, BlockState state) {
        requireInside(position.getX(), position.getZ());
        states.put(position.immutable(), Objects.requireNonNull(state));
    }

    public FluidState getFluidState(BlockPos position) {
        return getBlockState(position).getFluidState();
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        requireInside(quartX << 2, quartZ << 2);
        Holder<Biome> biome = biomes.get(new BlockPos(quartX, quartY, quartZ));
        if (biome == null) {
            throw new IllegalStateException("No biome given for quart " + quartX + " " + quartY + " " + quartZ);
        }
        return biome;
    }

    public void setNoiseBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        requireInside(quartX << 2, quartZ << 2);
        biomes.put(new BlockPos(quartX, quartY, quartZ), Objects.requireNonNull(biome));
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    /** The height of the column at local coordinates 0..15, as primed by the host. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        int[] heights = heightmaps.get(type);
        // A height map that was never set throws in this stub, unlike Minecraft, which primes the
        // map from the chunk's blocks before reading it.
        if (heights == null) {
            throw new IllegalStateException("Height map not primed: " + type);
        }
        return heights[(localZ & 15) << 4 | (localX & 15)];
    }

    public void setHeight(Heightmap.Types type, int localX, int localZ, int height) {
        heightmaps.computeIfAbsent(type, ignored -> new int[256])[(localZ & 15) << 4 | (localX & 15)] = height;
    }
}
