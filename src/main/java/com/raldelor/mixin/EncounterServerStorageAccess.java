/*
 * Exposes MinecraftServer's storageSource field, the world's level storage access, through a
 * generated accessor; remap is off, so the name is used as written.
 */
package com.raldelor.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface EncounterServerStorageAccess {
    @Accessor(value = "storageSource", remap = false)
    LevelStorageSource.LevelStorageAccess primalrealms$storageSource();
}
