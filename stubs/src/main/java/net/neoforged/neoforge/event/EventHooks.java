// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /**
     * Posts {@link FinalizeSpawnEvent} for a mob about to be added. A spawn cancellation is recorded on
     * the mob (the caller then does not add it); a cancelled event skips the mob's initializer.
     *
     * @return the spawn group data for further mobs of the same group
     */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  EntitySpawnReason spawnType, SpawnGroupData spawnData) {
        FinalizeSpawnEvent event = new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(),
                difficulty, spawnType, spawnData, null);
        NeoForge.EVENT_BUS.post(event);
        if (event.isSpawnCancelled()) {
            mob.setSpawnCancelled(true);
        }
        if (event.isCanceled()) {
            return event.getSpawnData();
        }
        return mob.finalizeSpawn(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData());
    }
}
