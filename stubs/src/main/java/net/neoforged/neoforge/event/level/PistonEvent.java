// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonStructureResolver structureHelper;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonStructureResolver structureHelper) {
        super(level, pos);
        this.direction = direction;
        this.structureHelper = structureHelper;
    }

    /** The position in front of the piston's face. */
    public BlockPos getFaceOffsetPos() {
        return getPos().relative(direction);
    }

    /** The resolver for the blocks this move would push or destroy. */
    public PistonStructureResolver getStructureHelper() {
        return structureHelper;
    }

    /** Posted before a piston moves; cancelling it stops the move. */
    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonStructureResolver structureHelper) {
            super(level, pos, direction, structureHelper);
        }
    }
}
