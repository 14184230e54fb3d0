// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.block.piston;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The blocks a piston move would push and destroy. The stand-in does not trace block physics: the host
 * gives the outcome, and {@link #resolve()} reports whether the move can happen.
 */
public class PistonStructureResolver {
    private final Direction pushDirection;
    private final List<BlockPos> toPush;
    private final List<BlockPos> toDestroy;
    private final boolean movable;

    public PistonStructureResolver(
            Direction pushDirection, List<BlockPos> toPush, List<BlockPos> toDestroy, boolean movable) {
        this.pushDirection = Objects.requireNonNull(pushDirection);
        this.toPush = List.copyOf(toPush);
        this.toDestroy = List.copyOf(toDestroy);
        this.movable = movable;
    }

    public boolean resolve() {
        return movable;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }

    public Direction getPushDirection() {
        return pushDirection;
    }
}
