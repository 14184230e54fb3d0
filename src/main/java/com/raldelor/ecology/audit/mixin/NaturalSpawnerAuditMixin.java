/*
 * Wraps three points of the vanilla natural spawner so audit hooks run around them: the per-chunk
 * spawn pass, each mob-category pass within a chunk, and each insertion of a spawned entity into
 * the level. Each wrapper hands NaturalAuditHooks the original call as a runnable, so the hook
 * decides how the vanilla work is run around its own bookkeeping. Every handler uses require and
 * allow of 1, so Mixin fails at load unless each target is matched exactly once.
 */
package com.raldelor.ecology.audit.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.raldelor.ecology.audit.NaturalAuditHooks;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Priority 1100 is above Mixin's default of 1000, which orders this mixin against others targeting
 * NaturalSpawner, such as the primate root mixin that wraps the same entity insertion.
 */
@Mixin(value = NaturalSpawner.class, priority = 1100, remap = false)
public abstract class NaturalSpawnerAuditMixin {
    /**
     * Wraps the whole method body rather than one call inside it, so the hook surrounds all
     * categories spawned for the chunk.
     */
    @WrapMethod(
            method = "spawnForChunk(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/LevelChunk;Ljava/util/List;)V",
            remap = false,
            require = 1,
            allow = 1
    )
    private static void raldelor$auditChunk(
            ServerLevel level,
            LevelChunk chunk,
            List<MobCategory> categories,
            Operation<Void> original
    ) {
        // original.call runs vanilla spawnForChunk, or the next wrapper in the chain, with the
        // unchanged arguments.
        NaturalAuditHooks.chunk(level, chunk, () -> original.call(level, chunk, categories));
    }

    @WrapMethod(
            method = "spawnCategoryForChunk(Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/LevelChunk;)V",
            remap = false,
            require = 1,
            allow = 1
    )
    private static void raldelor$auditCategory(
            MobCategory category,
            ServerLevel level,
            LevelChunk chunk,
            Operation<Void> original
    ) {
        // Same pattern for one category: the hook receives the level and chunk but not the
        // category itself.
        NaturalAuditHooks.category(level, chunk, () -> original.call(category, level, chunk));
    }

    /**
     * expect = 1 also makes the expected single match explicit; this call site is wrapped by
     * PrimateNaturalRootMixin too, and MixinExtras chains both wrappers.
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
            expect = 1,
            allow = 1
    )
    private static void raldelor$auditInsertion(ServerLevel level, Entity entity, Operation<Void> original) {
        // The runnable performs the insertion, so the hook can observe the entity before and after
        // it is added.
        NaturalAuditHooks.insertion(level, entity, () -> original.call(level, entity));
    }
}
