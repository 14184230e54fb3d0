/*
 * Wraps PersistentEntitySectionManager.addEntity at two levels for BirthAdmissionScope. The outer
 * wrapper runs first and hands BirthAdmissionScope.around the manager, entity, birth flag and a
 * deferred call to the whole original method. Inside it, the inner wrapper passes the same values
 * to beforeInsert together with the first addEntityWithoutEvent call, so the scope controls
 * whether that insertion runs. The boolean returned by the scope methods is what addEntity
 * reports.
 */
package com.raldelor.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.raldelor.primate.BirthAdmissionScope;

import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PersistentEntitySectionManager.class)
public abstract class PrimateFinalAdmissionMixin {
    @WrapMethod(
            method = "addEntity(Lnet/minecraft/world/level/entity/EntityAccess;Z)Z",
            remap = false,
            require = 1,
            allow = 1
    )
    private boolean primalrealms$birthDepth(
            EntityAccess entity,
            boolean triggerBirth,
            Operation<Boolean> original
    ) {
        // this is the manager itself; the scope is entered before addEntity's body starts.
        return BirthAdmissionScope.around(
                this,
                entity,
                triggerBirth,
                () -> original.call(entity, triggerBirth)
        );
    }

    /**
     * ordinal 0 binds to the first addEntityWithoutEvent call in addEntity; the manager arrives as
     * that call's receiver.
     */
    @WrapOperation(
            method = "addEntity(Lnet/minecraft/world/level/entity/EntityAccess;Z)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/entity/PersistentEntitySectionManager;addEntityWithoutEvent(Lnet/minecraft/world/level/entity/EntityAccess;Z)Z",
                    ordinal = 0,
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    private boolean primalrealms$birthFinal(
            PersistentEntitySectionManager<?> manager,
            EntityAccess entity,
            boolean triggerBirth,
            Operation<Boolean> insert
    ) {
        // The lambda reuses the manager, entity and flag it was given, so the insertion receives
        // exactly what the original call would have.
        return BirthAdmissionScope.beforeInsert(
                manager,
                entity,
                triggerBirth,
                () -> insert.call(manager, entity, triggerBirth)
        );
    }
}
