/*
 * Routes the two places where NaturalSpawner adds a freshly spawned entity, together with its
 * passengers, to the world through primate dispatchers. Ongoing natural spawns go to
 * PrimateNaturalRootDispatch and spawns made during chunk generation go to
 * PrimateGenerationRootDispatch. Each dispatcher receives the level handle, the entity and a
 * runnable that performs the original insertion. NaturalSpawner also gains two marker interfaces
 * at runtime.
 */
package com.raldelor.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.raldelor.primate.PrimateGenerationRootDispatch;
import com.raldelor.primate.PrimateNaturalRootDispatch;
import com.raldelor.primate.PrimateNaturalRootTransformed;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The implemented interfaces are added to NaturalSpawner itself, so code can test for them to see
 * whether this mixin was applied.
 */
@Mixin(value = NaturalSpawner.class, remap = false)
public abstract class PrimateNaturalRootMixin implements PrimateNaturalRootTransformed, PrimateGenerationRootDispatch.Transformed {
    /**
     * The same addFreshEntityWithPassengers call is wrapped by NaturalSpawnerAuditMixin at
     * priority 1100; both wrappers run in a chain around it.
     */
    @WrapOperation(
            method = "spawnCategoryForPosition(Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)V",
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    private static void primalrealms$naturalRoot(ServerLevel level, Entity entity, Operation<Void> original) {
        // The dispatcher decides whether and how the runnable is called; the runnable passes the
        // unchanged level and entity to vanilla or to the next wrapper.
        PrimateNaturalRootDispatch.route(level, entity, () -> original.call(level, entity));
    }

    /**
     * During chunk generation, the spawner adds entities through a ServerLevelAccessor rather than
     * a ServerLevel, so this target names the accessor's method.
     */
    @WrapOperation(
            method = "spawnMobsForChunkGeneration(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/Holder;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/util/RandomSource;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/ServerLevelAccessor;addFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)V",
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    private static void primalrealms$generationRoot(
            ServerLevelAccessor levelAccessor,
            Entity entity,
            Operation<Void> original
    ) {
        // The accessor, not a ServerLevel, is what the generation dispatcher receives here.
        PrimateGenerationRootDispatch.route(levelAccessor, entity, () -> original.call(levelAccessor, entity));
    }
}
