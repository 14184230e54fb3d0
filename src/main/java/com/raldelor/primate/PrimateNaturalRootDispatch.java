package com.raldelor.primate;

import com.raldelor.PrimalRealmsMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Routes primates to the natural coordinator; other entities continue with the original action. */
public final class PrimateNaturalRootDispatch {
    private PrimateNaturalRootDispatch() {}
    public static void route(ServerLevel level, Entity entity, Runnable vanilla) {
        if (entity instanceof PrimateEntity primate) {
            final var coordinator = PrimalRealmsMod.naturalCoordinator(level);
            if (coordinator != null) coordinator.perform(level, primate);
            return;
        }
        vanilla.run();
    }
}
