/*
 * Exposes Projectile's owner field as the stored EntityReference through a generated accessor, so
 * callers read the reference itself rather than a resolved owner.
 */
package com.raldelor.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Projectile.class)
public interface ProjectileOwnerAccessor {
    @Accessor("owner")
    EntityReference<Entity> primalrealms$ownerReference();
}
