// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.block.state;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

/** The state of one block space: its block, whether it is air, whether it collides as a full cube, and its fluid. */
public class BlockState {
    private final Holder<Block> type;
    private final boolean air;
    private final boolean fullBlock;
    private final FluidState fluid;

    public BlockState(Holder<Block> type, boolean air, boolean fullBlock, FluidState fluid) {
        this.type = Objects.requireNonNull(type);
        this.air = air;
        this.fullBlock = fullBlock;
        this.fluid = Objects.requireNonNull(fluid);
    }

    public Holder<Block> typeHolder() {
        return type;
    }

    public Block getBlock() {
        return type.value();
    }

    public boolean isAir() {
        return air;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return fullBlock;
    }

    /** Whether the face can hold something up; the stand-in knows this for full cubes only. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return fullBlock;
    }
}
