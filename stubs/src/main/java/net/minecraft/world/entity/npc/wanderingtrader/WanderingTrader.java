// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A travelling trader that wanders towards a target and leaves when its despawn delay runs out. */
public class WanderingTrader extends AgeableMob {
    private int despawnDelay;
    private BlockPos wanderTarget;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    public void setDespawnDelay(int despawnDelay) {
        this.despawnDelay = despawnDelay;
    }

    public BlockPos getWanderTarget() {
        return wanderTarget;
    }

    public void setWanderTarget(BlockPos wanderTarget) {
        this.wanderTarget = wanderTarget;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && despawnDelay > 0 && --despawnDelay == 0) discard();
    }
}
