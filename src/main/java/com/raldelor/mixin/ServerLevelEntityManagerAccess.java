/*
 * Exposes ServerLevel's entityManager field, the level's persistent entity section manager,
 * through a generated accessor; remap is off, so the name is used as written.
 */
package com.raldelor.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface ServerLevelEntityManagerAccess {
    @Accessor(value = "entityManager", remap = false)
    PersistentEntitySectionManager<Entity> primalrealms$entityManager();
}
