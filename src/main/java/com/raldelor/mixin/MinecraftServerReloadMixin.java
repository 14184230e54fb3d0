/*
 * Wraps the whole of MinecraftServer.reloadResources so that CatalogReloadBindings.around receives
 * the server and a deferred call to the original for every resource reload. The future returned to
 * reload callers is whatever around returns.
 */
package com.raldelor.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.raldelor.ecology.CatalogReloadBindings;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerReloadMixin {
    @WrapMethod(
            method = "reloadResources(Ljava/util/Collection;)Ljava/util/concurrent/CompletableFuture;",
            remap = false,
            require = 1,
            allow = 1
    )
    private CompletableFuture<Void> primalrealms$trackReload(
            Collection<String> selectedPacks,
            Operation<CompletableFuture<Void>> original
    ) {
        // The cast through Object is needed because the mixin class does not extend
        // MinecraftServer at compile time, although this is the server instance at runtime.
        return CatalogReloadBindings.around(
                (MinecraftServer) (Object) this,
                () -> original.call(selectedPacks)
        );
    }
}
