// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.common.util;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A block position with the state it held when the snapshot was taken. */
public class BlockSnapshot {
    private final BlockPos pos;
    private final BlockState state;

    public BlockSnapshot(BlockPos pos, BlockState state) {
        this.pos = Objects.requireNonNull(pos).immutable();
        this.state = Objects.requireNonNull(state);
    }

    public BlockPos getPos() {
        return pos;
    }
}
