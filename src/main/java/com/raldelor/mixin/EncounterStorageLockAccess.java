/*
 * Exposes LevelStorageAccess.checkLock through a generated invoker so callers can run the
 * world-lock check directly.
 */
package com.raldelor.mixin;

import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelStorageSource.LevelStorageAccess.class)
public interface EncounterStorageLockAccess {
    @Invoker(value = "checkLock", remap = false)
    void primalrealms$checkWorldLock();
}
