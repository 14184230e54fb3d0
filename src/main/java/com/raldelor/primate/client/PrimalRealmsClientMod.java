/*
 * Client-only entry point that first checks it was loaded as the client side of this mod with the
 * container's own bus. When the mod container supplies a PrimateClientBinding extension, it builds
 * a PrimateClientRegistration from it and subscribes that to the mod bus. Without the extension it
 * logs a warning and registers nothing.
 */
package com.raldelor.primate.client;

import com.mojang.logging.LogUtils;
import com.raldelor.primate.PrimateClientBinding;

import java.util.Objects;
import java.util.Optional;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(value = "primalrealms", dist = Dist.CLIENT)
public final class PrimalRealmsClientMod {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final PrimateClientRegistration registration;

    public PrimalRealmsClientMod(IEventBus modBus, ModContainer container, Dist dist) {
        Objects.requireNonNull(modBus);
        Objects.requireNonNull(container);
        // Any dist other than CLIENT, a different mod id, or a bus that is not the container's own
        // aborts loading.
        if (dist != Dist.CLIENT || !"primalrealms".equals(container.getModId())
                || container.getEventBus() != modBus) {
            throw new IllegalStateException("Unexpected client entrypoint context");
        }

        Optional<PrimateClientBinding> binding = container.getCustomExtension(PrimateClientBinding.class);
        if (binding.isEmpty()) {
            // registration stays null, so no listener exists for the renderer events.
            registration = null;
            LOGGER.warn("Primate client binding disabled: common engine handoff absent; no renderers registered");
            return;
        }

        PrimateClientBinding resolved = binding.orElseThrow();
        registration = new PrimateClientRegistration(
                resolved.engine(), resolved.capuchinTexture(), resolved.gorillaTexture(),
                resolved.capuchinShadow(), resolved.gorillaShadow());
        registration.bindToModBus(modBus);
        LOGGER.info("Primate client event listeners bound; resources and runtime rendering remain unverified");
    }
}
