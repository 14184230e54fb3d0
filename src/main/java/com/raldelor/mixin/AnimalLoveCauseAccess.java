/*
 * Exposes Animal's loveCause field, a reference to the server player recorded as the love cause,
 * through a generated accessor.
 */
package com.raldelor.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Animal.class)
public interface AnimalLoveCauseAccess {
    @Accessor("loveCause")
    EntityReference<ServerPlayer> primalrealms$loveCause();
}
