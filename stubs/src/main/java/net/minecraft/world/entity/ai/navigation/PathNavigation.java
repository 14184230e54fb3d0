// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;

/** A mob's route following: the path it follows and the flags its path planning uses. */
public abstract class PathNavigation {
    private static volatile PathNavigation.Planner planner;
    protected final Mob mob;
    protected final Level level;
    protected final NodeEvaluator nodeEvaluator = new NodeEvaluator();
    private Path path;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    /** Plans a path to the target, ending within reach of it and using at most maxVisitedNodes nodes. */
    public Path createPath(BlockPos target, int reach, int maxVisitedNodes) {
        PathNavigation.Planner current = planner;
        return current == null ? null : current.plan(mob, nodeEvaluator, target, reach, maxVisitedNodes);
    }

    /** Starts following the path; false when there is none or it is already done. */
    public boolean moveTo(Path path, double speedModifier) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speedModifier;
        return !path.isDone();
    }

    public Path getPath() {
        return path;
    }

    public void stop() {
        path = null;
    }

    @FunctionalInterface
    public interface Planner {
        Path plan(Mob mob, NodeEvaluator evaluator, BlockPos target, int reach, int maxVisitedNodes);
    }
}
