// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.pathfinder;

/** The movement flags a navigation plans with. */
public class NodeEvaluator {
    private boolean canPassDoors;
    private boolean canOpenDoors;
    private boolean canFloat;
    private boolean canWalkOverFences;

    public boolean canPassDoors() {
        return canPassDoors;
    }

    public void setCanPassDoors(boolean value) {
        canPassDoors = value;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    public void setCanOpenDoors(boolean value) {
        canOpenDoors = value;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public void setCanFloat(boolean value) {
        canFloat = value;
    }

    public boolean canWalkOverFences() {
        return canWalkOverFences;
    }

    public void setCanWalkOverFences(boolean value) {
        canWalkOverFences = value;
    }
}
