// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;

/** Brings an animal in love to a mate in love nearby; after 60 ticks together they breed. */
public class BreedGoal extends Goal {
    private static final double PARTNER_RANGE = 8.0;
    private static final int BREED_TICKS = 60;
    private final Animal animal;
    private final double speedModifier;
    private Animal partner;
    private int loveTime;

    public BreedGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!animal.isInLove()) return false;
        partner = freePartner();
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        return partner.isAlive() && partner.isInLove() && loveTime < BREED_TICKS;
    }

    @Override
    public void stop() {
        partner = null;
        loveTime = 0;
    }

    @Override
    public void tick() {
        loveTime++;
        // The goal neither walks toward the partner nor looks at it, and speedModifier goes
        // unused, so the pair breed only if already within 3 blocks; the game steers the animal to
        // its partner.
        if (loveTime >= BREED_TICKS && animal.distanceToSqr(partner) < 9.0 && animal.level() instanceof ServerLevel level) {
            animal.spawnChildFromBreeding(level, partner);
        }
    }

    private Animal freePartner() {
        if (!(animal.level() instanceof ServerLevel level)) return null;
        Animal nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Animal other && other.getClass() == animal.getClass() && animal.canMate(other)) {
                double distance = animal.distanceToSqr(other);
                if (distance <= PARTNER_RANGE * PARTNER_RANGE && distance < best) {
                    best = distance;
                    nearest = other;
                }
            }
        }
        return nearest;
    }
}
