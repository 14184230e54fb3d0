/*
 * Wraps two calls inside NeoForge's EventHooks.finalizeMobSpawn so NaturalAuditHooks sees each:
 * the event-bus post and the mob's finalizeSpawn. Each wrapper hands the hook the relevant
 * arguments and a supplier that performs the original call.
 */
package com.raldelor.ecology.audit.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.raldelor.ecology.audit.NaturalAuditHooks;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * remap = false: EventHooks and the targets are matched by the names written here, without
 * remapping.
 */
@Mixin(value = EventHooks.class, remap = false)
public abstract class FinalizeSpawnAuditMixin {
    /**
     * require, expect and allow all set to 1 demand exactly one matching post call in the target
     * method; none or several make applying the mixin fail.
     */
    @WrapOperation(
            method = "finalizeMobSpawn(Lnet/minecraft/world/entity/Mob;Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/world/DifficultyInstance;Lnet/minecraft/world/entity/EntitySpawnReason;Lnet/minecraft/world/entity/SpawnGroupData;)Lnet/minecraft/world/entity/SpawnGroupData;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/bus/api/IEventBus;post(Lnet/neoforged/bus/api/Event;)Lnet/neoforged/bus/api/Event;",
                    remap = false
            ),
            remap = false,
            require = 1,
            expect = 1,
            allow = 1
    )
    private static Event raldelor$auditEvent(IEventBus bus, Event event, Operation<Event> original) {
        // The original post runs only through the supplier; whatever NaturalAuditHooks.event
        // returns is what finalizeMobSpawn receives.
        return NaturalAuditHooks.event(event, () -> original.call(bus, event));
    }

    /**
     * Same exactly-one rule, here for the mob's own finalizeSpawn call inside the same method.
     */
    @WrapOperation(
            method = "finalizeMobSpawn(Lnet/minecraft/world/entity/Mob;Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/world/DifficultyInstance;Lnet/minecraft/world/entity/EntitySpawnReason;Lnet/minecraft/world/entity/SpawnGroupData;)Lnet/minecraft/world/entity/SpawnGroupData;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Mob;finalizeSpawn(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/world/DifficultyInstance;Lnet/minecraft/world/entity/EntitySpawnReason;Lnet/minecraft/world/entity/SpawnGroupData;)Lnet/minecraft/world/entity/SpawnGroupData;",
                    remap = false
            ),
            remap = false,
            require = 1,
            expect = 1,
            allow = 1
    )
    private static SpawnGroupData raldelor$auditInitializer(
            Mob mob,
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            EntitySpawnReason reason,
            SpawnGroupData spawnData,
            Operation<SpawnGroupData> original
    ) {
        // Only the mob and spawn reason go to the hook; level, difficulty and spawn data stay
        // captured in the supplier, which passes them unchanged to the original call.
        return NaturalAuditHooks.initializer(
                mob,
                reason,
                () -> original.call(mob, level, difficulty, reason, spawnData)
        );
    }
}
