/*
 * Cancels Entity.move at its very start when either the encounter controller or the sanctuary
 * runtime rejects the proposed movement vector. Both checks see the same entity and vector, and
 * the encounter check runs first, so the sanctuary check is skipped once it already blocks.
 */
package com.raldelor.mixin;

import com.raldelor.ecology.EncounterServerController;
import com.raldelor.ecology.SanctuaryRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Through this mixin every Entity also implements EncounterServerController.MovementApplied.
 */
@Mixin(Entity.class)
public abstract class EntityMovementGuardMixin implements EncounterServerController.MovementApplied {
    @Inject(
            method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At(value = "HEAD", remap = false),
            cancellable = true,
            require = 1,
            allow = 1,
            remap = false
    )
    private void primalrealms$guardMovement(MoverType type, Vec3 movement, CallbackInfo info) {
        Entity entity = (Entity) (Object) this;
        if (EncounterServerController.blocksManagedMovement(entity, movement)
                || SanctuaryRuntime.blocksMovement(entity, movement)) {
            // Cancelling at HEAD skips the entire vanilla move body for this call; no part of the
            // movement is applied.
            info.cancel();
        }
    }
}
