/*
 * Takes over a third-party server-events handler that registers the capsid recipe reload listener.
 * The injection runs at the handler's head, registers the listener itself and then cancels, so the
 * handler's own body never runs.
 */
package com.raldelor.mixin;

import com.github.alexthe666.alexsmobs.AlexsMobs;
import com.github.alexthe666.alexsmobs.misc.AMCompat;

import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.alexthe666.alexsmobs.event.ServerEvents", remap = false)
public abstract class AlexsMobsReloadRegistryMixin {
    /**
     * Mixin fails unless exactly one method with this signature matches; cancellable is required
     * for the cancel below.
     */
    @Inject(
            method = "onAddReloadListener(Lnet/neoforged/neoforge/event/AddServerReloadListenersEvent;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            allow = 1,
            remap = false
    )
    private void primalrealms$useReloadRegistryLookup(AddServerReloadListenersEvent event, CallbackInfo info) {
        AlexsMobs.LOGGER.info("Adding datapack listener capsid_recipes");
        // The recipe manager is built from the registry lookup of this reload event's server
        // resources.
        event.addListener(
                AMCompat.rl("alexsmobs", "capsid_recipes"),
                AlexsMobs.PROXY.getCapsidRecipeManager(event.getServerResources().getRegistryLookup())
        );
        // Without this cancel, the handler's original body would still run after this
        // registration.
        info.cancel();
    }
}
