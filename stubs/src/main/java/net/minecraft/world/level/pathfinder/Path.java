// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** A found path: its nodes, the next node to reach, its target and whether it reaches the target. */
public final class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = Objects.requireNonNull(target);
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public BlockPos getTarget() {
        return target;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index);
    }

    /** Where the mob stands at a node: the centre of the node's block, on its floor. */
    public Vec3 getEntityPosAtNode(Mob mob, int index) {
        BlockPos node = nodes.get(index);
        return new Vec3(node.getX() + 0.5, node.getY(), node.getZ() + 0.5);
    }
}
