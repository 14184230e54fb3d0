// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Runs a mob's goals each tick; for each flag the goal with the lowest priority number holds it. */
public class GoalSelector {
    private final List<GoalSelector.Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, GoalSelector.Entry> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        goals.add(new GoalSelector.Entry(priority, goal));
        goals.sort((left, right) -> Integer.compare(left.priority, right.priority));
    }

    public void tick() {
        for (GoalSelector.Entry entry : goals) {
            if (entry.running && !entry.goal.canContinueToUse()) stop(entry);
        }
        for (GoalSelector.Entry entry : goals) {
            if (entry.running || !free(entry) || !entry.goal.canUse()) continue;
            for (Goal.Flag flag : entry.goal.getFlags()) {
                GoalSelector.Entry holder = locks.get(flag);
                // A running goal is stopped here whenever a goal with a lower number claims one of
                // its flags; the game also requires the running goal to be interruptible.
                if (holder != null) stop(holder);
                locks.put(flag, entry);
            }
            entry.running = true;
            entry.goal.start();
        }
        for (GoalSelector.Entry entry : goals) {
            if (entry.running) entry.goal.tick();
        }
    }

    private boolean free(GoalSelector.Entry entry) {
        for (Goal.Flag flag : entry.goal.getFlags()) {
            GoalSelector.Entry holder = locks.get(flag);
            if (holder != null && holder.priority <= entry.priority) return false;
        }
        return true;
    }

    private void stop(GoalSelector.Entry entry) {
        entry.running = false;
        entry.goal.stop();
        locks.values().removeIf(holder -> holder == entry);
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
